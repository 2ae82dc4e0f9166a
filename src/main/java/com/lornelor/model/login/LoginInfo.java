/*
 * Holds one login context: a fixed sid and client address, plus realm, login name and user ID
 * filled in by login. login is package-private, so only code in this package, such as
 * Login.acceptLogin, marks a context as logged in.
 */
package com.lornelor.model.login;

/**
 * 一个登录上下文：登录标识（sid）、登录地址，登录后的域、登录名和用户ID。
 */
public class LoginInfo {

	private final String sid;
	private final String loginIp;
	private String realm;
	private String loginName;
	private String userId;

	/**
	 * 未登录的上下文。
	 * @param sid 登录标识
	 * @param loginIp 登录地址，null当作空串（不检查地址）
	 */
	public LoginInfo(String sid, String loginIp) {
		this.sid = sid;
		this.loginIp = loginIp == null ? "" : loginIp;
	}

	public String getSid() {
		return sid;
	}

	/**
	 * @return 登录地址，从不为null
	 */
	public String getLoginIp() {
		return loginIp;
	}

	public String getRealm() {
		return realm;
	}

	public String getLoginName() {
		return loginName;
	}

	/**
	 * @return 用户ID（登录名，域不为空时为“登录名@域”），未登录时为null
	 */
	public String getUserId() {
		return userId;
	}

	void login(String realm, String loginName) {
		this.realm = realm;
		this.loginName = loginName;
		// A null or empty realm gives the bare name; e.g. realm "corp" and name "u1" give
		// "u1@corp".
		this.userId = realm == null || realm.length() == 0 ? loginName : loginName + '@' + realm;
	}

	@Override
	public String toString() {
		return "LoginInfo[sid=" + sid + ", ip=" + loginIp + ", user=" + (userId == null ? "(未登录)" : userId) + "]";
	}
}
