/*
 * Backs a cinema administration screen that reads and edits halls, films, customers and
 * projections in a MySQL database. Each show method loads one table into the shared data grid for
 * display, and loads a parallel dataId grid of key columns. The save and delete methods take a row
 * index sel into that grid: an index at or past data.length inserts, an index inside it updates or
 * deletes the record keyed by dataId[sel], and a negative index does nothing. Every public method
 * opens its own MySqlProcess and closes it in a finally block, so no connection outlives a call.
 */
package com.ericsson;

import java.sql.SQLException;

public class TicketsControl {

	/**
	 * Display rows from the last show call, one String per selected column in the order of that
	 * call's column array; null until a show method runs, so any save, delete or lookup called
	 * before that fails on data.length.
	 */
	private String[][] data;
	/**
	 * Key columns for the same rows as data, paired by row index; both grids come from the same
	 * SQL text so that row i of each describes one record.
	 */
	private String[][] dataId;
	/**
	 * Holds the last mail sender created by projectionDelete; it is replaced for each recipient.
	 */
	private EmailProcess emailSend = null;
	private Setting setting = null;
	/**
	 * Set only for the length of one public call and reset to null in its finally block.
	 */
	private MySqlProcess mySql = null;

	/**
	 * Loads settings once at construction; no query runs here.
	 */
	public TicketsControl() {
		setting = new Setting();
		setting.loadSetting();
	}

	/**
	 * Fills data with hall number, seats per row and row count, and fills dataId with ID_sal, both
	 * in hall-number order.
	 */
	public void showHalls() throws SQLException {
		mySql = new MySqlProcess();
		try {

			String[] column = { "cislo_salu", "pocet_mist_v_rade", "pocet_rad" };
			data = mySql.executeQuery("SELECT * FROM sal GROUP BY cislo_salu ASC",
					column);

			String[] columnID = { "ID_sal" };
			// Repeats the same statement with only the key column, so dataId[i] is the key of
			// data[i].
			dataId = mySql.executeQuery("SELECT * FROM sal GROUP BY cislo_salu ASC",
					columnID);

		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	/**
	 * Fills data with the film columns and dataId with ID_film, ordered by title, then trims the
	 * length column.
	 */
	public void showFilms() throws SQLException {
		mySql = new MySqlProcess();
		try {
			String[] column = { "nazev", "zanr", "verze", "delka", "rezie",
					"herci", "link" };
			data = mySql.executeQuery("SELECT * FROM film GROUP BY nazev ASC",
					column);
			String[] columnID = { "ID_film" };
			dataId = mySql.executeQuery("SELECT * FROM film GROUP BY nazev ASC",
					columnID);
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}

		for (int i = 0; i < data.length; i++) {
			// Column 3 is delka; the length is kept as a time value and cut to hours and minutes,
			// e.g. "01:45:00" becomes "01:45". This runs after the connection is closed, and it is
			// skipped when the query throws.
			data[i][3] = timeConvertion(data[i][3].toString());
		}

	}

	/**
	 * Fills data with the customer columns, including heslo, and dataId with ID_zakaznik, ordered
	 * by login.
	 */
	public void showUsers() throws SQLException {
		mySql = new MySqlProcess();
		try {

			String[] column = { "jmeno", "login", "heslo", "email", "telefon",
					"sip" };
			data = mySql.executeQuery(
					"SELECT * FROM zakaznik GROUP BY login ASC", column);

			String[] columnID = { "ID_zakaznik" };
			dataId = mySql.executeQuery(
					"SELECT * FROM zakaznik GROUP BY login ASC", columnID);

		} finally {
			mySql.closedConnencton();
			mySql = null;
		}

	}

	/**
	 * Joins promitani with film, sal and listky so that each row shows title, hall, both prices,
	 * day, time and seat counts, ordered by day, time and then projection id.
	 */
	public void showProjection() throws SQLException {
		mySql = new MySqlProcess();
		try {

			String[] column = { "nazev", "cislo_salu", "cena_zaklad",
					"cena_sleva", "den", "cas", "pocet_celkem", "pocet_volnych" };
			data = mySql
					.executeQuery(
							"SELECT f.nazev, s.cislo_salu, l.cena_zaklad, l.cena_sleva, p.den, p.cas, l.pocet_celkem,l.pocet_volnych "
									+ "FROM film as f, sal as s, listky as l, promitani as p "
									+ "WHERE p.ID_film = f.ID_film AND p.ID_sal = s.ID_sal AND "
									+ "p.ID_listky = l.ID_listky "
									+ "ORDER BY den, cas, p.ID_promitani ASC", column);

			// Column order matters: dataId[sel][0] is the projection key and dataId[sel][1] the
			// ticket key, which projectionSave, getDateTime and projectionDelete use.
			String[] columnID = { "ID_promitani", "ID_listky", "ID_film" };
			dataId = mySql
					.executeQuery(
							"SELECT p.ID_promitani, p.ID_listky, p.ID_film "
									+ "FROM film as f, sal as s, listky as l, promitani as p "
									+ "WHERE p.ID_film = f.ID_film AND p.ID_sal = s.ID_sal AND "
									+ "p.ID_listky = l.ID_listky "
									+ "ORDER BY den, cas, p.ID_promitani ASC", columnID);

		} finally {
			mySql.closedConnencton();
			mySql = null;
		}

		for (int i = 0; i < data.length; i++) {
			// Columns 4 and 5 are den and cas; they are rewritten in place for display, so later
			// readers of data[sel][4] and data[sel][5] receive the formatted text.
			data[i][4] = dateConvertion(data[i][4].toString());
			data[i][5] = timeConvertion(data[i][5].toString());
		}

	}

	/**
	 * Returns every film title for a selection list, ordered by title, without touching data or
	 * dataId.
	 */
	public String[][] getFilmName() throws SQLException {
		mySql = new MySqlProcess();
		String[][] filmName;
		try {
			String[] column = { "nazev" };
			filmName = mySql.executeQuery(
					"Select * FROM film GROUP BY nazev ASC", column);
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
		return filmName;
	}

	/**
	 * Returns every hall number for a selection list, without touching data or dataId.
	 */
	public String[][] getHallNumber() throws SQLException {
		mySql = new MySqlProcess();
		String[][] hallNumber;
		try {
			String[] column3 = { "cislo_salu" };
			hallNumber = mySql.executeQuery(
					"Select * FROM sal GROUP BY cislo_salu ASC", column3);
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
		return hallNumber;
	}

	/**
	 * Inserts a film when sel is at or past the loaded rows, as for a new row added after
	 * showFilms; otherwise it updates the film whose ID_film is in dataId[sel][0]. Every text
	 * field passes through esc before it is placed between quotes.
	 */
	public void filmSave(int sel, String filmName, String genre,
			String version, String length, String direction, String actors,
			String link) throws SQLException {

		mySql = new MySqlProcess();
		try {

			// Zalozeni noveho filmu
			if (sel >= data.length) {
				String column = "nazev, zanr, verze, delka, rezie, herci, link";
				String value = "'" + esc(filmName) + "', '" + esc(genre) + "', '" + esc(version)
						+ "', '" + esc(length) + "', '" + esc(direction) + "', '" + esc(actors)
						+ "', '" + esc(link) + "'";
				mySql.executeUpdate("INSERT INTO film (" + column + ") VALUES ("
						+ value + ")");
			} // : zalozeni noveho filmu
				// Uprava filmu
			else if (sel < data.length && sel >= 0) {
				String value = "nazev = '" + esc(filmName) + "', zanr = '" + esc(genre)
						+ "', verze = '" + esc(version) + "', delka = '" + esc(length)
						+ "', rezie = '" + esc(direction) + "', herci = '" + esc(actors)
						+ "', link = '" + esc(link) + "'";
				// The key comes from dataId rather than from user input, so it is concatenated
				// without esc.
				mySql.executeUpdate("UPDATE film SET " + value
						+ " WHERE ID_film = '" + dataId[sel][0] + "'");
			} // : uprava filmu
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	/**
	 * Removes a film together with what depends on it: for each of its projections the
	 * reservations and code rows, then the ticket blocks, then the film itself and finally its
	 * projections.
	 */
	public void filmDelete(int sel) throws SQLException {
		mySql = new MySqlProcess();
		try {
			// Odstraneni filmu
			if (sel < data.length && sel >= 0) {

				// Vymazani vsech ID_promitani v ID_kod pri filmu, ktera jse
				// vymazany. U vybrnaho filmu...
				String[] column = { "ID_promitani" };
				// Projection ids are read first because rezervace and id_kod rows are matched by
				// ID_promitani, not by film.
				String[][] showID = mySql.executeQuery(
						"SELECT ID_promitani FROM promitani WHERE ID_film = '"
								+ dataId[sel][0] + "'", column);
				for (int i = 0; i < showID.length; i++) {
					mySql.executeUpdate("DELETE FROM rezervace "
							+ "WHERE ID_promitani = '" + showID[i][0] + "'");
					mySql.executeUpdate("DELETE FROM id_kod "
							+ "WHERE ID_promitani = '" + showID[i][0] + "'");

				}
				// Vymani vsech listky u daneho filmu
				String[] column2 = { "ID_listky" };
				// Ticket ids are read from promitani before its rows are deleted in the final
				// step, since that is the only link from a film to its listky rows.
				String[][] ticketsID = mySql
						.executeQuery(
								"SELECT ID_listky FROM promitani WHERE ID_film = '"
										+ dataId[sel][0] + "'", column2);
				for (int i = 0; i < ticketsID.length; i++) {
					mySql.executeUpdate("DELETE FROM listky "
							+ "WHERE ID_listky = '" + ticketsID[i][0] + "'");
				}

				mySql.executeUpdate("DELETE FROM film WHERE ID_film = '"
						+ dataId[sel][0] + "'");
				mySql.executeUpdate("DELETE FROM promitani WHERE ID_film = '"
						+ dataId[sel][0] + "'");
			} // : vymzani filmu
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	public void userSave(int sel, String name, String login, String password,
			String email, String tel, String sip) throws SQLException {
		mySql = new MySqlProcess();
		try {
			// Zalozeni noveho zakaznika
			if (sel >= data.length) {
				String column = "jmeno, login, heslo, email, telefon, sip";
				String value = "'" + esc(name) + "', '" + esc(login) + "', '" + esc(password)
						+ "', '" + esc(email) + "', '" + esc(tel) + "', '" + esc(sip) + "'";
				mySql.executeUpdate("INSERT INTO zakaznik (" + column
						+ ") VALUES (" + value + ")");
			} // : zalozeni zakaznika
				// uprava zakaznika
			else if (sel < data.length && sel >= 0) {
				String value = "jmeno = '" + esc(name) + "', login = '" + esc(login)
						+ "', heslo = '" + esc(password) + "', email = '" + esc(email)
						+ "', telefon = '" + esc(tel) + "', sip = '" + esc(sip) + "'";
				mySql.executeUpdate("UPDATE zakaznik SET " + value
						+ " WHERE ID_zakaznik = '" + dataId[sel][0] + "'");

			} // : uprava zakaznika
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	/**
	 * Deletes the customer in dataId[sel][0] and every id_kod row issued to that customer; an
	 * out-of-range sel does nothing.
	 */
	public void userDelete(int sel) throws SQLException {
		mySql = new MySqlProcess();
		try {

			// --- Editace zakaznika ---

			// Odstraneni uzivatele
			if (sel < data.length && sel >= 0) {

				mySql.executeUpdate("DELETE FROM zakaznik WHERE ID_zakaznik = '"
						+ dataId[sel][0] + "'");
				mySql.executeUpdate("DELETE FROM id_kod WHERE ID_zakaznik = '"
						+ dataId[sel][0] + "'");
			} // : uzivatel odstranen
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	/**
	 * Inserts or updates a hall by the same sel rule as filmSave; col is the seats per row and row
	 * the row count.
	 */
	public void hallSave(int sel, String hallNumber, String col, String row)
			throws SQLException {
		mySql = new MySqlProcess();
		try {

			// Zalozeni sale
			if (sel >= data.length) {
				String column = "cislo_salu, pocet_mist_v_rade, pocet_rad";
				String value = "'" + esc(hallNumber) + "', '" + esc(col) + "', '" + esc(row)
						+ "'";
				mySql.executeUpdate("INSERT INTO sal (" + column + ") VALUES ("
						+ value + ")");
			} // : zalozeni sale
				// Uprava sale
			else if (sel < data.length && sel >= 0) {
				String value = "cislo_salu = '" + esc(hallNumber)
						+ "', pocet_mist_v_rade = '" + esc(col) + "', pocet_rad = '"
						+ esc(row) + "'";
				mySql.executeUpdate("UPDATE sal SET " + value
						+ " WHERE ID_sal = '" + dataId[sel][0] + "'");
			} // : uprava sale
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	/**
	 * Cascades a hall removal in the same order as filmDelete, but it selects the projections by
	 * ID_sal instead of ID_film.
	 */
	public void hallDelete(int sel) throws SQLException {
		mySql = new MySqlProcess();
		try {
			// Odstraneni sale
			if (sel < data.length && sel >= 0) {

				// Vymazani vsech ID_promitani v ID_kod u dane sale.
				String[] column = { "ID_promitani" };
				String[][] showID = mySql
						.executeQuery(
								"SELECT ID_promitani FROM promitani WHERE ID_sal = '"
										+ dataId[sel][0] + "'", column);
				for (int i = 0; i < showID.length; i++) {
					mySql.executeUpdate("DELETE FROM rezervace "
							+ "WHERE ID_promitani = '" + showID[i][0] + "'");
					mySql.executeUpdate("DELETE FROM id_kod "
							+ "WHERE ID_promitani = '" + showID[i][0] + "'");

				}
				// Vymazani vsech listky u danne sale
				String[] column2 = { "ID_listky" };
				String[][] ticketsID = mySql
						.executeQuery(
								"SELECT ID_listky FROM promitani WHERE ID_sal = '"
										+ dataId[sel][0] + "'", column2);
				for (int i = 0; i < ticketsID.length; i++) {
					mySql.executeUpdate("DELETE FROM listky "
							+ "WHERE ID_listky = '" + ticketsID[i][0] + "'");
				}

				mySql.executeUpdate("DELETE FROM sal WHERE ID_sal = '"
						+ dataId[sel][0] + "'");
				mySql.executeUpdate("DELETE FROM promitani WHERE ID_sal = '"
						+ dataId[sel][0] + "'");

			} // : odstraneni sale
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	/**
	 * For a new projection, it looks up the film by title and the hall by number, creates a ticket
	 * block sized to the hall, and then inserts the projection that points to all three keys. For
	 * an existing one, it updates prices on the ticket block and the day, time and film on the
	 * projection; the hall and seat counts are left as they were.
	 */
	public void projectionSave(int sel, String filmName, String hallNumber,
			String priceBasic, String priceDiscont, String day,
			String dayName, String time) throws SQLException {
		mySql = new MySqlProcess();
		try {
			// Zalozeni noveho promitani
			if (sel >= data.length) {
				// Get Id film
				String[] column = { "ID_film" };
				String[][] idFilm = mySql.executeQuery(
						"SELECT ID_film FROM film WHERE film.nazev = '" + esc(filmName)
								+ "'", column);
				// Get Id hall
				String[] column2 = { "ID_sal", "pocet_mist_v_rade", "pocet_rad" };
				String[][] idHall = mySql.executeQuery(
						"SELECT * FROM sal WHERE sal.cislo_salu = '" + esc(hallNumber)
								+ "'", column2);

				// Capacity is seats per row times rows, e.g. 12 and 10 give "120"; this fails with
				// an index error when no hall matches and with NumberFormatException on
				// non-numeric counts.
				String countPlaces = String.valueOf(Integer.valueOf(idHall[0][1])
						* Integer.valueOf(idHall[0][2]));

				// Save tikets to db.
				String column4 = "cena_zaklad, cena_sleva, pocet_celkem, pocet_volnych";

				mySql.executeUpdate("INSERT INTO listky (" + column4
						+ ") VALUES ('" + esc(priceBasic) + "', '" + esc(priceDiscont)
						+ "', '" + countPlaces + "', '" + countPlaces + "')");

				// Get Id tikets
				String[] column5 = { "MAX(ID_listky)" };
				// The newest ticket block is taken as the largest ID_listky, which is the row
				// inserted just above as long as no other insert happens in between.
				String[][] idTickets = mySql.executeQuery(
						"Select MAX(ID_listky) FROM listky", column5);

				// Save projection to db;
				String column7 = "den, den_nazev, cas, ID_film, ID_sal, ID_listky";
				String value = "'" + esc(day) + "', '" + esc(dayName) + "', '" + esc(time)
						+ "', '" + idFilm[0][0] + "', '" + idHall[0][0] + "', '"
						+ idTickets[0][0] + "'";
				mySql.executeUpdate("INSERT INTO promitani (" + column7
						+ ") VALUES (" + value + ")");
			} // : zalozeni noveho promitani
				// uprava promitani
			else if (sel < data.length && sel >= 0) {
				// Get Id film
				String[] column = { "ID_film" };
				String[][] idFilm = mySql.executeQuery(
						"SELECT ID_film FROM film WHERE film.nazev = '" + esc(filmName)
								+ "'", column);
				// Edit tickets
				String update1 = "cena_zaklad = '" + esc(priceBasic)
						+ "', cena_sleva = '" + esc(priceDiscont) + "'";
				// dataId[sel][1] is the ID_listky of the selected projection, as loaded by
				// showProjection.
				mySql.executeUpdate("UPDATE listky SET " + update1
						+ " WHERE ID_listky = '" + dataId[sel][1] + "'");
				// Edit projection
				String update2 = "den = '" + esc(day) + "', den_nazev = '" + esc(dayName)
						+ "', cas = '" + esc(time) + "', ID_film = '" + idFilm[0][0]
						+ "'";
				mySql.executeUpdate("UPDATE promitani SET " + update2
						+ " WHERE ID_promitani = '" + dataId[sel][0] + "'");
			} // : uprava promitani
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	/**
	 * Returns the raw den and cas of the selected projection, unformatted, or null when sel is out
	 * of range.
	 */
	public String[][] getDateTime(int sel) throws SQLException {
		mySql = new MySqlProcess();
		String[][] dateTime = null;
		try {
			// Navraceni vybraneho casu a dna
			if (sel < data.length && sel >= 0) {
				String[] column3 = { "den", "cas" };
				dateTime = mySql.executeQuery(
						"SELECT den, cas FROM promitani WHERE ID_promitani = '"
								+ dataId[sel][0] + "'", column3);
			} // : navraceni casu a dna
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
		return dateTime;
	}

	/**
	 * When emailYN is 0, it mails every customer who holds a code for the selected projection
	 * before anything is deleted; any other value skips the mail. The ticket block, the
	 * projection, its reservations and its code rows are then removed.
	 */
	public void projectionDelete(int sel, int emailYN) throws SQLException {
		mySql = new MySqlProcess();
		try {
			// Odstraneni promitani
			if (sel < data.length && sel >= 0) {

				// Zpracovani refundace uzivatelu
				if (emailYN == 0) {// KONTROLA POTVRZENI EMAILS

				String[] column = { "ID_zakaznik", "ID_id_kod" };
				// The code rows are read before id_kod is cleared below, because they are the only
				// record of who booked this projection.
				String[][] codeId = mySql.executeQuery(
						"SELECT ID_zakaznik, ID_id_kod FROM id_kod WHERE "
								+ "ID_promitani = '" + dataId[sel][0] + "'", column);

				// Zjisteni mailu u uzivatelu a ulozeni do pole
				String[] column2 = { "email" };
				// One address per code row, so a customer with two codes is mailed twice;
				// emailsTemp[0][0] needs the customer row to exist.
				String[] emails = new String[codeId.length];
				for (int i = 0; i < codeId.length; i++) {
					String[][] emailsTemp = mySql.executeQuery(
							"SELECT email FROM zakaznik WHERE ID_zakaznik = '"
									+ codeId[i][0] + "'", column2);

					emails[i] = emailsTemp[0][0];
				}

				// The message uses data[sel] columns 0, 4 and 5, which showProjection has already
				// formatted as title, Czech date and HH:MM.
				for (int i = 0; i < codeId.length; i++) {
					String message = "Vaše rezervace vstupenek byla "
							+ "stornována z důvodu zrušení promítání.\r\n"
							+ "Identifikační číslo: " + codeId[i][1] + "\r\n"
							+ "Film: " + data[sel][0] + "\r\n" + "Den: "
							+ data[sel][4] + "\r\n" + "Čas: " + data[sel][5];

					// Each EmailProcess is started right after it is built and is not awaited
					// here.
					emailSend = new EmailProcess(emails[i], "Rezevace vstupenek",
							message);
					emailSend.start();
				}
			} // : zpracovani refundace uzivatelu

				// Vymani vsech listky u daneho promitani
				String[] column = { "ID_listky" };
				String[][] ticketsID = mySql.executeQuery(
						"SELECT ID_listky FROM promitani WHERE ID_promitani = '"
								+ dataId[sel][0] + "'", column);
				for (int i = 0; i < ticketsID.length; i++) {
					mySql.executeUpdate("DELETE FROM listky "
							+ "WHERE ID_listky = '" + ticketsID[i][0] + "'");
				}
				mySql.executeUpdate("DELETE FROM promitani WHERE ID_promitani = '"
						+ dataId[sel][0] + "'");
				mySql.executeUpdate("DELETE FROM rezervace WHERE ID_promitani = '"
						+ dataId[sel][0] + "'");
				mySql.executeUpdate("DELETE FROM id_kod WHERE ID_promitani = '"
						+ dataId[sel][0] + "'");

			} // : odstraneni promitani
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
	}

	/**
	 * Lists every reservation code of the customer at dataId[sel][0], with film, date, time,
	 * price, ticket counts, hall and seat; sel is not bounds-checked, so a showUsers grid must be
	 * loaded.
	 */
	public String[][] allUserRegistration(int sel) throws SQLException {
		mySql = new MySqlProcess();
		String[][] regTab;
		try {
			// Zobrezeni informaci o vsech rezervacich jednoho uzivatele
			String[] column = { "ID_id_kod", "nazev", "den", "cas", "cena",
					"pocet_listku_zaklad", "pocet_listku_sleva", "cislo_salu",
					"misto" };
			regTab = mySql
					.executeQuery(
							"SELECT i.ID_id_kod, f.nazev, p.den, p.cas, "
									+ "i.cena, i.pocet_listku_zaklad, i.pocet_listku_sleva, s.cislo_salu, i.misto "
									+ "FROM promitani as p, id_kod as i, film as f, sal as s "
									+ "WHERE s.ID_sal = p.ID_sal AND "
									+ "p.ID_promitani = i.ID_promitani AND "
									+ "f.ID_film = p.ID_film AND "
									+ "i.ID_zakaznik = '" + dataId[sel][0] + "' "
									+ "GROUP BY i.ID_id_kod DESC", column);

		} finally {
			mySql.closedConnencton();
			mySql = null;
		}
		// Columns 2 and 3 are den and cas; they are formatted after the connection is closed,
		// which is the same pattern the show methods use.
		for (int i = 0; i < regTab.length; i++) {
			regTab[i][2] = dateConvertion(regTab[i][2].toString());
			regTab[i][3] = timeConvertion(regTab[i][3].toString());
		}
		return regTab;
	}

	/**
	 * Looks up one reservation by its code; the code is escaped because it comes from the caller.
	 * An empty array means the code was not found.
	 */
	public String[][] userRegistration(String idCode) throws SQLException {
		mySql = new MySqlProcess();
		String[][] regTab;
		try {
			// Zobrezeni informaci o jedne rezervaci podle identifikacniho cisla
			String[] column = { "jmeno", "nazev", "pocet_listku_zaklad",
					"pocet_listku_sleva", "cislo_salu", "misto", "den", "cas",
					"cena" };
			regTab = mySql
					.executeQuery(
							"SELECT z.jmeno, f.nazev, i.pocet_listku_zaklad, "
									+ "i.pocet_listku_sleva, s.cislo_salu, i.misto, p.den, p.cas, i.cena "
									+ "FROM promitani as p, id_kod as i, film as f, sal as s, zakaznik as z "
									+ "WHERE z.ID_zakaznik = i.ID_zakaznik AND "
									+ "s.ID_sal = p.ID_sal AND "
									+ "p.ID_promitani = i.ID_promitani AND "
									+ "f.ID_film = p.ID_film AND i.ID_id_kod = '"
									+ esc(idCode) + "'", column);
		} finally {
			mySql.closedConnencton();
			mySql = null;
		}

		// Columns 6 and 7 are den and cas in this column order.
		for (int i = 0; i < regTab.length; i++) {
			regTab[i][6] = dateConvertion(regTab[i][6].toString());
			regTab[i][7] = timeConvertion(regTab[i][7].toString());

		}

		return regTab;

	}

	/**
	 * Returns the live grid itself, so changes that the caller makes to it are seen by later save
	 * and delete calls.
	 */
	public String[][] getData() {
		return data;
	}

	// Uprava textu pro SQL retezec
	private String esc(String value) {
		// Doubles each backslash first and then each single quote, so a value such as O'Neil
		// becomes O''Neil inside the quoted literal; null passes through as null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'",
				"''");
	}

	// Prevod casu
	private String timeConvertion(String time) {
		// Keeps the first five characters, so a value shorter than five throws
		// StringIndexOutOfBoundsException.
		return time.substring(0, 5);
	}

	// Prevod dne
	private String dateConvertion(String date) {
		// Expects a year-month-day string: characters 8 to 9 are the day, 5 to 6 the month and 0
		// to 3 the year.
		String dateCon = date.substring(8, 10) + ". ";
		String month = date.substring(5, 7);
		// A month outside 01 to 12 is kept as its two digits.
		if (month.equals("01")) {
			month = "Leden";
		} else if (month.equals("02")) {
			month = "Únor";
		} else if (month.equals("03")) {
			month = "Březen";
		} else if (month.equals("04")) {
			month = "Duben";
		} else if (month.equals("05")) {
			month = "Květen";
		} else if (month.equals("06")) {
			month = "Červen";
		} else if (month.equals("07")) {
			month = "Červenec";
		} else if (month.equals("08")) {
			month = "Srpen";
		} else if (month.equals("09")) {
			month = "Září";
		} else if (month.equals("10")) {
			month = "Říjen";
		} else if (month.equals("11")) {
			month = "Listopad";
		} else if (month.equals("12")) {
			month = "Prosinec";
		}

		// A value with year YYYY, month 03 and day 07 gives "07. Březen YYYY".
		dateCon += month + " " + date.substring(0, 4);
		return dateCon;
	}

}
