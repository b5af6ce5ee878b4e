/*
 * Each instance opens its own JDBC connection in the constructor from the static host, port,
 * database, user and password. The setters therefore affect only instances created after they run.
 * executeQuery and executeUpdate each use a fresh Statement on that connection and close it before
 * returning, while the connection stays open until closedConnencton.
 */
package com.ericsson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One JDBC connection to the cinema's MariaDB database. The values come from
 * Setting (setting.txt) where the program loads it, else this machine's server.
 */
public class MySqlProcess {

	private static String DOMAIN = "localhost";
	private static String PORT = "3306";
	private static String NAMEDB = "cinema";
	private static String USER = "root";
	private static String PASS = "";
	private Connection connection;

	public MySqlProcess() throws SQLException {
		connection = DriverManager.getConnection("jdbc:mariadb://" + DOMAIN
				+ ":" + PORT + "/" + NAMEDB, USER, PASS);
	}

	public Connection getConnection() {
		return connection;
	}

	// Rows of the result, each with the values of the given column labels.
	public String[][] executeQuery(String sql, String[] columns)
			throws SQLException {
		// Values are read by column label, so columns may list any subset of the selected columns
		// in any order. For labels {"title","seat"} and two matching rows, the result is a
		// two-by-two array. A label that is not in the result makes getString throw SQLException.
		List<String[]> rows = new ArrayList<String[]>();
		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery(sql);
		while (rs.next()) {
			String[] row = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = rs.getString(columns[i]);
			}
			rows.add(row);
		}
		rs.close();
		st.close();
		// An empty result gives a zero-length array, not null.
		return rows.toArray(new String[0][]);
	}

	/**
	 * Returns the driver's count of affected rows, or 0 for statements that return nothing.
	 */
	public int executeUpdate(String sql) throws SQLException {
		Statement st = connection.createStatement();
		int count = st.executeUpdate(sql);
		st.close();
		return count;
	}

	public void closedConnencton() throws SQLException {
		connection.close();
	}

	public static void setDOMAIN(String DOMAIN) {
		MySqlProcess.DOMAIN = DOMAIN;
	}

	public static void setPORT(String PORT) {
		MySqlProcess.PORT = PORT;
	}

	public static void setNAMEDB(String NAMEDB) {
		MySqlProcess.NAMEDB = NAMEDB;
	}

	public static void setUSER(String USER) {
		MySqlProcess.USER = USER;
	}

	public static void setPASS(String PASS) {
		MySqlProcess.PASS = PASS;
	}
}
