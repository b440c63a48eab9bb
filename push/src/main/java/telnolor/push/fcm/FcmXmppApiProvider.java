/*
 * Builds a pool of FCM connections whenever the credentials or the pool size change, and keeps a
 * deque of the connections that have logged in and are idle. Connections report login and logout
 * through connected and disconnected, which add them to that deque or remove them from it.
 * pushNotification turns a notification into an FCM JSON message addressed to a device token, then
 * sends it on a connection taken from the deque, retrying when none is free or the send fails.
 * When a connection learns that a token is no longer valid, unregisterDevice removes that device
 * from each node's push settings in the repository.
 */
package telnolor.push.fcm;

import groovy.json.JsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigurationChangedAware;
import telnolor.pubsub.Affiliation;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.push.modules.AffiliationChangedModule;

/**
 * Sends FCM notifications over a pool of XMPP connections. A connection is usable only after it
 * has logged in.
 */
@Bean(name = "fcm-xmpp-api", parent = PushNotificationsComponent.class, active = false)
public class FcmXmppApiProvider
    implements UnregisterAware, ConfigurationChangedAware, IPushProvider, FcmProvider {
    
    private static final Logger LOGGER = Logger.getLogger(FcmXmppApiProvider.class.getCanonicalName());
    
    @Inject
    private AffiliationChangedModule affiliationChangedModule;
    
    /**
     * Every connection created for the current configuration, whether logged in or not. This list
     * is what gets stopped when the pool is rebuilt or the bean is unregistered.
     */
    private List<FcmConnection> connections = new ArrayList<>();
    
    @ConfigField(desc = "Provider description")
    private String description = "Push provider for FCM - XMPP";
    
    @ConfigField(desc = "Provider name")
    private String name = "fcm-xmpp-api";
    
    /**
     * Holds only logged-in connections that are not currently sending.
     */
    private BlockingDeque<FcmConnection> availableConnections = new LinkedBlockingDeque<>();

    /**
     * Number of connections created each time beanConfigurationChanged rebuilds the pool.
     */
    @ConfigField(desc = "Connections pool size", alias = "pool-size")
    private int poolSize = 2;
    
    @Inject
    private IPushRepository<?> repository;
    
    @ConfigField(desc = "Sender ID", alias = "sender-id")
    private String senderId;

    @ConfigField(desc = "Server key", alias = "server-key")
    private String serverKey;
    
    @Override
    public String getName() {
        return this.name;
    }
    
    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public void pushNotification(String deviceId, INotification notification) {
        Map<String,Object> payload = preparePayload(notification);
        // The device token becomes the JSON "to" field, which is the only place the recipient
        // appears in what is sent.
        payload.put("to", deviceId);
        String serialized = new JsonBuilder(payload).toString();
       
        // first attempt plus up to three retries
        for (int i=0; i<=3; i++) {
            // A failed push is only logged, because nothing is reported to the caller. With no
            // free connection each attempt waits up to 5 seconds, so four attempts block for about
            // 20 seconds before the push is dropped.
            if (trySend(serialized, i)) {
                break;
            }
        }
    }
    
    @Override
    public void beforeUnregister() {
        for (FcmConnection conn: this.connections) {
            // The provider is cleared before stop, so the logout that follows does not make
            // onLoggedOut start a new login.
            conn.setProvider(null);
            conn.stop();
        }
        connections.clear();
    }

    @Override
    public void beanConfigurationChanged(Collection<String> changedFields) {
        // Any change to credentials or pool size replaces the whole pool. A poolSize of 0 leaves
        // no connections, so every push fails.
        if (changedFields.contains("serverKey") || changedFields.contains("senderId") || changedFields.contains("poolSize")) {
            for (FcmConnection conn: this.connections) {
                conn.setProvider(null);
                conn.stop();
            }
            connections.clear();
            // The stopped connections must not be handed out for sending.
            availableConnections.clear();
            for (int i=0; i<this.poolSize; i++) {
                // New connections always use the production port.
                FcmConnection conn = new FcmConnection(serverKey, senderId, false);
                conn.setProvider(this);
                // start only begins a login. The connection becomes usable once its login event
                // calls connected.
                conn.start();
                connections.add(conn);
            }
        }
    }

    @Override
    public void connected(FcmConnection conn) {
        // trySend takes connections from the head with poll, and this adds them at the tail.
        // Because trySend also returns each connection to the tail after a send, connections are
        // used in turn.
        this.availableConnections.offer(conn);
    }

    @Override
    public void disconnected(FcmConnection conn) {
        // If the connection is currently taken out for a send, it is not in the deque and nothing
        // is removed.
        this.availableConnections.remove(conn);
    }
    
    @Override
    public void unregisterDevice(String deviceId) {
        try {
            // One token may be registered under several nodes, so the settings for each node are
            // unregistered separately. A failure on one node is logged, and the remaining nodes
            // are still processed.
            repository.getNodeSettings(getName(), deviceId).forEach((nodeSettings) -> {
                try {
                    IPushSettings pushSettings = repository.unregisterDevice(nodeSettings.getServiceJid(), nodeSettings.getOwnerJid(), getName(), deviceId);
                    // The owner's affiliation is dropped when no devices remain on the node or the
                    // settings version is above 0.
                    if (pushSettings != null && (pushSettings.getDevices().isEmpty() || pushSettings.getVersion() > 0)) {
                        affiliationChangedModule.notifyAffiliationChanged(pushSettings.getServiceJid(), pushSettings.getOwnerJid(), pushSettings.getNode(), Affiliation.none);
                    }
                } catch (RepositoryException | ComponentException ex) {
                    LOGGER.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, ex);
                }
            });
        } catch (RepositoryException ex) {
            LOGGER.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, ex);
        }
    }
    
    /**
     * Prepare payload for notifications on push server
     */
    protected Map<String,Object> preparePayload(INotification notification) {
        Map<String,Object> notificationPayload = new HashMap<>();
        // A new random id is created per payload, prefixed with "m-".
        notificationPayload.put("message_id", "m-" + UUID.randomUUID().toString());
        notificationPayload.put("priority", "high");
        if (notification instanceof IPlainNotification) {
            IPlainNotification plainNotification = (IPlainNotification) notification;
            Map<String,Object> data = new HashMap<>();
            data.put("account", notification.getAccount().toString());
            // Each optional field is added only when the notification supplies it. Absent values
            // leave their keys out of data entirely.
            plainNotification.ifMessageCount((messageCount) -> data.put("unread-messages", messageCount));
            plainNotification.ifLastMessageSender((sender) -> data.put("sender", sender.toString()));
            plainNotification.ifGroupchatSenderNickname((nickname) -> data.put("nickname", nickname));
            plainNotification.ifLastMessageBody((body) -> {
                // Bodies over 512 characters are cut to 500 plus "...". For example, 600
                // characters become 503, while a 510-character body is kept whole.
                if (body.length() > 512) {
                    body = body.substring(0, 500) + "...";
                }
                data.put("body", body);
            });
            notificationPayload.put("data", data);
        } else if (notification instanceof IEncryptedNotification) {
            IEncryptedNotification encryptedNotification = (IEncryptedNotification) notification;
            Map<String,Object> data = new HashMap<>();
            data.put("account", notification.getAccount().toString());
            data.put("encrypted", encryptedNotification.getEncrypted());
            notificationPayload.put("data", data);
        }
        // A notification that is neither plain nor encrypted gets no data field, only message_id
        // and priority.
        return notificationPayload;
    }
    
    private boolean trySend(String payload, int retryCount) {
        FcmConnection conn = null;
        try {
            // A timeout returns null, and the attempt counts as failed.
            conn = this.availableConnections.poll(5, TimeUnit.SECONDS);
            if (conn != null) {
                // The connection is out of the deque while sending, so no other thread uses it at
                // the same time.
                conn.sendNotification(payload);
                // The connection goes back only after a successful send. On a JaxmppException it
                // stays out, and on any other failure the Throwable branch returns it.
                availableConnections.offer(conn);
                return true;
            }
        } catch (JaxmppException ex) {
            // When the failure was a lost connection, sendNotification has already started a new
            // login, so the connection rejoins the deque through connected once it is logged in
            // again.
            LOGGER.log(Level.WARNING, "Failed to send push notification, retry " + retryCount, ex);
        } catch (Throwable ex) {
            if (conn != null) {
                availableConnections.offer(conn);
            }
            LOGGER.log(Level.WARNING, "Failed to send push notification, retry " + retryCount, ex);
        }
        // A poll timeout also reaches this line, because conn is null and no exception was thrown.
        return false;
    }

}
