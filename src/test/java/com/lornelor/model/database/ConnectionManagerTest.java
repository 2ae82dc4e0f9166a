/*
 * Tests ConnectionManager's providers by name: an unknown name gives null, and a row inserted
 * through defaultProvider is read back on a second connection.
 */
package com.lornelor.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class ConnectionManagerTest {

	@Test
	public void unknownProviderIsNull() {
		assertNull(ConnectionManager.getConnectionProvider("noSuchProvider"));
	}

	/** SaveListToDB never commits: rows written without a transaction are kept. */
	@Test
	public void rowsWithoutTransactionAreKept() throws Exception {
		// nanoTime makes the WZ value unique, so the SELECT finds this row and no earlier one.
		String wz = "/t/" + System.nanoTime();
		try (Connection c = ConnectionManager.getConnection("defaultProvider", false, 1000);
				PreparedStatement ps = c.prepareStatement("INSERT INTO JTWJLB (WZ,WJM,XGSJ) VALUES (?,?,?)")) {
			ps.setString(1, wz);
			ps.setString(2, "f.html");
			ps.setLong(3, 1L);
			ps.executeUpdate();
		}
		// The writing connection was closed by try-with-resources before this one opens, so the
		// read sees only what survived that close.
		try (Connection c = ConnectionManager.getConnection("defaultProvider", true, 1000);
				PreparedStatement ps = c.prepareStatement("SELECT WJM FROM JTWJLB WHERE WZ=?")) {
			ps.setString(1, wz);
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals("f.html", rs.getString(1));
		}
	}
}
