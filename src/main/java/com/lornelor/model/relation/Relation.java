/*
 * A relation is an ID with named multi-valued properties, changed in memory and written back by
 * save. save works in one transaction: it deletes the relation's RELATION_PROP rows and reinserts
 * every current value through writeProps, which RelationMgr.createRelation also uses. The property
 * map is held as passed in, so setPropLong changes that same map.
 */
package com.lornelor.model.relation;

import com.lornelor.model.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一个关系：编号和它的属性（属性名 → 值数组）。属性的修改由save()存入数据库。
 */
public class Relation {

	private static final Logger LOG = LoggerFactory.getLogger(Relation.class);

	private final String provider;
	private final long id;
	private final Map<String, String[]> props;
	private String errorMessage;

	Relation(String provider, long id, Map<String, String[]> props) {
		this.provider = provider;
		this.id = id;
		this.props = props;
	}

	public String getErrorMessage() {
		return errorMessage == null ? "" : errorMessage;
	}

	/**
	 * @return 属性的第一个值作为整数，没有或不是整数时返回defaultValue
	 */
	public long getPropLong(String name, long defaultValue) {
		String[] v = props.get(name);
		// Only the first value counts; e.g. {" 42 ", "7"} gives 42 after trimming.
		if (v == null || v.length == 0 || v[0] == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(v[0].trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * 把属性设为一个整数值（save()后存入数据库）。
	 * @return 属性名为空时false
	 */
	public boolean setPropLong(String name, long value) {
		if (name == null || name.length() == 0) {
			errorMessage = "属性名为空";
			return false;
		}
		// Replaces all existing values of the property with a single value.
		props.put(name, new String[] { String.valueOf(value) });
		return true;
	}

	/**
	 * 以现有属性替换数据库中此关系的属性。
	 */
	public boolean save() {
		Connection conn = null;
		try {
			// transaction=true turns auto-commit off, so the delete and inserts commit or roll
			// back together.
			conn = ConnectionManager.getConnection(provider, true, RelationMgr.TIMEOUT);
			PreparedStatement ps = conn.prepareStatement("DELETE FROM RELATION_PROP WHERE REL_ID=?");
			try {
				ps.setLong(1, id);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			writeProps(conn);
			conn.commit();
			return true;
		} catch (SQLException e) {
			LOG.error("保存关系" + id + "失败（" + provider + "）", e);
			errorMessage = "保存关系失败：" + e.getMessage();
			// Rollback undoes the delete when inserting fails; rollback and close accept the null
			// connection left when getConnection itself failed.
			RelationMgr.rollback(conn);
			return false;
		} finally {
			RelationMgr.close(conn);
		}
	}

	void writeProps(Connection conn) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("INSERT INTO RELATION_PROP (REL_ID,NAME,IDX,VAL) VALUES (?,?,?,?)");
		try {
			for (Map.Entry<String, String[]> en : props.entrySet()) {
				// Each value becomes one row whose IDX is its array position, which RelationMgr
				// uses to restore the order.
				for (int i = 0; i < en.getValue().length; i++) {
					ps.setLong(1, id);
					ps.setString(2, en.getKey());
					ps.setInt(3, i);
					ps.setString(4, en.getValue()[i]);
					ps.executeUpdate();
				}
			}
		} finally {
			ps.close();
		}
	}
}
