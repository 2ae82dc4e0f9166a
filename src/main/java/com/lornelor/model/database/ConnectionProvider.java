/*
 * Holds the settings of one named JDBC connection and opens a new connection from them on each
 * call. getConnection loads the driver class, retries DriverManager until the timeout passes, runs
 * the schema script, then sets auto-commit. schemaApplied is the only mutable state, and
 * applySchema is synchronized so concurrent first connections do not run the script twice.
 */
package com.lornelor.model.database;

import com.lornelor.util.XMLProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一个命名的JDBC连接，取自平台设置文件中以“名称.”开头的键：driver、url、user、password、maxAge、
 * schema（类路径上的SQL脚本，数据库第一次打开时执行，语句以分号结尾）。
 */
public class ConnectionProvider {

	private static final Logger LOG = LoggerFactory.getLogger(ConnectionProvider.class);

	private final String name;
	private final String driver;
	private final String url;
	private final String user;
	private final String password;
	private final int maxAge;
	private final String schema;
	private boolean schemaApplied;

	ConnectionProvider(String name, XMLProperties settings) {
		this.name = name;
		this.driver = settings.getProperty(name + ".driver");
		this.url = settings.getProperty(name + ".url");
		this.user = settings.getProperty(name + ".user");
		this.password = settings.getProperty(name + ".password");
		// The default 3 applies when the key is absent; the long result is cast to int.
		this.maxAge = (int) settings.getPropertyLong(name + ".maxAge", 3);
		this.schema = settings.getProperty(name + ".schema");
	}

	/**
	 * @return 设置中的maxAge（默认3），调用者以它决定等待连接的时间
	 */
	public int getMaxAge() {
		return maxAge;
	}

	/**
	 * 打开一个连接，连不上时每半秒重试，直到超过timeout毫秒；第一次连上时执行schema脚本。
	 * @param transaction true时关闭自动提交，由调用者提交；false时每条语句自动提交
	 */
	Connection getConnection(boolean transaction, long timeout) throws SQLException {
		long start = System.currentTimeMillis();
		if (driver != null && driver.length() > 0) {
			try {
				// Loading the class lets drivers that register themselves in a static initializer
				// become visible to DriverManager.
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("连接" + name + "的驱动不存在：" + driver, e);
			}
		}
		Connection conn;
		while (true) {
			try {
				// Null credentials are passed as empty strings.
				conn = DriverManager.getConnection(url, user == null ? "" : user, password == null ? "" : password);
				break;
			} catch (SQLException e) {
				// left is the remaining budget; e.g. with timeout 60000 and 59800 ms elapsed, left
				// is 200, so the next sleep is 200 ms instead of 500.
				long left = start + timeout - System.currentTimeMillis();
				if (left <= 0) {
					throw e;
				}
				LOG.debug("连接{}失败，重试：{}", name, e.getMessage());
				try {
					Thread.sleep(Math.min(500, left));
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		// Any failure after connecting closes the connection, since the caller never receives it.
		try {
			applySchema(conn);
			conn.setAutoCommit(!transaction);
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
		return conn;
	}

	private synchronized void applySchema(Connection conn) throws SQLException {
		// An empty schema skips the script; otherwise it runs until one run completes.
		if (schemaApplied || schema == null || schema.length() == 0) {
			return;
		}
		String script;
		InputStream in = ConnectionProvider.class.getClassLoader().getResourceAsStream(schema);
		if (in == null) {
			throw new SQLException("连接" + name + "的数据库脚本不存在：" + schema);
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			// The script bytes are decoded as UTF-8.
			script = buf.toString("UTF-8");
		} catch (java.io.IOException e) {
			throw new SQLException("读取数据库脚本失败：" + schema, e);
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
			}
		}
		Statement st = conn.createStatement();
		try {
			// Statements end at a semicolon followed by optional whitespace and then a line break
			// or the end of the script; e.g. "CREATE TABLE A(X INT);\nCREATE TABLE B(Y INT);"
			// gives two statements, while a semicolon followed by more text on the same line stays
			// inside its statement.
			for (String sql : script.split(";\\s*(\r?\n|$)")) {
				if (sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
		} finally {
			st.close();
		}
		// Set only after all statements ran; an exception leaves it false, so the next connection
		// runs the script again.
		schemaApplied = true;
		LOG.info("连接{}已执行数据库脚本{}", name, schema);
	}
}
