/*
 * Tests FileLicenceLoader's key=value parsing. The cases are comments, blank lines, spaces around
 * '=', values containing '=', typed getters, the signed bytes and digest, and a writeTo round
 * trip. They also cover LicenceRetriever reading licence text from plain or Base64 reply values
 * and building request data with vhosts and metrics.
 */
package telnolor.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Base64;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

class LicenceModelTest {

	/**
	 * The sample covers a comment, a spaced key, a blank line, a value containing '=' and a
	 * signature line.
	 */
	private static final String text = "# comment\n" +
			"app-id = acs\n" +
			"\n" +
			"valid-until=2030-05-31\n" +
			"users=25\n" +
			"ratio=0.5\n" +
			"sendingStatistics=Yes\n" +
			"banned=no\n" +
			"formula=a=b\n" +
			"signature=c2ln\n";

	private static ImmutableLicence load(String text) throws Exception {
		// The cast gives access to writeTo, which the Licence interface lacks.
		return (ImmutableLicence) new FileLicenceLoader().loadLicence(new ByteArrayInputStream(text.getBytes()));
	}

	@Test
	void parsesTypedProperties() throws Exception {
		ImmutableLicence licence = load(text);
		assertEquals("acs", licence.getPropertyAsString("app-id"));
		assertEquals(25, licence.getPropertyAsInteger("users"));
		assertEquals(0.5, licence.getPropertyAsDouble("ratio"));
		// "Yes" parses as true and "no" as false; an absent key gives null, not false.
		assertTrue(licence.getPropertyAsBoolean("sendingStatistics"));
		assertFalse(licence.getPropertyAsBoolean("banned"));
		assertNull(licence.getPropertyAsBoolean("absent"));
		// Only the first '=' splits key from value.
		assertEquals("a=b", licence.getPropertyAsString("formula"));

		Calendar until = licence.getPropertyAsCalendar("valid-until");
		assertEquals(31, until.get(Calendar.DAY_OF_MONTH));
		// A date-only value becomes 23:00 of that day, which is why the verifier accepts the whole
		// last day.
		assertEquals(23, until.get(Calendar.HOUR_OF_DAY));
		assertEquals(until.getTime(), licence.getPropertyAsDate("valid-until"));
		assertThrows(ParseException.class, () -> load("valid-since=soon\n").getPropertyAsDate("valid-since"));
	}

	@Test
	void bytesAndDigestLeaveOutCommentsAndSignature() throws Exception {
		// The comment, the blank line and the signature line are dropped, spaces around '=' are
		// removed, and each kept line ends with a newline.
		String bytes = "app-id=acs\nvalid-until=2030-05-31\nusers=25\nratio=0.5\nsendingStatistics=Yes\nbanned=no\nformula=a=b\n";
		ImmutableLicence licence = load(text);
		assertEquals(bytes, new String(licence.getBytes()));
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.getBytes())), licence.getLicenceDigest());
		// Changing only the signature leaves the digest unchanged.
		assertEquals(licence.getLicenceDigest(), load(text.replace("signature=c2ln", "signature=other")).getLicenceDigest());
	}

	@Test
	void writeToKeepsEveryLine() throws Exception {
		StringWriter out = new StringWriter();
		load(text).writeTo(out);
		// Every line is written back, including the comment, the blank line and the signature;
		// only the spaced key is normalised.
		assertEquals(text.replace("app-id = acs", "app-id=acs"), out.toString());
	}

	@Test
	void extractsPlainAndEncodedLicenceText() throws Exception {
		LicenceRetriever retriever = new LicenceRetriever();
		// Each value element becomes one line ending in a newline, in order.
		assertEquals("app-id=acs\nsignature=c2ln\n", retriever.extractLicenceText(reply("app-id=acs", "signature=c2ln")));

		// Encoded with 8-character lines separated by newlines; the line breaks are ignored and
		// the same text comes back.
		String encoded = Base64.getMimeEncoder(8, "\n".getBytes()).encodeToString("app-id=acs\nsignature=c2ln\n".getBytes());
		assertEquals("app-id=acs\nsignature=c2ln\n", retriever.extractLicenceText(reply(encoded)));
	}

	private static Element reply(String... values) {
		Element item = new Element("item");
		item.addChild(new Element("var", "licence"));
		for (String value : values) {
			item.addChild(new Element("value", value));
		}
		Element fields = new Element("fields");
		fields.addChild(item);
		Element command = new Element("command");
		command.addChild(fields);
		return command;
	}

	@Test
	void requestDataHoldsVhostsAndMetrics() {
		LicenceRetriever retriever = new LicenceRetriever();
		// Each vhost JID becomes a value element, and metric items follow the vhosts item.
		assertEquals("<data><fields><item><var>installation-id</var><value>id-1</value></item>" +
							 "<item><var>module</var><value>acs</value></item>" +
							 "<item><var>vhosts</var><value>a.com</value><value>b.com</value></item>" +
							 "<item><var>users</var><value>7</value></item></fields></data>",
					 retriever.buildRequestData("id-1", "acs", List.of(JID.jidInstanceNS("a.com"), JID.jidInstanceNS("b.com")), Map.of("users", "7")));
		// Null ids and an empty vhost list add no items, leaving an empty fields element.
		assertEquals("<data><fields></fields></data>", retriever.buildRequestData(null, null, List.of()));
	}
}
