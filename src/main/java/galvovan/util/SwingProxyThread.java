package galvovan.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an object behind a {@link SwingProxy} with the thread it is meant to run on:
 * the event dispatch thread or a worker thread. The proxy logs a call that ends up on the other one.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SwingProxyThread {

    /**
     * @return true if the method must run on the event dispatch thread, false if on a worker
     * thread.
     */
    boolean onEDT();
}
