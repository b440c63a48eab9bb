/*
 * Stand-in for Google's FCM XMPP connection server (not rebuilt; a small working replacement):
 * direct TLS with stubs/tls/server.p12, SASL PLAIN checked against the sender id and server key
 * it was started with, resource binding. Each <message><gcm xmlns="google:mobile:data">JSON</gcm>
 * is answered by the JSON's "to" and "message_id": an ack for a registered token (the data is
 * printed), a nack DEVICE_UNREGISTERED for a token listed as unregistered, BAD_REGISTRATION for
 * any other. It sends CONNECTION_DRAINING on a connection when told.
 *
 * java telnolor.standin.fcm.FcmServer <sender-id> <server-key> [--registered t1,t2]
 *     [--unregistered t3,t4] [--testing | --port N] [--drain-after N] [--keystore stubs/tls/server.p12]
 *
 * Port 5235 by default, 5236 with --testing; --drain-after N drains a connection after its N-th
 * message. Runs until killed.
 */
package telnolor.standin.fcm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class FcmServer {

	private static final String DOMAIN = "gcm.googleapis.com";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private final int port;
	private final String senderId;
	private final String serverKey;
	private final Set<String> registered;
	private final Set<String> unregistered;
	private final File keystore;
	private int drainAfter = 0;
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final AtomicInteger logins = new AtomicInteger();
	private ServerSocket serverSocket;

	public FcmServer(int port, String senderId, String serverKey, Collection<String> registered,
					 Collection<String> unregistered, File keystore) {
		this.port = port;
		this.senderId = senderId;
		this.serverKey = serverKey;
		this.registered = new HashSet<>(registered);
		this.unregistered = new HashSet<>(unregistered);
		this.keystore = keystore;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: FcmServer <sender-id> <server-key> [--registered t1,t2] [--unregistered t3,t4]"
									   + " [--testing | --port N] [--drain-after N] [--keystore stubs/tls/server.p12]");
			System.exit(1);
		}
		Map<String, String> options = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			options.put(args[i], "--testing".equals(args[i]) ? "" : args[++i]);
		}
		int port = options.containsKey("--port") ? Integer.parseInt(options.get("--port"))
				: options.containsKey("--testing") ? 5236 : 5235;
		FcmServer server = new FcmServer(port, args[0], args[1], tokens(options.get("--registered")),
										 tokens(options.get("--unregistered")),
										 new File(options.getOrDefault("--keystore", "stubs/tls/server.p12")));
		server.drainAfter = Integer.parseInt(options.getOrDefault("--drain-after", "0"));
		server.start();
		System.out.println("FCM stand-in listening on port " + port);
	}

	private static List<String> tokens(String list) {
		return list == null ? List.of() : Arrays.asList(list.split(","));
	}

	public void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		serverSocket = context.getServerSocketFactory().createServerSocket(port);
		new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Session session = new Session(serverSocket.accept());
					sessions.add(session);
					Thread t = new Thread(session, "fcm-session");
					t.setDaemon(true);
					t.start();
				} catch (IOException ex) {
					// closed by stop()
				}
			}
		}, "fcm-accept").start();
	}

	public void stop() throws IOException {
		serverSocket.close();
		for (Session session : sessions) {
			session.socket.close();
		}
	}

	/**
	 * The JSON of every notification received, in order.
	 */
	public List<String> getReceived() {
		return received;
	}

	/**
	 * Sessions that have bound a resource since the start.
	 */
	public int getLogins() {
		return logins.get();
	}

	/**
	 * Bound sessions open now.
	 */
	public int getSessionCount() {
		return (int) sessions.stream().filter(s -> s.bound).count();
	}

	/**
	 * Sends CONNECTION_DRAINING on the oldest bound session not yet drained; false if none.
	 */
	public boolean drain() throws IOException {
		for (Session session : sessions) {
			if (session.bound && !session.draining) {
				session.drain();
				return true;
			}
		}
		return false;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	/**
	 * A string member of the JSON object as written there (still JSON-escaped); null if missing.
	 */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String quoted(String jsonString) {
		return jsonString == null ? "null" : "\"" + jsonString + "\"";
	}

	/**
	 * An element read from the stream: name, namespace, attributes, text and children.
	 */
	private static class Node {

		String name;
		String xmlns;
		Map<String, String> attributes = new HashMap<>();
		StringBuilder text = new StringBuilder();
		List<Node> children = new ArrayList<>();

		/**
		 * Reads the element whose start the reader is at, up to its end.
		 */
		static Node read(XMLStreamReader in) throws Exception {
			Node node = new Node();
			node.name = in.getLocalName();
			node.xmlns = in.getNamespaceURI();
			for (int i = 0; i < in.getAttributeCount(); i++) {
				node.attributes.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
			}
			for (int event = in.next(); event != XMLStreamConstants.END_ELEMENT; event = in.next()) {
				if (event == XMLStreamConstants.START_ELEMENT) {
					node.children.add(read(in));
				} else if (event == XMLStreamConstants.CHARACTERS) {
					node.text.append(in.getText());
				}
			}
			return node;
		}

		Node child(String name) {
			return children.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
		}
	}

	private class Session implements Runnable {

		final Socket socket;
		Writer out;
		boolean authenticated;
		volatile boolean bound;
		volatile boolean draining;
		int messages;

		Session(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try (socket) {
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				XMLStreamReader in = XMLInputFactory.newInstance()
						.createXMLStreamReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				while (in.hasNext()) {
					int event = in.next();
					if (event == XMLStreamConstants.END_ELEMENT && "stream".equals(in.getLocalName())) {
						write("</stream:stream>");
						break;
					} else if (event == XMLStreamConstants.START_ELEMENT && "stream".equals(in.getLocalName())) {
						String to = in.getAttributeValue(null, "to");
						openStream(to != null ? to : DOMAIN);
					} else if (event == XMLStreamConstants.START_ELEMENT) {
						handle(Node.read(in));
					}
				}
			} catch (Exception ex) {
				// the client went away
			} finally {
				sessions.remove(this);
			}
		}

		synchronized void write(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		/**
		 * Answers a stream header, in the name the client asked for.
		 */
		void openStream(String domain) throws IOException {
			String features = authenticated
					? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>"
					: "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>";
			write("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='" + escape(domain)
						  + "' id='" + UUID.randomUUID() + "' version='1.0'><stream:features>" + features + "</stream:features>");
		}

		/**
		 * Answers one top-level element.
		 */
		void handle(Node node) throws IOException {
			if ("auth".equals(node.name)) {
				String[] plain = new String(Base64.getDecoder().decode(node.text.toString().trim()), StandardCharsets.UTF_8)
						.split("\0", -1);
				authenticated = "PLAIN".equals(node.attributes.get("mechanism")) && plain.length == 3
						&& plain[1].equals(senderId + "@" + DOMAIN) && plain[2].equals(serverKey);
				write(authenticated ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
						: "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
			} else if (authenticated && "iq".equals(node.name)) {
				iq(node);
			} else if (bound && "message".equals(node.name)) {
				Node gcm = node.child("gcm");
				if (gcm != null && "google:mobile:data".equals(gcm.xmlns)) {
					notification(gcm.text.toString());
				}
			}
		}

		void iq(Node iq) throws IOException {
			String id = escape(iq.attributes.getOrDefault("id", ""));
			Node bind = iq.child("bind");
			if (bind != null) {
				Node resource = bind.child("resource");
				String jid = senderId + "@" + DOMAIN + "/"
						+ (resource != null && resource.text.length() > 0 ? resource.text : UUID.randomUUID());
				write("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + escape(jid)
							  + "</jid></bind></iq>");
				bound = true;
				logins.incrementAndGet();
			} else if (iq.child("session") != null) {
				write("<iq type='result' id='" + id + "'/>");
			} else if (!"result".equals(iq.attributes.get("type")) && !"error".equals(iq.attributes.get("type"))) {
				write("<iq type='error' id='" + id + "'><error type='cancel'>"
							  + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			}
		}

		void notification(String json) throws IOException {
			received.add(json);
			String to = field(json, "to");
			// A body that is not valid JSON, or lacks these members, still gets an ack or nack
			// here, with null in place of each missing value. FCM answers malformed JSON with an
			// INVALID_JSON nack instead.
			String answer = "{\"from\":" + quoted(to) + ",\"message_id\":" + quoted(field(json, "message_id"));
			if (registered.contains(to)) {
				System.out.println("Delivered to " + to + ": " + json);
				answer += ",\"message_type\":\"ack\"}";
			} else {
				String error = unregistered.contains(to) ? "DEVICE_UNREGISTERED" : "BAD_REGISTRATION";
				System.out.println("Refused (" + error + ") for " + to);
				answer += ",\"message_type\":\"nack\",\"error\":\"" + error + "\"}";
			}
			gcm(answer);
			if (++messages == drainAfter) {
				drain();
			}
		}

		/**
		 * FCM closes a connection some time after it sends CONNECTION_DRAINING. This stub never
		 * closes a draining session itself and keeps answering the messages sent on it.
		 */
		void drain() throws IOException {
			draining = true;
			gcm("{\"message_type\":\"control\",\"control_type\":\"CONNECTION_DRAINING\"}");
		}

		void gcm(String json) throws IOException {
			write("<message id='" + UUID.randomUUID() + "'><gcm xmlns='google:mobile:data'>" + escape(json) + "</gcm></message>");
		}
	}
}
