/*
 * Buffers file-list entries keyed by URI and hands them to a SaveList from a background daemon
 * thread. saveToList, called from other threads, adds or replaces an entry under a shared lock.
 * run() wakes after each interval, takes the buffer grouped by directory, clears it, and calls
 * saver.saveList once per group outside the lock. The constructor starts the thread itself, so
 * setInterval only affects sleeps that begin later. sort is a separate static helper that orders
 * entries by URI.
 */
package com.lornelor.filter;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveListThread extends Thread
{

	private static Logger logger = LoggerFactory.getLogger("com.lornelor.filter.SaveListThread");
	private long interval; // 保存时间间隔
	/**
	 * A later entry for the same URI replaces the earlier one, so each URI reaches the saver at
	 * most once per cycle.
	 */
	private Hashtable infos = new Hashtable();
	/**
	 * Zero-length array used only as the monitor that guards infos between saveToList and run.
	 */
	private byte[] lock = new byte[0];
	private SaveList saver; // 存储器

	public SaveListThread(SaveList saver)
	{
		this.saver = saver;
		interval = 60000; // 默认一分钟
		// init runs before start because setDaemon throws once the thread is alive.
		init();
		start();
	}

	private void init()
	{
		try
		{
			setPriority(Thread.NORM_PRIORITY);
		} catch (NullPointerException | SecurityException e)
		{
		}
		try
		{
			setDaemon(true);
		} catch (Exception e)
		{
		}
		setName("保存静态信息线程" + (saver != null ? saver.getAppName() : ""));
	}

	@Override
	public void run()
	{
		if (interval <= 0) interval = 60000;
		while (!isInterrupted())
		{
			ListInfo[] pending;
			List[] groups;
			Hashtable byDir;
			try
			{
				// setInterval may come after run() has begun: each second follows the current interval
				for (long slept = 0; slept < interval; slept += 1000)
					sleep(Math.min(1000, interval - slept));
				// With a null saver, buffered entries are dropped each cycle rather than kept.
				synchronized (lock)
				{
					// 如果存储器为空
					if (saver == null)
					{
						infos.clear();
						continue;
					}
					// The buffer is copied and then cleared under the lock, so entries added
					// during saving wait for the next cycle.
					pending = (ListInfo[]) (infos.values().toArray(new ListInfo[0]));
					byDir = new Hashtable();
					for (int i = 0; i < pending.length; i++)
					{
						// Entries are grouped by their trimmed directory, and saveList receives
						// one list per directory.
						if (byDir.containsKey(pending[i].getDir()))
						{
							((List) byDir.get(pending[i].getDir())).add(pending[i]);
						} else
						{
							List l = new ArrayList();
							l.add(pending[i]);
							byDir.put(pending[i].getDir(), l);
						}
					}
					infos.clear();
				}
				// Database work runs after the lock is released so saveToList callers are not
				// blocked by it.
				groups = (List[]) byDir.values().toArray(new List[0]);
				for (int i = 0; i < groups.length; i++)
				{
					long oldTime = System.currentTimeMillis();
					saver.saveList(groups[i]);
					logger.info(saver.getAppName() + "共处理" + groups[i].size() + "历时"
							+ (System.currentTimeMillis() - oldTime));
				}
			} catch (InterruptedException e)
			{
				// sleep clears the interrupt flag when it throws; setting it again makes the while
				// condition false.
				interrupt(); // 恢复中断标志以结束线程
			} catch (Exception e)
			{
				logger.error("文件列表保存线程执行异常。", e);
			}
			// 释放对象
			pending = null;
			groups = null;
			byDir = null;
		}
	}

	// 按URI排序，desc为true时降序，否则升序
	public static List sort(List list, int count, boolean desc)
	{
		// Exchange sort over only the first count elements, with count capped at the list size.
		// Example: URIs c,a,b with count 2 ascending gives a,c,b. A count of 1 or less leaves the
		// list unchanged.
		if (list == null || list.size() == 0) return list;
		if (count > list.size()) count = list.size();
		int i, j;
		ListInfo tmpBean;
		if (!desc)
		{
			for (i = 0; i < count - 1; i++)
			{
				for (j = i + 1; j < count; j++)
					if (((ListInfo) list.get(i)).getURI().compareTo(((ListInfo) list.get(j)).getURI()) > 0)
					{
						tmpBean = (ListInfo) list.get(i);
						list.set(i, list.get(j));
						list.set(j, tmpBean);
					}
			}
		} else
		{
			for (i = 0; i < count - 1; i++)
			{
				for (j = i + 1; j < count; j++)
					if (((ListInfo) list.get(i)).getURI().compareTo(((ListInfo) list.get(j)).getURI()) < 0)
					{
						tmpBean = (ListInfo) list.get(i);
						list.set(i, list.get(j));
						list.set(j, tmpBean);
					}
			}
		}
		return list;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long interval)
	{
		// Non-positive values are ignored and the previous interval is kept.
		if (interval > 0) this.interval = interval;
	}

	/**
	 * fileName must not be null. Its separators are converted to the local one: '/' becomes '\'
	 * where the separator is '\', otherwise '\' becomes '/'.
	 */
	public void saveToList(String uri, String dir, String fileName)
	{
		// 处理文件路径
		if ('/' != File.separatorChar) fileName = fileName.replace('/', File.separatorChar);
		else if ('\\' != File.separatorChar) fileName = fileName.replace('\\', File.separatorChar);
		synchronized (lock)
		{
			try
			{
				// An existing entry is replaced only when the directory or file name differs. The
				// stored values are trimmed but the arguments are not, so an untrimmed argument
				// counts as different.
				ListInfo info = (ListInfo) infos.get(uri);
				if (info == null)
				{
					infos.put(uri, new ListInfo(uri, dir, fileName));
				} else if (!(info.getDir().equals(dir) && info.getFileName().equals(fileName)))
				{
					infos.remove(uri);
					infos.put(uri, new ListInfo(uri, dir, fileName));
				}
			} catch (Exception e)
			{
				logger.error("加入保存列表任务异常。", e);
			}
		}
	}
}
