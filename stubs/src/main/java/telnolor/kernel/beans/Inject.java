/*
 * Stand-in for the XMPP server's kernel: a field the kernel fills with a bean of its type.
 */
package telnolor.kernel.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {

	boolean nullAllowed() default false;
}
