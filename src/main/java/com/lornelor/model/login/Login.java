/*
 * Manages login state for one provider. Logged-in contexts live in an in-memory map keyed by sid,
 * filled by acceptLogin and read by getLoginInfo(sid) and isLogin. The request-based getLoginInfo
 * finds or creates the current request's context, looking first in a request attribute and then in
 * the session. errorMessage is shared by all callers of the instance and holds the last failure.
 */
package com.lornelor.model.login;

import com.lornelor.util.GeneralHttpServletRequest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 一个登录提供者的登录管理。已登录的上下文按sid保存在内存中；请求自己的上下文保存在请求属性或会话中。
 */
public class Login {

	/** 请求和会话中保存请求的登录上下文的属性名 */
	public static final String SESSION_ATTRIBUTE = "LOGINFO";

	private final String provider;
	/**
	 * A concurrent map because one instance, handed out by ModelFactory, serves concurrent
	 * requests.
	 */
	private final Map<String, LoginInfo> logins = new ConcurrentHashMap<String, LoginInfo>();
	private String errorMessage;

	public Login(String provider) {
		this.provider = provider;
	}

	public String getErrorMessage() {
		return errorMessage == null ? "" : errorMessage;
	}

	/**
	 * @return sid对应的已登录上下文，没有时为null
	 */
	public LoginInfo getLoginInfo(String sid) {
		// A null sid is handled here because ConcurrentHashMap rejects null keys.
		return sid == null ? null : logins.get(sid);
	}

	/**
	 * 请求自己的登录上下文：请求属性中有就用它，其次是会话中的，否则是一个新的未登录上下文（新的sid，请求的地址）。
	 * @param createSession 没有会话时是否创建会话来保存新的上下文
	 * @return 从不为null
	 */
	public LoginInfo getLoginInfo(HttpServletRequest request, HttpServletResponse response, boolean createSession) {
		LoginInfo info = (LoginInfo) request.getAttribute(SESSION_ATTRIBUTE);
		if (info != null) {
			return info;
		}
		// With createSession false and no session, a fresh context is returned but stored nowhere,
		// so the next call gets a new sid.
		HttpSession session = request.getSession(createSession);
		info = session == null ? null : (LoginInfo) session.getAttribute(SESSION_ATTRIBUTE);
		if (info == null) {
			// The sid is a random UUID with dashes removed, 32 hex characters; the client address
			// becomes the login IP.
			info = new LoginInfo(UUID.randomUUID().toString().replace("-", ""), GeneralHttpServletRequest.getRemoteAddr(request));
			if (session != null) {
				session.setAttribute(SESSION_ATTRIBUTE, info);
			}
		}
		return info;
	}

	/**
	 * 以域realm中的用户loginName登录上下文info，之后可用info的sid取得它。
	 * @param type 调用者的登录方式（内存登录不区分）
	 * @param data 调用者的登录数据（内存登录不用）
	 * @return 登录名或上下文为空时false
	 */
	public boolean acceptLogin(String realm, String loginName, LoginInfo info, int type, Object data) {
		if (info == null || loginName == null || loginName.length() == 0) {
			errorMessage = provider + "：没有登录名或登录上下文";
			return false;
		}
		info.login(realm, loginName);
		// Registering under the sid makes the context visible to getLoginInfo(sid) and isLogin.
		logins.put(info.getSid(), info);
		return true;
	}

	/**
	 * @param checkIp 为true时，上下文有登录地址的，ip必须与之相同
	 * @return sid是否是已登录的上下文
	 */
	public boolean isLogin(String sid, String ip, boolean checkIp) {
		LoginInfo info = getLoginInfo(sid);
		if (info == null) {
			return false;
		}
		// An empty login IP turns the check off; e.g. a context created with a null address
		// matches any ip.
		return !checkIp || info.getLoginIp().length() == 0 || info.getLoginIp().equals(ip);
	}
}
