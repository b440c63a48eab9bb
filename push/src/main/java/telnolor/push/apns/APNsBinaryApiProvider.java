/*
 * Push provider that turns notifications into APNs payloads and sends them through a main APNs
 * service and, optionally, a fallback service. Both services are built in beanConfigurationChanged
 * from the certificate settings and stopped on unregister. Each service reports failures through
 * its own delegate, whose handler either retries through the fallback or removes the device's
 * registrations from the repository. Plain and encrypted notifications get different custom
 * fields, and the priority chooses between a background push and a visible alert.
 */
package telnolor.push.apns;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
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

@Bean(name = "apns-binary-api", parent = PushNotificationsComponent.class, active = false)
public class APNsBinaryApiProvider
		implements UnregisterAware, ConfigurationChangedAware, IPushProvider {

	private static final Logger log = Logger.getLogger(APNsBinaryApiProvider.class.getCanonicalName());

	/**
	 * There is one delegate per service; setFallbackService and beanConfigurationChanged swap
	 * their failure handlers instead of creating new delegates.
	 */
	private final ApnsDelegate mainDelegate = new ApnsDelegate("main");
	private final ApnsDelegate sandboxDelegate = new ApnsDelegate("sandbox");
	@Inject
	private AffiliationChangedModule affiliationChangedModule;
	@ConfigField(desc = "Password for certificate file", alias = "cert-password")
	private String certificatePassword;
	@ConfigField(desc = "Path to certificate file (.p12)", alias = "cert-file")
	private String certificatePath;
	@ConfigField(desc = "Provider description")
	private String description = "Push provider for APNs - Binary API";
	/**
	 * Concurrent set of tokens that failed on the main service and were retried through the
	 * fallback. A token leaves the set when the fallback fails on it too or when the fallback is
	 * switched off.
	 */
	private Set<String> badDeviceTokens = new ConcurrentSkipListSet<>();
	@ConfigField(desc = "Fallback to sandbox")
	private boolean fallbackToSandbox = false;
	@ConfigField(desc = "APNS-Topic", alias = "apns-topic")
	private String apnsTopic;
	@ConfigField(desc = "Provider name")
	private String name = "apns-binary-api";
	@Inject
	private IPushRepository<?> repository;
	@ConfigField(desc = "Sandbox")
	private boolean sandbox = false;
	/**
	 * Null until beanConfigurationChanged first builds it; beforeUnregister sets it back to null.
	 */
	private ApnsService service;
	private ApnsService fallbackService;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Optional<Integer> maxPayloadSize() {
		return Optional.of(3072);
	}

	@Override
	public Set<IPushProvider.Feature> supportedFeatures() {
		return Set.of(IPushProvider.Feature.plain, IPushProvider.Feature.encrypted);
	}

	@Override
	public void pushNotification(String deviceId, INotification notification) {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "sending push notification to " + deviceId + " for account " + notification.getAccount());
		}

		// Custom fields are filled first; the priority switch below then adds the alert fields to
		// the same builder.
		ApnsPayload.Builder payloadBuilder = preparePayload(APNS.newPayload(), notification);

		ApnsNotification.Builder notificationBuilder = APNS.newNotification();
		if (apnsTopic != null) {
			notificationBuilder.topic(apnsTopic);
		}

		// Low priority becomes a background push. High priority adds a fixed alert text, the
		// default sound, mutable content and a thread id equal to the account.
		switch (notification.getPriority()) {
			case low:
				notificationBuilder.pushType(ApnsNotification.PushType.background);
				break;
			case high:
				payloadBuilder.body("New message!")
						.sound("default")
						.mutableContent(1)
						.category("MESSAGE")
						.threadId(notification.getAccount().toString());
				notificationBuilder.pushType(ApnsNotification.PushType.alert);
				break;
		}

		ApnsNotification apnsNotification = notificationBuilder.deviceId(deviceId).payload(payloadBuilder.build()).build();

		service.push(apnsNotification);

		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "pushed for push notification delivery = " + apnsNotification);
		}
	}

	@Override
	public void beforeUnregister() {
		setService(null);
		setFallbackService(null);
	}

	@Override
	public void beanConfigurationChanged(Collection<String> changedFields) {
		// A change to any of these fields rebuilds both services. The topic and name are read on
		// every push, so changing them needs no rebuild.
		if (changedFields.contains("certificatePath") || changedFields.contains("certificatePassword") || changedFields.contains("poolSize") ||
				changedFields.contains("fallbackToSandbox") || changedFields.contains("sandbox")) {
			try {
				// The fallback is set up before the main service, so the main delegate already has
				// the matching failure handler when the new main service is installed.
				if (fallbackToSandbox) {
					setFallbackService(APNS.newService()
											   .withCert(certificatePath, certificatePassword)
											   .withDelegate(sandboxDelegate)
											   .withAppleDestination(false)
											   .build());
					// The fallback reports to failure, never to failureWithFallback, so a token
					// that is bad on both services is retried only once.
					sandboxDelegate.setFailureHandler(this::failure);
				} else {
					setFallbackService(null);
				}
				setService(APNS.newService()
								   .withCert(certificatePath, certificatePassword)
								   .withDelegate(mainDelegate)
								   .withAppleDestination(!sandbox)
								   .build());
			} catch (IOException e) {
				throw new RuntimeException("Could not configure APNs provider!");
			}
		}
	}

	/**
	 * Failure handler of the main delegate while a fallback exists; every error type other than
	 * badDeviceToken goes straight to failure.
	 */
	protected void failureWithFallback(ApnsNotification notification, ApnsService.ErrorCode errorCode, ApnsService.ErrorType errorType) {
		switch (errorType) {
			case badDeviceToken:
				// remember the token and retry delivery through the sandbox service
				badDeviceTokens.add(notification.getDeviceId());
				fallbackService.push(notification);
				break;
			default:
				failure(notification, errorCode, errorType);
		}
	}

	/**
	 * A bad token is first removed from badDeviceTokens and then falls through to
	 * unregisterDevice. A token not valid for the topic, or one reported unregistered, goes there
	 * as well. Other error types are only logged by the delegate.
	 */
	protected void failure(ApnsNotification notification, ApnsService.ErrorCode errorCode, ApnsService.ErrorType errorType) {
		switch (errorType) {
			case badDeviceToken:
				badDeviceTokens.remove(notification.getDeviceId());
			case deviceTokenNotForTopic:
			case unregistred:
				unregisterDevice(notification.getDeviceId());
				break;
		}
	}

	/**
	 * Chooses the payload builder by the notification's runtime type; any other INotification
	 * implementation gets an IllegalArgumentException.
	 */
	protected ApnsPayload.Builder preparePayload(ApnsPayload.Builder payloadBuilder, INotification notification) {
		if (notification instanceof IPlainNotification) {
			return preparePlainPayload(payloadBuilder, (IPlainNotification) notification);
		} else if (notification instanceof IEncryptedNotification) {
			return prepareEncryptedPayload(payloadBuilder, (IEncryptedNotification) notification);
		} else {
			throw new IllegalArgumentException("Not supported notification class:" + notification.getClass().getCanonicalName());
		}
	}

	protected ApnsPayload.Builder preparePlainPayload(ApnsPayload.Builder payloadBuilder, IPlainNotification notification) {
		// Anything below high priority is marked content-available for silent delivery; high
		// priority relies on the alert added in pushNotification.
		if (notification.getPriority() != INotification.Priority.high) {
			payloadBuilder.instantDeliveryOrSilentNotification();
		}

		payloadBuilder.customField("account", notification.getAccount().toString());
		// Optional parts are added only when present. The sender is reduced to its bare JID, so no
		// resource is sent.
		notification.ifMessageCount(messageCount -> payloadBuilder.customField("unread-messages", messageCount));
		notification.ifLastMessageSender(sender -> payloadBuilder.customField("sender", sender.getBareJID().toString()));
		notification.ifGroupchatSenderNickname(nickname -> payloadBuilder.customField("nickname", nickname));
		notification.ifLastMessageBody(body -> {
			// Bodies over 512 characters are cut to 500 plus "...": a 600-character body becomes
			// 503 characters, while a body of exactly 512 is sent whole.
			if (body.length() > 512) {
				body = body.substring(0, 500) + "...";
			}
			payloadBuilder.customField("body", body);
		});

		return payloadBuilder;
	}

	protected ApnsPayload.Builder prepareEncryptedPayload(ApnsPayload.Builder payloadBuilder, IEncryptedNotification notification) {
		if (notification.getPriority() != INotification.Priority.high) {
			payloadBuilder.instantDeliveryOrSilentNotification();
		}

		// For this type only the account, the ciphertext and the IV are sent, with no sender,
		// count or body fields.
		payloadBuilder.customField("account", notification.getAccount().toString())
				.customField("encrypted", notification.getEncrypted())
				.customField("iv", notification.getIV());

		return payloadBuilder;
	}

	protected void unregisterDevice(String deviceId) {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "unregistering device " + deviceId + " as it was reported as inactive by APNs");
			}
			// Every registration for this provider name and device is unregistered; a failure on
			// one is logged, and the loop goes on with the rest.
			repository.getNodeSettings(getName(), deviceId).forEach(nodeSettings -> {
				try {
					IPushSettings pushSettings = repository.unregisterDevice(nodeSettings.getServiceJid(), nodeSettings.getOwnerJid(), getName(),
					                                                         deviceId);
					// Unlike RegisterDevice, this also drops the affiliation when the settings
					// have a version above 0, even if devices remain.
					if (pushSettings != null && (pushSettings.getDevices().isEmpty() || pushSettings.getVersion() > 0)) {
						affiliationChangedModule.notifyAffiliationChanged(pushSettings.getServiceJid(), pushSettings.getOwnerJid(), pushSettings.getNode(),
						                                                  Affiliation.none);
					}
				} catch (RepositoryException | ComponentException e) {
					log.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, e);
				}
			});
		} catch (RepositoryException e) {
			log.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, e);
		}
	}

	/**
	 * The new service is installed before the old one is stopped; passing null only stops the
	 * current service.
	 */
	private void setService(ApnsService service) {
		ApnsService previous = this.service;
		this.service = service;
		if (previous != null) {
			previous.stop();
		}
	}

	private void setFallbackService(ApnsService fallbackService) {
		ApnsService previous = this.fallbackService;
		this.fallbackService = fallbackService;
		// The main delegate's handler follows the fallback. With a fallback, bad tokens are
		// retried; without one, the remembered tokens are cleared and failures are final.
		if (fallbackService != null) {
			mainDelegate.setFailureHandler(this::failureWithFallback);
		} else {
			mainDelegate.setFailureHandler(this::failure);
			badDeviceTokens.clear();
		}
		if (previous != null) {
			previous.stop();
		}
	}

	private static class ApnsDelegate
			implements telnolor.push.apns.ApnsDelegate {

		private final String name;
		/**
		 * Volatile, so a handler swapped by setFailureHandler is seen by whichever thread calls
		 * messageSendFailed. An empty Optional means failures are only logged.
		 */
		private volatile Optional<TriConsumer<ApnsNotification, ApnsService.ErrorCode, ApnsService.ErrorType>> failureHandler;

		ApnsDelegate(String name) {
			this.name = name;
		}

		private void setFailureHandler(TriConsumer<ApnsNotification, ApnsService.ErrorCode, ApnsService.ErrorType> failureHandler) {
			this.failureHandler = Optional.ofNullable(failureHandler);
		}

		@Override
		public void messageSendFailed(ApnsNotification message, ApnsService.ErrorCode errorCode, ApnsService.ErrorType errorType) {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "failed to deliver push notification = {0} using {1} service with error code: {2} and type: {3}",
				        new Object[]{message, name, errorCode, errorType});
			}
			failureHandler.ifPresent(handler -> handler.accept(message, errorCode, errorType));
		}

		@Override
		public void messageSent(ApnsNotification message) {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "push notification successfully sent to " + name + " APNs = " + message);
			}
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + ": " + name;
		}

		@FunctionalInterface
		public interface TriConsumer<T, S, U> {

			void accept(T first, S second, U third);
		}
	}
}
