package com.ericsson;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.annotation.SipServlet;

@SipServlet
public class TicketsServlet extends javax.servlet.sip.SipServlet {

	private static final long serialVersionUID = 1L;

	@Resource
	private SipFactory sipFactory;
	private final String DOMAIN = "cinema.example";
	private final String CSCF = System.getProperty("tickets.cscf", "192.168.0.1:5082");
	private XmlProcess xml = null;
	private String mess = null;
	private MySqlProcess mySql = null;
	private EmailProcess emailsend = null;

	/**
	 * Při přijetí request metod MESSAGE jednotlivé request jsou zpracovány a
	 * podle jeho adresáta je zavolana přislušná metoda.
	 */
	@Override
	protected synchronized void doMessage(SipServletRequest req) throws ServletException,
			IOException {
		if ("sip:registration@cinema.example".equals(req.getRequestURI()
				.toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			registration(req);
		} else if ("sip:lostpassword@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			lostpassword(req);
		} else if ("sip:submit@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			submit(req);
		} else if ("sip:choiceFilm@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			choiceFilm(req);
		} else if ("sip:choiceDate@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			choiceDate(req);
		} else if ("sip:choiceCount@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			choiceCount(req);
		} else if ("sip:choicePlace@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			choicePlace(req);
		} else if ("sip:confirmReservation@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			confirmReservation(req);
		} else if ("sip:reservationHistory@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			reservationHistory(req);
		} else if ("sip:infoReservation@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			infoReservation(req);
		} else if ("sip:userData@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			userData(req);
		} else if ("sip:changeUserData@cinema.example".equals(req
				.getRequestURI().toString())) {
			req.createResponse(SipServletResponse.SC_OK).send();
			changeUserData(req);
		} else {
			req.createResponse(SipServletResponse.SC_NOT_FOUND).send();
		}
	}

	/**
	 * Metoda vloží nová uživatelská data do databáze, jen k zákazníkovi, jehož
	 * SIP URI je odesílatel žádosti. Vrátí informacni zpráva o zdárném průběhu
	 * či nikoliv.
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void changeUserData(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		String name, login, password, email, sipUri, userID;
		int tel;
		Vector<String> nameElement = new Vector<String>();
		nameElement.add("userID");
		nameElement.add("name");
		nameElement.add("login");
		nameElement.add("password");
		nameElement.add("email");
		nameElement.add("tel");
		nameElement.add("sipUri");
		xml = new XmlProcess();
		Vector<String> text = xml.docXmlToStringToVector(mess, nameElement);
		userID = text.get(0);
		name = text.get(1);
		login = text.get(2);
		password = text.get(3);
		email = text.get(4);
		tel = Integer.valueOf(text.get(5));
		sipUri = text.get(6);
		try {
			mySql = new MySqlProcess();
			Connection conn = mySql.getConnection();
			PreparedStatement st = conn
					.prepareStatement("UPDATE zakaznik SET jmeno = ?, login = ?, heslo = ?, email = ?, telefon = ?, sip = ? WHERE ID_zakaznik = ? AND sip = ?");
			st.setString(1, name);
			st.setString(2, login);
			st.setString(3, password);
			st.setString(4, email);
			st.setInt(5, tel);
			st.setString(6, sipUri);
			st.setString(7, userID);
			st.setString(8, req.getFrom().getURI().toString());
			int count = st.executeUpdate();
			st.close();
			mySql.closedConnencton();
			createResponse(req, "info", count == 1 ? "Změna údaju proběhla v pořádku!" : "Chybná registrace!");
		} catch (SQLException e) {
			createResponse(req, "info", "Chybná registrace!");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}

	/**
	 * Do žádosti se zadá login a v metodě se z databaze získají uživatelské
	 * údaje (bez hesla), které jsou v dané žádosti uživateli navráceny, jen
	 * je-li odesílatel žádosti SIP URI zákazníka s tím loginem.
	 * 
	 * @param req
	 *            Requestová metoda
	 * @throws IOException
	 */
	private void userData(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		String list;
		try {
			mySql = new MySqlProcess();
			Connection conn = mySql.getConnection();
			PreparedStatement st = conn
					.prepareStatement("SELECT z.ID_zakaznik FROM zakaznik as z WHERE z.login = ? AND z.sip = ?");
			st.setString(1, mess);
			st.setString(2, req.getFrom().getURI().toString());
			ResultSet rs = st.executeQuery();
			String condition = rs.next() ? "z.ID_zakaznik = "
					+ rs.getInt("ID_zakaznik") : "z.ID_zakaznik IS NULL";
			rs.close();
			st.close();
			mySql.closedConnencton();
			xml = new XmlProcess();
			list = xml
					.createXmlFromTable("RezervaceVstupenek", "Uzivatel",
							"SELECT z.ID_zakaznik, z.jmeno, z.login, z.email, z.telefon, z.sip FROM zakaznik as z WHERE " + condition);
			createResponse(req, "userData", list);
		} catch (Exception e) {
			createResponse(req, "info", "Chyba databáze");
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}

	/**
	 * V této metodě si může uživatel zjistit informace k dané rezervaci přes
	 * identifikační kód Informace, které klient dostal jsou číslo sálu, den,
	 * čas, cena, místo a název filmu
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void infoReservation(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		String list;
		int dateId;
		int codeId;
		try {
			mySql = new MySqlProcess();
			Connection conn = mySql.getConnection();
			PreparedStatement st = conn
					.prepareStatement("SELECT i.ID_promitani, i.ID_id_kod FROM id_kod as i WHERE i.ID_id_kod = ?");
			st.setString(1, mess);
			ResultSet rs = st.executeQuery();
			rs.next();
			dateId = rs.getInt("ID_promitani");
			codeId = rs.getInt("ID_id_kod");
			rs.close();
			st.close();
			mySql.closedConnencton();
			xml = new XmlProcess();
			list = xml
					.createXmlFromTable(
							"RezervaceVstupenek",
							"InformaceORezervaci",
							"SELECT s.cislo_salu, p.den, p.den_nazev, p.cas, k.cena, k.misto, k.pocet_listku_zaklad, k.pocet_listku_sleva, f.nazev FROM promitani as p, sal as s, id_kod as k, film as f WHERE p.ID_promitani = '"
									+ dateId
									+ "' AND k.ID_promitani = p.ID_promitani AND p.ID_sal = s.ID_sal AND f.ID_film = p.ID_film AND k.ID_id_kod = '"
									+ codeId + "'");
			createResponse(req, "infoReservation", list);
		} catch (SQLException e) {
			createResponse(req, "info", "Chyba databáze");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}

	/**
	 * Metoda má za úkol zjístit historii rezervace pro daný login z databáze.
	 * Navraci xml zprávu s načtenými informací z databáze jako název filmu
	 * spolu s identifikacním kodem k danému uživateli, je-li odesílatel
	 * žádosti jeho SIP URI
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void reservationHistory(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		String list;
		int userId;
		try {
			mySql = new MySqlProcess();
			Connection conn = mySql.getConnection();
			PreparedStatement st = conn
					.prepareStatement("SELECT z.ID_zakaznik FROM zakaznik as z WHERE z.login = ? AND z.sip = ?");
			st.setString(1, mess);
			st.setString(2, req.getFrom().getURI().toString());
			ResultSet rs = st.executeQuery();
			rs.next();
			userId = rs.getInt("ID_zakaznik");
			rs.close();
			st.close();
			mySql.closedConnencton();
			xml = new XmlProcess();
			list = xml
					.createXmlFromTable(
							"RezervaceVstupenek",
							"IdentifikacniKody",
							"SELECT i.ID_id_kod, f.nazev FROM id_kod as i, film as f, promitani as p WHERE i.ID_zakaznik = '"
									+ userId
									+ "' AND i.ID_promitani = p.ID_promitani AND p.ID_film = f.ID_film GROUP BY i.ID_id_kod DESC");
			createResponse(req, "reservationHistory", list);
		} catch (SQLException e) {
			createResponse(req, "info", "Chyba databáze");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}

	/**
	 * V této metodě se z xml dokumentu vybere login, ID promítání, počet
	 * základných vstupenek, počet sniženych vstupenek, cena celkem a také místa
	 * rezervace. Pomocí loginu se vybere ID uživatele u kterého se pomocí ID
	 * promítání provede rezervace. Pomoci položku místa rezervace se do tabulky
	 * rezerace vloží vybrané sedadla. Pomocí ID promítání se sníží počet
	 * volných míst. Vše proběhne v jedné transakci: je-li některé sedadlo již
	 * rezervované nebo selže-li zápis, neuloží se nic. Pomocí id_kod dokumentu
	 * se zjísti poslední rezervace.
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void confirmReservation(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		String login, selectPlace;
		int dateId, ticketsCountBasic, ticketsCountDiscount, priceSummmary;
		Vector<String> nameElement = new Vector<String>();
		nameElement.add("login");
		nameElement.add("dateId");
		nameElement.add("ticketsCountBasic");
		nameElement.add("ticketsCountDiscount");
		nameElement.add("priceSummmary");
		nameElement.add("selectPlace");
		xml = new XmlProcess();
		Vector<String> text = xml.docXmlToStringToVector(mess, nameElement);
		login = text.get(0);
		try {
			dateId = Integer.valueOf(text.get(1));
			ticketsCountBasic = Integer.valueOf(text.get(2));
			ticketsCountDiscount = Integer.valueOf(text.get(3));
			priceSummmary = Integer.valueOf(text.get(4));
		} catch (NumberFormatException e) {
			createResponse(req, "info", "Chybná registrace!");
			return;
		}
		selectPlace = text.get(5);
		String[] selectPlaceSplited = selectPlace.split(", ");
		try {
			mySql = new MySqlProcess();
			Connection conn = mySql.getConnection();
			conn.setAutoCommit(false);
			Statement st = conn.createStatement();
			PreparedStatement userSt = conn
					.prepareStatement("SELECT z.ID_zakaznik FROM zakaznik as z WHERE z.login = ?");
			userSt.setString(1, login);
			ResultSet rs = userSt.executeQuery();
			rs.next();
			int userId = rs.getInt("ID_zakaznik");
			rs.close();
			userSt.close();
			PreparedStatement codeSt = conn
					.prepareStatement("INSERT INTO id_kod (cena, pocet_listku_zaklad, pocet_listku_sleva, misto, ID_promitani,ID_zakaznik) VALUES (?, ?, ?, ?, ?, ?)");
			codeSt.setInt(1, priceSummmary);
			codeSt.setInt(2, ticketsCountBasic);
			codeSt.setInt(3, ticketsCountDiscount);
			codeSt.setString(4, selectPlace);
			codeSt.setInt(5, dateId);
			codeSt.setInt(6, userId);
			codeSt.executeUpdate();
			codeSt.close();
			PreparedStatement placeSt = conn
					.prepareStatement("INSERT INTO rezervace (misto, ID_promitani) VALUES (?, ?)");
			PreparedStatement freeSt = conn
					.prepareStatement("SELECT o.misto FROM rezervace as o WHERE o.misto = ? AND o.ID_promitani = ? FOR UPDATE");
			for (int i = 0; i < selectPlaceSplited.length; i++) {
				freeSt.setString(1, selectPlaceSplited[i]);
				freeSt.setInt(2, dateId);
				if (freeSt.executeQuery().next()) {
					conn.rollback();
					createResponse(req, "info", "Chybná registrace!");
					return;
				}
				placeSt.setString(1, selectPlaceSplited[i]);
				placeSt.setInt(2, dateId);
				placeSt.executeUpdate();
			}
			placeSt.close();
			rs = st.executeQuery("SELECT p.ID_listky FROM promitani as p WHERE p.ID_promitani = '"
					+ dateId + "'");
			rs.next();
			int occupancyId = rs.getInt("ID_listky");
			st.executeUpdate("UPDATE listky SET pocet_volnych = pocet_volnych - '"
					+ (ticketsCountBasic + ticketsCountDiscount)
					+ "' WHERE ID_listky = " + occupancyId + "");
			rs.close();
			st.close();
			conn.commit();
			mySql.closedConnencton();
			String list = xml
					.createXmlFromTable(
							"RezervaceVstupenek",
							"Potvrzeni",
							"SELECT i.ID_id_kod FROM id_kod as i WHERE i.ID_zakaznik = '"
									+ userId
									+ "' GROUP BY i.ID_id_kod DESC LIMIT 1");
			createResponse(req, "confirmReservation", list);
		} catch (SQLException e) {
			createResponse(req, "info", "Chybná registrace!");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}

	/**
	 * Do této metody je zadán ID promítání. Metoda má za úkol vypis míst
	 * rezervace z databáze, pomocí klauzule DISTINCT se zabrání duplicitě
	 * výpisu.
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void choicePlace(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		xml = new XmlProcess();
		String list;
		try {
			list = xml.createXmlFromTable("RezervaceVstupenek", "Rezervace",
					"SELECT DISTINCT o.misto FROM rezervace as o WHERE o.ID_promitani = "
							+ Integer.parseInt(mess.trim()));
			createResponse(req, "choicePlace", list);
		} catch (Exception e) {
			createResponse(req, "info", "Chyba databáze");
			e.printStackTrace();
		}
	}

	/**
	 * Do této metody je zadán ID promítání. Metoda má za úkol vypis počtu
	 * sedadel a cenu listku z databáze pomocí ID promítání. 
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void choiceCount(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		xml = new XmlProcess();
		String list;
		try {
			list = xml
					.createXmlFromTable("RezervaceVstupenek", "Vstupenky",
							"SELECT l.*, s.* FROM listky as l, promitani as p, sal as s WHERE l.ID_listky = p.ID_listky AND s.ID_sal = p.ID_sal AND p.ID_promitani = "
									+ Integer.parseInt(mess.trim()));
			createResponse(req, "choiceCount", list);
		} catch (Exception e) {
			createResponse(req, "info", "Chyba databáze");
			e.printStackTrace();
		}
	}

	/**
	 * Do této metody je zadán ID filmu. Pomocí klauzule DISTINCT se selektnou
	 * data promítania a cas od aktualního dne. Z databáze se vypíšou do zprávy xml. 
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void choiceDate(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		xml = new XmlProcess();
		String list;
		try {
			list = xml
					.createXmlFromTable(
							"RezervaceVstupenek",
							"DobaPromitani",
							"SELECT DISTINCT p.ID_promitani, p.den, p.den_nazev, p.cas FROM promitani as p WHERE p.den > CURRENT_DATE AND p.ID_film = "
									+ Integer.parseInt(mess.trim())
									+ " ORDER BY p.den, p.cas, p.ID_promitani ASC");
			createResponse(req, "choiceDate", list);
		} catch (Exception e) {
			createResponse(req, "info", "Chyba databáze");
			e.printStackTrace();
		}
	}

	/**
	 * Do této metody je zadán requestová metoda. Pomocí klauzule DISTINCT se vyberu 
	 * do xml dokumentu pouze jednou aktualní promítané filmy.
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void choiceFilm(SipServletRequest req) throws IOException {
		String list;
		xml = new XmlProcess();
		try {
			list = xml
					.createXmlFromTable(
							"RezervaceVstupenek",
							"Film",
							"SELECT DISTINCT  f.* FROM film as f, promitani as" +
							" p WHERE p.den > CURRENT_DATE AND f.ID_film = p.ID_film" +
							" GROUP BY f.ID_film ASC");
			createResponse(req, "choiceFilm", list);
		} catch (Exception e) {
			createResponse(req, "info", "Chyba databáze");
			e.printStackTrace();
		}
	}

	/**
	 * Pri registraci se uživatel přihlási na základě zadaných údajů
	 * 'INSERT' přidá záznam do databáze a vrátí výsledek zpět na mobilní
	 * aplikaci.
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void registration(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		String name, login, password, email, sipUri;
		int tel;
		Vector<String> nameElement = new Vector<String>();
		nameElement.add("name");
		nameElement.add("login");
		nameElement.add("password");
		nameElement.add("email");
		nameElement.add("tel");
		nameElement.add("sipUri");
		xml = new XmlProcess();
		Vector<String> text = xml.docXmlToStringToVector(mess, nameElement);
		name = text.get(0);
		login = text.get(1);
		password = text.get(2);
		email = text.get(3);
		tel = Integer.valueOf(text.get(4));
		sipUri = text.get(5);
		try {
			mySql = new MySqlProcess();
			Connection conn = mySql.getConnection();
			PreparedStatement st = conn
					.prepareStatement("INSERT INTO zakaznik (jmeno, login, heslo, email, telefon, sip) VALUES (?, ?, ?, ?, ?, ?)");
			st.setString(1, name);
			st.setString(2, login);
			st.setString(3, password);
			st.setString(4, email);
			st.setInt(5, tel);
			st.setString(6, sipUri);
			st.executeUpdate();
			st.close();
			mySql.closedConnencton();
			createResponse(req, "info",
					"Registrace proběhla v pořádku,\r\nniný se můžete přihlásit.");
		} catch (SQLException e) {
			createResponse(req, "info",
					"Uživatelské jméno již existuje,\r\nzvolte si prosím Vás jiné.");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}

	/**
	 * V této metodě se řeší zapomenuté heslo uživatele. Vygeneruje se nové
	 * náhodné heslo (nejvýše šestimístné číslo), jeho MD5 haš se pomocí
	 * 'UPDATE' uloží k záznamu s daným loginem a emailem. Pokud takový záznam
	 * existuje, je nové heslo odesláno na email.
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void lostpassword(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		String login, email;
		Vector<String> nameElement = new Vector<String>();
		nameElement.add("login");
		nameElement.add("email");
		xml = new XmlProcess();
		Vector<String> text = xml.docXmlToStringToVector(mess, nameElement);
		login = text.get(0);
		email = text.get(1);
		try {
			SecureRandom rand = new SecureRandom();
			String pass = String.valueOf(Math.abs(rand.nextInt() % 1000000));
			mySql = new MySqlProcess();
			Connection conn = mySql.getConnection();
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT MD5('" + pass + "')");
			rs.next();
			String passHash = rs.getString(1);
			PreparedStatement updateSt = conn
					.prepareStatement("UPDATE zakaznik SET heslo = ? WHERE login = ? AND email = ?");
			updateSt.setString(1, passHash);
			updateSt.setString(2, login);
			updateSt.setString(3, email);
			int count = updateSt.executeUpdate();
			updateSt.close();
			rs.close();
			st.close();
			mySql.closedConnencton();
			if (count == 1) {
				emailsend = new EmailProcess();
				emailsend
						.sendMail(
								email,
								"Zapomenuté heslo",
								"Bylo Vám vygenerované nové heslo pro přihlášení do systému pro Rezervaci vstupenek.\n\r\n\rVaše přihlašovací údaje k serveru cinema.example:\n\r\n\rLogin: "
										+ login
										+ "\n\rHeslo: "
										+ pass
										+ "\n\r\n\rDoporučujeme Vám provést změnu hesla co nejdříve.");
				createResponse(req, "info", "Vaše Heslo bylo zasláno na email.");
			} else {
				createResponse(req, "info", "Špatně zadané údaje!");
			}
		} catch (SQLException e) {
			createResponse(req, "info", "Špatně zadané údaje!");
			e.printStackTrace();
		} catch (MessagingException e) {
			createResponse(req, "info", "Emailová adresa neexistuje!");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}

	/**
	 * Při řešení submit se zadá požadavek přes requestovou metodu spolu s
	 * uživatelským jměnem a heslem. Podle loginu se v databázi najde heslo a
	 * pokud souhlasí se zadaným, odešle se zpráva o úspěšném přihlášení.
	 * 
	 * @param req
	 *            Request metoda
	 * @throws IOException
	 */
	private void submit(SipServletRequest req) throws IOException {
		mess = new String(req.getRawContent());
		String login, password, pass;
		Vector<String> nameElement = new Vector<String>();
		nameElement.add("login");
		nameElement.add("password");
		xml = new XmlProcess();
		Vector<String> text = xml.docXmlToStringToVector(mess, nameElement);
		login = text.get(0);
		password = text.get(1);
		try {
			mySql = new MySqlProcess();
			Connection conn = mySql.getConnection();
			PreparedStatement st = conn
					.prepareStatement("SELECT heslo FROM zakaznik WHERE login LIKE ?");
			st.setString(1, login);
			ResultSet rs = st.executeQuery();
			rs.next();
			pass = rs.getString(1);
			if (pass.equals(password)) {
				createResponse(req, "submit", "Přihlášení proběhlo v pořádku");
			} else {
				createResponse(req, "info", "Přihlášení se nezdařilo");
			}
			mySql.closedConnencton();
		} catch (SQLException e) {
			createResponse(req, "info", "Přihlášení se nezdařilo");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}

	/**
	 * Zavre spojeni s databazi i tehdy, kdyz obsluha skoncila chybou.
	 */
	private void closeConnection() {
		try {
			if (mySql != null) {
				mySql.closedConnencton();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Vytvoření zprávy MESSAGE.
	 * 
	 * @param req
	 *            požadavek
	 * @param address
	 *            adresát
	 * @param text
	 *            obsah zprávy
	 */
	private void createResponse(SipServletRequest req, String address,
			String text) {
		try {
			SipServletRequest messageRequest = sipFactory.createRequest(
					req.getApplicationSession(), "MESSAGE", req.getTo(),
					req.getFrom());
			messageRequest.pushRoute(sipFactory.createSipURI(null, CSCF));
			messageRequest.addHeader("Accept-Contact",
					req.getHeader("Accept-Contact"));
			messageRequest.addHeader("User-Agent",
					req.getHeader("User-Agent"));
			messageRequest.setCharacterEncoding("windows-1250");
			messageRequest.setContent(text, "text/plain");
			messageRequest.addHeader("p-asserted-identity", "sip:" + address
					+ "@" + DOMAIN);
			messageRequest.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
