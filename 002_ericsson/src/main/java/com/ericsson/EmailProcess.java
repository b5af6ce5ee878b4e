/*
 * The static fields form one shared configuration: each setter replaces a value for every instance
 * and every later send. run hands the constructor's recipient, subject and text to sendMail and
 * only prints a MessagingException, so failures on a started thread never reach the caller.
 */
package com.ericsson;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail through the SMTP server that Setting names (else this
 * machine's), at once by sendMail or in its own thread by start().
 */
public class EmailProcess extends Thread {

	private static String FROM = "cinema@localhost";
	private static String USER = "";
	private static String PASS = "";
	private static String SMTP = "localhost";
	private static String PORT = "25";
	private String to, subject, text;

	/**
	 * With this constructor to, subject and text stay null, so only sendMail, which takes its own
	 * arguments, has values to send.
	 */
	public EmailProcess() {
	}

	public EmailProcess(String to, String subject, String text) {
		this.to = to;
		this.subject = subject;
		this.text = text;
	}

	@Override
	public void run() {
		try {
			sendMail(to, subject, text);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	public void sendMail(String to, String subject, String text)
			throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", SMTP);
		props.put("mail.smtp.port", PORT);
		// Both mail.smtp.auth and the choice of Transport.send overload depend on USER, so
		// credentials are offered only when USER is non-empty.
		props.put("mail.smtp.auth", String.valueOf(!USER.isEmpty()));
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(FROM));
		// InternetAddress.parse accepts a comma-separated list, so to may name several recipients.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setText(text, "UTF-8");
		if (USER.isEmpty()) {
			Transport.send(message);
		} else {
			Transport.send(message, USER, PASS);
		}
	}

	public static void setFROM(String FROM) {
		EmailProcess.FROM = FROM;
	}

	public static void setUSER(String USER) {
		EmailProcess.USER = USER;
	}

	public static void setPASS(String PASS) {
		EmailProcess.PASS = PASS;
	}

	public static void setSMTP(String SMTP) {
		EmailProcess.SMTP = SMTP;
	}

	public static void setPORT(String PORT) {
		EmailProcess.PORT = PORT;
	}
}
