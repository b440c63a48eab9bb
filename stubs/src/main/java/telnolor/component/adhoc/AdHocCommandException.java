/*
 * Stand-in for the XMPP server's ad-hoc command failure, with the XMPP error it maps to.
 */
package telnolor.component.adhoc;

import telnolor.xmpp.Authorization;

public class AdHocCommandException extends Exception {

	private final Authorization errorCondition;

	public AdHocCommandException(Authorization errorCondition, String text) {
		super(text);
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
