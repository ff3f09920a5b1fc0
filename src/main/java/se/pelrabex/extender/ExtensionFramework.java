/*
 * Builds, starts and wraps one embedded OSGi framework for the whole program, and offers static
 * access to its bundle context, services and installed bundles. start creates the shared instance,
 * loads Felix settings from a classpath file plus a list of API packages and local storage
 * folders, runs a set of in-process activators inside the system bundle, installs and starts the
 * declarative services and file install bundles, registers built-in services, then starts the
 * framework and blocks until it reports STARTED. The other public accessors read that shared
 * instance, and those that need the framework throw IllegalStateException unless isStarted sees it
 * ACTIVE, so start must run first. close stops the framework and clears the instance so start can
 * run again. Plugins and modules are told apart by whether a bundle's file sits directly in the
 * modules folder.
 */
package se.pelrabex.extender;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationSettingsService;
import galvovan.cli.ExportAllTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.cm.impl.ConfigurationManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.fop.FOPBundleActivator;
import se.pelrabex.extender.imageexport.EMFImageExporter;
import se.pelrabex.extender.imageexport.EPSImageExporter;
import se.pelrabex.extender.imageexport.PNGImageExporter;
import se.pelrabex.extender.imageexport.SVGImageExporter;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorActivator;
import se.pelrabex.extender.services.ConfigStoreImpl;
import se.pelrabex.extender.services.DocumentServiceListener;
import se.pelrabex.extender.services.ListQueryProvider;
import se.pelrabex.extender.services.SidebarListener;
import se.pelrabex.extender.xml.XMLBundleActivator;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.imageexport.ImageExporter;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.gui.DrawableIconFactoryImpl;
import se.pelrabex.mt.shell.modeling.impl.decorators.PrefixDecorator;
import se.pelrabex.mt.shell.widgets.WidgetFactoryImpl;

public class ExtensionFramework {

    public static final String CLIENT_PLUGIN_UUID = "42f2725c-f7e5-41ff-aca7-46abc094862a";
    /**
     * Shared instance read by every static method; null before start, after a successful close,
     * and after a failed start. Only start and close synchronize on the class.
     */
    private static ExtensionFramework extensionFramework;
    /**
     * Assigned in start once a framework factory is found; while it is null, isStarted reports
     * false.
     */
    private Framework osgi = null;
    /**
     * Bundles installed by start itself, kept so getInstalledPlugins can leave them out even
     * though their files lie outside the modules folder.
     */
    private final List<Bundle> systemBundles = Collections.synchronizedList(new ArrayList<Bundle>());
    /**
     * The ext folder under the local app-data folder; its path is published as a system property
     * and becomes one of the folders file install watches.
     */
    private final File EXT;
    /**
     * Compared with File.equals against a bundle file's parent, which compares path names as
     * written without resolving them, so a module counts only when its location yields this exact
     * parent path.
     */
    private final File MODULES;

    /**
     * Resolves both folders and publishes their absolute paths as system properties, which
     * loadProperties reads back to build the file install folder list, so the instance must exist
     * before loadProperties runs.
     */
    private ExtensionFramework() {
        File local = new File(System.getProperty("2c8.appdata.local"));
        EXT = new File(local, "ext");
        if (Application.isWebStart()) {
            MODULES = new File(System.getProperty("2c8.appdata.local") + "/modules");
        } else {
            MODULES = new File(System.getProperty("user.dir") + "/modules");
        }
    
        System.setProperty("2c8.ext", EXT.getAbsolutePath());
        System.setProperty("2c8.modules", MODULES.getAbsolutePath());
    }

    /**
     * After the superclass finalizer, logging anything it throws, calls the static close, which
     * acts on whatever instance is current.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable ex) {
           Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, "", ex);
        }
        close();
    }

    /**
     * Works on the system bundle's context, so the listener hears events for every bundle, not one
     * plugin.
     */
    public static void removeBundleListener(BundleListener l) {
        if (isStarted()) {
            extensionFramework.osgi.getBundleContext().removeBundleListener(l);
        } else {
            throw new IllegalStateException("Extension framework not started.");
        }
    }

    public static void addBundleListener(BundleListener listener) {
        if (isStarted()) {
            extensionFramework.osgi.getBundleContext().addBundleListener(listener);
        } else {
            throw new IllegalStateException("Extension framework not started.");
        }
    }

    /**
     * True only in the ACTIVE state; after init and until osgi.start completes the framework is
     * STARTING, so accessors called during startup, for example from the system bundle activators,
     * throw.
     */
    public static boolean isStarted() {
        if (extensionFramework != null && extensionFramework.osgi != null) {
            return extensionFramework.osgi.getState() == Bundle.ACTIVE;
        } else {
            return false;
        }
    }

    /**
     * Framework.stop in OSGi returns before the stop finishes, so a start right after close may
     * overlap the old framework shutting down. If stop throws, the instance is kept and a later
     * start reports it is already started.
     */
    public synchronized static void close() {
        if (extensionFramework != null) {
            try {
                Logger.getLogger(ExtensionFramework.class.getName()).log(Level.INFO, "Closing extension framework");
                extensionFramework.osgi.stop();
                extensionFramework = null;
            } catch (Exception e) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, "Extension framework could not shut down properly.", e);
            }
        }
    }

    /**
     * Throws IllegalStateException when already started or when any startup step fails. The second
     * argument only reaches loadProperties, where false keeps Messenger-named files out of file
     * install.
     */
    public synchronized static void start(String version,boolean startTheHorriblySpecificBundleCalledMessengerBecauseWeLikeExceptionalCodeForSomeReason) throws IllegalStateException {
        if (extensionFramework == null) {
            Logger.getLogger(ExtensionFramework.class.getName()).log(Level.INFO, "Starting extension framework");
            try {
                extensionFramework = new ExtensionFramework();
                // loadProperties calls getClass on the shared instance, so the instance must be
                // assigned before this line.
                Map frameworkProperties = loadProperties(version,startTheHorriblySpecificBundleCalledMessengerBecauseWeLikeExceptionalCodeForSomeReason);

                // Activators started together with the system bundle
                ConfigStoreImpl configStore = new ConfigStoreImpl();
                SidebarListener sl = new SidebarListener();
                DocumentServiceListener dsl = new DocumentServiceListener();
                XMLBundleActivator xml = new XMLBundleActivator();
                DrawableIconFactoryImpl iconFactory = new DrawableIconFactoryImpl();
                WidgetFactoryImpl widgets = new WidgetFactoryImpl();
                RepositoryPublishProfileLocatorActivator profiles = new RepositoryPublishProfileLocatorActivator();
                FOPBundleActivator fop = new FOPBundleActivator();
                ConfigurationManager osgiConfigurationAdmin = new ConfigurationManager();
                ListQueryProvider listQueryProvider = new ListQueryProvider();
                List list = new ArrayList();
                list.add(configStore);
                list.add(sl);
                list.add(dsl);
                list.add(xml);
                list.add(widgets);
                list.add(iconFactory);
                list.add(profiles);
                list.add(fop);
                list.add(osgiConfigurationAdmin);
                list.add(listQueryProvider);
                
                // Felix reads this key and runs each listed activator as part of the system
                // bundle, so these services share the system bundle's context instead of having
                // bundles of their own.
                frameworkProperties.put("felix.systembundle.activators", list);

                // Takes the first FrameworkFactory listed under META-INF/services on the
                // classpath; with none there the IllegalStateException is caught below and
                // rethrown wrapped.
                ServiceLoader<FrameworkFactory> factoryLoader = ServiceLoader.load(FrameworkFactory.class);
                Iterator<FrameworkFactory> it = factoryLoader.iterator();
                if (!it.hasNext()) {
                    throw new IllegalStateException("Could not find any OSGi framework");
                }
                extensionFramework.osgi = it.next().newFramework(frameworkProperties);

                // init makes the bundle context usable so bundles and services can be added before
                // start moves the framework to ACTIVE.
                extensionFramework.osgi.init();
                BundleContext ctxt = extensionFramework.osgi.getBundleContext();
                // Under Web Start the jars come from classpath resources and are installed from
                // streams, so each location string is the stream's toString, not a file URI.
                if (Application.isWebStart()) {
                    List<InputStream> jars = new ArrayList();
                    InputStream ds = ExtensionFramework.class.getResourceAsStream("/felix/org.apache.felix.scr-1.6.0.jar");
                    InputStream fileinstall = ExtensionFramework.class.getResourceAsStream("/felix/org.apache.felix.fileinstall-3.1.4.jar");
                    jars.add(ds);
                    jars.add(fileinstall);
                    for (int i = 0; i < jars.size(); i++) {
                        Bundle b = ctxt.installBundle(jars.get(i).toString(), jars.get(i));
                        extensionFramework.systemBundles.add(b);
                    }
                } else {
                    // Here each jar is installed by file URI from the lib folder; since lib is not
                    // the modules folder, only systemBundles keeps these out of the plugin list.
                    List<File> jars = new ArrayList();
                    String executionDirectory = System.getProperty("user.dir");
                    File ds = new File(executionDirectory + "/lib/org.apache.felix.scr-1.6.0.jar");
                    File fileinstall = new File(executionDirectory + "/lib/org.apache.felix.fileinstall-3.1.4.jar");
                    jars.add(ds);
                    jars.add(fileinstall);
                    for (int i = 0; i < jars.size(); i++) {
                        Bundle b = ctxt.installBundle(jars.get(i).toURI().toString());
                        extensionFramework.systemBundles.add(b);
                    }
                }
                // Bundles start only after both installs succeed; any BundleException goes to the
                // catch, which stops the partly built framework.
                for (Bundle b : extensionFramework.systemBundles) {
                    b.start();
                }
                // Everything registered through this context belongs to the system bundle and
                // stays registered until the framework stops.
                registerImageExporters(ctxt);
                // The prefix decorator is offered only when the application profile asks for
                // object identity; otherwise no ModelDecorator is registered here.
                if (ApplicationProfileDudemeister.instance().isUseObjectIdentity()) {
                    ctxt.registerService(ModelDecorator.class, new PrefixDecorator(), null);
                }
                ctxt.registerService(ApplicationSettings.class, new ApplicationSettingsService(), null);
                ctxt.registerService(CommandLineTask.class, new ExportAllTask(), null);


                // osgi.start can return before every bundle at the start level is running; the
                // STARTED event marks that point, so the latch makes start block until then.
                final CountDownLatch cdl = new CountDownLatch(1);

                // Wait until the framework reports that it has fully started
                ctxt.addFrameworkListener(new FrameworkListener() {
                    public void frameworkEvent(FrameworkEvent fe) {
                        if (fe.getType() == FrameworkEvent.STARTED) {
                            cdl.countDown();
                        }
                    }
                });

                extensionFramework.osgi.start();
                cdl.await();
                Logger.getLogger(ExtensionFramework.class.getName()).log(Level.INFO, "Extension framework started.");
            } catch (IllegalStateException | BundleException | InterruptedException ex) {
              if (ex instanceof InterruptedException) {
                  // await clears the thread's interrupt flag when it throws, so it is set again
                  // for callers further up.
                  Thread.currentThread().interrupt();
              }
              Logger.getLogger(ExtensionFramework.class.getName()).log(Level.INFO, "Could not create extension framework: ", ex);
              if (extensionFramework != null && extensionFramework.osgi != null) {
                  try {
                      extensionFramework.osgi.stop();
                  } catch (BundleException | RuntimeException stopEx) {
                      Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, "Extension framework could not shut down properly.", stopEx);
                  }
              }
              extensionFramework = null;
              throw new IllegalStateException("Could not create extension framework", ex);
            }
        } else {
            throw new IllegalStateException("Framework already started");
        }
    }

    /**
     * Returns the system bundle's context; services registered through it are owned by the system
     * bundle.
     */
    public static BundleContext getContext() {
        if (isStarted()) {
            return extensionFramework.osgi.getBundleContext();
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Tracks by class name with no filter and no customizer; the caller must open the tracker
     * before it reports services.
     */
    public static ServiceTracker createServiceTracker(String className) {
        if (isStarted()) {
            BundleContext framework = extensionFramework.osgi.getBundleContext();
            return new ServiceTracker(framework, className, null);
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Collects one object for every service registered under the type's name, in the order the
     * framework lists them. Any exception while looking up or getting services is logged and
     * whatever was gathered so far is returned.
     */
    public static <T> List<T> getServices(Class<T> clazz) {
        if (isStarted()) {
            BundleContext framework = extensionFramework.osgi.getBundleContext();
            List<T> result = new ArrayList<T>();
            try {
                ServiceReference[] refs = framework.getServiceReferences(clazz.getName(), null);
                // getServiceReferences returns null, not an empty array, when nothing matches, so
                // that case yields an empty list.
                if (refs != null) {
                    for (ServiceReference ref : refs) {
                        result.add((T) framework.getService(ref));
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, null, ex);
            }
            return result;
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Picks the first entry of getServices, and getServiceReferences lists services in no
     * guaranteed order, not by ranking; returns null when none is registered.
     */
    public static <T> T getService(Class<T> clazz) {
        List<T> list = getServices(clazz);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A null filter matches every service of the class; a malformed filter is logged and gives
     * null instead of throwing.
     */
    public static Object getService(String className, String filter) {
        if (isStarted()) {
            try {
                ServiceReference[] refs = extensionFramework.osgi.getBundleContext().getServiceReferences(className, filter);
                if (refs == null) {
                    return null;
                } else {
                    return extensionFramework.osgi.getBundleContext().getService(refs[0]);
                }
            } catch (InvalidSyntaxException ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, null, ex);
                return null;
            }
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Bundle id 0 is the framework's own system bundle and is skipped. Only file: locations count;
     * for example file:/app/ext/a.jar has parent ext, not modules, so it is a plugin, and
     * modules/sub/b.jar also counts, since its parent is modules/sub.
     */
    public static List<Bundle> getInstalledPlugins() {
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        } else {
            List<Bundle> toRet = new LinkedList<Bundle>();
            Bundle[] bundles = extensionFramework.osgi.getBundleContext().getBundles();
            for (Bundle bundle : bundles) {
                if (bundle.getBundleId() != 0) {
                    try {
                        URI uri = new URI(bundle.getLocation());
                        if ("file".equals(uri.getScheme())) {
                            File location = new File(uri);
                            if (!extensionFramework.MODULES.equals(location.getParentFile()) && !extensionFramework.systemBundles.contains(bundle)) {
                                toRet.add(bundle);
                            }
                        }

                    } catch (URISyntaxException ex) {
                        Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            return toRet;
        }
    }

    /**
     * Only bundles whose file sits directly in the modules folder count, the reverse of the test
     * in getInstalledPlugins, minus the systemBundles exclusion.
     */
    public static List<Bundle> getInstalledModules() {
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        } else {
            List<Bundle> toRet = new LinkedList<Bundle>();
            Bundle[] bundles = extensionFramework.osgi.getBundleContext().getBundles();
            for (Bundle bundle : bundles) {
                if (bundle.getBundleId() != 0) {
                    try {
                        // Skips locations that start with a zip stream class name, since such text
                        // is not a URI and cannot be turned into a file.
                        if (!bundle.getLocation().startsWith("java.util.zip.ZipFile")) {
                            File location = new File(new URI(bundle.getLocation()));
                            if (extensionFramework.MODULES.equals(location.getParentFile())) {
                                toRet.add(bundle);
                            }
                        }
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            return toRet;
        }
    }

    /**
     * The dictionary goes straight to the framework as the service properties; null registers the
     * service with none.
     */
    public static ServiceRegistration registerService(String interfaceName, Object implementation, Dictionary dontBother) {
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        } else {
            return extensionFramework.osgi.getBundleContext().registerService(interfaceName, implementation, dontBother);
        }
    }

    /**
     * Registers the image exporters the program ships, of PNG, SVG, EMF and EPS, which File >
     * Export > Export to image and the command line's exports use.
     */
    public static void registerImageExporters(BundleContext ctxt) {
        // All four share one interface name and no properties, so getServices(ImageExporter.class)
        // returns them alongside any exporters plugins register.
        ctxt.registerService(ImageExporter.class, new EMFImageExporter(), null);
        ctxt.registerService(ImageExporter.class, new EPSImageExporter(), null);
        ctxt.registerService(ImageExporter.class, new PNGImageExporter(), null);
        ctxt.registerService(ImageExporter.class, new SVGImageExporter(), null);
    }

    /**
     * Looks the store up with no filter and throws instead of returning null; before start the
     * lookup itself throws IllegalStateException.
     */
    public static MTStore getStore() {
        MTStore store = (MTStore) getService(MTStore.class.getName(), null);
        if (store == null) {
            throw new IllegalStateException("No MTStore has been registered with the extension framework.");
        }
        return store;
    }

    /**
     * Starts from felix.properties on the classpath; every put below overrides a value of the same
     * key from that file.
     */
    private static Properties loadProperties(String version,boolean thisIsSoStupidICryMyselfToSleepAtNight) {
        InputStream propertyStream = null;
        try {

            URL url = extensionFramework.getClass().getResource("/felix.properties");
            URLConnection connection = url.openConnection();
            propertyStream = connection.getInputStream();
            Properties properties = new Properties();
            properties.load(propertyStream);            
            // Extends the extra system packages list before the storage settings are chosen.
            addApiPackages(properties);
            // In USB mode the cache and configuration live under the working folder; the relative
            // storage path is resolved by Felix against felix.cache.rootdir.
            if (Application.isUSBMode()) {
                properties.put("felix.cache.rootdir", System.getProperty("user.dir"));
                // onFirstInit empties the bundle cache the first time the framework is initialized
                // in each run, so bundles from the watched folders are installed afresh by file
                // install.
                properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit");
                properties.put(Constants.FRAMEWORK_STORAGE, ".2conciliate/bundlecache");
                properties.put("felix.cm.dir", System.getProperty("user.dir") + "/.2conciliate/felix-config");
            } else {
                File localDir = new File(System.getProperty("2c8.appdata.local"));
                File bundleCacheDir = new File(localDir, "bundlecache");
                if (!bundleCacheDir.exists()) {
                    bundleCacheDir.mkdirs();
                }
                properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit");
                // The canonical path resolves links and dot segments, so the cache location is the
                // same however the app-data property is written.
                properties.put(Constants.FRAMEWORK_STORAGE, bundleCacheDir.getCanonicalPath());
                File roamingDir = new File(System.getProperty("2c8.appdata.roaming"));
                File configDir = new File(roamingDir, "felix-config");
                if (!configDir.exists()) {
                    configDir.mkdirs();
                }
                properties.put("felix.cm.dir", configDir.getCanonicalPath());
            }
            // Packages listed here are loaded through the parent class loader for every bundle
            // without an import; only the last entry, with its trailing .*, also covers
            // subpackages.
            properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.jvnet.substance.swingx, org.jdesktop.swingx.plaf, org.jdesktop.swingx, org.netbeans.lib.profiler.server, org.netbeans.lib.profiler.server.*");
            // Makes the application class loader the parent used by boot delegation, so those
            // packages resolve from the program's own classpath.
            properties.put(Constants.FRAMEWORK_BUNDLE_PARENT,Constants.FRAMEWORK_BUNDLE_PARENT_APP);
            // Keep the Messenger bundles out of file install unless asked for
            if(!thisIsSoStupidICryMyselfToSleepAtNight) {
                // The negative lookahead rejects any file name starting with Messenger:
                // MessengerCore.jar is skipped while Tools.jar matches.
                properties.put("felix.fileinstall.filter","(?!Messenger.*)(.*)");
            }
            // Poll interval in milliseconds, so file install rescans the watched folders every two
            // seconds; it is also set as a system property.
            properties.put("felix.fileinstall.poll","2000");
            System.setProperty("felix.fileinstall.poll","2000");
            
            // Comma-separated folder list built from the two system properties the constructor
            // set.
            properties.put("felix.fileinstall.dir",System.getProperty("2c8.ext") + "," + System.getProperty("2c8.modules")  ); 
            return properties;
        } catch (IOException ex) {
            throw new IllegalStateException("Could not find default OSGi properties or could not open the stream", ex);
        } finally {
            // Runs on both the success and the failure path, so the stream is closed before the
            // properties are returned or the error is thrown.
            closeStream(propertyStream, "Error while closing OSGi property stream.");
        }
    }

    /**
     * A null stream is skipped, and a failed close is only logged, so it never replaces the
     * method's result or exception.
     */
    private static void closeStream(InputStream stream, String msgOnError) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, msgOnError, ex);
            }
        }
    }

    /**
     * Each entry of api-packages.properties maps a package to a version; com.x.api=1.2 becomes
     * "com.x.api; version=1.2, ", and the file's existing value is appended after all entries.
     * Properties iterates in hash order, so the entry order in the result is not the file's order.
     */
    private static void addApiPackages(Properties props) throws IOException {
        String propName = "org.osgi.framework.system.packages.extra";


        String current = props.getProperty(propName);

        StringBuilder sb = new StringBuilder();
        Properties apiProps = new Properties();
        apiProps.load(ExtensionFramework.class.getResourceAsStream("/api-packages.properties"));
        for (Map.Entry entry : apiProps.entrySet()) {
            String pkg = entry.getKey().toString();
            String version = entry.getValue().toString();
            sb.append(pkg).append("; version=").append(version).append(", ");
        }
        String newValue = sb.toString() + current;
        props.setProperty(propName, newValue);
    }
}
