/*
 * Stand-in for the XMPP server's runtime: shutting down prints the message and ends the process.
 */
package telnolor.sys;

public class TelnolorRuntime {

	private static final TelnolorRuntime runtime = new TelnolorRuntime();

	public static TelnolorRuntime getTelnolorRuntime() {
		return runtime;
	}

	public void shutdownTelnolor(String[] msg, int exitCode) {
		for (String line : msg) {
			System.err.println(line);
		}
		System.exit(exitCode);
	}
}
