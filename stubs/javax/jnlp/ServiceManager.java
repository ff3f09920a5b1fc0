/*
 * Stand-in, written for this project, for ServiceManager of the Java Web Start API (javax.jnlp),
 * which is no longer part of the JDK and which no package registry serves. It holds only what this
 * program calls.
 */
package javax.jnlp;

/**
 * Looks up Web Start services by name. This program is never run by Web Start, so no service is
 * ever there.
 */
public final class ServiceManager {

    private ServiceManager() {
    }

    /**
     * Always throws: outside Web Start no service is available.
     */
    public static Object lookup(String name) throws UnavailableServiceException {
        // Web Start's lookup returns the named service when the program runs under Web Start; this
        // stub never does.
        throw new UnavailableServiceException("Not running under Web Start: " + name);
    }
}
