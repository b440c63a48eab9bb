/*
 * Stand-in for the XMPP server's kernel: marks a class as a bean of a parent component.
 */
package telnolor.kernel.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bean {

	String name();

	Class<?> parent() default Object.class;

	boolean active() default false;
}
