/*
 * Tests TicketsControl against the test database, each test starting from emptied tables and a
 * fresh controller. Most tests build one hall, film and screening plus a customer holding a
 * two-seat booking. They then edit or delete one entity and use assertCounts to check which rows
 * were removed with it. Calls follow the controller's rule: a show method before getData or a
 * save, and rows addressed by index.
 */
package com.ericsson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.SQLException;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

public class TicketsControlTest {

	private TicketsControl control;

	@Before
	public void emptyDatabase() throws SQLException {
		TestDatabase.empty();
		control = new TicketsControl();
	}

	// TestDatabase's screening and Jan holding seats 5 and 6 of it.
	private void screeningWithReservation() throws SQLException {
		TestDatabase.screening();
		control.showUsers();
		control.userSave(0, "Jan Novák", "jan", "hash", "jan@localhost",
				"777123456", "sip:jan@cinema.example");
		TestDatabase.update("INSERT INTO id_kod (cena, pocet_listku_zaklad, pocet_listku_sleva, misto, ID_promitani, ID_zakaznik) "
				+ "SELECT ?, ?, ?, ?, ID_promitani, ID_zakaznik FROM promitani, zakaznik", 210, 1, 1, "5, 6");
		TestDatabase.update("INSERT INTO rezervace (misto, ID_promitani) SELECT ?, ID_promitani FROM promitani", 5);
	}

	/**
	 * Expected counts follow the order of the tables array: halls, films, screenings, tickets,
	 * seat rows, codes, customers.
	 */
	private void assertCounts(int... counts) throws SQLException {
		String[] tables = { "sal", "film", "promitani", "listky", "rezervace",
				"id_kod", "zakaznik" };
		for (int i = 0; i < tables.length; i++) {
			assertEquals(tables[i], counts[i], TestDatabase.count(tables[i]));
		}
	}

	@Test
	public void hallListedEditedAndDeletedWithItsScreenings() throws SQLException {
		screeningWithReservation();
		control.showHalls();
		assertArrayEquals(new String[] { "1", "10", "8" }, control.getData()[0]);
		// Index 0 with one hall listed edits that hall rather than adding one.
		control.hallSave(0, "2", "12", "8");
		control.showHalls();
		assertArrayEquals(new String[] { "2", "12", "8" }, control.getData()[0]);
		control.hallDelete(0);
		// Deleting the hall removes its screening and everything hanging on it; the film and the
		// customer stay.
		assertCounts(0, 1, 0, 0, 0, 0, 1);
	}

	@Test
	public void filmListedEditedAndDeletedWithItsScreenings() throws SQLException {
		screeningWithReservation();
		control.showFilms();
		// The stored length "01:56:00" is listed as "01:56".
		assertArrayEquals(new String[] { "Pelíšky", "komedie", "CZ", "01:56",
				"Hřebejk", "Donutil", "pelisky.3gp" }, control.getData()[0]);
		control.filmSave(0, "Pelíšky", "komedie", "EN", "01:56:00", "Hřebejk",
				"Donutil", "");
		control.showFilms();
		assertEquals("EN", control.getData()[0][2]);
		assertArrayEquals(new String[][] { { "Pelíšky" } }, control.getFilmName());
		control.filmDelete(0);
		assertCounts(1, 0, 0, 0, 0, 0, 1);
	}

	@Test
	public void customerListedEditedAndDeletedWithHisCodes() throws SQLException {
		screeningWithReservation();
		control.showUsers();
		assertArrayEquals(new String[] { "Jan Novák", "jan", "hash",
				"jan@localhost", "777123456", "sip:jan@cinema.example" },
				control.getData()[0]);
		control.userSave(0, "Jan Novák", "jan", "hash", "jan@example.com",
				"777123456", "sip:jan@cinema.example");
		control.showUsers();
		assertEquals("jan@example.com", control.getData()[0][3]);
		control.userDelete(0);
		// Deleting the customer removes only his code row; screening, tickets and seat row remain.
		assertCounts(1, 1, 1, 1, 1, 0, 0);
	}

	@Test
	public void screeningSavedWithItsTicketsAndEdited() throws SQLException {
		screeningWithReservation();
		control.showProjection();
		assertArrayEquals(new String[] { "Pelíšky", "1", "120", "90",
				"15. Leden 2030", "18:30", "80", "80" }, control.getData()[0]);
		control.projectionSave(0, "Pelíšky", "1", "100", "70", "2030-02-01",
				"Pátek", "20:00:00");
		control.showProjection();
		assertArrayEquals(new String[] { "Pelíšky", "1", "100", "70",
				"01. Únor 2030", "20:00", "80", "80" }, control.getData()[0]);
		// getDateTime gives the raw day and full time, unlike the formatted listing.
		assertArrayEquals(new String[][] { { "2030-02-01", "20:00:00" } },
				control.getDateTime(0));
		assertArrayEquals(new String[][] { { "1" } }, control.getHallNumber());
		// Every table still holds one row, so the edit replaced the screening rather than adding
		// one.
		assertCounts(1, 1, 1, 1, 1, 1, 1);
	}

	@Test
	public void titleWithApostropheSavedAndScreeningsAtOneTimeInTwoHallsListed() throws SQLException {
		control.showHalls();
		control.hallSave(0, "1", "10", "8");
		control.showHalls();
		// Index 1 with one hall listed is past the end, so a second hall is added.
		control.hallSave(1, "2", "10", "8");
		control.showFilms();
		control.filmSave(0, "Schindler's List", "drama", "EN", "03:15:00",
				"Spielberg", "Neeson", "");
		for (int hall = 1; hall <= 2; hall++) {
			control.showProjection();
			// hall - 1 equals the number of screenings already listed, so each save adds a new
			// screening.
			control.projectionSave(hall - 1, "Schindler's List", String.valueOf(hall),
					"120", "90", "2030-01-15", "Úterý", "18:30:00");
		}
		control.showProjection();
		assertEquals(2, control.getData().length);
		assertEquals("Schindler's List", control.getData()[0][0]);
		assertEquals("2", control.getData()[1][1]);
	}

	@Test
	public void screeningDeletedWithMailToEachHolder() throws Exception {
		screeningWithReservation();
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			EmailProcess.setSMTP("127.0.0.1");
			EmailProcess.setPORT(String.valueOf(smtp.getSmtp().getPort()));
			control.showProjection();
			// 0 is JOptionPane.YES_OPTION, asking for cancellation mail to each holder.
			control.projectionDelete(0, 0);
			// Waits up to 10 seconds for at least one mail.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("jan@localhost", mail.getAllRecipients()[0].toString());
			assertTrue(((String) mail.getContent()).contains("Film: Pelíšky"));
		} finally {
			smtp.stop();
		}
		assertCounts(1, 1, 0, 0, 0, 0, 1);
	}

	@Test
	public void customersReservationsAndReservationByCode() throws SQLException {
		screeningWithReservation();
		control.showUsers();
		String[][] all = control.allUserRegistration(0);
		assertArrayEquals(new String[] { "Pelíšky", "15. Leden 2030", "18:30",
				"210", "1", "1", "1", "5, 6" }, java.util.Arrays.copyOfRange(
				all[0], 1, 9));
		assertArrayEquals(new String[] { "Jan Novák", "Pelíšky", "1", "1", "1",
				"5, 6", "15. Leden 2030", "18:30", "210" },
				control.userRegistration(all[0][0])[0]);
	}

	@Test
	public void settingsSavedAndLoaded() throws SQLException {
		new Setting().saveSetting(new String[] { "localhost",
				System.getProperty("db.port", "3307"), "cinema", "root", "",
				"127.0.0.1", "8085", "cinema@localhost", "", "", "localhost", "25" });
		// Port 1 is set before loading, so the connection below succeeds only if loadSetting
		// restored the database port from the file.
		MySqlProcess.setPORT("1");
		try {
			new Setting().loadSetting();
			new MySqlProcess().closedConnencton();
			assertEquals("127.0.0.1:8085", HttpProcess.getDOMAIN() + ":"
					+ HttpProcess.getPORT());
		} finally {
			// The settings file is removed even when an assertion fails.
			new File("setting.txt").delete();
		}
	}
}
