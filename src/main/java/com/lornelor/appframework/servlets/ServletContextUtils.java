/*
 * Loads the platform settings and, optionally, a java.util.logging configuration while the web
 * application starts. Each file name is first mapped through the servlet context to a real path,
 * and the name is kept as given when that is not an existing file. The settings replace those in
 * Globals only when loading succeeds, so a failed load leaves whatever Globals already holds.
 * Logging setup is independent: its failures are logged and swallowed and do not stop startup.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.model.util.Globals;
import com.lornelor.util.XMLProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.LogManager;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台在Web应用中的初始化。
 */
public class ServletContextUtils {

	private static final Logger LOG = LoggerFactory.getLogger(ServletContextUtils.class);

	/**
	 * 读入平台设置（数据库连接、登录提供者，见lornelor-platform.xml）和日志设置。
	 * 文件名先按Web应用中的路径找，找不到再按文件路径（相对工作目录）和类路径资源找。
	 * @param filterName 调用者（过滤器）名称，用于日志
	 * @param configFile 平台设置文件，null时为类路径上的lornelor-platform.xml
	 * @param logConfigFile java.util.logging的设置文件（slf4j-jdk14记录到它），null时不改日志设置
	 */
	public static void platformInit(ServletContext context, String filterName, String configFile, String logConfigFile) {
		// A null or empty configFile falls back to Globals.DEFAULT_SETTINGS before path
		// resolution.
		String name = resolve(context, configFile == null || configFile.length() == 0 ? Globals.DEFAULT_SETTINGS : configFile);
		XMLProperties settings = new XMLProperties(false, "yyyy-MM-dd HH:mm:ss");
		settings.loadResource(name, true);
		// On failure Globals keeps its current settings, which getSettings can still load lazily
		// from the default resource.
		if (settings.isLoad()) {
			Globals.setSettings(settings);
			LOG.info("{}读入平台设置：{}", filterName, name);
		} else {
			LOG.error("{}没有读到平台设置：{}", filterName, name);
		}
		if (logConfigFile != null && logConfigFile.length() > 0) {
			name = resolve(context, logConfigFile);
			InputStream in = null;
			// The log file is read from disk if it exists, else as a class-path resource with any
			// leading slash removed, since ClassLoader resource names carry no leading slash.
			try {
				in = new File(name).isFile() ? new FileInputStream(name)
						: ServletContextUtils.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
				// getResourceAsStream returns null when the resource is absent.
				if (in == null) {
					LOG.error("{}没有找到日志设置：{}", filterName, name);
				} else {
					LogManager.getLogManager().readConfiguration(in);
					LOG.info("{}读入日志设置：{}", filterName, name);
				}
			} catch (Exception e) {
				LOG.error(filterName + "读入日志设置失败：" + name, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * @return Web应用中存在的文件的实际路径，否则原名
	 */
	private static String resolve(ServletContext context, String name) {
		// getRealPath needs a leading slash, e.g. "conf/a.xml" is looked up as "/conf/a.xml"; it
		// returns null when the context cannot map the path.
		String real = context.getRealPath(name.startsWith("/") ? name : "/" + name);
		return real != null && new File(real).isFile() ? real : name;
	}
}
