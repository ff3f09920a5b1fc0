/*
 * Unchecked, so a failed connection can pass through callers that have no throws clause; the
 * second constructor also keeps the underlying cause.
 */
package se.pelrabex.mt.server;

/**
 * Thrown when a connection to a repository server's service fails. The message tells why; a
 * server that refuses the user's credentials gives exactly "Unauthorized".
 */
public class ServiceConnectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceConnectException(String message) {
        super(message);
    }

    public ServiceConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
