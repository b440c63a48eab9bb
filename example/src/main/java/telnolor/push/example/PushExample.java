/*
 * Runs the server's part for the push component from the command line. The properties file becomes
 * the kernel's configuration, and a JDBC data source and a printing packet writer are registered
 * before the component starts. The register-device ad hoc command then runs with a submit form
 * carrying the provider and the device token. The same provider property names the kernel bean
 * that pushes the plain notification to that token. The program waits three seconds for
 * asynchronous outcomes before it stops the kernel.
 */
package telnolor.push.example;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.PacketWriter;
import telnolor.component.adhoc.AdHocCommand;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.db.JDBCDataSource;
import telnolor.form.Field;
import telnolor.form.Form;
import telnolor.kernel.Kernel;
import telnolor.push.PlainNotification;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.INotification;
import telnolor.push.api.IPushProvider;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Does the server's part for the push component: builds its beans through the kernel from a
 * properties file, runs register-device for a sender and a device token, then pushes one plain
 * notification to that device and prints the outcome and every packet the component sends.
 */
public class PushExample {

	private static final Logger log = Logger.getLogger("telnolor.push");

	public static void main(String[] args) throws Exception {
		// Needs four arguments in the order given by the usage text; with fewer it exits with
		// status 1 before reading anything.
		if (args.length < 4) {
			System.err.println("Usage: PushExample <properties file> <sender JID> <device token> <message body>");
			System.exit(1);
		}
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		Map<String, String> config = new HashMap<>();
		// Properties loaded from a stream hold only String keys and values, so both casts hold;
		// this map is the configuration the Kernel receives.
		props.forEach((k, v) -> config.put((String) k, (String) v));

		// the providers report each outcome in their log
		ConsoleHandler handler = new ConsoleHandler();
		// Both the handler and the logger are lowered to FINEST, because a ConsoleHandler filters
		// at INFO by default and finer records would otherwise be dropped.
		handler.setLevel(Level.FINEST);
		log.addHandler(handler);
		log.setLevel(Level.FINEST);

		Kernel kernel = new Kernel(config);
		kernel.registerBean(new JDBCDataSource(props.getProperty("db-url")));
		// This PacketWriter prints each packet instead of sending it, so every packet the
		// component emits appears on standard output.
		kernel.registerBean((PacketWriter) packet -> System.out.println("Packet sent: " + packet));
		kernel.start(PushNotificationsComponent.class);

		// The provider value serves twice: as the form's provider field and as the name of the
		// bean whose IPushProvider sends the notification.
		String provider = props.getProperty("provider");
		JID sender = JID.jidInstanceNS(args[1]);
		Form form = new Form("submit", null, null);
		form.addField(Field.fieldTextSingle("provider", provider, null));
		form.addField(Field.fieldTextSingle("device-token", args[2], null));
		Element command = new Element("command").setAttribute("xmlns", "http://jabber.org/protocol/commands").setAttribute("node", "register-device");
		command.addChild(form.getElement());
		AdHocResponse response = new AdHocResponse();
		((AdHocCommand) kernel.getInstance("register-device")).execute(
				new AdhHocRequest(command, sender, JID.jidInstanceNS(props.getProperty("component-jid"))), response);
		response.getElements().forEach(e -> System.out.println("Result form: " + e));

		// valueOf needs the exact constant name; the default is "high", and an unknown name throws
		// IllegalArgumentException.
		INotification.Priority priority = INotification.Priority.valueOf(props.getProperty("priority", "high"));
		((IPushProvider) kernel.getInstance(provider)).pushNotification(args[2], new PlainNotification(
				sender.getBareJID(), priority, 1L, JID.jidInstanceNS("bob@localhost/phone"), args[3], null));
		// outcomes arrive asynchronously
		Thread.sleep(3000);
		kernel.stop();
		System.exit(0);
	}
}
