/*
 * Contract for a sink that stores batches of ListInfo entries for a named application across a set
 * of registered provider names and reports the last error text.
 */
package com.lornelor.filter;

import java.util.List;

public interface SaveList
{

	/**
	 * 获得错误信息
	 */
	String getErrorMessage();

	/**
	 * 设置应用名称
	 */
	void setAppName(String appName);

	/**
	 * 获得应用名称
	 */
	String getAppName();

	/**
	 * 增加名称到连接池名称列表
	 */
	void addProviderName(String providerName);

	/**
	 * 从连接池名称列表中清除
	 */
	int removeProviderName();

	/**
	 * 保存列表
	 */
	boolean saveList(List infoList);
}
