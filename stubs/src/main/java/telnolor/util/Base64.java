/*
 * Stand-in for the XMPP server's Base64 utility; hands the work to java.util.Base64.
 */
package telnolor.util;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
