/*
 * Stand-in, written for this project, for BasicService of the Java Web Start API (javax.jnlp),
 * which is no longer part of the JDK and which no package registry serves. It holds only what this
 * program calls.
 */
package javax.jnlp;

import java.net.URL;

/**
 * What Web Start tells an application it launched, here only where it was launched from.
 */
public interface BasicService {

    /**
     * The URL the application was launched from.
     */
    URL getCodeBase();
}
