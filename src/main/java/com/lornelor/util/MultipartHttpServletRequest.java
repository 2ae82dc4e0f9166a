/*
 * Exposes GeneralHttpServletRequest's client address lookup under this class, giving an empty
 * string instead of null.
 */
package com.lornelor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 多部分请求的处理。
 */
public class MultipartHttpServletRequest {

	/**
	 * @return 客户端地址，不会为null，见{@link GeneralHttpServletRequest#getRemoteAddr(HttpServletRequest)}
	 */
	public static String getRemoteAddr(HttpServletRequest request) {
		return GeneralHttpServletRequest.getRemoteAddr(request);
	}
}
