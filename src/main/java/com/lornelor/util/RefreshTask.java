/*
 * Models one queued page refresh: the URL that is requested, the URL the caller gave, and a state
 * that the refresh workers move from waiting to running to success or failed, with a message kept
 * for the report.
 */
package com.lornelor.util;

/**
 * 刷新线程中排队的一个页面刷新任务：刷新地址、原始地址及其状态。
 */
public class RefreshTask
{
	/** 等待刷新 */
	public static final int STATE_WAITING = 0;

	/** 正在刷新 */
	public static final int STATE_RUNNING = 1;

	/** 刷新成功 */
	public static final int STATE_SUCCESS = 2;

	/** 刷新失败 */
	public static final int STATE_FAILED = 3;

	private String url;

	private String originalUrl;

	/**
	 * Volatile because a refresh worker writes it while other threads read it, for example the
	 * duplicate check in refreshURL.
	 */
	private volatile int state = STATE_WAITING;

	private String message;

	public RefreshTask(String url, String originalUrl)
	{
		this.url = url;
		this.originalUrl = originalUrl;
	}

	/** 实际请求的地址（带有重新生成参数）。 */
	public String getURL()
	{
		return url;
	}

	/** 任务状态：STATE_WAITING、STATE_RUNNING、STATE_SUCCESS或STATE_FAILED。 */
	public int getState()
	{
		return state;
	}

	/**
	 * Package-private, so code outside this package can read the state but cannot change it.
	 */
	void start()
	{
		state = STATE_RUNNING;
	}

	void finish(boolean success, String message)
	{
		this.message = message;
		state = success ? STATE_SUCCESS : STATE_FAILED;
	}

	public String toString()
	{
		String[] names = {"等待", "刷新中", "成功", "失败"};
		// The array order matches the state constants 0 to 3, so a task that failed with message
		// "HTTP 404" prints as 失败, the original URL, then "HTTP 404".
		return names[state] + " " + originalUrl + (message != null && message.length() > 0 ? " " + message : "");
	}
}
