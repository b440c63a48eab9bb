/*
 * Sends push notifications to the Apple push service over HTTP/2 with TLS client-certificate
 * authentication and reports each outcome to an optional delegate. A Builder gathers the
 * destination host, a key manager built from a PKCS12 key store and the delegate, and build()
 * creates one HttpClient that every later push() shares. push() posts one request per notification
 * and returns at once; when the response arrives, its status and the JSON "reason" in its body
 * become an ErrorCode and ErrorType, and the delegate gets messageSent or messageSendFailed. A
 * withCert or withCertificateKeyStore call must come before build(), or construction fails with an
 * IOException.
 */
package telnolor.push.apns;

import groovy.json.JsonSlurper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApnsService {

    private final static Logger logger = Logger.getLogger(ApnsService.class.getCanonicalName());
            
    /**
     * May be null, in which case responses and failures are only logged, never reported.
     */
    private final ApnsDelegate delegate;
    private final String host;
    private final HttpClient httpClient;

    /**
     * Any failure here, including a Builder with no certificate loaded (a null key manager
     * factory), surfaces as an IOException.
     */
    private ApnsService(Builder builder) throws IOException {
        try {
            this.delegate = builder.delegate;
            this.host = builder.destination;

            SSLContext ctx = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("sunx509");
            // A null KeyStore makes the trust manager factory fall back to the JVM's default trust
            // store, so the server is checked against the standard CA set while the client
            // authenticates with the builder's certificate.
            trustManagerFactory.init((KeyStore) null);

            ctx.init(builder.keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            HttpClient.Builder httpClientBuilder = HttpClient.newBuilder().sslContext(ctx);
            // Without an executor the HttpClient uses its own default one for async work and
            // callbacks.
            if (builder.executor != null) {
                httpClientBuilder.executor(builder.executor);
            }

            // The push endpoint speaks HTTP/2, so the client is pinned to that version rather than
            // left to negotiate down.
            this.httpClient = httpClientBuilder.version(HttpClient.Version.HTTP_2)
                    .build();
        } catch (Exception ex) {
            throw new IOException("Could not initialize HttpClient", ex);
        }
    }
    
    /**
     * The request path is /3/device/ followed by the device id on the chosen host; the call does
     * not block, and the result reaches the delegate later on a client thread.
     */
    public void push(ApnsNotification notification) {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create("https://" + host + "/3/device/" + notification.getDeviceId()))
                .POST(HttpRequest.BodyPublishers.ofString(notification.getPayload().toPayloadString()))
                .header("apns-push-type", notification.getPushType().name())
                .header("apns-id", notification.getId())
                .header("apns-expiration", "0")
                .header("apns-priority", String.valueOf(notification.getPriority()));
        // Optional headers are left out entirely when null rather than sent empty.
        if (notification.getCollapseId() != null) {
            requestBuilder.header("apns-collapse-id", notification.getCollapseId());
        }
        if (notification.getTopic() != null) {
            requestBuilder.header("apns-topic", notification.getTopic());
        }
        // The body is decoded as UTF-8 whatever the response headers declare.
        httpClient.sendAsync(requestBuilder.build(), (responseInfo) -> HttpResponse.BodySubscribers.ofString(Charset.forName("UTF-8")))
                .thenAccept((response) -> {
                    if (delegate != null) {
                        String apnsId = response.headers().firstValue("apns-id").get();
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "GOT response " + response.statusCode() + " " + response.body() + " apns-id " + apnsId);
                        }
                        // Only status 200 yields null and counts as success; every other status is
                        // a failure.
                        ErrorCode errorCode = ErrorCode.fromStatus(response.statusCode());
                        if (errorCode == null) {
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "sent notification: " + notification.toString());
                            }
                            delegate.messageSent(notification);
                        } else {
                            // A null or blank body gives unknownError; otherwise the body is
                            // parsed as JSON, so {"reason":"BadDeviceToken"} maps to
                            // badDeviceToken, while a missing reason or an unrecognised string
                            // also gives unknownError.
                            ErrorType errorType = Optional.ofNullable(response.body()).filter(body -> !body.isBlank()).map(body -> (Map<String, Object>) new JsonSlurper().parse(new StringReader(body))).map(json -> json.get("reason"))
                                    .map(Object::toString)
                                    .map(ErrorType::from)
                                    .orElse(ErrorType.unknownError);
                            // Inactive tokens, per-device rate limits and bad requests are routine
                            // per-device outcomes and log at FINER; all other failures log at
                            // WARNING.
                            logger.log(errorCode == ErrorCode.deviceTokenInactive || errorCode == ErrorCode.tooManyRequestsForDeviceToken || errorCode == ErrorCode.badRequest ? Level.FINER : Level.WARNING,
                                       "failed to send notification: " + notification.toString() + ", error: " + errorCode.name() + ", response: " + response.body());
                            delegate.messageSendFailed(notification, errorCode, errorType);
                        }
                    }
                })
                .exceptionally((ex) -> {
                    // A connection or TLS failure, or a failure while handling the response, is
                    // reported as an unknown error.
                    logger.log(Level.WARNING, "failed to send notification: " + notification.toString(), ex);
                    if (delegate != null) {
                        // Failures that never produced a status are reported as
                        // internalServerError with unknownError.
                        delegate.messageSendFailed(notification, ErrorCode.internalServerError, ErrorType.unknownError);
                    }
                    // exceptionally must yield a value of the stage's Void type, so null completes
                    // the chain normally.
                    return null;
                });
    }

    public void stop() {
        // nothing to do..
    }

    public static Builder newBuilder() {
        return new Builder();
    }
        
    /**
     * Holds the settings for one ApnsService; it starts with the production host and no delegate
     * or certificate.
     */
    public static class Builder {

        private static final String SANDBOX_HOST = "api.sandbox.push.apple.com";
        private static final String PRODUCTION_HOST = "api.push.apple.com";

        private ApnsDelegate delegate;

        private KeyManagerFactory keyManagerFactory;

        private Executor executor;

        private String destination = PRODUCTION_HOST;

        private Builder() {
        }

        /**
         * Example: false selects the sandbox host, true or no call at all keeps production.
         */
        public Builder withAppleDestination(boolean production) {
            this.destination = production ? PRODUCTION_HOST : SANDBOX_HOST;
            return this;
        }

        /**
         * The file stream is closed by try-with-resources once the key store has been read.
         */
        public Builder withCert(String path, String p12Password) throws IOException {
            try (FileInputStream fis = new FileInputStream(path)) {
                return withCert(fis, p12Password);
            }
        }

        /**
         * The same password opens the PKCS12 file and unlocks its private key; any load failure,
         * such as a wrong password, becomes an IOException.
         */
        public Builder withCert(InputStream is, String p12Password) throws IOException {
            try {
                KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12");
                pkcs12KeyStore.load(is, p12Password.toCharArray());
                return withCertificateKeyStore(pkcs12KeyStore, p12Password);
            } catch (Exception ex) {
                throw new IOException("Could not load key store", ex);
            }
        }

        /**
         * Replaces any key manager factory set earlier; password must unlock the private key
         * entries in the store.
         */
        public Builder withCertificateKeyStore(KeyStore pkcs12KeyStore, String password) throws IOException {
            try {
                this.keyManagerFactory = KeyManagerFactory.getInstance("sunx509");
                this.keyManagerFactory.init(pkcs12KeyStore, password.toCharArray());
                return this;
            } catch (Exception ex) {
                throw new IOException("Could not initialize key manager factory", ex);
            }
        }
        
        public Builder withDelegate(ApnsDelegate delegate) {
            this.delegate = delegate;
            return this;
        }

        /**
         * Each call builds a separate service with its own HttpClient from the builder's current
         * settings.
         */
        public ApnsService build() throws IOException {
            return new ApnsService(this);
        }

    }

    /**
     * Coarse failure class taken from the HTTP status alone.
     */
    public static enum ErrorCode {
        badRequest,
        authenticationFailure,
        invalidMethod,
        deviceTokenInactive,
        payloadTooLarge,
        tooManyRequestsForDeviceToken,
        internalServerError,
        serverShutdown;
        
        /**
         * Statuses not listed, e.g. 404 or 201, fall back to internalServerError, so only 200
         * means success.
         */
        public static ErrorCode fromStatus(int status) {
            switch (status) {
            case 200:
                return null;
            case 400:
                return ErrorCode.badRequest;
            case 403:
                return ErrorCode.authenticationFailure;
            case 405:
                return ErrorCode.invalidMethod;
            case 410:
                return ErrorCode.deviceTokenInactive;
            case 413:
                return ErrorCode.payloadTooLarge;
            case 429:
                return ErrorCode.tooManyRequestsForDeviceToken;
            case 500:
                return ErrorCode.internalServerError;
            case 503:
                return ErrorCode.serverShutdown;
            default:
                return ErrorCode.internalServerError;
            }            
        }
    }

    /**
     * Finer failure reason taken from the "reason" field of an error response body.
     */
    public static enum ErrorType {
        badCollapseId,
        badDeviceToken,
        badExpirationDate,
        badMessageId,
        badPriority,
        badTopic,
        deviceTokenNotForTopic,
        duplicatedHeaders,
        idleTimeout,
        invalidPushType,
        missingDeviceToken,
        missingTopic,
        payloadEmpty,
        topicDisallowed,
        badCertificate,
        badCertificateEnvironment,
        expiredProviderToken,
        forbidden,
        invalidProviderToken,
        missingProviderToken,
        badPath,
        methodNotAllowed,
        unregistred,
        payloadTooLarge,
        tooManyProviderTokenUpdates,
        tooManyRequests,
        internalServerError,
        serviceUnavailable,
        shutdown,
        unknownError;

        /**
         * Matching is exact and case-sensitive, so "badDeviceToken" gives unknownError; note
         * "DuplicateHeaders" maps to duplicatedHeaders and "Unregistered" to unregistred.
         */
        public static ErrorType from(String errorType) {
            if (errorType == null) {
                return unknownError;
            }
            switch (errorType) {
            case "BadCollapseId":
                return badCollapseId;
            case "BadDeviceToken":
                return badDeviceToken;
            case "BadExpirationDate":
                return badExpirationDate;
            case "BadMessageId":
                return badMessageId;
            case "BadPriority":
                return badPriority;
            case "BadTopic":
                return badTopic;
            case "DeviceTokenNotForTopic":
                return deviceTokenNotForTopic;
            case "DuplicateHeaders":
                return duplicatedHeaders;
            case "IdleTimeout":
                return idleTimeout;
            case "InvalidPushType":
                return invalidPushType;
            case "MissingDeviceToken":
                return missingDeviceToken;
            case "MissingTopic":
                return missingTopic;
            case "PayloadEmpty":
                return payloadEmpty;
            case "TopicDisallowed":
                return topicDisallowed;
            case "BadCertificate":
                return badCertificate;
            case "BadCertificateEnvironment":
                return badCertificateEnvironment;
            case "ExpiredProviderToken":
                return expiredProviderToken;
            case "Forbidden":
                return forbidden;
            case "InvalidProviderToken":
                return invalidProviderToken;
            case "MissingProviderToken":
                return missingProviderToken;
            case "BadPath":
                return badPath;
            case "MethodNotAllowed":
                return methodNotAllowed;
            case "Unregistered":
                return unregistred;
            case "PayloadTooLarge":
                return payloadTooLarge;
            case "TooManyProviderTokenUpdates":
                return tooManyProviderTokenUpdates;
            case "TooManyRequests":
                return tooManyRequests;
            case "InternalServerError":
                return internalServerError;
            case "ServiceUnavailable":
                return serviceUnavailable;
            case "Shutdown":
                return shutdown;
            default:
                return unknownError;
            }
        }
    }
    
}
