/*
 * Runs a manager thread that its constructor starts; the manager starts a pool of refresh workers
 * and a pool of search workers and then joins them. refreshURL puts a RefreshTask on a FIFO queue
 * and can also put a SearchTask on a second queue. Refresh workers regenerate each page, either
 * through the checker or by an HTTP GET, and record counts and timings. Search workers read a
 * page's original content from the checker, pull out its same-origin links, and feed each valid
 * link back through refreshURL with search turned off. The queue lock guards runningRefresh,
 * procTotal and procTotalTime, and the searchQueue lock guards runningSearch.
 */
package com.lornelor.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>功能描述</b><br>
 * 静态页面的刷新管理线程。构造时即启动，管理两组工作线程：<br>
 * 刷新线程池（poolSize个）依次取出排队的地址重新生成，每个任务之间休息refreshInterval毫秒；
 * 支持本地刷新时调用checker.localRefresh，否则对地址（带有file_reload=1等参数）发起HTTP GET请求。<br>
 * 检索线程池（searchPoolSize个）取得页面的原始内容，分析其中的链接，将符合静态设置的链接加入刷新队列，
 * 每个页面之间休息searchInterval毫秒。<br>
 * interrupt()停止本线程及所有工作线程。
 */
public class RefreshThread extends Thread
{
	private static Logger LOG = LoggerFactory.getLogger("com.lornelor.util.RefreshThread");

	/**
	 * The three markers are matched as plain substrings anywhere in the URL. Any one of them makes
	 * refresh regenerate the page. RELOAD_ONE also turns off link search in the two-argument
	 * refreshURL, and RELOAD_ALL is copied onto the links that a search finds.
	 */
	private static final String RELOAD = "file_reload=1";

	private static final String RELOAD_ALL = "file_reloadall=1";

	private static final String RELOAD_ONE = "file_reloadone=1";

	private RefreshChecker checker;

	private long refreshInterval;

	private long searchInterval;

	/**
	 * The first max(poolSize, 0) entries are refresh workers and the rest are search workers.
	 */
	private Thread[] workers;

	/** 等待刷新的任务 */
	private LinkedList queue = new LinkedList();

	/** 按刷新地址和原始地址保存的最近任务 */
	private Hashtable tasks = new Hashtable();

	/** 等待检索的页面 */
	private LinkedList searchQueue = new LinkedList();

	/** 按页面地址保存的检索 */
	private Hashtable searches = new Hashtable();

	/**
	 * This is the task most recently started by any refresh worker. When several workers run, each
	 * overwrites it, and a worker clears it only if its own task is still the one stored.
	 */
	private volatile RefreshTask currentTask;

	/**
	 * This counts tasks that have been taken off the queue but not yet finished, so that
	 * getRefreshTaskSize includes work in progress.
	 */
	private int runningRefresh = 0;

	private int runningSearch = 0;

	/**
	 * Both totals start again when a task is added while the queue is empty and no refresh worker
	 * is busy.
	 */
	private long procTotal = 0;

	private long procTotalTime = 0;

	/**
	 * Any worker or caller thread may overwrite it, so it holds only the latest error.
	 */
	private String errorMessage;

	public RefreshThread(int poolSize, int searchPoolSize, RefreshChecker checker, long refreshInterval, long searchInterval)
	{
		super();
		this.checker = checker;
		this.refreshInterval = refreshInterval;
		this.searchInterval = searchInterval;
		// Negative pool sizes count as zero. With poolSize 2 and searchPoolSize 1, workers 0 and 1
		// refresh and worker 2 searches, because i >= poolSize is true only for i = 2.
		workers = new Thread[Math.max(poolSize, 0) + Math.max(searchPoolSize, 0)];
		for(int i = 0; i < workers.length; i++)
		{
			final boolean search = i >= poolSize;
			workers[i] = new Thread((search ? "静态检索线程" : "静态刷新线程") + checker.getCheckerName() + "-" + i)
			{
				public void run()
				{
					if(search)
						searchLoop();
					else
						refreshLoop();
				}
			};
			// Daemon workers do not keep the JVM alive.
			workers[i].setDaemon(true);
		}
		setName("静态刷新管理线程" + checker.getCheckerName());
		setDaemon(true);
		// Every field is set before start() is called, so run() sees a complete object.
		start();
	}

	/**
	 * 启动所有工作线程并等待它们结束。
	 */
	public void run()
	{
		// The workers are started from the manager thread, so none of them runs before the
		// constructor has returned.
		for(int i = 0; i < workers.length; i++)
			workers[i].start();
		try
		{
			for(int i = 0; i < workers.length; i++)
				workers[i].join();
		}
		catch(InterruptedException e)
		{
			// When the manager is interrupted while it waits in join, the interrupt is passed on
			// to every worker.
			stopWorkers();
		}
	}

	/**
	 * 停止本线程及所有工作线程。
	 */
	public void interrupt()
	{
		// The override interrupts the workers directly as well, so they stop even if the manager
		// has already left run().
		super.interrupt();
		stopWorkers();
	}

	private void stopWorkers()
	{
		for(int i = 0; i < workers.length; i++)
			workers[i].interrupt();
	}

	/**
	 * 将地址加入刷新队列，地址中没有file_reloadone=1时同时检索页面中的链接。
	 */
	public boolean refreshURL(String url, String originalUrl)
	{
		// A null URL passes search = true here but is then rejected by the three-argument
		// overload.
		return refreshURL(url, originalUrl, url == null || url.indexOf(RELOAD_ONE) < 0);
	}

	/**
	 * 将地址加入刷新队列。已在队列中等待的地址不重复加入。
	 * 
	 * @param url 刷新的地址，带有file_reload=1等参数时总是重新生成，否则只在静态文件不存在时生成。
	 * @param originalUrl 调用者给出的地址，可用于getRefreshTask查询。
	 * @param search 是否同时检索该页面的链接并刷新其中符合静态设置的页面。
	 * @return 加入队列或已在队列中返回true。
	 */
	public boolean refreshURL(String url, String originalUrl, boolean search)
	{
		if(url == null || url.length() == 0)
		{
			errorMessage = "必须指定页面地址。";
			return false;
		}
		// Defaulting originalUrl to url lets getRefreshTask find the task under either key.
		if(originalUrl == null)
			originalUrl = url;
		synchronized(queue)
		{
			// The duplicate check uses the refresh URL only. If a task for that URL is still
			// WAITING, nothing new is queued and the call still returns true. Once the task is
			// running or finished, a new task is queued.
			RefreshTask old = (RefreshTask)tasks.get(url);
			if(old == null || old.getState() != RefreshTask.STATE_WAITING)
			{
				// 队列空闲后的第一个任务开始新一轮统计
				if(queue.isEmpty() && runningRefresh == 0)
				{
					procTotal = 0;
					procTotalTime = 0;
				}
				RefreshTask task = new RefreshTask(url, originalUrl);
				// Both keys now point to the newest task. Entries are replaced and never removed,
				// so getRefreshTask can still report a finished task.
				tasks.put(url, task);
				tasks.put(originalUrl, task);
				queue.addLast(task);
				// This wakes every refresh worker blocked in wait(); the ones that find the queue
				// empty go back to waiting.
				queue.notifyAll();
			}
		}
		if(search)
		{
			synchronized(searchQueue)
			{
				SearchTask st = (SearchTask)searches.get(url);
				// A search that is queued or still running for the same page is reused. A new
				// search is queued only when there is none or the last one is complete.
				if(st == null || st.complete)
				{
					st = new SearchTask(url);
					searches.put(url, st);
					searchQueue.addLast(st);
					searchQueue.notifyAll();
				}
			}
		}
		return true;
	}

	private void refreshLoop()
	{
		// The loop ends when the interrupt flag is set or when wait() or sleep() throws
		// InterruptedException.
		while(!Thread.currentThread().isInterrupted())
		{
			RefreshTask task;
			try
			{
				synchronized(queue)
				{
					// The condition is checked again after each wake-up, because another worker
					// may already have taken the task.
					while(queue.isEmpty())
						queue.wait();
					task = (RefreshTask)queue.removeFirst();
					// The count is raised under the same lock as the removal, so
					// getRefreshTaskSize never misses a task that sits between the queue and a
					// worker.
					runningRefresh++;
				}
			}
			catch(InterruptedException e)
			{
				return;
			}
			currentTask = task;
			task.start();
			// The measured time covers only the refresh, not the pause that follows it.
			long start = System.currentTimeMillis();
			StringBuffer error = new StringBuffer();
			boolean ok;
			try
			{
				ok = refresh(task.getURL(), error);
			}
			catch(Exception e)
			{
				LOG.error("刷新地址异常：" + task.getURL(), e);
				error.append(e.toString());
				ok = false;
			}
			task.finish(ok, error.toString());
			if(!ok)
			{
				errorMessage = task.getURL() + " " + error;
				LOG.error("刷新失败：" + errorMessage);
			}
			synchronized(queue)
			{
				runningRefresh--;
				procTotal++;
				procTotalTime += System.currentTimeMillis() - start;
				if(currentTask == task)
					currentTask = null;
			}
			try
			{
				// Thread.sleep is static, so this pauses the calling worker and not the manager.
				// The pause follows every task, whether it succeeded or failed.
				sleep(refreshInterval);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * 重新生成一个地址：没有重新生成参数且静态文件已存在时不生成。
	 */
	private boolean refresh(String url, StringBuffer error) throws Exception
	{
		// Without a reload marker, a page whose static file already exists counts as a success and
		// nothing is generated.
		if(url.indexOf(RELOAD) < 0 && url.indexOf(RELOAD_ALL) < 0 && url.indexOf(RELOAD_ONE) < 0)
		{
			boolean notExists;
			// 本地执行共用检查对象的响应对象，与localRefresh一样按检查对象同步
			synchronized(checker)
			{
				notExists = checker.isFileNotExists(url);
			}
			if(!notExists)
				return true;
		}
		// If the local refresh fails and leaves no message, the checker's own error message is
		// used.
		if(checker.isSupportLocalRefresh())
		{
			boolean ok = checker.localRefresh(url, error);
			if(!ok && error.length() == 0)
				error.append(checker.getErrorMessage());
			return ok;
		}

		// The response body is read to the end and thrown away so that the request completes. For
		// status 400 and above the error stream is read instead, and that stream may be null.
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		int status = conn.getResponseCode();
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if(in != null)
		{
			byte[] b = new byte[4096];
			while(in.read(b) >= 0)
				;
			in.close();
		}
		// A failed request gives a message such as "HTTP 404".
		if(status >= 400)
		{
			error.append("HTTP ").append(status);
			return false;
		}
		return true;
	}

	private void searchLoop()
	{
		while(!Thread.currentThread().isInterrupted())
		{
			SearchTask st;
			try
			{
				synchronized(searchQueue)
				{
					while(searchQueue.isEmpty())
						searchQueue.wait();
					st = (SearchTask)searchQueue.removeFirst();
					runningSearch++;
				}
			}
			catch(InterruptedException e)
			{
				return;
			}
			// The start time is set when a worker takes the task, so it stays 0 while the task is
			// still queued.
			st.startTime = System.currentTimeMillis();
			try
			{
				String data;
				synchronized(checker)
				{
					data = checker.getLocalOriginalData(st.url);
				}
				StringList links = findLinks(st.url, data);
				st.linkNum = links.size();
				String reloadAll = st.url.indexOf(RELOAD_ALL) >= 0 ? RELOAD_ALL : null;
				for(int i = 0; i < links.size(); i++)
				{
					String link = links.getString(i);
					st.currentUrl = link;
					if(checker.isValid(link))
					{
						// 检索到的页面只在静态文件不存在时生成，file_reloadall=1传递给链接的页面
						String u = reloadAll == null ? link : link + (link.indexOf('?') > 0 ? '&' : '?') + reloadAll;
						// search is false, so found pages are not searched in turn. A link without
						// a marker is generated only if its static file is missing.
						refreshURL(u, link, false);
					}
				}
			}
			catch(Exception e)
			{
				LOG.error("检索页面链接异常：" + st.url, e);
				errorMessage = st.url + " " + e.getMessage();
			}
			// complete is set even after an exception, so isSearchComplete reports true and a
			// later refreshURL can queue the page again.
			st.currentUrl = null;
			st.complete = true;
			synchronized(searchQueue)
			{
				runningSearch--;
			}
			try
			{
				sleep(searchInterval);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * 页面中指向同一站点（协议、主机、端口相同）的href、src链接，转换为绝对地址，去掉锚点，不重复。
	 */
	private StringList findLinks(String pageUrl, String data) throws Exception
	{
		StringList links = new StringList();
		if(data == null || data.length() == 0)
			return links;
		URL base = new URL(pageUrl);
		// href is used first and src only when href is missing or blank. Links that are empty or
		// start with '#' are skipped.
		List tags = new Source(data).getAllStartTags();
		for(int i = 0; i < tags.size(); i++)
		{
			StartTag tag = (StartTag)tags.get(i);
			String link = tag.getAttributeValue("href");
			if(link == null || link.trim().length() == 0)
				link = tag.getAttributeValue("src");
			if(link == null || link.trim().length() == 0 || link.trim().charAt(0) == '#')
				continue;
			URL u;
			try
			{
				// Relative links are resolved against the page URL, and links that fail to parse
				// are skipped.
				u = new URL(base, link.trim());
			}
			catch(Exception e)
			{
				continue;
			}
			if(!u.getProtocol().equals(base.getProtocol()) || !u.getHost().equalsIgnoreCase(base.getHost()) || u.getPort() != base.getPort())
				continue;
			String s = u.toString();
			int p = s.indexOf('#');
			if(p > 0)
				s = s.substring(0, p);
			// contains() is a linear scan, which keeps the first occurrence and its position.
			if(!links.contains(s))
				links.add(s);
		}
		return links;
	}

	public RefreshTask getRefreshTask(String url)
	{
		// Either the refresh URL or the original URL finds the task, because refreshURL stores
		// both keys.
		RefreshTask task = url == null ? null : (RefreshTask)tasks.get(url);
		if(task == null)
			errorMessage = "没有找到刷新任务：" + url;
		return task;
	}

	/**
	 * 最近开始并且仍在刷新的任务，没有时返回null。
	 */
	public RefreshTask getCurrentRefreshTask()
	{
		RefreshTask task = currentTask;
		if(task == null)
			errorMessage = "没有正在刷新的任务。";
		return task;
	}

	/**
	 * 等待和正在刷新的任务数量。
	 */
	public int getRefreshTaskSize()
	{
		synchronized(queue)
		{
			// The size includes tasks that are being refreshed as well as those still waiting.
			return queue.size() + runningRefresh;
		}
	}

	public String getErrorMessage()
	{
		return errorMessage != null ? errorMessage : "";
	}

	/**
	 * 等待和正在检索的页面地址。
	 */
	public String[] getSearchURL()
	{
		StringList list = new StringList();
		synchronized(searchQueue)
		{
			// The snapshot is taken under the lock. It lists searches that are queued or running,
			// that is, every one not yet complete.
			Object[] all = searches.values().toArray();
			for(int i = 0; i < all.length; i++)
				if(!((SearchTask)all[i]).complete)
					list.add(((SearchTask)all[i]).url);
		}
		return list.toStringArray();
	}

	/**
	 * 页面中找到的链接数目。
	 */
	public int getSearchLinkNum(String url)
	{
		SearchTask st = searchTask(url);
		return st != null ? st.linkNum : 0;
	}

	/**
	 * 开始检索页面的时间，尚未开始时为0。
	 */
	public long getSearchStartTime(String url)
	{
		SearchTask st = searchTask(url);
		return st != null ? st.startTime : 0;
	}

	public boolean isSearchComplete(String url)
	{
		SearchTask st = searchTask(url);
		// An unknown URL counts as complete.
		return st == null || st.complete;
	}

	/**
	 * 页面中正在检查的链接。
	 */
	public String getSearchCurrentURL(String url)
	{
		SearchTask st = searchTask(url);
		return st != null && st.currentUrl != null ? st.currentUrl : "";
	}

	/**
	 * 本轮（队列空闲后开始）已完成的刷新任务数量。
	 */
	public long getProcTotal()
	{
		// Read without the queue lock, so the value may lag behind a worker that is just
		// finishing.
		return procTotal;
	}

	/**
	 * 本轮已完成的刷新任务花费的总时间，单位毫秒。
	 */
	public long getProcTotalTime()
	{
		return procTotalTime;
	}

	/**
	 * 正在处理任务的工作线程数量。
	 */
	public int getTotalRunningThread()
	{
		int n;
		// The two locks are taken one after the other and never nested, so the sum may combine
		// counts from slightly different moments.
		synchronized(queue)
		{
			n = runningRefresh;
		}
		synchronized(searchQueue)
		{
			return n + runningSearch;
		}
	}

	private SearchTask searchTask(String url)
	{
		return url == null ? null : (SearchTask)searches.get(url);
	}

	/**
	 * 检索一个页面的链接的状态。
	 */
	private static class SearchTask
	{
		/**
		 * The remaining fields are volatile because a search worker writes them while the status
		 * getters read them without a lock.
		 */
		final String url;

		volatile long startTime;

		volatile int linkNum;

		volatile String currentUrl;

		volatile boolean complete;

		SearchTask(String url)
		{
			this.url = url;
		}
	}
}
