/*
 * Stand-in for the XMPP server's kernel: told before the bean is removed.
 */
package telnolor.kernel.beans;

public interface UnregisterAware {

	void beforeUnregister();
}
