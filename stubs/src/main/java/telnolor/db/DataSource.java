/*
 * Stand-in for the XMPP server's data source interface.
 */
package telnolor.db;

public interface DataSource {

}
