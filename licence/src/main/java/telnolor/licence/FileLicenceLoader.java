/*
 * Builds one LicenceVerifier when constructed and attaches it to every licence it parses, so the
 * check() of each returned licence runs through that verifier. The File overload opens a stream
 * and delegates to the stream overload.
 */
package telnolor.licence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Loads licences in the key=value format and gives each the verifier.
 */
public class FileLicenceLoader implements LicenceLoader {

	/**
	 * Shared by every licence this loader produces.
	 */
	private final LicenceVerifier verifier;

	public FileLicenceLoader() throws NoSuchAlgorithmException, InvalidKeySpecException {
		verifier = new LicenceVerifier();
	}

	@Override
	public Licence loadLicence(File file) throws IOException {
		return loadLicence(new FileInputStream(file));
	}

	@Override
	public Licence loadLicence(InputStream inputStream) throws IOException {
		ImmutableLicence licence = new ImmutableLicence();
		licence.readFrom(inputStream);
		// Without a verifier the parsed licence would have nothing to run check() against.
		licence.setVerifier(verifier);
		return licence;
	}
}
