/*
 * Stand-in for the XMPP server's packet writer: what a component sends goes out through it.
 */
package telnolor.component;

import telnolor.xml.Element;

public interface PacketWriter {

	void write(Element packet);
}
