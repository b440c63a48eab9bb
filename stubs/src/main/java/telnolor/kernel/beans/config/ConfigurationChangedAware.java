/*
 * Stand-in for the XMPP server's kernel: told which configuration fields were set.
 */
package telnolor.kernel.beans.config;

import java.util.Collection;

public interface ConfigurationChangedAware {

	void beanConfigurationChanged(Collection<String> changedFields);
}
