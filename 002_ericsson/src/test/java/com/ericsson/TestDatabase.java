package com.ericsson;

import java.sql.SQLException;

/** The tests' private MariaDB (.ci/run starts it on 127.0.0.1:3307, -Ddb.port otherwise). */
class TestDatabase {

	static void empty() throws SQLException {
		MySqlProcess.setPORT(System.getProperty("db.port", "3307"));
		MySqlProcess db = new MySqlProcess();
		for (String table : new String[] { "zakaznik", "film", "sal", "listky",
				"promitani", "rezervace", "id_kod" }) {
			db.executeUpdate("DELETE FROM " + table);
		}
		db.closedConnencton();
	}

	static int count(String table) throws SQLException {
		MySqlProcess db = new MySqlProcess();
		int count = Integer.parseInt(db.executeQuery("SELECT COUNT(*) AS n FROM "
				+ table, new String[] { "n" })[0][0]);
		db.closedConnencton();
		return count;
	}
}
