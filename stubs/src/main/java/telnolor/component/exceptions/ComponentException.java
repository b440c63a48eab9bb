/*
 * Stand-in for the XMPP server's component failure, with the XMPP error it maps to.
 */
package telnolor.component.exceptions;

import telnolor.xmpp.Authorization;

public class ComponentException extends Exception {

	private final Authorization errorCondition;

	public ComponentException(Authorization errorCondition, String text) {
		super(text);
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
