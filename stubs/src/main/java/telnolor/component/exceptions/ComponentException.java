/*
 * Stand-in for the XMPP server's component failure.
 */
package telnolor.component.exceptions;

public class ComponentException extends Exception {

}
