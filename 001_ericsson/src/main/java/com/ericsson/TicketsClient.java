/*
 * Books cinema tickets from a Java ME device by exchanging IMS page messages with an application
 * server. startApp loads the IMS settings from RMS and shows a menu, and RegisterThread opens the
 * CoreService connection that every later request needs. Each user action sends a request through
 * SendMessageThread to "sip:<action>@" plus the server host. Replies arrive in
 * CoreServiceClientAdapter, which stores the body in content and chooses the next screen by the
 * sender URI; that screen then parses content with XmlProcess. Film, projection, ticket and seat
 * choices live in fields shared by the screens and by ChoicePlaceCanvas, so the screens must
 * follow the server's reply order.
 */
package com.ericsson;

import com.ericsson.ijcu.IjcuUserManagement;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import javay.microedition.ims.Configuration;
import javay.microedition.ims.ConnectionState;
import javay.microedition.ims.core.CoreService;
import javay.microedition.ims.core.CoreServiceListener;
import javay.microedition.ims.core.Message;
import javay.microedition.ims.core.PageMessage;
import javay.microedition.ims.core.PageMessageListener;
import javay.microedition.ims.core.Reference;
import javay.microedition.ims.core.Session;
import javay.microedition.io.Connector;

///Klientska aplikace
public class TicketsClient extends MIDlet {
	
	/**
	 * Body of the most recently received page message. Every screen builder parses it, so a screen
	 * must be built after its matching reply arrives and before any other reply overwrites it.
	 */
	private String content;
	/**
	 * Form that most screens build and show. SendMessageThread returns to it after the invalid-URI
	 * alert, and the sample player replaces it with its loading form.
	 */
	private Form mainForm;	
	
	//nastaveni registrace na IMS
	private final String SCHEME 			= "imscore://";
	/**
	 * Application identifier. RegisterThread uses it as the registry key and in the connection
	 * URL, and the CoreService property row uses it after IARI_PREFIX.
	 */
	private final String IARI 				= "com.ericsson.client.TicketsClient";
	/**
	 * Appended as ";serviceId=" to the connection URL and placed in the CoreService registry row.
	 */
	private final String SERVICEID 			= "pageMessage";
	private final String IARI_PREFIX 		= "urn%3Aurn-xxx%3A";
	/**
	 * Handed to the user management setup as the transport before the connection is opened.
	 */
	private final String TRANSPORT 			= "tcp";
	/**
	 * Content type of every outgoing page message, also registered in the "Framed" property row.
	 */
	private static final String CONTENTTYPE = "text/plain";
		
	//uchova nastaveni k IMS
	private String domainURIFieldString;
	/**
	 * IMS connection settings. loadSetting fills them from RMS slots 0 to 6 in declaration order
	 * and saveSetting writes them back in the same order. remoteASFieldString is the host that
	 * follows "@" in every server URI.
	 */
	private String outboundProxyURIFieldString;
	private String publicUserIdFieldString;
	private String realmFieldString;
	private String privateUserIdFieldString;
	private String passwordIMSFieldString;
	private String remoteASFieldString;
	//uchova registracni data uzivatele
	private String nameFieldString;
	/**
	 * loginFieldString is set at login and also sent as the body of the reservation-history and
	 * user-data requests, so it must still hold the logged-in name when those are sent.
	 */
	private String loginFieldString;
	private String passwordFieldString;
	private String emailFieldString;
	private String telFieldString;
	private String sipUriFieldString;
	//uchova data o vybranem filmu
	private String filmName;
	/**
	 * dateProjection and timeProjection are cut from the chosen line of the date list. numberHall
	 * and both prices come from the ticket-count reply. The confirmation form shows them all.
	 */
	private String dateProjection;
	private String timeProjection;
	private String numberHall;
	private String priceBasic;
	private String priceDiscount;
	/**
	 * Free tickets the user may book, capped at 8 in showCountTicketsForm.
	 */
	private int freeTicketsCount;	
	/**
	 * Seat grid size from the ticket-count reply. occupancy holds colCount*rowCount entries in
	 * row-major order.
	 */
	private int colCount;
	private int rowCount;
	/**
	 * filmId is resent when going back from the count form. dateId is the projection id sent with
	 * the count, seat-map and confirm requests.
	 */
	private String filmId;
	private String dateId;
	/**
	 * Ticket counts chosen on the count form. Their sum is the number of seats the canvas lets the
	 * user pick.
	 */
	private int ticketsCountBasic;
	private int ticketsCountDiscount;
	/**
	 * Entry seat-1 is true when the server listed that 1-based seat as taken.
	 */
	private boolean [] occupancy;
	/**
	 * 1-based seat numbers in the order they were picked. ChoicePlaceCanvas allocates a fresh
	 * array each time it is created.
	 */
	private int [] selectPlace;
	/**
	 * Seats still to pick. ChoicePlaceCanvas sets it to the ticket total and decrements it per
	 * pick, and the confirm step requires it to be 0.
	 */
	private int remainTickets;
	
	/**
	 * Each helper is created anew wherever it is used, so no state carries over between uses.
	 */
	private RMSProcess rms = null;
	private XmlProcess xml = null;
	private Hash hash = null;
	
	/**
	 * Reference na CoreService objekt. Je zndovu pouzita pro vytvareni dalsich modulu.
	 */
	private CoreService coreService;

	/**
	 * @see javax.microedition.midlet.MIDlet#MIDlet()
	 */
	public TicketsClient ()
	{
	}

	/*
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException
	{		
	}

	/*
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp()
	{		
	}

	/*
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() throws MIDletStateChangeException
	{		
		// Settings must be loaded before the menu appears, because the settings form and the
		// registration thread read these fields.
		loadSetting();
		
		showConnectIMSForm();		
	}
	
	private void loadSetting()
	{
		rms = new RMSProcess();
		// Expects at least seven entries, mapped by fixed index to the fields below.
		String [] settingRMS = rms.loadSetting();
		domainURIFieldString = settingRMS[0];
		outboundProxyURIFieldString = settingRMS[1];
		publicUserIdFieldString = settingRMS[2];
		realmFieldString = settingRMS[3];
		privateUserIdFieldString = settingRMS[4];
		passwordIMSFieldString = settingRMS[5];
		remoteASFieldString = settingRMS[6];
	}
	
	private void saveSetting()
	{
		rms = new RMSProcess();
		// The array order must match the indices that loadSetting reads back.
		String [] setting = {domainURIFieldString, 
							 outboundProxyURIFieldString, 
							 publicUserIdFieldString,
							 realmFieldString,
							 privateUserIdFieldString, 
							 passwordIMSFieldString,
							 remoteASFieldString};
		rms.saveSetting(setting);
	}
	
	protected void registrationToIMS()
	{
		//zalozeni nove vlakno pro zajisteni registrace k IMS
		RegisterThread registerThread = new RegisterThread();
		
		// Registration runs on its own thread so that opening the network connection does not
		// block the UI event thread. On success that thread shows the login form.
		Thread thread = new Thread(registerThread);
		thread.start();
	}
	
	private Display getDisplay() 
	{
        return Display.getDisplay(this);
    }
	
	//Hlavni menu
	private void showConnectIMSForm()
	{
		final Display display = getDisplay();
		// First menu, shown before IMS registration. The order of the appended items is the index
		// order the switch below relies on.
		final List lst_menu = new List("Menu", Choice.IMPLICIT);
		lst_menu.setTitle("Rezervace vstupenek");
		Command registerCommand = new Command("Vybrat",Command.OK, 1);
		Command exitCommand = new Command("Konec",Command.EXIT, 1);
		lst_menu.append("Přihlášení do IMS",null);
		lst_menu.append("Nastavení",null);
		lst_menu.append("Informace",null);
		lst_menu.append("Konec",null);
		lst_menu.addCommand(registerCommand);
		lst_menu.addCommand(exitCommand);
		display.setCurrent(lst_menu);
		lst_menu.setCommandListener(new CommandListener() 
		{	
			@Override
			public void commandAction(Command command, Displayable displayable) 
			{
				// Both the OK command on "Konec" and the EXIT command end in exit().
				if (command.getCommandType() == Command.OK)
				{
					// The selected index follows the append order: 0 registers, 1 opens settings,
					// 2 shows info, 3 exits.
					final int vyber = lst_menu.getSelectedIndex(); 
			    	switch(vyber)
			        {
			          case 0: 
			        	  registrationToIMS();
			              break;
			          case 1: 
			        	  showSettingForm();
				          break;
			          case 2: 
			        	  showInfoForm();
				          break;
			          case 3: 
			        	  exit();
				          break;     
			        }
				}
				else if (command.getCommandType() == Command.EXIT)
				{
					exit();					
				}
			}
		});
	}
	
	//Zobrazeni informaci o aplikaci
	private void showInfoForm()
	{
		final Display display = getDisplay();
		final Form frm_about = new Form("Informace");
		StringItem stringItem = new StringItem(
				"Aplikace pro rezervaci vstupenek v IMS\r\n\r\n",
				"Autor: Jan Novak"
				);
		Command backCommand = new Command("Zpět", Command.BACK, 1);
		frm_about.addCommand(backCommand);
		frm_about.append(stringItem);
		frm_about.setCommandListener(new CommandListener() 
		{			
			@Override
			public void commandAction(Command command, Displayable displayable) 
			{
				if (command.getCommandType() == Command.BACK)
				{
					showConnectIMSForm();					
				}				
			}
		});
		display.setCurrent(frm_about);
	}
	
	//Nastaveni
	private void showSettingForm()
	{
		final Display display = getDisplay();
		final Form settingForm = new Form("Nastavení");
		Command settingCommand = new Command("OK", Command.OK, 1);
		Command backCommand = new Command("Zpět", Command.BACK, 1);
		settingForm.addCommand(settingCommand);
		settingForm.addCommand(backCommand);
		// Each field is prefilled with the current setting and limited to 100 characters. MIDP's
		// TextField rejects initial text longer than its maximum size.
		final TextField domainURIField = new TextField("URI Domácí Domény:", domainURIFieldString, 100, TextField.ANY);
		final TextField outboundProxyURIField = new TextField("URI P-CSCF:", outboundProxyURIFieldString, 100, TextField.ANY);
		final TextField publicUserIdField = new TextField("Veřejná Identita:", publicUserIdFieldString, 100, TextField.ANY);
		final TextField realmField = new TextField("Oblast Autorizace:",realmFieldString, 100, TextField.ANY);
		final TextField privateUserIdField = new TextField("Privátní Identita:", privateUserIdFieldString, 100, TextField.ANY);
		final TextField passwordField = new TextField("Heslo", passwordIMSFieldString, 100, TextField.PASSWORD);
		passwordField.setString(passwordIMSFieldString);
		final TextField remoteASField = new TextField("Aplikační Server:",remoteASFieldString, 100, TextField.ANY);
		settingForm.append(domainURIField);
		settingForm.append(outboundProxyURIField);
		settingForm.append(publicUserIdField);
		settingForm.append(realmField);
		settingForm.append(privateUserIdField);
		settingForm.append(passwordField);
		settingForm.append(remoteASField);
		settingForm.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(Command command, Displayable displayable)
			{
				if (command.getCommandType() == Command.OK)
				{
					// Values are copied back only on OK. BACK leaves both the in-memory fields and
					// RMS unchanged.
					domainURIFieldString = domainURIField.getString();
					outboundProxyURIFieldString = outboundProxyURIField.getString();
					publicUserIdFieldString = publicUserIdField.getString();
					realmFieldString = realmField.getString();
					privateUserIdFieldString = privateUserIdField.getString();
					passwordIMSFieldString = passwordField.getString();
					remoteASFieldString = remoteASField.getString();
					// Persisted before returning to the menu so the new values survive a restart.
					saveSetting();
					showConnectIMSForm();
				}
				else if (command.getCommandType() == Command.BACK)
				{
					showConnectIMSForm();
				}
			}
	
		});
		display.setCurrent(settingForm);
	}
	
	//Zmena registracnich udaju
	private void showChangeDataForm()
	{
		Command okCommand = new Command("Potvdit", Command.OK, 1);
		Command backCommand = new Command("Zpět", Command.BACK, 1);
		mainForm = new Form("Změna registračních údajů");
		
		xml = new XmlProcess();
		// Only the first value of each element is used. The reply must contain a Uzivatel record,
		// because elementAt(0) throws on an empty vector.
		final Vector userIDV = xml.stringToXmlToVector(content, "Uzivatel", "ID_zakaznik");
		Vector nameV = xml.stringToXmlToVector(content, "Uzivatel", "jmeno");
		Vector loginV = xml.stringToXmlToVector(content, "Uzivatel", "login");
		Vector emailV = xml.stringToXmlToVector(content, "Uzivatel", "email");
		Vector telV = xml.stringToXmlToVector(content, "Uzivatel", "telefon");
		
		final TextField nameField = new TextField("Jméno a příjmení:", nameV.elementAt(0).toString(),100, TextField.ANY);		
		final TextField loginField = new TextField("Přihlašovací jméno:", loginV.elementAt(0).toString(), 100, TextField.ANY);
		final TextField password1Field = new TextField("Heslo:", "", 100, TextField.PASSWORD);
		final TextField password2Field = new TextField("Opakovat heslo:", "", 100, TextField.PASSWORD);
		final TextField emailField = new TextField("Email:", emailV.elementAt(0).toString(), 100, TextField.EMAILADDR);
		final TextField telField = new TextField("Telefon:", telV.elementAt(0).toString(), 100, TextField.PHONENUMBER);
		// The SIP URI is the IMS public identity and cannot be edited here.
		final TextField sipUriField = new TextField("SIP URI:", publicUserIdFieldString, 100, TextField.UNEDITABLE);
		
		mainForm.append(nameField);
		mainForm.append(loginField);
		mainForm.append(password1Field);
		mainForm.append(password2Field);
		mainForm.append(emailField);
		mainForm.append(telField);
		mainForm.append(sipUriField);
		
		mainForm.addCommand(okCommand);
		mainForm.addCommand(backCommand);
		mainForm.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(final Command command,Displayable displayable) 
			{
				if (command.getCommandType() == Command.OK)
				{
					nameFieldString =  nameField.getString();
					loginFieldString =  loginField.getString();
					passwordFieldString =  password1Field.getString();
					String password2FieldString =  password2Field.getString();
					emailFieldString =  emailField.getString();
					telFieldString =  telField.getString();
					sipUriFieldString =  sipUriField.getString();
					
					// Checks run in order, and only the first failure is reported: password
					// mismatch, then any empty field, then the '@' check. For example, differing
					// passwords with an empty name report only the mismatch.
					if (!passwordFieldString.equals(password2FieldString))
					{
						info("Hesla se neshodují");
					}
					else if ((nameFieldString.length() == 0) || (loginFieldString.length() == 0) || (passwordFieldString.length() == 0) || (password2FieldString.length() == 0) ||
					 (emailFieldString.length() == 0) || (telFieldString.length() == 0) || (sipUriFieldString.length() == 0))
					{
						info("Vyplňte všechny údaje!");
					}
					else if (!isEmailValid(emailFieldString))
					{
						info("Špatně zadaná emailová adresa!");
					}
					else
					{
						// The element names and text values are parallel vectors, so the i-th name
						// labels the i-th value. Both must be filled in the same order.
						Vector element = new Vector();
						Vector text = new Vector();
						
						element.addElement("userID");
						element.addElement("name");
						element.addElement("login");
						element.addElement("password");
						element.addElement("email");
						element.addElement("tel");
						element.addElement("sipUri");
						
						// The user id from the reply is sent back unchanged to identify the record
						// being changed.
						text.addElement(userIDV.elementAt(0).toString());
						text.addElement(nameFieldString);
						text.addElement(loginFieldString);
						hash = new Hash();
						// Only the hash of the password, produced with mode argument 1, goes into
						// the message.
						String passHash = hash.generateHash(passwordFieldString, 1);
						text.addElement(passHash);
						text.addElement(emailFieldString);
						text.addElement(telFieldString);
						text.addElement(sipUriFieldString);
						
						xml = new XmlProcess();
						String message = xml.xmlToString("lostPassword", element, text);
				
						SendMessageThread sendMessageThread = new SendMessageThread("sip:changeUserData@"+remoteASFieldString,message);
						Thread thread = new Thread(sendMessageThread);
						thread.start();
					}
				}
				else if (command.getCommandType() == Command.BACK)
				{
					// Going back sends nothing and rebuilds the main menu.
					showMainForm();
				}
			}
	
		});
		getDisplay().setCurrent(mainForm);
	}
	
	//Zobrazeni informaci o registraci
	private void infoReservationForm()
	{
		final Display display = getDisplay();
		mainForm = new Form("Informace o registraci");
		Command backCommand = new Command("Zpět", Command.BACK, 1);
		
		xml = new XmlProcess();
		Vector hallNumV = xml.stringToXmlToVector(content, "InformaceORezervaci", "cislo_salu");
		Vector dateV = xml.stringToXmlToVector(content, "InformaceORezervaci", "den");
		Vector dayV = xml.stringToXmlToVector(content, "InformaceORezervaci", "den_nazev");
		Vector timeV = xml.stringToXmlToVector(content, "InformaceORezervaci", "cas");
		Vector priceV = xml.stringToXmlToVector(content, "InformaceORezervaci", "cena");
		Vector placesV = xml.stringToXmlToVector(content, "InformaceORezervaci", "misto");
		Vector ticketsCountBasicV = xml.stringToXmlToVector(content, "InformaceORezervaci", "pocet_listku_zaklad");
		Vector ticketsCountDiscountV = xml.stringToXmlToVector(content, "InformaceORezervaci", "pocet_listku_sleva");
		Vector filmNameV = xml.stringToXmlToVector(content, "InformaceORezervaci", "nazev");
		// The date is read by position: characters 0-3 are the year, 5-6 the month and 8-9 the
		// day. The month digits are then turned into a name, so month "03" shows as Březen.
		String dateOfProject = dateV.elementAt(0).toString();
		String yearDate = dateOfProject.substring(0,4);
		String monthDate = dateOfProject.substring(5,7);
		String dayDate = dateOfProject.substring(8,10);
		monthDate = monthName(monthDate);
		
		StringItem filmNameSI = new StringItem("Film: ", filmNameV.elementAt(0).toString());
		StringItem dateSI = new StringItem("Datum: ", dayV.elementAt(0).toString()+" - "+dayDate+". "+monthDate+" "+yearDate);
		// Only the first five characters of the time are kept, so "hh:mm:ss" shows as "hh:mm".
		StringItem timeSI = new StringItem("Čas: ", timeV.elementAt(0).toString().substring(0,5));
		StringItem hallNumSI = new StringItem("Číslo sálu: ", hallNumV.elementAt(0).toString());
		StringItem placesSI = new StringItem("Místa: ", placesV.elementAt(0).toString());
		StringItem ticketsCountBasicSI = new StringItem("Počet lístků dospělí: ", ticketsCountBasicV.elementAt(0).toString());
		StringItem ticketsCountDiscountSI = new StringItem("Počet lístků dítě/student: ", ticketsCountDiscountV.elementAt(0).toString());
		StringItem priceSI = new StringItem("Cena celkem: ", priceV.elementAt(0).toString()+" Kč");
		
		mainForm.append(filmNameSI);
		mainForm.append(dateSI);
		mainForm.append(timeSI);
		mainForm.append(hallNumSI);
		mainForm.append(placesSI);	
		mainForm.append(ticketsCountBasicSI);
		mainForm.append(ticketsCountDiscountSI);
		mainForm.append(priceSI);
		
		mainForm.addCommand(backCommand);		
		
		mainForm.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(Command command, Displayable displayable)
			{
				// BACK re-requests the reservation history. The list screen appears only when the
				// server's reply reaches the listener.
				if (command.getCommandType() == Command.BACK)
				{
					//poslani zpravy na server
					SendMessageThread sendMessageThread = new SendMessageThread("sip:reservationHistory@"+remoteASFieldString,loginFieldString);
					Thread thread = new Thread(sendMessageThread);
					thread.start();
				}
			}
	
		});	
		display.setCurrent(mainForm);
	}
	
	//Vpis seznamu rezervaci
	private void reservationHistoryForm()
	{
		final Display display = getDisplay();
		final List lst_menu = new List("Historie registrací", Choice.IMPLICIT);
		Command okCommand = new Command("Vybrat",Command.OK, 1);
		final Command backCommand = new Command("Zpět",Command.BACK, 1);
		lst_menu.addCommand(okCommand);
		lst_menu.addCommand(backCommand);
		
		xml = new XmlProcess();
		// IDs and names are parallel vectors. The loop is driven by the IDs, so the names vector
		// needs at least as many entries.
		Vector listIDV = xml.stringToXmlToVector(content, "IdentifikacniKody", "ID_id_kod");
		Vector listNameV = xml.stringToXmlToVector(content, "IdentifikacniKody", "nazev");
				
		Enumeration listIDE = listIDV.elements();
		Enumeration listNameE = listNameV.elements();
		
		//naplneni seznamu
		while(listIDE.hasMoreElements())
		{
			// Each entry reads "<code> - <name>".
			lst_menu.append(listIDE.nextElement().toString() +" - "+ listNameE.nextElement().toString(), null);
		}
		
		lst_menu.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(Command command, Displayable displayable)
			{
				final int vyber = lst_menu.getSelectedIndex();
				if (command.getCommandType() == Command.OK)
				{
					// The whole list line, code plus " - " plus name, becomes the request body.
					final String codeId = lst_menu.getString(vyber);
					//poslani zpravy na server
					SendMessageThread sendMessageThread = new SendMessageThread("sip:infoReservation@"+remoteASFieldString,codeId);
					Thread thread = new Thread(sendMessageThread);
					thread.start();
				}
				else if (command.getCommandType() == Command.BACK)
				{
					showMainForm();
				}
			}	
		});		
		display.setCurrent(lst_menu);
	}
	
	//Hlavni menu
	private void showMainForm()
	{
		Display display = getDisplay();
		// Menu shown after a successful login. The switch cases follow the append order below.
		final List lst_menu = new List("Menu", Choice.IMPLICIT);
		lst_menu.setTitle("Rezervace vstupenek");
		Command okCommand = new Command("Vybrat",Command.OK, 1);
		Command exitCommand = new Command("Konec",Command.EXIT, 1);
		lst_menu.addCommand(okCommand);
		lst_menu.addCommand(exitCommand);
		lst_menu.append("Vybrat film",null);
		lst_menu.append("Rezervované lístky",null);
		lst_menu.append("Změna registračních údajů",null);
		lst_menu.append("Konec",null);
		
		lst_menu.setCommandListener(new CommandListener() 
		{			
			@Override
			public void commandAction(Command command, Displayable displayable) 
			{
				final int vyber = lst_menu.getSelectedIndex();
				if (command.getCommandType() == Command.OK)
				{
					switch(vyber)
			        {
			          case 0: 
			        	  // None of these choices changes the screen directly. Each sends a
			        	  // request, and the reply handler picks the screen by sender URI.
			        	  SendMessageThread sendMessageThread1 = new SendMessageThread("sip:choiceFilm@"+remoteASFieldString,"");
			  			  Thread thread1 = new Thread(sendMessageThread1);
			  			  thread1.start();
			          break;
			          case 1: 	
			        	  SendMessageThread sendMessageThread2 = new SendMessageThread("sip:reservationHistory@"+remoteASFieldString,loginFieldString);
			  			  Thread thread2 = new Thread(sendMessageThread2);
			  			  thread2.start();
			          break;	
			          case 2: 
			        	  // The login name alone is the body of the user-data request.
			        	  SendMessageThread sendMessageThread = new SendMessageThread("sip:userData@"+remoteASFieldString,loginFieldString);
				  		  Thread thread = new Thread(sendMessageThread);
				  		  thread.start();
					  break;
			          case 3: 
			        	  exit();
			        	  break;     
			        }
				}
				else if (command.getCommandType() == Command.EXIT)
				{
					exit();		
				}
				
			}
		});
		display.setCurrent(lst_menu);
	}	
	
	//Vypis identifikacniho kodu k registraci
	private void showIdCodeForm()
	{
		Display display = getDisplay();
		mainForm = new Form("Potvrzení rezervace");
		Command okCommand = new Command("Hl.Menu",Command.OK, 1);
		Command exitCommand = new Command("Konec",Command.EXIT, 1);
				
		xml = new XmlProcess();
		// Shows the first ID_id_kod found under Potvrzeni.
		Vector idCodeV = xml.stringToXmlToVector(content, "Potvrzeni", "ID_id_kod");
		String idCodeS = idCodeV.elementAt(0).toString();
		
		StringItem idCodeSI = new StringItem("Váš identifikační kód k registraci: ", idCodeS);
		mainForm.append(idCodeSI);		
		mainForm.addCommand(okCommand);
		mainForm.addCommand(exitCommand);
		
		mainForm.setCommandListener(new CommandListener() 
		{	
			@Override
			public void commandAction(Command command, Displayable displayable) 
			{
				if (command.getCommandType() == Command.OK)
				{
					showMainForm();
				}
				else if (command.getCommandType() == Command.EXIT)
				{
					exit();		
				}
			}
		});
		
		display.setCurrent(mainForm);
	}	
	
	//Vyber mista v sale
	private void showChoicePlaceForm()
	{	
		Display display = getDisplay();
		// The canvas is built before occupancy is filled. Its constructor resets remainTickets and
		// selectPlace to the ticket total, so going back and returning starts a fresh selection.
		Displayable d = new ChoicePlaceCanvas(this,ticketsCountBasic+ticketsCountDiscount);
		xml = new XmlProcess();
		
		// Each "misto" value is a 1-based number of an occupied seat.
		Vector occupancyV = xml.stringToXmlToVector(content, "Rezervace", "misto");
		Enumeration occupancyEnum = occupancyV.elements();
		
		//Vycisti pole, ktere udrzuje stav mista v sale
		int i = 0;
		// Rebuilt for each seat-map reply. Math.max keeps the size non-negative if the grid
		// product comes out negative.
		occupancy = new boolean [Math.max(0, colCount*rowCount)];
				
		//projizdej seznam obsazenych mist a oznac je v poli
		while (occupancyEnum.hasMoreElements()) 
		{
			// Integer.valueOf throws NumberFormatException on non-numeric text. Numbers outside
			// 1..length are skipped, so with a 4x5 grid seat 20 marks index 19 and seat 21 is
			// ignored.
			int seat = Integer.valueOf(occupancyEnum.nextElement().toString()).intValue();
			if (seat >= 1 && seat <= occupancy.length)
			{
				occupancy[seat-1] = true;
			}
			i++;
		}
		
		//Zobrazeni formulare grafickeho k vyberu mist
        d.addCommand(new Command("Zpět", Command.BACK, 1));
        d.addCommand(new Command("Potvrdit", Command.OK, 1));
        
        //Potvrzeni pozic a prechod na finalni formular
        d.setCommandListener(new CommandListener() 
        {
    		public void commandAction(Command command, Displayable displayable) 
    		{	              
                 if (command.getCommandType()== Command.OK) 
                 {
                	 // Moves on to confirmation only after every ticket has a seat.
                	 if (remainTickets==0)
                	 {
                		 showConfirmForm();
                	 }
                	 else
                	 {
                		 info("Ještě jste nevybral všechna místa");
                	 }
                 } 
                 else if (command.getCommandType()== Command.BACK) 
                 {
                	 // BACK asks again for the ticket-count reply of the same projection.
                	 SendMessageThread sendMessageThread = new SendMessageThread("sip:choiceCount@"+remoteASFieldString,dateId);
           			 Thread thread = new Thread(sendMessageThread);
           			 thread.start();
                 } 
            } 
        });
        display.setCurrent(d);
	}

	//potvrzeni a finalizovani rezervace
	private void showConfirmForm()
	{
		Display display = getDisplay();
		mainForm = new Form("Potvrzení rezervace");
		Command okCommand = new Command("Potvrdit", Command.OK, 1);
		Command backCommand = new Command("Zpět", Command.BACK, 1);

		final StringItem filmNameSI = new StringItem("Film: ", filmName);
		final StringItem dateProjectionSI = new StringItem("Datum: ", dateProjection);
		final StringItem timeProjectionSI = new StringItem("Čas: ", timeProjection);
		final StringItem numberHallSI = new StringItem("Číslo sálu: ", numberHall);
		
		String selectPlaceString = "";
		
		// Builds a comma-separated seat list, so {3, 4} becomes "3, 4".
		for(int i = 0;i<selectPlace.length;i++)
		{
			 selectPlaceString += selectPlace[i];
			 if (i<selectPlace.length-1)
			 {
				 selectPlaceString += ", ";	 
			 }
		}		
		
		final StringItem selectPlaceSI = new StringItem("Místa: ", selectPlaceString);		
		final StringItem ticketsCountBasicSI = new StringItem("Počet lístků dospělí ("+priceBasic+" Kč): ", Integer.toString(ticketsCountBasic));
		final StringItem ticketsCountDiscountSI = new StringItem("Počet lístků dítě/student ("+priceDiscount+" Kč): ", Integer.toString(ticketsCountDiscount));
		// Total price is basic price times basic count plus discount price times discount count,
		// for example 150*2 + 100*1 = 400. Both prices must be integer strings or valueOf throws.
		final int priceSummmaryInt = (Integer.valueOf(priceBasic).intValue()*ticketsCountBasic)+(Integer.valueOf(priceDiscount).intValue()*ticketsCountDiscount);		
		StringItem priceSummary = new StringItem("Cena celkem: ", Integer.toString(priceSummmaryInt)+" Kč");
		
		mainForm.append(filmNameSI);
		mainForm.append(dateProjectionSI);
		mainForm.append(timeProjectionSI);
		mainForm.append(numberHallSI);
		mainForm.append(selectPlaceSI);	
		mainForm.append(ticketsCountBasicSI);
		mainForm.append(ticketsCountDiscountSI);
		mainForm.append(priceSummary);
		
		mainForm.addCommand(okCommand);
		mainForm.addCommand(backCommand);		
		
		mainForm.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(Command command, Displayable displayable)
			{
				if (command.getCommandType() == Command.OK)
				{
					Vector element = new Vector();
					Vector text = new Vector();
					
					element.addElement("login");
					element.addElement("dateId");
					element.addElement("ticketsCountBasic");
					element.addElement("ticketsCountDiscount");
					element.addElement("priceSummmary");
					element.addElement("selectPlace");
					
					text.addElement(loginFieldString);
					text.addElement(dateId);
					text.addElement(Integer.toString(ticketsCountBasic));
					text.addElement(Integer.toString(ticketsCountDiscount));
					text.addElement(Integer.toString(priceSummmaryInt));
					
					
					// The outer selectPlaceString is reassigned in its loop, so this anonymous
					// listener cannot capture it and rebuilds the list from selectPlace.
					String selectPlaceString = "";
					
					for(int i = 0;i<selectPlace.length;i++)
					{
						 selectPlaceString += selectPlace[i];
						 if (i<selectPlace.length-1)
						 {
							 selectPlaceString += ", ";	 
						 }
					}	
					
					text.addElement(selectPlaceString);
					
					//pouziti XML
					xml = new XmlProcess();
					//vytvoreni retezce xml zpravy
					String message = xml.xmlToString("confirmReservation", element, text);
					
					// The confirmation reply brings back the reservation code shown by
					// showIdCodeForm.
					SendMessageThread sendMessageThread = new SendMessageThread("sip:confirmReservation@"+remoteASFieldString,message);
					Thread thread = new Thread(sendMessageThread);
					thread.start();
				}
				else if (command.getCommandType() == Command.BACK)
				{
					// BACK requests the seat map again, which creates a new canvas and drops the
					// seats picked so far.
					SendMessageThread sendMessageThread = new SendMessageThread("sip:choicePlace@"+remoteASFieldString,dateId);
					Thread thread = new Thread(sendMessageThread);
					thread.start();
				}
			}
	
		});	
		
		display.setCurrent(mainForm);
	}
	
	//Vyber poctu vstupenek k rezervaci
	private void showCountTicketsForm()
	{
		Display display = getDisplay();
		mainForm = new Form("Počet vstupenek");
		Command okCommand = new Command("Potvrdit", Command.OK, 1);
		Command backCommand = new Command("Zpět", Command.BACK, 1);
		
		xml = new XmlProcess();
		Vector priceBasicV = xml.stringToXmlToVector(content, "Vstupenky", "cena_zaklad");
		Vector priceDiscountV = xml.stringToXmlToVector(content, "Vstupenky", "cena_sleva");
		Vector freeTicketsV = xml.stringToXmlToVector(content, "Vstupenky", "pocet_volnych");
		Vector colCountV = xml.stringToXmlToVector(content, "Vstupenky", "pocet_mist_v_rade");
		Vector rowCountV = xml.stringToXmlToVector(content, "Vstupenky", "pocet_rad");
		Vector numberHallV = xml.stringToXmlToVector(content, "Vstupenky", "cislo_salu");
		
		// Hall number, prices and grid size all take the first value of their element.
		numberHall = numberHallV.elementAt(0).toString();
		
		Enumeration priceBasicEnum = priceBasicV.elements();
		Enumeration priceDiscountEnum = priceDiscountV.elements();
		Enumeration freeTicketsEnum = freeTicketsV.elements();
		Enumeration colCountEnum = colCountV.elements();
		Enumeration rowCountEnum = rowCountV.elements();
		
		priceBasic = priceBasicEnum.nextElement().toString();
		priceDiscount = priceDiscountEnum.nextElement().toString();
		String freeTicketsS = freeTicketsEnum.nextElement().toString();
		String colCountS = colCountEnum.nextElement().toString();
		String rowCountS = rowCountEnum.nextElement().toString();
		
		Integer freeTicketsInt = Integer.valueOf(freeTicketsS);
		Integer colCountInt = Integer.valueOf(colCountS);
		Integer rowCountInt = Integer.valueOf(rowCountS);
		
		//Je nutne vyfiltrovat prebytecne pocty moznych mist
		if (freeTicketsInt.intValue() > 8)
		{
			freeTicketsInt = Integer.valueOf("8");
		}
		// Stored in fields because the listener below and ChoicePlaceCanvas read them later.
		freeTicketsCount = freeTicketsInt.intValue();
		colCount = colCountInt.intValue();
		rowCount = rowCountInt.intValue();
		
		final ChoiceGroup basicGroup = new ChoiceGroup("Dospělý ("+priceBasic+") Kč", Choice.EXCLUSIVE);
		final ChoiceGroup discountGroup = new ChoiceGroup("Dítě/Student ("+priceDiscount+") Kč", Choice.EXCLUSIVE);
		
		// Each choice's index equals its ticket count, 0 to 4 per group, so the listener can use
		// getSelectedIndex as the count.
		basicGroup.append("0", null);
		basicGroup.append("1", null);
		basicGroup.append("2", null);
		basicGroup.append("3", null);
		basicGroup.append("4", null);
		
		discountGroup.append("0", null);
		discountGroup.append("1", null);
		discountGroup.append("2", null);
		discountGroup.append("3", null);
		discountGroup.append("4", null);
	
		mainForm.append("Maximální počet Vámi možných rezervovaných vstupenk je: "+freeTicketsInt.toString());
		mainForm.append(basicGroup);
		mainForm.append(discountGroup);		
				
		mainForm.addCommand(okCommand);
		mainForm.addCommand(backCommand);		
					
		mainForm.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(Command command, Displayable displayable)
			{
				if (command.getCommandType() == Command.OK)
				{
					// The sum of the two indices is the ticket total. For example, 4 + 3 = 7 with
					// 5 free is rejected, and 0 + 0 is rejected by the next branch.
					if ((basicGroup.getSelectedIndex() + discountGroup.getSelectedIndex())	> freeTicketsCount)
					{
						info("Zvolené množství vstupenek nelze rezervovat");
					}
					else if ((basicGroup.getSelectedIndex() + discountGroup.getSelectedIndex()) == 0)
					{
						info("Vyberte počet vstupenek k rezervaci");
					}					
					else
					{	
						// Counts are stored only after validation. The seat-map reply then opens
						// the canvas sized to their sum.
						ticketsCountBasic = basicGroup.getSelectedIndex();
						ticketsCountDiscount = discountGroup.getSelectedIndex();
						
						SendMessageThread sendMessageThread = new SendMessageThread("sip:choicePlace@"+remoteASFieldString,dateId);
						Thread thread = new Thread(sendMessageThread);
						thread.start();
					}
				}
				else if (command.getCommandType() == Command.BACK)
				{
					// BACK resends the film id to get the date list again.
					SendMessageThread sendMessageThread = new SendMessageThread("sip:choiceDate@"+remoteASFieldString,filmId);
					Thread thread = new Thread(sendMessageThread);
					thread.start();
				}
			}
	
		});	
		
		display.setCurrent(mainForm);	
	}	
		
	//Vypis seznamu tykajici se vybraneho filmu
	private void showDateListForm()
	{
		Display display = getDisplay();
		final List lst_menu = new List("Menu", Choice.IMPLICIT);
		lst_menu.setTitle("Datum a čas promítání");
		Command okCommand = new Command("Vybrat",Command.OK, 1);
		final Command backCommand = new Command("Zpět",Command.BACK, 1);
		
		xml = new XmlProcess();
		// Day, day name and time are parallel vectors. The loop is driven by the dates, so the
		// other two need at least as many entries.
		Vector listDate = xml.stringToXmlToVector(content, "DobaPromitani", "den");
		Vector listNameofDate = xml.stringToXmlToVector(content, "DobaPromitani", "den_nazev");
		Vector listTime = xml.stringToXmlToVector(content, "DobaPromitani", "cas");
		
		Enumeration listDateEnum = listDate.elements();
		Enumeration listNameofDateEnum = listNameofDate.elements();
		Enumeration listTimeEnum = listTime.elements();
				
		//naplneni seznamu
		while(listDateEnum.hasMoreElements())
		{
			String dateOfProject = listDateEnum.nextElement().toString();
			String yearDate = dateOfProject.substring(0,4);
			String monthDate = dateOfProject.substring(5,7);
			String dayDate = dateOfProject.substring(8,10);
			monthDate = monthName(monthDate);
			// Each line reads "<day name> - <dd>. <month> <yyyy> - <hh:mm>". The selection handler
			// relies on its last eight characters being " - hh:mm".
			lst_menu.append(listNameofDateEnum.nextElement().toString() +" - "+ dayDate+". "+monthDate+" "+yearDate+" - "+listTimeEnum.nextElement().toString().substring(0,5), null);
		}
		
		lst_menu.addCommand(okCommand);
		lst_menu.addCommand(backCommand);		
		
		lst_menu.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(Command command, Displayable displayable)
			{
				final int vyber = lst_menu.getSelectedIndex();
				if (command.getCommandType() == Command.OK)
				{
					xml = new XmlProcess();
					// The list index matches the index of ID_promitani in the same reply, which
					// content must still hold.
					Vector listIDDate = xml.stringToXmlToVector(content, "DobaPromitani", "ID_promitani");
					
					dateId = listIDDate.elementAt(vyber).toString();
					// Cuts the chosen line: dropping the last 8 characters leaves the date part,
					// and the last 5 give the time. "X - 18:30" yields "X" and "18:30".
					dateProjection = lst_menu.getString(vyber).toString().substring(0, lst_menu.getString(vyber).toString().length()-8);
					timeProjection = lst_menu.getString(vyber).toString().substring(lst_menu.getString(vyber).toString().length()-5,lst_menu.getString(vyber).toString().length());
					SendMessageThread sendMessageThread = new SendMessageThread("sip:choiceCount@"+remoteASFieldString,dateId);
					Thread thread = new Thread(sendMessageThread);
					thread.start();
				}
				else if (command.getCommandType() == Command.BACK)
				{
					SendMessageThread sendMessageThread = new SendMessageThread("sip:choiceFilm@"+remoteASFieldString,"");
					Thread thread = new Thread(sendMessageThread);
					thread.start();
				}
			}	
		});
		display.setCurrent(lst_menu);
	}
	
	//Zobrazeni seznamu filmu
	private void showFilmListForm()
	{
		Display display = getDisplay();
		final List lst_menu = new List("Menu", Choice.IMPLICIT);
		lst_menu.setTitle("Seznam filmů");
		Command okCommand = new Command("Vybrat",Command.OK, 1);
		// Info and Ukázka are OK-type commands too, so the listener tells the commands apart by
		// label rather than by type.
		Command inofCommand = new Command("Info",Command.OK, 2);
		Command sampleCommand = new Command("Ukázka",Command.OK, 3);
		Command exitCommand = new Command("Zpět",Command.BACK, 1);
		xml = new XmlProcess();
		final Vector listFilm = xml.stringToXmlToVector(content, "Film", "nazev");			
		
		//naplneni seznamu
		for (Enumeration vEnum = listFilm.elements(); vEnum.hasMoreElements();)
		{
			lst_menu.append(vEnum.nextElement().toString(), null);
		}
		
		lst_menu.addCommand(okCommand);
		lst_menu.addCommand(inofCommand);
		lst_menu.addCommand(sampleCommand);
		lst_menu.addCommand(exitCommand);		
		
		lst_menu.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(Command command, Displayable displayable)
			{
				final int vyber = lst_menu.getSelectedIndex();
			
				// These labels must match the strings passed to the Command constructors above.
				if (command.getLabel().equals("Vybrat"))
				{
					xml = new XmlProcess();
					Vector listIDFilm = xml.stringToXmlToVector(content, "Film", "ID_film");
					
					// The list index maps to the same index in ID_film and in the name vector. The
					// name is kept for the confirmation form.
					filmId = listIDFilm.elementAt(vyber).toString();
					filmName = listFilm.elementAt(vyber).toString();
					SendMessageThread sendMessageThread = new SendMessageThread("sip:choiceDate@"+remoteASFieldString,filmId);
					Thread thread = new Thread(sendMessageThread);
					thread.start();
				}
				else if (command.getLabel().equals("Info"))
				{
					// The info form and the sample read content again, so content must still hold
					// the film list reply.
					showInfoFilmForm(vyber);
				}
				else if (command.getLabel().equals("Ukázka"))
				{
					showSample(vyber);
				}
				else if (command.getCommandType() == Command.BACK)
				{
					showMainForm();
				}
			}	
		});		
		display.setCurrent(lst_menu);
	}
	
	//Zobrazeni informaci o vybranem filmu
	private void showInfoFilmForm(int vyber)
	{
		Display display = getDisplay();
		mainForm = new Form("Informace o filmu");
		Command backCommand = new Command("Zpět", Command.BACK, 1);		
		
		xml = new XmlProcess();
		// Every vector is indexed by the list selection, so every film entry needs all six
		// elements.
		Vector listFilm = xml.stringToXmlToVector(content, "Film", "nazev");
		Vector listZanr = xml.stringToXmlToVector(content, "Film", "zanr");
		Vector listVerze = xml.stringToXmlToVector(content, "Film", "verze");
		Vector listDelka = xml.stringToXmlToVector(content, "Film", "delka");
		Vector listRezie = xml.stringToXmlToVector(content, "Film", "rezie");
		Vector listHerci = xml.stringToXmlToVector(content, "Film", "herci");
		
		StringItem filmItem = new StringItem("Název: ", listFilm.elementAt(vyber).toString());
		StringItem zanrItem = new StringItem("Žánr: ", listZanr.elementAt(vyber).toString());
		StringItem verzeItem = new StringItem("Verze: ", listVerze.elementAt(vyber).toString());
		StringItem delkaItem = new StringItem("Délka: ", listDelka.elementAt(vyber).toString());
		StringItem rezieItem = new StringItem("Režie: ", listRezie.elementAt(vyber).toString());
		StringItem herciItem = new StringItem("Hrají: ", listHerci.elementAt(vyber).toString());
				
		mainForm.append(filmItem);
		mainForm.append(zanrItem);
		mainForm.append(verzeItem);
		mainForm.append(delkaItem);
		mainForm.append(rezieItem);
		mainForm.append(herciItem);
		mainForm.addCommand(backCommand);
		
		mainForm.setCommandListener(new CommandListener() 
		{
			@Override
			public void commandAction(Command command, Displayable displayable)
			{
				if (command.getCommandType() == Command.BACK)
				{
					showFilmListForm();
				}
			}
	
		});		
		display.setCurrent(mainForm);
	}	
	
	//Prihlaseni uzivatele
	private void showLoginMenuForm()
	{			
		Command okCommand = new Command("Přihlášení", Command.OK, 1);				
		// Although it is EXIT type, this command opens the extra menu; the listener does not quit
		// on it.
		Command registrationCommand = new Command("Více", Command.EXIT, 1);		
		
		mainForm = new Form("Rezervace vstupenek");
		final TextField loginField = new TextField("Přihlašovací jméno:", "", 100, TextField.ANY);
		final TextField passwordField = new TextField("Heslo:", "", 100, TextField.PASSWORD);
		
		mainForm.append(loginField);
		mainForm.append(passwordField);
		
		mainForm.addCommand(okCommand);
		mainForm.addCommand(registrationCommand);
		
		mainForm.setCommandListener(new CommandListener() 
		{
			public void commandAction(final Command command, Displayable displayable) 
			{
				if (command.getCommandType() == Command.OK)
				{
					loginFieldString = loginField.getString();
					passwordFieldString = passwordField.getString();
					
					//testovani vyplneni pole
					if ((loginFieldString.length() == 0) || (passwordFieldString.length() == 0))
					{
						info("Vyplňte všechny údaje!");
					}
					else
					{				
						Vector element = new Vector();
						Vector text = new Vector();
						element.addElement("login");
						element.addElement("password");				
						text.addElement(loginFieldString);
						
						hash = new Hash();
						// Only the hash of the password, produced with mode argument 1, is sent.
						String passHash = hash.generateHash(passwordFieldString, 1);
						text.addElement(passHash);
						
						//pouziti XML
						xml = new XmlProcess();
						//vytvoreni retezce xml zpravy
						String message = xml.xmlToString("submit", element, text);
						
						// The adapter opens the main menu for any message from the submit sender,
						// whatever its body says.
						SendMessageThread sendMessageThread = new SendMessageThread("sip:submit@"+remoteASFieldString,message);
						Thread thread = new Thread(sendMessageThread);
						thread.start();
					}				
				}
				else if (command.getCommandType() == Command.EXIT)
				{				
					// Leads to new registration, the forgotten-password form, or exit.
					showMoreMenuForm();			
				}
			}
		});		
		getDisplay().setCurrent(mainForm);
	}	
	
	//Menu pro registraci noveho uzivatele a zaslani zapomenuteho hesla
	private void showMoreMenuForm()
	{			
		final List lst_menu = new List("Menu", Choice.IMPLICIT);
		lst_menu.setTitle("Rezervace vstupenek");				
		Command okCommand = new Command("Vybrat", Command.OK, 1);	
		Command backCommand = new Command("Zpět",Command.BACK, 1);	
		
		lst_menu.append("Nová registrace",null);
		lst_menu.append("Zapomenuté heslo",null);
		lst_menu.append("Konec",null);
		
		lst_menu.addCommand(okCommand);
		lst_menu.addCommand(backCommand);
		
		lst_menu.setCommandListener(new CommandListener() 
		{			
			@Override
			public void commandAction(Command command, Displayable displayable) 
			{
				if (command.getCommandType() == Command.OK)
				{
					// The index follows the append order: 0 registration, 1 forgotten password, 2
					// exit.
					final int vyber = lst_menu.getSelectedIndex(); 
			    	switch(vyber)
			        {
			          case 0: 
			        	  newRegistrationForm();
			              break;
			          case 1: 
			        	  lostPasswordForm();
				          break;
			          case 2: 
			        	  exit();
				          break;
			        }
				}
				else if (command.getCommandType() == Command.BACK)
				{
					showLoginMenuForm();							
				}
			}
		});
		getDisplay().setCurrent(lst_menu);
	}
	
	//Nova registrace uzivatele
	private void newRegistrationForm()
	{			
		Command okCommand = new Command("Registrace", Command.OK, 1);
		Command backCommand = new Command("Zpět", Command.BACK, 1);
		
		mainForm = new Form("Nová registrace uživatele");
		final TextField nameField = new TextField("Jméno a příjmení:", "",100, TextField.ANY);		
		final TextField loginField = new TextField("Přihlašovací jméno:", "", 100, TextField.ANY);
		final TextField password1Field = new TextField("Heslo:", "", 100, TextField.PASSWORD);
		final TextField password2Field = new TextField("Opakovat heslo:", "", 100, TextField.PASSWORD);
		final TextField emailField = new TextField("Email:", "", 100, TextField.EMAILADDR);
		final TextField telField = new TextField("Telefon:", "", 100, TextField.PHONENUMBER);
		// Prefilled with the IMS public identity, so this field is empty only when that setting is
		// empty.
		final TextField sipUriField = new TextField("SIP URI:", publicUserIdFieldString, 100, TextField.UNEDITABLE);
		
		mainForm.append(nameField);
		mainForm.append(loginField);
		mainForm.append(password1Field);
		mainForm.append(password2Field);
		mainForm.append(emailField);
		mainForm.append(telField);
		mainForm.append(sipUriField);
		
		mainForm.addCommand(okCommand);
		mainForm.addCommand(backCommand);
		
		mainForm.setCommandListener(new CommandListener() 
		{
			public void commandAction(Command command, Displayable displayable) 
			{
				if (command.getCommandType() == Command.OK)
				{
					nameFieldString =  nameField.getString();
					loginFieldString =  loginField.getString();
					passwordFieldString =  password1Field.getString();
					String password2FieldString =  password2Field.getString();
					emailFieldString =  emailField.getString();
					telFieldString =  telField.getString();
					sipUriFieldString =  sipUriField.getString();
					
					// Same check order as the data-change form: password mismatch, then empty
					// fields, then the '@' check.
					if (!passwordFieldString.equals(password2FieldString))
					{
						info("Hesla se neshodují");
					}
					else if ((nameFieldString.length() == 0) || (loginFieldString.length() == 0) || (passwordFieldString.length() == 0) || (password2FieldString.length() == 0) ||
					 (emailFieldString.length() == 0) || (telFieldString.length() == 0) || (sipUriFieldString.length() == 0))
					{
						info("Vyplňte všechny údaje!");
					}
					else if (!isEmailValid(emailFieldString))
					{
						info("Špatně zadaná emailová adresa!");
					}
					else
					{
						Vector element = new Vector();
						Vector text = new Vector();
						
						// This list has no user id. Otherwise the message has the same parallel
						// name/value layout as the data-change message.
						element.addElement("name");
						element.addElement("login");
						element.addElement("password");
						element.addElement("email");
						element.addElement("tel");
						element.addElement("sipUri");
						
						text.addElement(nameFieldString);
						text.addElement(loginFieldString);
						hash = new Hash();
						String passHash = hash.generateHash(passwordFieldString, 1);
						text.addElement(passHash);
						text.addElement(emailFieldString);
						text.addElement(telFieldString);
						text.addElement(sipUriFieldString);
						
						xml = new XmlProcess();
						String message = xml.xmlToString("lostPassword", element, text);
				
						SendMessageThread sendMessageThread = new SendMessageThread("sip:registration@"+remoteASFieldString,message);
						Thread thread = new Thread(sendMessageThread);
						thread.start();
					}
				}
				else if (command.getCommandType() == Command.BACK)
				{
					showMoreMenuForm();
				}
			}
	
		});
		getDisplay().setCurrent(mainForm);
	}		
	
	//Zaslani zapomenuteho hesla
	private void lostPasswordForm()
	{			
		Command okCommand = new Command("Zaslat", Command.OK, 1);
		Command backCommand = new Command("Zpět", Command.BACK, 1);		
		
		mainForm = new Form("Zaslání zapomenutého hesla na email");
		final TextField loginField = new TextField("Login:", "", 100, TextField.ANY);
		// Plain text input, but the listener still requires an '@'.
		final TextField emailField = new TextField("Email:", "", 100, TextField.ANY);
		
		mainForm.append(loginField);
		mainForm.append(emailField);
		
		mainForm.addCommand(okCommand);
		mainForm.addCommand(backCommand);
		
		mainForm.setCommandListener(new CommandListener() 
		{
			public void commandAction(Command command, Displayable displayable) 
			{
				if (command.getCommandType() == Command.OK)
				{
					loginFieldString = loginField.getString();
					emailFieldString = emailField.getString();
					//testovani vyplneni pole
					if ((loginFieldString.length() == 0) || (emailFieldString.length() == 0))
					{
						info("Vyplňte všechny údaje!");
					}
					else if (!isEmailValid(emailFieldString))
					{
						info("Špatně zadaná emailová adresa!");
					}
					else
					{				
						Vector element = new Vector();
						Vector text = new Vector();
						
						element.addElement("login");
						element.addElement("email");
						
						text.addElement(loginFieldString);
						text.addElement(emailFieldString);
						
						//pouziti XML
						xml = new XmlProcess();
						//vytvoreni retezce xml zpravy
						String message = xml.xmlToString("lostPassword", element, text);
						
						SendMessageThread sendMessageThread = new SendMessageThread("sip:lostpassword@"+remoteASFieldString,message);
						Thread thread = new Thread(sendMessageThread);
						thread.start();
					}				
				}
				else if (command.getCommandType() == Command.BACK)
				{
					showMoreMenuForm();
				}
			}
		});
		getDisplay().setCurrent(mainForm);
	}	
	
	//vlakno pro odesilani zpravy
	protected class SendMessageThread implements Runnable
	{
		/**
		 * Target SIP URI and text body, fixed at construction and used once by run().
		 */
		private String remoteUri;
		private String message;
		public SendMessageThread(String remoteUri, String message)
		{
			this.remoteUri = remoteUri;
			this.message   = message;	
		}
		
		public void run() 
		{
			// Runs on a worker thread so that message creation and sending stay off the UI event
			// thread.
			sendMessage(remoteUri,message);			
		}
		
		private void sendMessage(String remoteUri, String message)
		{
			//kontrola zadaneho SIP URI
			if (!isUriValid(remoteUri))
			{
				// A URI that fails the "sip:" check shows a warning that returns to mainForm when
				// dismissed, and nothing is sent.
				Alert sendingMessageAlert = new Alert("Varování!");
	            sendingMessageAlert.setString("Špatně zadané SIP URI");
	            getDisplay().setCurrent(sendingMessageAlert, mainForm);
				return; //konec metody
			}
	
			//definice PageMessageListener
			PageMessageListener pageListener = new PageMessageListener()
			{
				// Successful delivery needs no action, because the server's reply arrives
				// separately through the CoreServiceListener.
				public void pageMessageDelivered(PageMessage pageMessage)
				{
				}
	
				public void pageMessageDeliveryFailed(PageMessage pageMessage)
				{
					//v pripade nedostupnosti SIP serveru vytiskni zpravu
					alert("Server je nedustupný!");
				}
				
			};
	
			try
			{
				//odeslani zpravy obsahujici message na server urceny uri
				PageMessage page = coreService.createPageMessage(publicUserIdFieldString, remoteUri);
				page.setListener(pageListener);
				// The body is converted with the platform's default character encoding.
				page.send(message.getBytes(), CONTENTTYPE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				alert("Server je nedustupný!");
			}
					
		}
	}
	
	//kontrola spravnosti zadaneho SIP URI
	private boolean isUriValid(String uri)
	{
		// A URI passes only if it begins with "sip:". "sip:submit@host" passes, and "" or
		// "submit@host" fails.
		if ((uri.compareTo("") == 0) || !uri.startsWith("sip:"))
		{
			return false;
		}
		return true;
	} 
	
	//kontrola spravnosti zadane emailove adresy	
	private boolean isEmailValid(String uri)
	{
		// Checks only that an '@' is present: "a@" passes and "abc" fails.
		int indexAtSymbol = uri.indexOf("@");
		if (indexAtSymbol==-1)
		{
			return false;
		}
		
		return true;
	}
	
	//metoda uzavre spojeni a ukonci midlet
	private void exit() 
	{
		// The connection is closed on a separate thread, and the one-second sleep gives it time to
		// finish before the MIDlet destroys itself.
		new CleanUpThread(this).start();
		try 
		{
			Thread.sleep(1000);
			
			this.destroyApp(false);
			this.notifyDestroyed();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Vlakno pro uzavreni spojeni.
	 */
	protected static class CleanUpThread extends Thread 
	{
		/**
		 * Kept so run() can reach the owner's coreService field.
		 */
		final TicketsClient owner;
		
		protected CleanUpThread(TicketsClient client) 
		{
			owner = client;
		}
		
		public void run() 
		{
			try 
			{
				// exit() can run before registration, when coreService is still null.
				if (owner.coreService != null) 
				{
					owner.coreService.close();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Metoda na vypis chybovych zprav.
	 * @param message Retezec zpravy, ktera se ma vypsat.
	 * 
	 */
	private void alert(final String message) {
		// With an infinite timeout the alert stays until the user dismisses it, and MIDP then
		// returns to the previous screen. The sleep blocks the calling thread for one second.
		Alert alert = new Alert("Error", "", null, AlertType.ERROR);
		alert.setString(message);
		alert.setTimeout(Alert.FOREVER);
		getDisplay().setCurrent(alert);
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Metoda na vypis informačnich zprav.	
	private void info(final String message) 
	{
		// Same as alert() but typed as information. Validation failures call it from the UI
		// thread, which it blocks for one second.
		Alert alert = new Alert("Info", "", null, AlertType.INFO);
		alert.setString(message);
		alert.setTimeout(Alert.FOREVER);
		getDisplay().setCurrent(alert);
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Metoda vymeni cislo mesice za jeho nazev
	private String monthName(String monthDate)
	{
		// Turns "01" to "12" into Czech month names. Any other input is returned unchanged, so
		// "13" stays "13".
		if (monthDate.equals("01"))
		{
			monthDate = "Leden";
		}
		else if (monthDate.equals("02"))
		{
			monthDate = "Únor";
		}
		else if (monthDate.equals("03"))
		{
			monthDate = "Březen";
		}
		else if (monthDate.equals("04"))
		{
			monthDate = "Duben";
		}
		else if (monthDate.equals("05"))
		{
			monthDate = "Květen";
		}
		else if (monthDate.equals("06"))
		{
			monthDate = "Červen";
		}
		else if (monthDate.equals("07"))
		{
			monthDate = "Červenec";
		}
		else if (monthDate.equals("08"))
		{
			monthDate = "Srpen";
		}
		else if (monthDate.equals("09"))
		{
			monthDate = "Září";
		}
		else if (monthDate.equals("10"))
		{
			monthDate = "Říjen";
		}
		else if (monthDate.equals("11"))
		{
			monthDate = "Listopad";
		}
		else if (monthDate.equals("12"))
		{
			monthDate = "Prosinec";
		}
		return monthDate;
	}
	
	/**
	 * Metoda slouzi pro prehravani ukazek k filmu.
	 * @param vyber Vybrany film ze seznamu, jehoz ukazka se ma prehrat.	 
	 */
	private void showSample(int vyber)
	{
		xml = new XmlProcess();
		Vector listFilm = xml.stringToXmlToVector(content, "Film", "nazev");
		Vector listLink = xml.stringToXmlToVector(content, "Film", "link");
		// Link and name are taken at the list index of the selected film.
		String url = listLink.elementAt(vyber).toString();
		String filmName = listFilm.elementAt(vyber).toString();	
		
		// Playback runs on its own thread because creating and realizing a player can block.
		PlaySamples playSample = new PlaySamples(filmName,url);
		Thread thread = new Thread(playSample);
		thread.start();
	}
	
	/**
	 * Vlakno, ktere zajistuje prehravani videoukazek.
	 */
	protected class PlaySamples implements PlayerListener, Runnable
	{				
		/**
		 * Set in play() and cleared by stop(), so a null value means no player is held.
		 */
		private Player player;
		private String filmName;
		private String url;
		
		PlaySamples(String filmName,String url)
		{
			this.filmName = filmName;
			this.url = url;
		}
		
		public void run() 
		{
			play();			
		}
		
		private void play()
		{
			final Display display = getDisplay();
			Command backCommand = new Command("Zpět", Command.BACK, 1);				
			
			// A placeholder form with a loading message is shown while the player is created.
			mainForm = new Form("Ukázka k filmu "+ filmName );
			
			StringItem stringItem = new StringItem("\r\n\r\n\r\n\r\n", "Nahrávám...");
			stringItem.setLayout(Item.LAYOUT_CENTER);
			
			mainForm.addCommand(backCommand);		
			mainForm.append(stringItem);
			
			mainForm.setCommandListener(new CommandListener() 
			{
				@Override
				public void commandAction(Command command, Displayable displayable)
				{
					if (command.getCommandType() == Command.BACK)
					{
						// The player is released before leaving, whether or not it ever started.
						stop();
						showFilmListForm();
					}
				}
		
			});
				
			display.setCurrent(mainForm);	
						
			try
			{
				player = Manager.createPlayer(url);
				player.addPlayerListener(this);
	
				// The player must be realized before getControl can return its VideoControl.
				player.realize();
	
				VideoControl vc = (VideoControl) player.getControl("VideoControl");
	
				// Only content with a VideoControl gets the video canvas and is started. Otherwise
				// the loading form stays up and the player is not started.
				if (vc != null)
				{
					// Removes the loading message before the form is replaced.
					mainForm.delete(0);				
					Canvas canvas = new PlaySampleCanvas(TicketsClient.this, vc);
					canvas.addCommand(backCommand);		
					canvas.setCommandListener(new CommandListener() 
					{
						@Override
						public void commandAction(Command command, Displayable displayable)
						{
							if (command.getCommandType() == Command.BACK)
							{
								stop();
								showFilmListForm();
							}
						}
				
					});
					display.setCurrent(canvas);
					// prefetch acquires the resources and start begins playback on the canvas
					// already shown.
					player.prefetch();
					player.start();
				}
			}
			catch (Exception e)
			{
				// The loading item is removed only if it is still on the form, since the video
				// path may already have deleted it.
				if (mainForm.size() > 0)
				{
					mainForm.delete(0);
				}
				// Any failure while creating or starting the player ends up here, including an
				// unsupported link.
				info("Ukázka nelze přehrát");
				e.printStackTrace();		
			}
		}
		
		private void stop()
		{
			// The null check lets stop() run twice without error, once from end of media and once
			// from Back.
			if (player != null)
			{
				player.deallocate();
				player.close();
				player = null;
			}
		}
		
		
		public void playerUpdate(Player player, String event, Object data)
		{
			// At end of media the player is released, but the video screen stays until the user
			// presses Back.
			if (event == PlayerListener.END_OF_MEDIA)
			{
				stop();
			}
		}		
	}
	
	/**
	 * Canvas slouzici pro prehravane videa.
	 */
	protected static class PlaySampleCanvas extends Canvas 
	{
		final TicketsClient owner;
		
		public PlaySampleCanvas(TicketsClient client, VideoControl vc) 
		{
			owner = client;
			int width = getWidth();
			int height = getHeight();
			// Video is drawn directly on this canvas, 2 px from the left and width-4 wide, with
			// its height scaled by the source aspect ratio and centred vertically. A 176x208
			// canvas with 160x120 video gives size 172x129 at y = 104 - 64 = 40.
			vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			try
			{
				vc.setDisplayLocation(2, (height/2-((width-4)*vc.getSourceHeight()/vc.getSourceWidth())/2));
				vc.setDisplaySize((width-4),(width-4)*vc.getSourceHeight()/vc.getSourceWidth());
			}
			catch (MediaException me)
			{
			}
			vc.setVisible(true);
		}
		
		
		protected void paint(Graphics g)
		{
			int width = getWidth();
			int height = getHeight();
			// Black background framed by a two-pixel green border.
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth (), getHeight ());
			g.setColor(0x00FF00);
			g.drawRect(0, 0, width-1, height-1);
			g.drawRect(1, 1, width-3, height-3);
		}		
	}	
	
	protected static class ChoicePlaceCanvas extends Canvas 
	{
		/**
		 * w and h hold the canvas size from the last paint, x and y the cursor column and row,
		 * xShift and yShift the scroll offset in pixels, and seat is a counter reused while
		 * painting.
		 */
		private int w;
		private int h;
		private int x;
		private int y;
		private int xShift;
		private int yShift;
		private int seat;
		/**
		 * Column and row of each picked cell, filled in the same order as the owner's selectPlace.
		 */
		private int[] selectPlaceX;
		private int[] selectPlaceY;
		private int ticketsCount;
		
		final TicketsClient owner;
		
		ChoicePlaceCanvas(TicketsClient client, int ticketsCount)
		{
			owner = client;
			w = 0;
			h = 0;
			x = 0;
			y = 0;
			xShift = 0;
			yShift = 0;
			seat = 0;
			this.ticketsCount = ticketsCount;
			// Writes the selection state into the owner, so the owner's confirm step sees this
			// canvas's picks.
			owner.remainTickets = ticketsCount;
			selectPlaceX = new int [ticketsCount];
			selectPlaceY = new int [ticketsCount];			
			owner.selectPlace = new int [ticketsCount];
		}
	
		protected void paint(Graphics g)
		{
			int yForY;
			
			w = getWidth();
			h = getHeight();
			
			// Translating scrolls the grid. The header, drawn later at minus the shift, stays
			// fixed on screen.
			g.translate(xShift,yShift);			
			
			//Vymaz obrazovku.
			g.setColor(0x99FFFF);
			// Offset by minus the shift so the fill covers the visible screen after translation.
			g.fillRect(0-xShift,0-yShift, w, h);						
	
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			
			//Vykresli sedadla.			
			for (int i = 0; i < owner.rowCount; i++)
			{
				for (int j = 0; j < owner.colCount; j++)
				{
					// seat walks the grid row by row, in the same order used to fill occupancy.
					// This relies on occupancy having exactly rowCount*colCount entries. seat is
					// reset to 0 after each pass so the next paint starts from seat 0.
					if (owner.occupancy[seat])
					{
						g.setColor(0xFF0000);						 
					}
					else
					{
						g.setColor(0x00FF00);
					}
					// Cells sit on a 20 px pitch as 18 px squares, starting 35 px down below the
					// header. Row 1, column 2 is drawn at (42, 57).
					g.fillRect(j*20+2,i*20+35+2,18,18);
					seat++;   				
				}
			}
			
			seat = 0;
			
			//Vykresli jiz vybrana sedadla
			g.setColor(0x0000AA);
			// The first ticketsCount - remainTickets entries are the picks so far: with 3 tickets
			// and 1 remaining, two cells are drawn blue.
			for (int k = 0; k < ticketsCount - owner.remainTickets; k++)
			{				
				g.fillRect(selectPlaceX[k]*20+2,selectPlaceY[k]*20+35+2,18,18);
			}
					
			//Vykresli cisla sedadel
			for (int i = 0; i < owner.rowCount; i++)
			{
				for (int j = 0; j < owner.colCount; j++)
				{					
					// Numbers are 1-based in row-major order, so row i, column j shows i*colCount
					// + j + 1, the same number that selectPlace stores.
					seat++;	
					g.setColor(0xFFFFFF);
					g.drawString(Integer.toString(seat),j*20+3,i*20+35+3,Graphics.LEFT | Graphics.TOP);
				}
			}
			
			seat = 0;
			
			//Odliseni modrym ramečkem
			g.setColor(0x0000FF);
			// Blue frame marking the cursor cell.
			g.drawRect(20*x, 20*y+35, 20, 20);
			
			//svetle modra
			g.setColor(0x99FFFF);
			// Redraws the header band over any rows scrolled beneath it.
			g.fillRect(0-xShift,0-yShift, w, 35);	
			
			//cerna
			g.setColor(0x000000);
			
			//Vypis rady s nadpisem Vyber sedadel
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			yForY=0-yShift;
			g.drawString("Výběr sedadel",0-xShift, yForY, Graphics.LEFT | Graphics.TOP);
			
			// Remaining count, right-aligned at the screen's right edge.
			g.drawString("Zbývá: "+owner.remainTickets,w-xShift,0-yShift, Graphics.RIGHT | Graphics.TOP);
			
			g.setColor(0xFF0000);
			// Red band under the title marks the screen side of the hall.
			g.fillRect(0-xShift,15-yShift,w,15);
			g.setColor(0x000000);			
			g.drawString("Plátno",w/2-xShift,15-yShift, Graphics.HCENTER| Graphics.TOP);					
		}
			
		protected void keyPressed(int keyCode)
		{
			int action = getGameAction(keyCode);
			int place;
			switch (action)
			{
				case FIRE:					
					// Zero-based row-major index into occupancy. With colCount 10, x=3 and y=2
					// give place 23, stored as seat 24.
					place = owner.colCount*y+x;
					if (place >= 0 && place < owner.occupancy.length && !owner.occupancy[place] & owner.remainTickets>0)
					{
						boolean uzVybrano = false;
						// Scans only the picks made so far, so selecting the same cell twice is
						// ignored.
						for(int k = 0; k < ticketsCount - owner.remainTickets ;k++)
						{
							if ((selectPlaceX[k] == x) && (selectPlaceY[k] == y))							
							{
								uzVybrano = true;
							}
						}
						if (!uzVybrano)
						{							
							// The next free slot is ticketsCount - remainTickets, which stays in
							// range because picking requires remainTickets > 0.
							selectPlaceX[ticketsCount - owner.remainTickets] = x;
							selectPlaceY[ticketsCount - owner.remainTickets] = y;
							owner.selectPlace[ticketsCount - owner.remainTickets] = place+1;
							owner.remainTickets--;
						}
					}
					break;
				case UP:
					// Moves up only from rows below the first. If the cursor row is at or above
					// the visible top, the view scrolls down by one cell first.
					if ((20*y)>0)
					{
						if ((20*y + yShift) <= 0)
						{
							yShift = yShift + 20;
						}
						y--;
					}
					break;
				case LEFT:
					// Moves left only from columns right of the first, scrolling right by one cell
					// when the cursor sits at the left edge.
					if ((20*x)>0)
					{
						if ((20*x + xShift) <= 0)
							{
								xShift = xShift + 20;
							}
						x--;
					}
					break;
				case RIGHT:
					// Moves right only while x < colCount-1, scrolling left when the next cell
					// would pass the right edge.
					if ((20*x)<(20*owner.colCount-20))
					{
						if ((20*x + 20 + xShift) >= w)
						{
							xShift = xShift - 20;
						}
						x++;
					}
					break;
				case DOWN:
					
					if ((20*y)<(20*owner.rowCount-20))
					{
						// Scrolls when the next row would come within 40 px of the bottom edge.
						if ((20*y + 20 + yShift) >= (h-40))
						{
							yShift = yShift - 20;
						}
						y++;
					}
					break;
			}
			// Repaints after every key, including keys that match no handled action.
			repaint();		
		}
	}
	
	protected class RegisterThread implements Runnable
	{
		public void run()
		{
			register();	
		}	
		
		public void register()
		{
			//nastaveni uzivatele a registrace k IMS
			try
			{
				// Applies the settings currently held in the fields, as loaded from RMS or edited
				// in the settings form.
				IjcuUserManagement ijcuUserManagement = IjcuUserManagement.getInstance();
				ijcuUserManagement.setDomainURI(domainURIFieldString);
				ijcuUserManagement.setOutboundProxyURI(outboundProxyURIFieldString);
				ijcuUserManagement.setPublicUserId(publicUserIdFieldString);
				ijcuUserManagement.setRealm(realmFieldString);
				ijcuUserManagement.setPrivateUserId(privateUserIdFieldString);
				ijcuUserManagement.setPassword(passwordIMSFieldString);				
				ijcuUserManagement.setTransport(TRANSPORT);			
				ijcuUserManagement.setPlatform(TicketsClient.this);
	
				//definice komponenty, ze ktereho je klient volan
				Configuration myConfiguration = Configuration.getConfiguration();
				//urceni jestli se podporuje Page nebo Session Mode 
				String[][] properties = new String[][] {{"Framed",CONTENTTYPE},
														{"CoreService",SERVICEID,IARI_PREFIX+IARI,"",""}
														};			
	
				// Registers these properties under IARI for this MIDlet class.
				myConfiguration.setRegistry(IARI, TicketsClient.class.getName(), properties);
	
				//mozne stavy spojeni se SIP serverem a jejich odposlouchavani
				ConnectionState connectionState = ConnectionState.getConnectionState();
				ConnectionStateAdapter connectionStateAdapter = new ConnectionStateAdapter();
				connectionState.setListener(connectionStateAdapter);
				
				String url = SCHEME+IARI+";serviceId="+SERVICEID;
				// From here on page messages can be sent. Before this assignment sendMessage fails
				// with the "server unavailable" alert.
				coreService = (CoreService) Connector.open(url);
				CoreServiceClientAdapter coreServiceAdapter = new CoreServiceClientAdapter();
				// The listener must be set so that the server's replies reach pageMessageReceived.
				coreService.setListener(coreServiceAdapter);				
				
				//vstup do aplikace
				showLoginMenuForm();
			}
			catch (Exception e)
			{
				// Any failure in the steps above shows this error and leaves the first menu in
				// place, so the user can fix the settings and retry.
				alert("IMS síť je nedostupná.\r\nZkontrolujte nastevení připojení.");				
			}		
		}		
	}
	
	private class CoreServiceClientAdapter implements CoreServiceListener
	{
		public CoreServiceClientAdapter()
		{			
		}		
		
		public void pageMessageReceived(CoreService service, PageMessage message)
		{
			// Stored before dispatch, for every message including plain info messages, so the
			// screen builders read this body.
			content = new String(message.getContent());
			// The sender's URI selects the next screen. A message from any other sender only
			// replaces content and leaves the screen as it is.
			if (message.getRemoteUserId().equals("sip:info@"+remoteASFieldString))
			{
				//prijme informacni zpravu
				info(content);
			}
			else if (message.getRemoteUserId().equals("sip:submit@"+remoteASFieldString))
			{
				//prijme zpravu obsahujici odpoved serveru o prihlaseni uzivatele
				showMainForm();
			}
			
			else if (message.getRemoteUserId().equals("sip:choiceFilm@"+remoteASFieldString))
			{
				//prijme zpravu obsahujici nazvy filmu z APS
				showFilmListForm();			
			}
			else if (message.getRemoteUserId().equals("sip:choiceDate@"+remoteASFieldString))
			{
				//prijme zpravu obsahujici nazvy dat z APS
				showDateListForm();			
			}
			else if (message.getRemoteUserId().equals("sip:choiceCount@"+remoteASFieldString))
			{
				//prijme zpravu s cenami a poctem volnych mist
				showCountTicketsForm();			
			}
			else if (message.getRemoteUserId().equals("sip:choicePlace@"+remoteASFieldString))
			{
				//prijme zpravu s obsazenymi misty v sale
				showChoicePlaceForm();			
			}
			else if (message.getRemoteUserId().equals("sip:confirmReservation@"+remoteASFieldString))
			{
				//prijme identifikacni kod rezervace
				showIdCodeForm();			
			}
			else if (message.getRemoteUserId().equals("sip:reservationHistory@"+remoteASFieldString))
			{
				//prijme seznam identifikacnich kodu k registraci
				reservationHistoryForm();			
			}
			else if (message.getRemoteUserId().equals("sip:infoReservation@"+remoteASFieldString))
			{
				//prijme informace o rezervaci
				infoReservationForm();			
			}
			else if (message.getRemoteUserId().equals("sip:userData@"+remoteASFieldString))
			{
				//prijme registracni udaje uzivatele
				showChangeDataForm();			
			}			
		}

		
		/**
		 * Only page messages are used; references, closing, session invitations and notifications
		 * are ignored.
		 */
		public void referenceReceived(CoreService service, Reference reference)
		{
		}

		
		public void serviceClosed(CoreService service)
		{			
		}

		public void sessionInvitationReceived(CoreService service,
				Session session)
		{

		}

		
		public void unsolicitedNotifyReceived(CoreService service,
				Message notification)
		{
			
		}
	}
}
