/*
 * Computes a six-digit code from the current 30-second window. The code is HMAC-SHA1 of the
 * counter followed by dynamic truncation, and it changes only when the window changes.
 */
package telnolor.licence;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password (RFC 6238): HMAC-SHA1 over 30-second steps, 6 digits.
 */
class TOTP {

	private static final String sharedSecret = "0000";
	private static final long timeStep = 30;
	private static final int digits = 6;

	String generateTOTP() {
		// Integer division: at 95,000 ms the value is 95 s / 30 = 3, and it stays 3 until 120 s.
		long counter = System.currentTimeMillis() / 1000 / timeStep;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
			// The low nibble of the last byte picks the start. Last byte 0x3B gives offset 11,
			// which reads bytes 11 to 14. The largest offset, 15, reads up to byte 18 of the
			// 20-byte SHA-1 result.
			int offset = hash[hash.length - 1] & 0xf;
			// Masking the top byte with 0x7f keeps the 31-bit value non-negative before the
			// modulus.
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) |
					((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			// The remainder lies in 0 to 999999 and is zero-padded, so 4217 becomes "004217".
			return String.format("%0" + digits + "d", binary % 1_000_000);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot generate TOTP", e);
		}
	}
}
