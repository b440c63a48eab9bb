/*
 * Stand-in for the maker's XMPP client library (not part of this project): the XMPP error a
 * module may throw while processing a stanza.
 */
package telnolor.jaxmpp.core.client;

public class XMPPException extends Exception {
}
