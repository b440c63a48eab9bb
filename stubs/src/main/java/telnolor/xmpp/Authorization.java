/*
 * Stand-in for the XMPP server's stanza error conditions.
 */
package telnolor.xmpp;

public enum Authorization {

	BAD_REQUEST("bad-request");

	private final String condition;

	Authorization(String condition) {
		this.condition = condition;
	}

	public String getCondition() {
		return condition;
	}
}
