/*
 * Checks the APNs error mapping from HTTP statuses and reason strings, and that a payload built
 * from text with quotes, backslashes, line breaks, a tab and a non-ASCII letter comes out as JSON
 * that parses back to the same values.
 */
package telnolor.push.apns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import groovy.json.JsonSlurper;
import telnolor.push.apns.ApnsService.ErrorCode;
import telnolor.push.apns.ApnsService.ErrorType;

class ApnsFormatTest {

	@Test
	void statusesAndReasonsMapToErrors() {
		// A status with no entry of its own, such as 404, is expected to give internalServerError,
		// while 200 gives null for no error.
		assertEquals(Arrays.asList(null, ErrorCode.badRequest, ErrorCode.deviceTokenInactive, ErrorCode.tooManyRequestsForDeviceToken,
								   ErrorCode.serverShutdown, ErrorCode.internalServerError),
					 List.of(200, 400, 410, 429, 503, 404).stream().map(ErrorCode::fromStatus).toList());
		// Reasons match case-sensitively: "unregistered" in lower case falls through to
		// unknownError.
		assertEquals(List.of(ErrorType.unregistred, ErrorType.badDeviceToken, ErrorType.duplicatedHeaders, ErrorType.unknownError),
					 List.of("Unregistered", "BadDeviceToken", "DuplicateHeaders", "unregistered").stream().map(ErrorType::from).toList());
		assertEquals(ErrorType.unknownError, ErrorType.from(null));
	}

	@Test
	void payloadStringsAreEscaped() {
		String text = "say \"hi\" C:\\dir\nline\r\ttab ü";
		String json = APNS.newPayload().body(text).badge(2).customField("body", text).build().toPayloadString();
		// JsonSlurper parses the string back, so values are compared rather than escape sequences;
		// the custom "body" field sits at top level beside "aps", apart from alert.body.
		assertEquals(Map.of("body", text, "aps", Map.of("badge", 2, "alert", Map.of("body", text))), new JsonSlurper().parseText(json));
	}
}
