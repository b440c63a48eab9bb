/*
 * Contract for a push delivery backend identified by name. It sends a notification to a device
 * and, by default, has no payload limit and supports only plain notifications.
 */
package telnolor.push.api;

import java.util.Optional;
import java.util.Set;

public interface IPushProvider {

	String getName();
	String getDescription();

	void pushNotification(String deviceId, INotification notification);

	default Optional<Integer> maxPayloadSize() {
		return Optional.empty();
	}

	default Set<Feature> supportedFeatures() {
		return Set.of(Feature.plain);
	}

	enum Feature {
		plain("urn:xmpp:push:0"),
		encrypted("telnolor:push:encrypt:0");

		private final String xmlns;

		Feature(String xmlns) {
			this.xmlns = xmlns;
		}

		public String getXMLNS() {
			return xmlns;
		}
	}
}
