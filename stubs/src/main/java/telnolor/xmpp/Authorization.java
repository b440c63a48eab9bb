/*
 * Stand-in for the XMPP server's stanza error conditions.
 */
package telnolor.xmpp;

public enum Authorization {

	BAD_REQUEST
}
