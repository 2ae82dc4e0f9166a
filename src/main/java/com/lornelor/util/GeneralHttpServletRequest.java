/*
 * Returns the client address of a request, with a null request or address giving an empty string.
 */
package com.lornelor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求的通用处理。
 */
public class GeneralHttpServletRequest {

	/**
	 * @return 客户端地址，不会为null（取不到时为空串）
	 */
	public static String getRemoteAddr(HttpServletRequest request) {
		String addr = request == null ? null : request.getRemoteAddr();
		return addr == null ? "" : addr;
	}
}
