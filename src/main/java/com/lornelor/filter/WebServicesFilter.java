/*
 * Decides whether each web-service request may pass or is redirected to the configured failure
 * URL. A query string starting with wsdl marks a WSDL request, which is governed by allowWSDL and
 * allowLoginWSDL. Other requests are governed by mustLogin. Where login is needed, the sid
 * parameter and remote address are checked through the defaultProvider Login. init reads every
 * setting from filter init parameters, replacing the field defaults.
 */
package com.lornelor.filter;

import com.lornelor.appframework.servlets.CentralServlet;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.Login;
import com.lornelor.util.ParamUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServicesFilter implements Filter {

	/**
	 * 日志记录器
	 */
	private static Logger log = LoggerFactory.getLogger("com.lornelor.filter.WebServicesFilter");
	/**
	 * 允许访问WSDL
	 */
	protected boolean m_bAllowWSDL = false;
	/**
	 * 允许带会话访问WSDL
	 */
	protected boolean m_bAllowLoginWSDL = false;
	/**
	 * 不允许访问时转到的目标页面
	 */
	protected String m_strFailURL = "";
	/**
	 * 是否必须登录
	 */
	protected boolean m_bMustLogin = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		m_strFailURL = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
		boolean bAllow = false;
		boolean bWSDL = false;

		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpRes = (HttpServletResponse) response;

		String strQueryString = httpReq.getQueryString();
		// Because startsWith is used, both wsdl and query strings such as wsdl&x=1 count as WSDL
		// requests; a missing query string never does.
		if (strQueryString != null && strQueryString.startsWith("wsdl")) {
			bWSDL = true;
		}

		// 重新检查WSDL是否允许
		if (bWSDL && m_bAllowWSDL) {
			bAllow = true;
		}

		// 如果不需要登录就允许访问
		if (!m_bMustLogin && !bWSDL) {
			bAllow = true;
		} else {

			// 查看是否已经登录
			if (!bAllow) {
				// Reached for each WSDL request not already allowed, and for each non-WSDL request
				// when login is required. For example, with mustLogin true, allowWSDL false and
				// allowLoginWSDL true, a wsdl query from a logged-in sid is allowed, while the
				// same query without a valid login is redirected.
				String addr = request.getRemoteAddr();
				String sid = ParamUtils.getParameter(httpReq, "sid", false);
				Login login = ModelFactory.getLogin("defaultProvider");

				// Both the sid and the caller's remote address go to the login check. A logged-in
				// WSDL request still needs allowLoginWSDL, while a logged-in non-WSDL request is
				// always allowed.
				if (login.isLogin(sid, addr, true)) {
					if (bWSDL && m_bAllowLoginWSDL) {
						bAllow = true;
					} else {
						if (!bWSDL) {
							bAllow = true;

						}
					}
				}
			}
		}

		// A denied request is redirected through CentralServlet with a plain wrapper around the
		// response and never reaches the chain.
		if (!bAllow) {

			// 不允许访问或没有登录重定向到指定页面(登录)
			HttpServletResponseWrapper wrapper = new HttpServletResponseWrapper(
					(HttpServletResponse) response);
			CentralServlet.sendRedirect((HttpServletRequest) request, wrapper,
					this.m_strFailURL);

			if (log != null) {
				log.debug("不允许访问，转到" + m_strFailURL);
			}
			return;
		}

		if (chain != null)
			chain.doFilter(httpReq, httpRes);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {

		// 读取过滤器初始参数
		System.out.println("Load WebServices Filter");
		// Each flag accepts 1, true or yes in any case; any other value, or a missing parameter,
		// gives false.
		String strAllowWSDL = filterConfig.getInitParameter("allowWSDL");
		if (strAllowWSDL == null) {
			m_bAllowWSDL = false;
		} else {
			if (strAllowWSDL.equalsIgnoreCase("1")) {
				m_bAllowWSDL = true;
			} else if (strAllowWSDL.equalsIgnoreCase("true")) {
				m_bAllowWSDL = true;
			} else if (strAllowWSDL.equalsIgnoreCase("yes")) {
				m_bAllowWSDL = true;
			} else {
				m_bAllowWSDL = false;
			}
		}

		String strAllowLoginWSDL = filterConfig
				.getInitParameter("allowLoginWSDL");
		if (strAllowLoginWSDL == null) {
			m_bAllowLoginWSDL = false;
		} else {
			if (strAllowLoginWSDL.equalsIgnoreCase("1")) {
				m_bAllowLoginWSDL = true;
			} else if (strAllowLoginWSDL.equalsIgnoreCase("true")) {
				m_bAllowLoginWSDL = true;
			} else if (strAllowLoginWSDL.equalsIgnoreCase("yes")) {
				m_bAllowLoginWSDL = true;
			} else {
				m_bAllowLoginWSDL = false;
			}
		}

		// A missing mustLogin parameter turns the login requirement off, overriding the field's
		// initial true.
		String strMustLogin = filterConfig.getInitParameter("mustLogin");
		if (strMustLogin == null) {
			m_bMustLogin = false;
		} else {
			if (strMustLogin.equalsIgnoreCase("1")) {
				m_bMustLogin = true;
			} else if (strMustLogin.equalsIgnoreCase("true")) {
				m_bMustLogin = true;
			} else if (strMustLogin.equalsIgnoreCase("yes")) {
				m_bMustLogin = true;
			} else {
				m_bMustLogin = false;
			}
		}

		// Without failURL the redirect target keeps its initial empty string.
		String strFailURL = filterConfig.getInitParameter("failURL");
		if (strFailURL != null) {
			m_strFailURL = strFailURL;
		}
	}
}
