/*
 * Stand-in for the maker's XMPP client library (not part of this project): a client connection,
 * handed to Smack. Direct TLS when the session property USE_PLAIN_SSL_KEY is true, login as
 * LOGIN_USER_NAME (or the user JID's localpart) with SASL PLAIN and the password, resource
 * binding; no roster, no presence. Incoming messages go to the modules whose criteria match.
 */
package telnolor.jaxmpp.j2se;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import telnolor.jaxmpp.core.client.Connector;
import telnolor.jaxmpp.core.client.JaxmppCore;
import telnolor.jaxmpp.core.client.XmppModule;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.jaxmpp.core.client.xml.Element;
import telnolor.jaxmpp.core.client.xml.XMLException;
import telnolor.jaxmpp.core.client.xmpp.stanzas.Message;

public class Jaxmpp extends JaxmppCore {

	private static final Logger LOGGER = Logger.getLogger(Jaxmpp.class.getName());
	/**
	 * A login after a failed one waits this long, so a dead server is not hammered.
	 */
	private static final long RETRY_PAUSE = 1000;

	private final ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
	private volatile Connector.State state = Connector.State.disconnected;
	private final Connector connector = () -> state;
	private volatile XMPPTCPConnection connection;
	private long nextLogin = 0;

	public ConnectionConfiguration getConnectionConfiguration() {
		return connectionConfiguration;
	}

	public Connector getConnector() {
		return connector;
	}

	public boolean isConnected() {
		XMPPTCPConnection c = connection;
		return state == Connector.State.connected && c != null && c.isAuthenticated();
	}

	/**
	 * Connects and logs in, blocking; fires LoggedInEvent when done.
	 */
	public synchronized void login() throws JaxmppException {
		long wait = nextLogin - System.currentTimeMillis();
		XMPPTCPConnection c = null;
		state = Connector.State.connecting;
		try {
			if (wait > 0) {
				Thread.sleep(wait);
			}
			XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
					.setXmppDomain(connectionConfiguration.getUserJID().getDomain())
					.setHostAddress(InetAddress.getByName(connectionConfiguration.getServer()))
					.setPort(connectionConfiguration.getPort())
					.setSendPresence(false);
			if (Boolean.TRUE.equals(sessionObject.getUserProperty("USE_PLAIN_SSL_KEY"))) {
				config.setSecurityMode(SecurityMode.disabled).setSocketFactory(SSLContext.getDefault().getSocketFactory());
			}
			Object user = sessionObject.getUserProperty("LOGIN_USER_NAME");
			c = new XMPPTCPConnection(config.build());
			c.addSyncStanzaListener(stanza -> received(stanza.toXML().toString()), StanzaTypeFilter.MESSAGE);
			c.connect();
			c.login(user != null ? user.toString() : connectionConfiguration.getUserJID().getLocalpart(),
					connectionConfiguration.getUserPassword());
			final XMPPTCPConnection opened = c;
			c.addConnectionListener(new ConnectionListener() {
				@Override
				public void connectionClosed() {
					closed(opened);
				}

				@Override
				public void connectionClosedOnError(Exception e) {
					closed(opened);
				}
			});
			connection = c;
			state = Connector.State.connected;
		} catch (Exception ex) {
			if (c != null) {
				c.disconnect();
			}
			state = Connector.State.disconnected;
			nextLogin = System.currentTimeMillis() + RETRY_PAUSE;
			throw new JaxmppException("Login failed", ex);
		}
		if (!c.isConnected()) {
			closed(c);
			return;
		}
		eventBus.fire(new LoggedInHandler.LoggedInEvent(sessionObject));
	}

	/**
	 * Closes the connection; LoggedOutEvent follows.
	 */
	public void disconnect() throws JaxmppException {
		XMPPTCPConnection c = connection;
		if (c != null) {
			c.disconnect();
			closed(c);
		}
	}

	/**
	 * Sends the stanza's children as extension elements of a Smack message.
	 */
	public void send(Message stanza) throws JaxmppException {
		XMPPTCPConnection c = connection;
		if (c == null) {
			throw new JaxmppException("Not connected");
		}
		MessageBuilder message = StanzaBuilder.buildMessage();
		stanza.getChildren().forEach(child -> message.addExtension(toExtension(child)));
		try {
			c.sendStanza(message.build());
		} catch (Exception ex) {
			throw new JaxmppException("Could not send", ex);
		}
	}

	private void closed(XMPPTCPConnection c) {
		synchronized (connector) {
			if (connection != c) {
				return;
			}
			connection = null;
			state = Connector.State.disconnected;
		}
		eventBus.fire(new LoggedOutHandler.LoggedOutEvent(sessionObject));
	}

	private void received(String xml) {
		try {
			Element element = parse(xml);
			for (XmppModule module : modulesManager.findModules(element)) {
				module.process(element);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Could not process " + xml, ex);
		}
	}

	private static StandardExtensionElement toExtension(Element element) {
		StandardExtensionElement.Builder builder = StandardExtensionElement.builder(element.getName(), element.getXMLNS());
		if (element.getValue() != null) {
			builder.setText(element.getValue());
		}
		element.getChildren().forEach(child -> builder.addElement(toExtension(child)));
		return builder.build();
	}

	private static Element parse(String xml) throws XMLException {
		try {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
			Deque<Element> open = new ArrayDeque<>();
			Element root = null;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					Element element = new Element(reader.getLocalName(), null, reader.getNamespaceURI());
					if (open.isEmpty()) {
						root = element;
					} else {
						open.peek().addChild(element);
					}
					open.push(element);
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					open.pop();
				} else if (event == XMLStreamConstants.CHARACTERS && !open.isEmpty()) {
					Element element = open.peek();
					element.setValue(element.getValue() == null ? reader.getText() : element.getValue() + reader.getText());
				}
			}
			return root;
		} catch (XMLStreamException ex) {
			throw new XMLException("Could not parse " + xml, ex);
		}
	}
}
