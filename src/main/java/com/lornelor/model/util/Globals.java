/*
 * Keeps the process-wide platform settings. getSettings loads the default class-path file on first
 * use unless setSettings ran first; both are synchronized, so the field is read and replaced
 * consistently. getLocale reads its value from these settings.
 */
package com.lornelor.model.util;

import com.lornelor.util.XMLProperties;

import java.util.Locale;

/**
 * 平台的全局设置：ServletContextUtils.platformInit读入的平台设置文件；没有读入时用类路径上的
 * lornelor-platform.xml。
 */
public class Globals {

	/** 默认的平台设置文件（类路径资源） */
	public static final String DEFAULT_SETTINGS = "lornelor-platform.xml";

	private static XMLProperties settings;

	/**
	 * @return 平台设置，从不为null
	 */
	public static synchronized XMLProperties getSettings() {
		if (settings == null) {
			XMLProperties p = new XMLProperties(false, "yyyy-MM-dd HH:mm:ss");
			// Stored whatever loadResource found, so later calls reuse this object instead of
			// loading again.
			p.loadResource(DEFAULT_SETTINGS, true);
			settings = p;
		}
		return settings;
	}

	/**
	 * 换用另一份平台设置（platformInit读入的）。
	 */
	public static synchronized void setSettings(XMLProperties properties) {
		settings = properties;
	}

	/**
	 * @return 平台设置locale（如zh_CN）所指的区域，没有设置时为JVM默认区域
	 */
	public static Locale getLocale() {
		String value = getSettings().getProperty("locale");
		if (value == null || value.trim().length() == 0) {
			return Locale.getDefault();
		}
		// Splits on "_" or "-" into at most three parts; e.g. "zh_CN" gives language zh and
		// country CN, and "en-US-x" gives en, US and variant x.
		String[] parts = value.trim().split("[_-]", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}
}
