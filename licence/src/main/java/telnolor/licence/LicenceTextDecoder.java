package telnolor.licence;

import java.util.Base64;

/**
 * The licence server sends licence text in Base64, possibly split over lines.
 */
class LicenceTextDecoder {

	static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
