/*
 * Reads the login provider name from the platform settings, trimming it and falling back to
 * DEFAULT_PROVIDER when the key is missing or blank.
 */
package com.lornelor.appframework.action;

import com.lornelor.model.util.Globals;

/**
 * 动作的公共部分。
 */
public class ParentAction {

	/** 平台设置中没有provider时的登录提供者 */
	public static final String DEFAULT_PROVIDER = "defaultProvider";

	/**
	 * @return 平台设置中的登录提供者名称（provider），没有时为defaultProvider
	 */
	public static String getProviderName() {
		String name = Globals.getSettings().getProperty("provider");
		return name == null || name.trim().length() == 0 ? DEFAULT_PROVIDER : name.trim();
	}
}
