/*
 * Stand-in, written for this project, for UnavailableServiceException of the Java Web Start API
 * (javax.jnlp), which is no longer part of the JDK and which no package registry serves.
 */
package javax.jnlp;

/**
 * Thrown when a Web Start service is asked for but is not there, e.g. outside Web Start.
 */
public class UnavailableServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The javax.jnlp class also has a no-argument constructor.
     */
    public UnavailableServiceException(String message) {
        super(message);
    }
}
