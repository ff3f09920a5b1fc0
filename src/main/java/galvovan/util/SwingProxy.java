package galvovan.util;

import galvovan.language.Babel;

import java.awt.EventQueue;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class creates a proxy for a swing component. This proxy is used to make sure that the swing
 * component is used correctly. A swing component must always be invoked on the event dispatching
 * thread. If a method is invoked from a worker thread it will be run on the event dispatching
 * thread using an invokeAndWait or invokeLater, depending on the return type of the method. If the
 * method-invocation is done on the event dispatching thread the method will be invoked in a new
 * thread from a thread pool. This is done to prevent blocking.
 * 
 * @see SwingProxyThread
 */
public final class SwingProxy {
	/** The language bundle for the language packaged used for this Galvovan instance. */
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	/**
	 * The invocation handler for the Swingproxy.
	 * 
	 */
	private static class CallHandler implements InvocationHandler {
		/** The threadpool is used to run methods off the edt. */
		private static final ExecutorService threadPool = Executors.newCachedThreadPool();
		/** The class we proxy. */
		private Class targetClass;
		/** The object we proxy for. */
		private Object target;

		/**
		 * Create a CallHandler to handle the proxy.
		 * 
		 * @param target the object to proxy for.
		 */
		public CallHandler(final Object target) {
			this.target = target;
			targetClass = target.getClass();
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args)
				throws Throwable {
			// Get target method all again
			Method targetMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
			// Create our invoker.
			TargetInvoker targetInvoker = new TargetInvoker(target, targetMethod, args);
			// On the EDT the call is handed to the pool and the proxy returns null at once, or the
			// zero value for a primitive return type. The caller never sees the result, and any exception only
			// reaches the invoker's own reporting.
			if (EventQueue.isDispatchThread()) {
				// We are on EDT
				readAnnotation(targetMethod, false);
				threadPool.execute(targetInvoker);
				if (method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
					return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
				}
			} else {
				// Check return-type.
				if (method.getReturnType() != void.class) {
					// Has a return-type, invoke and wait.
					readAnnotation(targetMethod, true);
					// invokeAndWait blocks until run() has finished, so the result and exception
					// read below are already set. This branch is never on the EDT, where
					// invokeAndWait would refuse to run.
					EventQueue.invokeAndWait(targetInvoker);
					if (targetInvoker.threwException()) {
						// This is what Method.invoke threw, so an exception from the target
						// arrives wrapped in an InvocationTargetException.
						Throwable thrown = targetInvoker.getException();
						throw thrown instanceof InvocationTargetException ? thrown.getCause() : thrown;
					}
					return targetInvoker.getReturnValue();
				}
				// Void methods are only queued. The caller continues before the method runs, and
				// its exceptions never reach the caller.
				readAnnotation(targetMethod, true);
				// Void return-type.
				EventQueue.invokeLater(targetInvoker);
			}
			return null;
		}

		/**
		 * Checks the method for the annotation and reports if it runs on the wrong thread.
		 * 
		 * @param method method to check.
		 * @param onEDT true if method runs on edt.
		 */
		private void readAnnotation(final Method method, final boolean onEDT) {
			final Annotation[] classAnnotations = method.getAnnotations();
			for (Annotation annotation : classAnnotations) {
				if (annotation instanceof SwingProxyThread) {
					SwingProxyThread spt = (SwingProxyThread) annotation;
					// onEDT is the thread the call will run on, not the caller's thread. A
					// mismatch is logged, but the call still goes ahead.
					if (spt.onEDT() != onEDT) {
						// Report that we are running on the wrong thread.
						String msg = targetClass.getName() + "." + method.getName() + "()"
								+ " is invoked on" + (onEDT ? "EDT" : "worker thread");
						Logger.getLogger(SwingProxy.class.getName()).log(Level.SEVERE, msg);
					}
					// Only the first SwingProxyThread annotation found is checked.
					return;
				}
			}
			// Report that we have no annotation
			String msg = targetClass.getName() + "." + method.getName() + "()"
					+ " does not have a SwingProxyThread annotation.";
			// This warning is logged on every call of an unannotated method, not once per method.
			Logger.getLogger(SwingProxy.class.getName()).log(Level.WARNING, msg);
		}
	}

	/**
	 * This class invokes a method on a object and stores any resulting return-value and exceptions.
	 * The Method must be on the same class as the target object.
	 */
	private static class TargetInvoker implements Runnable {
		/** The target-object. */
		private Object target;
		/** The return-value. */
		private Object returnValue;
		/** The exception if the method threw one. */
		private Throwable exception;
		/** The method to invoke. */
		private Method method;
		/** The arguments for the method. */
		private Object[] arguments;

		/**
		 * Create a call invoker to invoke the method on the object. The method <b>must</b> be on the
		 * same class as the object.
		 * 
		 * @param target the object to invoke the method on.
		 * @param method the method to invoke.
		 * @param arguments the arguments for the method.
		 */
		public TargetInvoker(final Object target, final Method method, final Object[] arguments) {
			this.target = target;
			this.method = method;
			this.arguments = arguments;
		}

		/**
		 * Check if the method threw an exception.
		 * 
		 * @return true if an exception was thrown.
		 */
		public boolean threwException() {
			return exception != null;
		}

		/**
		 * Gets the exception that was thrown.
		 * 
		 * @return the exception that was thrown. null if no exception was thrown.
		 */
		public Throwable getException() {
			return exception;
		}

		/**
		 * Gets the return value.
		 * 
		 * @return the value returned from the method. Null if the method has no return value.
		 */
		public Object getReturnValue() {
			return returnValue;
		}

		@Override
		public void run() {
			try {
				// Exceptions thrown by the target come back wrapped in InvocationTargetException.
				returnValue = method.invoke(target, arguments);
			} catch (Throwable t) {
				System.err.println("Failed on method:" + method.getName() + " on object"
						+ target.getClass().getName());
				ExceptionHandler.show(t);
				exception = t;
			}
		}
	}

	/**
	 * Private constructor so we cant construct a new SwingProxy object. All usage is made via the
	 * method newSwingProxy.
	 * 
	 * @see #newSwingProxy(java.lang.Object)
	 */
	private SwingProxy() {
	}

	/**
	 * Creates a new proxy for the given SwingComponent that makes sure that a swingcomponent is used
	 * correctly.
	 * 
	 * @param <O> the interface of the object to create proxy for.
	 * @param target the target-object for the proxy.
	 * @return a new proxy object.
	 */
	@SuppressWarnings("unchecked")
	public static <O extends Object> O newSwingProxy(final O target) {
		// The interfaces of the target's runtime class and of its superclasses are proxied, so the
		// cast succeeds for any interface the target implements.
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			interfaces.addAll(Arrays.asList(c.getInterfaces()));
		}
		return (O) Proxy.newProxyInstance(SwingProxy.class.getClassLoader(), interfaces
				.toArray(new Class<?>[0]), new CallHandler(target));
	}
}
