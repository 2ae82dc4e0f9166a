/*
 * Writes batches of ListInfo entries to table JTWJLB in each registered connection pool. For each
 * pool name, saveList looks up each entry's URI in column WZ. It collects entries whose stored WJM
 * differs for update and unseen URIs for insert, then runs the updates and inserts, stamping XGSJ
 * with the current millisecond time. Failures are logged, appended to errorMessage and make the
 * result false, but the remaining pools are still tried.
 */
package com.lornelor.filter;

import com.lornelor.model.database.ConnectionManager;
import com.lornelor.model.database.ConnectionProvider;
import com.lornelor.util.LongList;
import com.lornelor.util.StringList;

import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveListToDB implements SaveList
{

	private static Logger logger = LoggerFactory.getLogger("com.lornelor.filter.SaveListToDB");
	private String appName;
	/**
	 * Kept free of duplicates, null and empty names by addProviderName.
	 */
	private StringList providerNames = new StringList(); // 连接池名称集合
	private String errorMessage;
	private static final String SELECT_SQL = "SELECT JLH,WJM FROM JTWJLB WHERE WZ=?";
	private static final String UPDATE_SQL = "UPDATE JTWJLB SET WJM=?,XGSJ=? WHERE JLH=?";
	private static final String INSERT_SQL = "INSERT INTO JTWJLB (WZ,WJM,XGSJ) VALUES (?,?,?)";

	@Override
	public String getErrorMessage()
	{
		if (errorMessage == null) return "";
		else return errorMessage;
	}

	@Override
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	public String getAppName()
	{
		return appName;
	}

	@Override
	public void addProviderName(String providerName)
	{
		int i = 0;
		// Linear scan; i ends equal to size() when no name matches.
		while (i < providerNames.size() && !providerNames.get(i).equals(providerName))
			i++;
		// Example: with names [a], adding "a" stops at i=0 and is skipped; adding "b" ends at i=1,
		// which is not below size 1, so it is added.
		if ((providerNames.size() == 0 || i >= providerNames.size()) && providerName != null
				&& providerName.length() > 0) providerNames.add(providerName);
	}

	@Override
	public int removeProviderName()
	{
		// Returns how many names were removed.
		int r = providerNames.size();
		providerNames.clear();
		return r;
	}

	@Override
	public boolean saveList(List infos)
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean ret = true;
		// This early return leaves errorMessage holding the previous call's text.
		if (infos == null || infos.size() <= 0 || providerNames.size() <= 0) return false;
		StringBuffer buf = new StringBuffer();
		// oldIndexList and oldList are parallel: position j in both refers to the same stored
		// record id and new entry.
		LongList oldIndexList = new LongList();
		List newList = new ArrayList();
		List oldList = new ArrayList();
		for (int i = 0; i < providerNames.size(); i++)
		{
			int oldCount = 0, newCount = 0;
			try
			{
				ConnectionProvider dbProvider = ConnectionManager.getConnectionProvider(providerNames.getString(i));
				if (dbProvider == null)
				{
					logger.info("未能获得连接池：" + providerNames.get(i));
					// A missing pool is skipped after a two-second wait. An interrupt during the
					// wait goes to the InterruptedException handler, which restores the flag so
					// SaveListThread.run stops after this call.
					Thread.sleep(2000);
					continue;
				}
				// The lists are reused for each pool, so they are cleared to keep one pool's
				// results out of the next.
				oldIndexList.clear();
				oldList.clear();
				newList.clear();
				// The multiplication by 20000L is done in long arithmetic; for example, a max age
				// of 3 gives 60000.
				conn = ConnectionManager.getConnection(providerNames.getString(i), false,
						dbProvider.getMaxAge() * 20000L);
				pstmt = conn.prepareStatement(SELECT_SQL);
				for (int j = 0; j < infos.size(); j++)
				{
					try
					{
						ListInfo bean = (ListInfo) infos.get(j);
						pstmt.setString(1, bean.getURI());
						rs = pstmt.executeQuery();
						if (rs.next())
						{
							// A matching file name needs no write, so the entry is left out of
							// both lists.
							if (!bean.getFileName().equals(rs.getString(2)))
							{
								// 如果URL相同但是其对应的文件名与库中已经存储的
								// 不同，将此记录存入到需要修改的列表中。
								oldIndexList.add(rs.getLong(1));
								oldList.add(bean);
							}
						} else
						{
							// 若URL没找到，放入到需要增加的列表中
							newList.add(bean);
						}
						// 关闭
						try
						{
							rs.close();
							rs = null;
						} catch (Exception e)
						{
						}
					} catch (Exception e)
					{
						// A read failure on one entry marks the result false, but the loop goes on
						// with the next entry.
						logger.error(appName + "读取第" + i + "个连接第" + j + "个数据异常", e);
						buf.append("读取第").append(i).append("个连接第").append(j).append("个数据异常")
								.append(e.getMessage());
						ret = false;
					} finally
					{
						if (rs != null)
						{
							try
							{
								rs.close();
								rs = null;
							} catch (Exception exception)
							{
							}
						}
					}
				}
				try
				{
					pstmt.close();
					pstmt = null;
				} catch (Exception exception)
				{
				}
				// Updates have no per-row catch: one failure skips the remaining updates and all
				// inserts for this pool through the outer handler.
				if (oldIndexList.size() > 0)
				{
					pstmt = conn.prepareStatement(UPDATE_SQL);
					for (int j = 0; j < oldList.size(); j++)
					{
						pstmt.setString(1, ((ListInfo) oldList.get(j)).getFileName());
						pstmt.setLong(2, System.currentTimeMillis());
						pstmt.setLong(3, oldIndexList.get(j));
						pstmt.executeUpdate();
						oldCount++;
					}
					// 关闭
					try
					{
						pstmt.close();
						pstmt = null;
					} catch (Exception exception)
					{
					}
				}
				if (newList.size() > 0)
				{
					pstmt = conn.prepareStatement(INSERT_SQL);
					for (int j = 0; j < newList.size(); j++)
					{
						ListInfo bean = (ListInfo) newList.get(j);
						pstmt.setString(1, bean.getURI());
						pstmt.setString(2, bean.getFileName());
						pstmt.setLong(3, System.currentTimeMillis());
						try
						{
							// Only DataTruncation is handled per row. It is logged, not counted,
							// and does not set ret false. Other SQL errors reach the outer
							// handler.
							pstmt.executeUpdate();
							newCount++;
						} catch (DataTruncation e)
						{
							logger.error("数据太长！URI:" + bean.getURILength() + " FileName:" + bean.getFileNameLength()
									+ "\r\n" + bean.getURI() + "\r\n" + bean.getFileName() + "\r\n");
						}
					}
					// 关闭
					try
					{
						pstmt.close();
						pstmt = null;
					} catch (Exception exception)
					{
					}
				}
			} catch (InterruptedException e)
			{
				// 恢复中断标志以结束保存线程
				Thread.currentThread().interrupt();
			} catch (Exception e)
			{
				logger.error(appName + "写列表数据异常", e);
				ret = false;
				buf.append("写列表数据异常:").append(e.getMessage());
			} finally
			{
				// 关闭
				try
				{
					// Resources are closed here after an error; on the normal path the statement
					// fields were already nulled, so mainly the connection is closed.
					if (rs != null) rs.close();
				} catch (Exception exception)
				{
				}
				try
				{
					if (pstmt != null) pstmt.close();
				} catch (Exception exception)
				{
				}
				try
				{
					if (conn != null) conn.close();
				} catch (Exception exception)
				{
				}
				// Counts are logged even when an exception stopped this pool partway.
				if (oldCount > 0 || newCount > 0)
				{
					logger.info(appName + "在" + providerNames.get(i) + "写入:修改" + oldCount
							+ "增加" + newCount);
				}
			}
		}
		// Replaced with this call's messages, which is empty when every pool succeeded.
		errorMessage = buf.toString();
		return ret;
	}

}
