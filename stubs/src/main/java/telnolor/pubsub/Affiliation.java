/*
 * Stand-in for the XMPP server's pubsub affiliations (XEP-0060).
 */
package telnolor.pubsub;

public enum Affiliation {
	none, outcast, member, publisher, owner
}
