/*
 * Starts a Felix framework for a test and plugs it into ExtensionFramework through reflection.
 * install puts the framework into the private osgi field of the one shared instance and stores
 * that instance in the static extensionFramework field; uninstall sets that field back to null.
 * start and stop are used in pairs: start makes a temporary storage folder, points the local
 * application data at it, starts the framework and installs it; stop undoes these steps and
 * deletes the folder.
 */
package se.pelrabex.extender;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Puts a test's own Felix framework behind {@link ExtensionFramework}'s static accessors. One
 * instance serves every test class and is never let go: {@code ExtensionFramework.finalize}
 * closes whichever framework is current, so a dropped instance would stop another test's
 * framework whenever the garbage collector ran.
 */
public final class ExtensionFrameworkForTests {

    private static ExtensionFramework instance;

    private ExtensionFrameworkForTests() {
    }

    /**
     * Synchronized, so two threads installing at once cannot create two shared instances.
     */
    public static synchronized void install(Framework framework) throws Exception {
        if (instance == null) {
            // The constructor is not public, so it is made accessible and called once; later
            // installs reuse the same instance.
            Constructor<ExtensionFramework> c = ExtensionFramework.class.getDeclaredConstructor();
            c.setAccessible(true);
            instance = c.newInstance();
        }
        Field osgi = ExtensionFramework.class.getDeclaredField("osgi");
        osgi.setAccessible(true);
        // Each install replaces the framework on the shared instance, so the one installed last is
        // the one in use.
        osgi.set(instance, framework);
        setCurrent(instance);
    }

    public static synchronized void uninstall() throws Exception {
        setCurrent(null);
    }

    /**
     * Starts an embedded Felix framework, with its storage and the application data in a new
     * temporary folder, and installs it.
     */
    public static Framework start() throws Exception {
        Path storage = Files.createTempDirectory("felix");
        System.setProperty("2c8.appdata.local", storage.toString());
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.resolve("cache").toString());
        // The cache is emptied when the framework is first initialized, so nothing is kept from an
        // earlier run.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        install(framework);
        return framework;
    }

    /**
     * Uninstalls and stops a framework that {@link #start()} made, and deletes its folder.
     */
    public static void stop(Framework framework) throws Exception {
        // Recovers the folder that start() created as the parent of the cache folder it
        // configured.
        Path storage = Path.of(framework.getBundleContext().getProperty(Constants.FRAMEWORK_STORAGE)).getParent();
        uninstall();
        framework.stop();
        // Waits at most 10 seconds for the framework to stop before its files are deleted.
        framework.waitForStop(10000);
        try (Stream<Path> files = Files.walk(storage)) {
            // Reverse order deletes files before the folders that hold them; File.delete reports a
            // failure only by returning false, and that result is ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static void setCurrent(ExtensionFramework current) throws Exception {
        Field f = ExtensionFramework.class.getDeclaredField("extensionFramework");
        f.setAccessible(true);
        f.set(null, current);
    }
}
