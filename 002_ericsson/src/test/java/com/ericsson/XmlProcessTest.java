package com.ericsson;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class XmlProcessTest {

	@Test
	public void requestValuesReadAndTableWrittenAsThePhoneReadsIt()
			throws Exception {
		Vector<String> values = new XmlProcess().docXmlToStringToVector(
				"<?xml version='1.0' encoding='windows-1250' ?><Registrace>"
						+ "<login>jan</login><email>jan&#64;n&#225;s.cz</email></Registrace>",
				new Vector<String>(Arrays.asList("email", "login", "tel")));
		assertEquals(Arrays.asList("jan@nás.cz", "jan", null), values);

		TestDatabase.empty(); // and points MySqlProcess at the tests' server
		assertEquals("<?xml version='1.0' encoding='windows-1250' ?><RezervaceVstupenek>"
				+ "<Sal><cislo_salu>3</cislo_salu><n>Sál &amp; &lt;3</n></Sal></RezervaceVstupenek>",
				new XmlProcess().createXmlFromTable("RezervaceVstupenek", "Sal",
						"SELECT 3 AS cislo_salu, 'Sál & <3' AS n"));
	}
}
