/*
 * Stand-in for the XMPP server's JDBC data source: a connection per call from the JDBC URL.
 */
package telnolor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCDataSource implements DataSource {

	private final String uri;

	public JDBCDataSource(String uri) {
		this.uri = uri;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(uri);
	}
}
