/*
 * APNs payload assembled from three maps: aps fields, alert fields nested under "alert" inside
 * aps, and custom fields at the top level. The Builder fills the maps, where a null value removes
 * a key. toPayloadString nests the maps and serialises the result with a small hand-written JSON
 * encoder.
 */
package telnolor.push.apns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApnsPayload {

	private final Map<String, Object> apsFields;
	private final Map<String, Object> alertFields;
	private final Map<String, Object> customFields;

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * The builder's maps are taken over as they are, so later builder calls still change this
	 * payload.
	 */
	private ApnsPayload(Builder builder) {
		this.apsFields = builder.apsFields;
		this.alertFields = builder.alertFields;
		this.customFields = builder.customFields;
	}

	public String toPayloadString() {
		// Empty maps are left out: with only content-available set, the aps map holds just that
		// key and has no "alert". These puts change the maps, so a custom field named aps is
		// replaced on each call.
		if (!this.alertFields.isEmpty()) {
			this.apsFields.put("alert", this.alertFields);
		}

		if (!this.apsFields.isEmpty()) {
			this.customFields.put("aps", this.apsFields);
		}

		return toJson(this.customFields);
	}


	/**
	 * Numbers are written as is, strings are quoted, and lists and maps are encoded recursively.
	 * Any other value, including a Boolean or null, becomes null. Keys are quoted without
	 * escaping, and HashMap gives no key order.
	 */
	private static String toJson(Object o) {
		if (o instanceof Number) {
			return o.toString();
		}

		if (o instanceof String) {
			return quote(o.toString());
		}

		if (o instanceof List) {
			return "[" + ((List<?>) o).stream().map(ApnsPayload::toJson).collect(Collectors.joining(",")) + "]";
		}

		if (o instanceof Map) {
			return "{" + ((Map<String, ?>) o).entrySet()
					.stream()
					.map(entry -> "\"" + entry.getKey() + "\" : " + toJson(entry.getValue()))
					.collect(Collectors.joining(",")) + "}";
		}

		return "null";
	}

	private static String quote(String s) {
		// Backslashes are escaped first, so the backslashes added for quotes and control
		// characters are not doubled again.
		return "\"" + s.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t") + "\"";
	}

	public static class Builder {

		private Map<String, Object> apsFields = new HashMap<>();
		private Map<String, Object> alertFields = new HashMap<>();
		private Map<String, Object> customFields = new HashMap<>();

		private Builder() {
		}

		public Builder badge(Integer badge) {
			return setOrRemove(this.apsFields, "badge", badge);
		}

		public Builder sound(String sound) {
			return setOrRemove(this.apsFields, "sound", sound);
		}

		public Builder title(String title) {
			return setOrRemove(this.alertFields, "title", title);
		}

		public Builder subtitle(String subtitle) {
			return setOrRemove(this.alertFields, "subtitle", subtitle);
		}

		public Builder body(String body) {
			return setOrRemove(this.alertFields, "body", body);
		}

		public Builder category(String category) {
			return setOrRemove(this.apsFields, "category", category);
		}

		public Builder threadId(String threadId) {
			return setOrRemove(this.apsFields, "thread-id", threadId);
		}

		public Builder instantDeliveryOrSilentNotification() {
			return contentAvailable(1);
		}

		public Builder contentAvailable(Integer value) {
			return setOrRemove(this.apsFields, "content-available", value);
		}

		public Builder mutableContent(Integer value) {
			return setOrRemove(this.apsFields, "mutable-content", value);
		}

		public Builder customField(String name, Object value) {
			return setOrRemove(this.customFields, name, value);
		}

		public ApnsPayload build() {
			return new ApnsPayload(this);
		}

		/**
		 * A null value removes the key, so passing null to any setter clears a value set earlier.
		 */
		private Builder setOrRemove(Map<String, Object> map, String key, Object value) {
			if (value != null) {
				map.put(key, value);
			} else {
				map.remove(key);
			}

			return this;
		}
	}
}
