/*
 * Resolves connection names to cached ConnectionProvider objects built from the current platform
 * settings. The cache is tied to the settings object by identity: when Globals returns a different
 * object, all cached providers are dropped and rebuilt on demand, so replaced settings take
 * effect. getConnection turns an undefined name into an SQLException.
 */
package com.lornelor.model.database;

import com.lornelor.model.util.Globals;
import com.lornelor.util.XMLProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 按名称取得平台设置文件（Globals.getSettings()）中定义的数据库连接。
 */
public class ConnectionManager {

	private static final Map<String, ConnectionProvider> providers = new HashMap<String, ConnectionProvider>();
	/** providers所依据的设置；平台设置换了之后重新读取 */
	private static XMLProperties providersSettings;

	/**
	 * @return 名称对应的连接，设置中没有“名称.url”时为null
	 */
	public static synchronized ConnectionProvider getConnectionProvider(String name) {
		XMLProperties settings = Globals.getSettings();
		// Reference comparison, not equals, so any newly set settings object clears the cache even
		// if its contents are the same.
		if (settings != providersSettings) {
			providers.clear();
			providersSettings = settings;
		}
		ConnectionProvider provider = providers.get(name);
		// A name without a non-empty url key yields null and is not cached, so a later lookup
		// tries again.
		if (provider == null && name != null) {
			String url = settings.getProperty(name + ".url");
			if (url != null && url.length() > 0) {
				provider = new ConnectionProvider(name, settings);
				providers.put(name, provider);
			}
		}
		return provider;
	}

	/**
	 * @param name 连接名称
	 * @param transaction true时关闭自动提交（调用者提交）；false时语句自动提交
	 * @param timeout 连不上数据库时最多等待的毫秒数
	 */
	public static Connection getConnection(String name, boolean transaction, long timeout) throws SQLException {
		ConnectionProvider provider = getConnectionProvider(name);
		if (provider == null) {
			throw new SQLException("没有定义数据库连接：" + name);
		}
		return provider.getConnection(transaction, timeout);
	}
}
