/*
 * Stores relations for one connection name in RELATION (one row per ID) and RELATION_PROP (one row
 * per property value, with position IDX). findRelations builds one EXISTS clause per condition,
 * then loads each match's properties with a second query per ID. createRelation inserts a RELATION
 * row, takes its generated ID and writes the properties in the same transaction. Failures are
 * logged, stored in errorMessage and reported as null; rollback and close are shared with
 * Relation.
 */
package com.lornelor.model.relation;

import com.lornelor.model.FindProperty;
import com.lornelor.model.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关系（一组“属性名 → 值数组”）的管理，存于同名连接的RELATION、RELATION_PROP两表。
 */
public class RelationMgr {

	private static final Logger LOG = LoggerFactory.getLogger(RelationMgr.class);
	/** 等待数据库的最长毫秒数 */
	static final long TIMEOUT = 60000L;

	private final String provider;
	private String errorMessage;

	public RelationMgr(String provider) {
		this.provider = provider;
	}

	public String getErrorMessage() {
		return errorMessage == null ? "" : errorMessage;
	}

	/**
	 * 查找每个条件都满足（属性的某个值等于条件值）的关系，按创建先后排列。
	 * @param findProperties FindProperty的列表
	 * @return 找到的关系，没有时为空数组；出错时为null，见getErrorMessage()
	 */
	public Relation[] findRelations(List findProperties) {
		// "1=1" lets each condition be appended with AND; an empty list matches all relations.
		StringBuilder sql = new StringBuilder("SELECT ID FROM RELATION R WHERE 1=1");
		for (int i = 0; i < findProperties.size(); i++) {
			// Each condition adds two placeholders, name then value.
			sql.append(" AND EXISTS (SELECT 1 FROM RELATION_PROP P WHERE P.REL_ID=R.ID AND P.NAME=? AND P.VAL=?)");
		}
		sql.append(" ORDER BY ID");
		Connection conn = null;
		try {
			conn = ConnectionManager.getConnection(provider, false, TIMEOUT);
			List<Long> ids = new ArrayList<Long>();
			PreparedStatement ps = conn.prepareStatement(sql.toString());
			try {
				for (int i = 0; i < findProperties.size(); i++) {
					FindProperty fp = (FindProperty) findProperties.get(i);
					// Condition i binds parameters 2i+1 and 2i+2; e.g. the second condition (i=1)
					// uses 3 and 4.
					ps.setString(2 * i + 1, fp.getName());
					// Values are compared as text; String.valueOf turns a null value into the text
					// "null".
					ps.setString(2 * i + 2, String.valueOf(fp.getValue()));
				}
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					ids.add(rs.getLong(1));
				}
				rs.close();
			} finally {
				ps.close();
			}
			Relation[] rels = new Relation[ids.size()];
			// One prepared statement is reused for every ID.
			ps = conn.prepareStatement("SELECT NAME,VAL FROM RELATION_PROP WHERE REL_ID=? ORDER BY NAME,IDX");
			try {
				for (int i = 0; i < rels.length; i++) {
					// Rows sorted by NAME then IDX group each property and keep its values in
					// order; e.g. rows (color, red, 0), (color, blue, 1) give color -> [red,
					// blue].
					Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
					ps.setLong(1, ids.get(i));
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						List<String> v = values.get(rs.getString(1));
						if (v == null) {
							values.put(rs.getString(1), v = new ArrayList<String>());
						}
						v.add(rs.getString(2));
					}
					rs.close();
					Map<String, String[]> props = new LinkedHashMap<String, String[]>();
					for (Map.Entry<String, List<String>> en : values.entrySet()) {
						props.put(en.getKey(), en.getValue().toArray(new String[en.getValue().size()]));
					}
					rels[i] = new Relation(provider, ids.get(i), props);
				}
			} finally {
				ps.close();
			}
			return rels;
		} catch (SQLException e) {
			LOG.error("查找关系失败（" + provider + "）", e);
			errorMessage = "查找关系失败：" + e.getMessage();
			return null;
		} finally {
			close(conn);
		}
	}

	/**
	 * 以属性名 → String[]（或String）的表新建并保存一个关系。
	 * @return 新关系；失败时为null，见getErrorMessage()
	 */
	public Relation createRelation(Hashtable properties) {
		// Values that are not String[] become one-element arrays of their string form; e.g.
		// Integer 5 becomes {"5"}.
		Map<String, String[]> props = new LinkedHashMap<String, String[]>();
		for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			Object v = en.getValue();
			props.put((String) en.getKey(), v instanceof String[] ? (String[]) v : new String[] { String.valueOf(v) });
		}
		Connection conn = null;
		try {
			conn = ConnectionManager.getConnection(provider, true, TIMEOUT);
			long id;
			// The new row gets only default column values; its generated key becomes the relation
			// ID.
			PreparedStatement ps = conn.prepareStatement("INSERT INTO RELATION DEFAULT VALUES", Statement.RETURN_GENERATED_KEYS);
			try {
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				id = rs.getLong(1);
				rs.close();
			} finally {
				ps.close();
			}
			Relation rel = new Relation(provider, id, props);
			// The RELATION row and its property rows commit together.
			rel.writeProps(conn);
			conn.commit();
			return rel;
		} catch (SQLException e) {
			LOG.error("新建关系失败（" + provider + "）", e);
			errorMessage = "新建关系失败：" + e.getMessage();
			rollback(conn);
			return null;
		} finally {
			close(conn);
		}
	}

	/**
	 * Errors are swallowed so cleanup never replaces the exception already being handled.
	 */
	static void rollback(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException e) {
			}
		}
	}

	static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}
}
