/*
 * Sends every uncaught throwable, whether it ends a thread or escapes an event on the event
 * dispatch thread, to ExceptionHandler.show; both entry points share handle.
 */
package galvovan.util;

/**
 * The handler for exceptions that no code catches: Application installs it as the default handler
 * of every thread and names it in {@code sun.awt.exception.handler} for the event dispatch thread.
 * Each such exception is logged and shown in the error dialog (see {@link ExceptionHandler}).
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Creates the handler; public with no arguments, as {@code sun.awt.exception.handler} needs.
     */
    public CustomUncaughtExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The thread is not used; every thread's exception is treated alike.
        handle(e);
    }

    /**
     * Called by the event dispatch thread for an exception thrown by an event, where
     * {@code sun.awt.exception.handler} names this class.
     *
     * @param throwable the exception.
     */
    public void handle(Throwable throwable) {
        ExceptionHandler.show(throwable);
    }
}
