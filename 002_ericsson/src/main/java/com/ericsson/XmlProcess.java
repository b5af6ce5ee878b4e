package com.ericsson;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The server's side of the XML the phone's XmlProcess writes and reads: values
 * out of a request, and a table out of the database as an answer.
 */
public class XmlProcess {

	// For each name, the text of the first element of that name, or null.
	public Vector<String> docXmlToStringToVector(String xml,
			Vector<String> names) {
		Vector<String> text = new Vector<String>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			for (String name : names) {
				NodeList found = doc.getElementsByTagName(name);
				text.add(found.getLength() > 0 ? found.item(0).getTextContent()
						: null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	// <root><row><column>value</column>...</row>...</root>, characters written
	// as they are: the phone keeps only the first text piece of an element.
	public String createXmlFromTable(String root, String row, String sql)
			throws SQLException {
		MySqlProcess mySql = new MySqlProcess();
		StringBuilder xml = new StringBuilder(
				"<?xml version='1.0' encoding='windows-1250' ?><" + root + ">");
		try {
			Statement st = mySql.getConnection().createStatement();
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				xml.append("<" + row + ">");
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String name = meta.getColumnLabel(i);
					String value = rs.getString(i) == null ? "" : rs.getString(i);
					xml.append("<" + name + ">"
							+ value.replace("&", "&amp;").replace("<", "&lt;")
							+ "</" + name + ">");
				}
				xml.append("</" + row + ">");
			}
			rs.close();
			st.close();
		} finally {
			mySql.closedConnencton();
		}
		return xml.append("</" + root + ">").toString();
	}
}
