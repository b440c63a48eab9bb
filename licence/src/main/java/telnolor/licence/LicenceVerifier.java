/*
 * Decodes the issuer's RSA public key once in the constructor and reuses it on every check call.
 * check returns the first failing result and returns valid only when all three checks pass. A date
 * property that does not parse throws ParseException to the caller instead of giving a result. The
 * signature is verified over licence.getBytes().
 */
package telnolor.licence;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import telnolor.licence.utils.VHostsRetriever;
import telnolor.xmpp.jid.JID;

/**
 * Checks, in this order, the licence's dates, its vhosts against the server's and its signature.
 */
public class LicenceVerifier implements LicenceValidator {

	private static final String signatureAlgorithm = "SHA256withRSA";
	/**
	 * Public key of the licence issuer (X.509, Base64).
	 */
	private static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtYyLnPugaOQ95y9LNWF6wvQretog1lQ3f2byF7UiYWKIROFCDQGB3nnbTql3XzCOpxapZJCms5KyPbiuEMCoh6SH5++qPGS11Ht6+Ki8+9c2xkvX+souZUnGI+oCqtnMtCkX8mSuSfICvHKZrxm/RrP/1Mh/01TMTVa/jzI3ibjcLEG6jNeVB+3rJuLgaABGWIpJ4PpE+51VDK/qlQS9bzWCBB3qpXHncDAiFrZ32Uq7vIu3xxMjj/6vV10Xpwm672LfzDW4e/n+1rHivqjScvzFz4KTgXDSJtptnDV/ZqudCa23J8oa+O7BFjQnua1j7vNP9F+m4XDrkAbuDYZa0wIDAQAB";

	/**
	 * Built once per verifier and only read afterwards.
	 */
	private final PublicKey key;

	public LicenceVerifier() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Uses the plain Base64 decoder, not the MIME decoder used for signatures, so the constant
		// must contain no line breaks.
		key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
	}

	/**
	 * A missing valid-since, valid-until or vhosts property sets no limit; a missing signature
	 * fails.
	 */
	@Override
	public ValidationResult check(Licence licence)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException {
		// Uses the default time zone. A date-only valid-until parses to 23:00 on that day, so a
		// licence valid until today still passes this check during the day.
		Calendar now = Calendar.getInstance();
		Calendar validSince = licence.getPropertyAsCalendar("valid-since");
		Calendar validUntil = licence.getPropertyAsCalendar("valid-until");
		// before and after are strict comparisons; with valid-since set to tomorrow, now.before is
		// true and the result is invalidDates.
		if ((validSince != null && now.before(validSince)) || (validUntil != null && now.after(validUntil))) {
			return ValidationResult.invalidDates;
		}

		String vhosts = licence.getPropertyAsString("vhosts");
		if (vhosts != null) {
			// Entries are trimmed and lowercased: "other.com, Example.com" becomes {other.com,
			// example.com}.
			Set<String> licenced = Arrays.stream(vhosts.split(","))
					.map(v -> v.trim().toLowerCase())
					.collect(Collectors.toSet());
			List<JID> managed = VHostsRetriever.getManagedVHosts();
			// Every managed vhost must be licensed, while extra licensed names are allowed. For a
			// server with example.com and third.com checked against the set above, third.com is
			// missing, so the result is invalidVHosts. A null list also fails.
			if (managed == null || !managed.stream().allMatch(v -> licenced.contains(v.toString().toLowerCase()))) {
				return ValidationResult.invalidVHosts;
			}
		}

		String signature = licence.getPropertyAsString("signature");
		if (signature == null) {
			return ValidationResult.invalidSignature;
		}
		byte[] signatureBytes;
		try {
			// The MIME decoder tolerates line breaks; input it still rejects throws
			// IllegalArgumentException, which becomes invalidSignature instead of escaping.
			signatureBytes = Base64.getMimeDecoder().decode(signature);
		} catch (IllegalArgumentException e) {
			return ValidationResult.invalidSignature;
		}
		// A new Signature on each call keeps no state between checks of different licences.
		Signature verifier = Signature.getInstance(signatureAlgorithm);
		verifier.initVerify(key);
		// getBytes leaves out comments and the signature line, so the signature never covers
		// itself.
		verifier.update(licence.getBytes());
		try {
			// Only verify is guarded here; a SignatureException it throws, for example on a
			// malformed signature length, counts as invalidSignature.
			return verifier.verify(signatureBytes) ? ValidationResult.valid : ValidationResult.invalidSignature;
		} catch (SignatureException e) {
			return ValidationResult.invalidSignature;
		}
	}
}
