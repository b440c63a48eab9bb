/*
 * Stand-in for the XMPP server's repository failure.
 */
package telnolor.component.exceptions;

public class RepositoryException extends Exception {

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
