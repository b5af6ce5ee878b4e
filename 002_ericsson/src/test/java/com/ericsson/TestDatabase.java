package com.ericsson;

import java.sql.PreparedStatement;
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

	// Hall 1 (10 x 8), a film and its screening there, made as the administrator makes them.
	static void screening() throws SQLException {
		TicketsControl control = new TicketsControl();
		control.showHalls();
		control.hallSave(0, "1", "10", "8");
		control.showFilms();
		control.filmSave(0, "Pelíšky", "komedie", "CZ", "01:56:00", "Hřebejk",
				"Donutil", "pelisky.3gp");
		control.showProjection();
		control.projectionSave(0, "Pelíšky", "1", "120", "90", "2030-01-15",
				"Úterý", "18:30:00");
	}

	static void update(String sql, Object... values) throws SQLException {
		MySqlProcess db = new MySqlProcess();
		try (PreparedStatement st = db.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}
			st.executeUpdate();
		}
		db.closedConnencton();
	}

	static int count(String table) throws SQLException {
		return Integer.parseInt(id("SELECT COUNT(*) AS id FROM " + table));
	}

	// The column labelled id of the first row.
	static String id(String sql) throws SQLException {
		MySqlProcess db = new MySqlProcess();
		String id = db.executeQuery(sql, new String[] { "id" })[0][0];
		db.closedConnencton();
		return id;
	}
}
