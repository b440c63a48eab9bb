/*
 * Read-only view of a parsed key=value licence. The typed getters convert one property each and,
 * as the tests show, give null for an absent key. check() runs the attached validator.
 */
package telnolor.licence;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * A loaded licence: typed access to its properties and its validation.
 */
public interface Licence {

	LicenceValidator.ValidationResult check()
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException;

	/**
	 * The bytes the signature covers; LicenceVerifier feeds them to the signature check.
	 */
	byte[] getBytes();

	/**
	 * SHA-256 hex of getBytes(), so a changed signature leaves it unchanged.
	 */
	String getLicenceDigest();

	Boolean getPropertyAsBoolean(String key);

	Calendar getPropertyAsCalendar(String key) throws ParseException;

	Date getPropertyAsDate(String key) throws ParseException;

	Double getPropertyAsDouble(String key);

	Integer getPropertyAsInteger(String key);

	String getPropertyAsString(String key);
}
