/*
 * Returns a new FileLicenceLoader on each call, so each call decodes the public key again through
 * a fresh verifier.
 */
package telnolor.licence;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class LicenceLoaderFactory {

	public static LicenceLoader create() throws NoSuchAlgorithmException, InvalidKeySpecException {
		return new FileLicenceLoader();
	}
}
