/*
 * Lets a request with a non-blank sid parameter switch the caller's current login context to the
 * login that sid identifies, then passes the request down the filter chain. init sets up the
 * platform from filter parameters and gets the Login manager. doFilter looks up the sid's login
 * and skips it when its recorded IP differs from the caller's address. Otherwise it asks the Login
 * manager to accept that login into the current context. Whether or not a switch happens, the
 * request then continues down the chain.
 */
package com.lornelor.filter;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.servlets.ServletContextUtils;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.Login;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.util.GeneralHttpServletRequest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * [登录上下文SID切换过滤器]
 */
public class SidLoginFilter implements Filter{

	private static final Logger log = LoggerFactory.getLogger(SidLoginFilter.class);
	
	/**
	 * 过滤器配置
	 */
	private FilterConfig filterConfig = null;
	/**
	 * 是否已初始化登录管理
	 */
	private boolean ready;
	/**
	 * Login manager obtained by setUpLogin for the current provider name; doFilter uses it for the
	 * sid lookup, the current-login lookup and the context switch.
	 */
	private Login login;
	/**
	 * 调试开关
	 */
	private boolean debug;
	
	/**
	 * A failure in platform setup is only logged, so setUpLogin still runs. If the failure happens
	 * before the debug parameter is read, debug stays false. Otherwise debug is on for the value 1
	 * or for true in any case.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		try {
			ServletContextUtils.platformInit(filterConfig.getServletContext(), filterConfig.getFilterName(), 
					filterConfig.getInitParameter("config-file"), filterConfig.getInitParameter("logConfig-file"));
			String value = filterConfig.getInitParameter("debug");
			debug = ("1".equals(value) || "true".equalsIgnoreCase(value));
		} catch (Throwable e) {
			log.error("平台初始化异常", e);
		}
		setUpLogin();
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		LoginInfo loginfo;
		if (ready) {
			String sid = request.getParameter("sid");
			// A missing, empty or whitespace-only sid skips the switch; the trimmed value is used
			// for the lookup and for logging.
			if(sid != null && (sid = sid.trim()).length() > 0){
				loginfo = login.getLoginInfo(sid);
				if (debug) {
					log.info("切换到SID：{}\t取到的登录信息：{}", sid, loginfo);
				}
				if(loginfo != null){
					if(log.isDebugEnabled() && loginfo.getLoginIp().length() == 0){
						// 没有 IP 检查
						log.debug("sid:{} 中的IP为空", sid);
					}
					Object uid = loginfo.getUserId();
					if (uid == null) {
						log.info("sid:{} 的用户ID为空", sid);
					} else {
						String remoteAddr;
						// A login with a recorded IP can only be taken over from that same
						// address; an empty recorded IP skips the check. For example, a sid
						// recorded for one address but requested from another is logged and left
						// unswitched, and the request still proceeds.
						if (loginfo.getLoginIp().length() > 0
								&& !(remoteAddr = GeneralHttpServletRequest.getRemoteAddr((HttpServletRequest)request)).equals(loginfo.getLoginIp())) {
							log.info("IP:{} 试图通过SID:{}获取IP:{}的用户权限", new Object[] { remoteAddr, sid,  loginfo.getLoginIp()});
						}  else {
							// 取当前上下文登录信息
							LoginInfo loginfoCur = (LoginInfo)request.getAttribute("LOGINFO");
							if (loginfoCur == null) {
								loginfoCur = login.getLoginInfo((HttpServletRequest)request, (HttpServletResponse)response, false);
								request.setAttribute("LOGINFO", loginfoCur);
							}
							// Only a different user id triggers a switch, so the same user keeps
							// the current context. sid is reassigned below only so the log shows
							// the current login's sid.
							if (!uid.equals(loginfoCur.getUserId())) {
								// sid所表示的用户与当前登录用户不一致，现切换到sid的上下文中
								if (!login.acceptLogin(loginfo.getRealm(), loginfo.getLoginName(), loginfoCur, 0, null)) {
									sid = loginfoCur.getSid();
									log.error("为登录标识{}{}切换到另一个登录标识：{}（用户：{}）失败：{}", new Object[] {sid, loginfoCur.getUserId() != null ? "（已登录用户：" + loginfoCur.getUserId() + '）' : "（未登录）", loginfo.getSid(), loginfo.getUserId(), login.getErrorMessage()});
								} else if (log.isDebugEnabled()) {
									sid = loginfoCur.getSid();
									log.debug("为登录标识{}{}切换到另一个登录标识：{}（用户：{}）", new Object[] {sid, loginfoCur.getUserId() != null ? "（已登录用户：" + loginfoCur.getUserId() + '）' : "（未登录）", loginfo.getSid(), loginfo.getUserId()});
								}
							}
						}
					}
				}
			}
		} else {
			// setUpLogin marks the filter ready, so the request re-enters doFilter once and
			// returns straight after, which keeps the chain from running twice for one request.
			setUpLogin();
			if (ready) {
				doFilter(request, response, chain);
				return;
			}
		}
		
		if (chain != null) {
			chain.doFilter(request, response);
		}
	}
	
	/**
	 * [初始化登录管理对象]
	 */
	private void setUpLogin() {
		ready = true;
		
		// 取 LOGIN 配置
		login = ModelFactory.getLogin(ParentAction.getProviderName());
	}
}
