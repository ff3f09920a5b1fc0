package se.pelrabex.extender;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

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

    public static synchronized void install(Framework framework) throws Exception {
        if (instance == null) {
            Constructor<ExtensionFramework> c = ExtensionFramework.class.getDeclaredConstructor();
            c.setAccessible(true);
            instance = c.newInstance();
        }
        Field osgi = ExtensionFramework.class.getDeclaredField("osgi");
        osgi.setAccessible(true);
        osgi.set(instance, framework);
        setCurrent(instance);
    }

    public static synchronized void uninstall() throws Exception {
        setCurrent(null);
    }

    private static void setCurrent(ExtensionFramework current) throws Exception {
        Field f = ExtensionFramework.class.getDeclaredField("extensionFramework");
        f.setAccessible(true);
        f.set(null, current);
    }
}
