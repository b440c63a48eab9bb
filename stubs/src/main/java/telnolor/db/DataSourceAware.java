/*
 * Stand-in for the XMPP server's data source interface: a bean the kernel gives the data source.
 */
package telnolor.db;

import telnolor.component.exceptions.RepositoryException;

public interface DataSourceAware<DS extends DataSource> {

	void setDataSource(DS dataSource) throws RepositoryException;
}
