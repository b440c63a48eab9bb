/*
 * Keeps an XMPP session open to the FCM connection server, sends downstream messages wrapped in a
 * gcm element, and reacts to the server's upstream replies. The constructor sets the sender id and
 * server key as login credentials, picks port 5236 when testing and 5235 otherwise, and registers
 * this object for login and logout events and an FcmModule for incoming messages. start() logs in
 * only from the disconnected state; a logout event tells the provider and calls start() again, so
 * while a provider is set the connection keeps coming back. FcmModule parses the JSON inside each
 * gcm element, passes device ids from registration NACKs back to the provider, and stops the
 * connection when the server signals draining.
 */
package telnolor.push.fcm;

import groovy.json.JsonSlurper;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.jaxmpp.core.client.BareJID;
import telnolor.jaxmpp.core.client.Connector;
import telnolor.jaxmpp.core.client.JaxmppCore;
import telnolor.jaxmpp.core.client.SessionObject;
import telnolor.jaxmpp.core.client.XMPPException;
import telnolor.jaxmpp.core.client.XmppModule;
import telnolor.jaxmpp.core.client.criteria.Criteria;
import telnolor.jaxmpp.core.client.criteria.ElementCriteria;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.jaxmpp.core.client.xml.Element;
import telnolor.jaxmpp.core.client.xml.ElementFactory;
import telnolor.jaxmpp.core.client.xml.XMLException;
import telnolor.jaxmpp.core.client.xmpp.stanzas.Message;
import telnolor.jaxmpp.j2se.Jaxmpp;

public class FcmConnection
    implements JaxmppCore.LoggedInHandler, JaxmppCore.LoggedOutHandler {
    
    private static final Logger LOGGER = Logger.getLogger(FcmConnection.class.getCanonicalName());
    /**
     * Pause before a failed login is turned into a logout event, which keeps the retry loop from
     * spinning.
     */
    private static final long RELOGIN_DELAY_SECONDS = 5;
    
    private Jaxmpp jaxmpp;
    /**
     * While null, login and logout events are not reported and no automatic relogin happens.
     */
    private FcmProvider provider = null;
    
    public FcmConnection(String serverKey, String senderId, boolean testing) {
        jaxmpp = new Jaxmpp();
        
        jaxmpp.getModulesManager().register(new FcmModule(this));
        jaxmpp.getEventBus().addHandler(JaxmppCore.LoggedInHandler.LoggedInEvent.class, this);
        jaxmpp.getEventBus().addHandler(JaxmppCore.LoggedOutHandler.LoggedOutEvent.class, this);
        
        final String host = "fcm-xmpp.googleapis.com";

        jaxmpp.getConnectionConfiguration().setUserJID(BareJID.bareJIDInstance(senderId, host));
        jaxmpp.getConnectionConfiguration().setUserPassword(serverKey);
        jaxmpp.getConnectionConfiguration().setServer(host);
        jaxmpp.getConnectionConfiguration().setPort( testing ? 5236 : 5235);
        jaxmpp.getSessionObject().setUserProperty("USE_PLAIN_SSL_KEY", true);
        // The login name uses the gcm.googleapis.com domain even though the JID uses the
        // connection host.
        jaxmpp.getSessionObject().setUserProperty("LOGIN_USER_NAME", senderId + "@gcm.googleapis.com");
        jaxmpp.getSessionObject().setUserProperty("SASL#FORCE_AUTHZID", false);
        
    }
    
    public void setProvider(FcmProvider provider) {
        this.provider = provider;
    }
    
    /**
     * Synchronizing on the client keeps two callers, such as sendNotification and onLoggedOut,
     * from both starting a login; a call in any state other than disconnected does nothing.
     */
    public void start() {
        try {
            synchronized (jaxmpp) {
                if (jaxmpp.getConnector().getState() == Connector.State.disconnected) {
                    jaxmpp.login();
                }
            }
        } catch (JaxmppException ex) {
            // A failed login is reported as a logout after a pause and on another thread, so
            // onLoggedOut calls start() again while a provider is set, without calling itself.
            CompletableFuture.delayedExecutor(RELOGIN_DELAY_SECONDS, TimeUnit.SECONDS)
                    .execute(() -> jaxmpp.getEventBus().fire(new JaxmppCore.LoggedOutHandler.LoggedOutEvent(jaxmpp.getSessionObject())));
        }
    }
    
    /**
     * Disconnect failures are only logged at FINEST and not rethrown.
     */
    public void stop() {
        try {
            jaxmpp.disconnect();
        } catch (JaxmppException ex) {
            LOGGER.log(Level.FINEST, "Could not stop connection to FCM", ex);
        }
    }
    
    @Override
    public void onLoggedIn(SessionObject sessionObject) {
        if (provider != null) {
            provider.connected(this);
        }
    }
    
    @Override
    public void onLoggedOut(SessionObject sessionObject) {
        // The provider learns of the disconnect before the reconnect attempt starts.
        if (provider != null) {
            provider.disconnected(this);
            start();
        }
    }
    
    /**
     * notification must be the JSON text that goes inside the gcm element; when the session is not
     * connected nothing is queued, a login is started and the caller gets an exception to retry
     * later.
     */
    public void sendNotification(String notification) throws JaxmppException {
        if (!this.jaxmpp.isConnected()) {
            start();
            throw new JaxmppException("Connection to FCM server not ready");
        }
        
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "sending notification, data = " + notification);
        }
        
        Element gcm = ElementFactory.create("gcm", notification, "google:mobile:data");
        Message message = Message.createMessage();
        message.addChild(gcm);
        jaxmpp.send(message);
    }
    
    /**
     * Reached from FcmModule when the server rejects a device registration.
     */
    private void unregisterDevice(String deviceId) {
        if (provider != null) {
            provider.unregisterDevice(deviceId);
        }
    }
    
    public static class FcmModule implements XmppModule {
        
        /**
         * Matches every message element; process() does the narrower check for the gcm child and
         * namespace.
         */
        private static final Criteria CRITERIA = ElementCriteria.name("message");
        
        private FcmConnection connection;
        
        public FcmModule(FcmConnection conn) {
            this.connection = conn;
        }
        
        @Override
        public Criteria getCriteria() {
            return CRITERIA;
        }
        
        @Override
        public String[] getFeatures() {
            return new String[0];
        }
        
        @Override
        public void process(Element message) throws XMPPException, XMLException, JaxmppException {
            Element gcm = message.getFirstChild("gcm");
            if (gcm == null || !"google:mobile:data".equals(gcm.getXMLNS())) {
                return;
            }
            final String gcmVal = gcm.getValue();
            try {
                Map<String,Object> json = (Map<String,Object>) new JsonSlurper().parse(gcmVal.getBytes("UTF-8"));
                Object messageType = json.get("message_type");
                if (messageType == null) {
                    LOGGER.log(Level.FINEST, "Received upstream message, ignoring...");
                    return;
                }
                switch (messageType.toString()) {
                case "receipt":
                   LOGGER.log(Level.FINEST, "Received upstream message of type receipt, data = " + gcmVal);
                   return;
                case "ack":
                    handleAck(json);
                    return;
                case "nack":
                    handleNack(json);
                    return;
                case "control":
                    handleControl(json);
                    return;
                default:
                   LOGGER.log(Level.FINER, "Received upstream message of unknown type, type " + messageType + ", data = " + gcmVal);
                }
            } catch( Exception ex ) {
                LOGGER.log(Level.WARNING, "Exception processing message received from FCM, data = " + gcmVal, ex);
            }
        }
        
        private void handleAck(Map<String,Object> json) {
        }
        
        private void handleNack(Map<String,Object> json) {
            // A non-string error value throws ClassCastException, which process() catches and
            // logs.
            String error = (String) json.get("error");
            if (error == null) {
                LOGGER.log(Level.FINEST, "Received NACK without an error code!");
                return;
            }
            switch (error) {
                case "DEVICE_UNREGISTERED":
                case "BAD_REGISTRATION":
                    // "from" carries the registration token the failed message was addressed to.
                    String from = (String) json.get("from");
                    if (LOGGER.isLoggable(Level.FINEST)) {
                        LOGGER.log(Level.FINEST, "Received NACK with type " + error + ", unregistering device id " + from);
                    }
                    connection.unregisterDevice(from);
                    break;
                default:
                    LOGGER.log(Level.FINER, "Received NACK with error = " + error + ", message = " + json.get("error_description"));
            }
        }
        
        private void handleControl(Map<String,Object> json) {
            String control = (String) json.get("control_type");
            // Any other control type is logged and otherwise ignored.
            if ("CONNECTION_DRAINING".equals(control)) {
                this.connection.stop();
            } else {
                LOGGER.log(Level.FINEST, "Received control packet with unknown type = " + control + ", data = " + json);
            }
        }
        
    }

}
