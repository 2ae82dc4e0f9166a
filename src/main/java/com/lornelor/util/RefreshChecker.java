package com.lornelor.util;

/**
 * 刷新线程回调的检查对象（由FileCaptureFilter实现）：判断地址是否需要静态、静态文件是否存在，
 * 并在本地直接生成页面或取得页面的原始内容。
 */
public interface RefreshChecker
{
	/** 地址的文件名部分符合静态设置时返回true。 */
	public boolean isValid(String url);

	/** 地址对应的静态文件不存在时返回true。 */
	public boolean isFileNotExists(String url);

	/** 支持在本进程内直接生成页面时返回true，否则通过HTTP请求刷新。 */
	public boolean isSupportLocalRefresh();

	/** 在本进程内重新生成地址对应的静态文件，失败原因追加到error。 */
	public boolean localRefresh(String url, StringBuffer error);

	/** 在本进程内执行地址，返回页面的原始内容。 */
	public String getLocalOriginalData(String url);

	/** 检查对象的名称（应用名称）。 */
	public String getCheckerName();

	/** 最后的错误信息。 */
	public String getErrorMessage();
}
