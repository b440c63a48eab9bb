package telnolor.licence;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;

/**
 * Validates a licence; the result names the first check that failed.
 */
public interface LicenceValidator {

	ValidationResult check(Licence licence)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException;

	enum ValidationResult {
		valid, invalidDates, invalidVHosts, invalidSignature
	}
}
