/*
 * Caches one Login and one RelationMgr per provider name, creating each on first request. Both
 * getters synchronize on the class, so concurrent first calls for the same name share one
 * instance; a null name is an allowed HashMap key and gets its own instance.
 */
package com.lornelor.model;

import com.lornelor.model.login.Login;
import com.lornelor.model.relation.RelationMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * 按提供者名称取得模型对象；同一名称总是同一个对象。
 */
public class ModelFactory {

	private static final Map<String, Login> logins = new HashMap<String, Login>();
	private static final Map<String, RelationMgr> relationMgrs = new HashMap<String, RelationMgr>();

	public static synchronized Login getLogin(String provider) {
		Login login = logins.get(provider);
		if (login == null) {
			logins.put(provider, login = new Login(provider));
		}
		return login;
	}

	/**
	 * @param provider 关系所在的数据库连接名称（ConnectionManager）
	 */
	public static synchronized RelationMgr getRelationMgr(String provider) {
		RelationMgr mgr = relationMgrs.get(provider);
		if (mgr == null) {
			relationMgrs.put(provider, mgr = new RelationMgr(provider));
		}
		return mgr;
	}
}
