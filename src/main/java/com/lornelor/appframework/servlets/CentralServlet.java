/*
 * Turns redirect targets into context-qualified URLs before the redirect is sent.
 */
package com.lornelor.appframework.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 中央控制的公共部分。
 */
public class CentralServlet {

	/**
	 * 重定向：以“/”开头的地址相对于应用（加上上下文路径），带协议的地址不变，其他相对于当前请求；
	 * 空地址转到应用首页。
	 */
	public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
		if (url == null || url.length() == 0) {
			url = request.getContextPath() + "/";
		} else if (url.startsWith("/") && !url.startsWith("//")) {
			url = request.getContextPath() + url;
		}
		// encodeRedirectURL lets the container add the session id when cookies are not in use.
		response.sendRedirect(response.encodeRedirectURL(url));
	}
}
