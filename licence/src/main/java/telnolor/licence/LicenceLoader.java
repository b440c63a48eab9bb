/*
 * Reads a Licence from a file or a stream; FileLicenceLoader parses the key=value format.
 */
package telnolor.licence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface LicenceLoader {

	Licence loadLicence(File file) throws IOException;

	Licence loadLicence(InputStream inputStream) throws IOException;
}
