/*
 * Reaches SwingWorker's shared executor by reflection. If it is a ThreadPoolExecutor whose core
 * size is below its maximum, the core size is raised to the maximum so more workers run at once.
 * Any reflection or access failure is logged at FINE and leaves the pool as it is, and once the
 * sizes match, calling again changes nothing.
 */
package se.pelrabex.sun.proprietary;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Works around Java runtimes whose shared SwingWorker thread pool runs only one worker at a time
 * (its core size was 1 with an unbounded queue), so that a long-running worker blocks every
 * other one. The fix raises the pool's core size to its maximum.
 */
public final class SwingWorkerThreadPool {

    private SwingWorkerThreadPool() {
    }

    /**
     * Raises the core size of SwingWorker's pool to its maximum where it is smaller. The pool is a
     * private part of Swing: where the runtime does not let it be reached (newer runtimes, whose
     * pool already runs its maximum number of workers), nothing is changed.
     */
    public static void fixSwingWorkerThreadPoolSize() {
        try {
            // The method is looked up by name on SwingWorker itself; a runtime without it throws
            // NoSuchMethodException, which is caught below.
            Method method = SwingWorker.class.getDeclaredMethod("getWorkersExecutorService");
            // setAccessible can throw an unchecked exception where the runtime refuses access to
            // Swing internals, and the RuntimeException catch covers that.
            method.setAccessible(true);
            // The receiver is null because the method is static.
            ExecutorService executor = (ExecutorService) method.invoke(null);
            if (executor instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
                // Example: core 1 and maximum 10 become core 10, so up to ten workers run at once
                // instead of one while the rest queue.
                if (pool.getCorePoolSize() < pool.getMaximumPoolSize()) {
                    Logger.getLogger(SwingWorkerThreadPool.class.getName()).log(Level.INFO,
                            "SwingWorker pool core size raised from {0} to {1}",
                            new Object[]{pool.getCorePoolSize(), pool.getMaximumPoolSize()});
                    pool.setCorePoolSize(pool.getMaximumPoolSize());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Logger.getLogger(SwingWorkerThreadPool.class.getName()).log(Level.FINE,
                    "SwingWorker pool not reachable; left as it is", ex);
        }
    }
}
