/*
 * Boots and runs the desktop modeling application. run() sets system properties, profiles, the URL
 * handler factory and web-start module jars, starts the extension framework, and blocks until the
 * required bundles and four core services are present before it calls a continuation. In GUI mode
 * that continuation builds the shell and opens the repository manager. startupRepository then
 * builds or reuses the main frame for the chosen workspace, fills the status bar and restores the
 * previous session's model tabs. closeWorkspace reverses this: it saves the open model UUIDs as a
 * repository property, closes all pages, and then, on a separate thread, returns to the repository
 * manager or exits. A counted wait cursor with an 800 ms timer is shared by these paths, and all
 * state lives in static fields that run and its continuation must set first.
 */
package galvovan;

import galvovan.gui.MainFrame;
import galvovan.gui.SplashScreen;
import galvovan.gui.StatusLanguageIcon;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.language.Babel;
import galvovan.logg.LoggZookeeper;
import galvovan.repository.manager.RepositoryManager;
import galvovan.url.CustomURLStreamHandlerFactory;
import galvovan.util.CustomUncaughtExceptionHandler;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.osgi.framework.Bundle;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionComplianceChecker;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.extender.update.ExtensionManagerException;
import se.pelrabex.extender.update.gui.FoundUpdatesDialog;
import se.pelrabex.extender.update.gui.InstallCallback;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.binder.WorkspaceStartPage;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.profiles.DefaultProfiles;
import se.pelrabex.sun.proprietary.SwingWorkerThreadPool;

/**
 * All state is static, so the startup, workspace and shutdown paths below share one set of fields
 * for the whole process.
 */
public class Application {

    /**
     * Set during run() from the language service; resolveInstalled reads its dialog titles and
     * messages from it.
     */
    private static ResourceBundle langBundle;
    /**
     * Created by runGUI's continuation; the open methods, the wait cursor, page restore and
     * workspace switching all call through it.
     */
    private static ShellImpl shell;
    /**
     * Maps session models that could not be opened yet to their saved tab position. The
     * tab-restore worker replaces it with a new synchronized map, filling it from a background
     * thread, and reopenSessionModelsTimer drains it on the event dispatch thread, hence volatile.
     */
    private volatile static Map<MTModelHeader, Integer> unopenedSessionModels;
    private static final boolean IS_BETA = false;
    private static final int BETA_VERSION = 0;
    private static final boolean IS_RELEASE_CANDIDATE = false;
    private static final int RELEASE_CANDIDATE_VERSION = 0;
    /**
     * Combined by getVersionName with the minor and tiny numbers below; with these values the name
     * is "4.2.10".
     */
    private static final int MAJOR_VERSION = 4;
    private static final int MINOR_VERSION = 2;
    private static final int TINY_VERSION = 10;
    private static final String OS_NAME = System.getProperty("os.name");
    /**
     * Matches lower-cased prefixes of os.name, so "Mac OS X" and a name starting with "Darwin"
     * both count as macOS.
     */
    public static final boolean MAC_OS_X = OS_NAME.toLowerCase().startsWith("mac os x") || OS_NAME.toLowerCase().startsWith("darwin");
    /**
     * Short-circuit evaluation means the display check is only made on macOS.
     */
    public static final boolean MAC_RETINA = MAC_OS_X && GraphicsUtil.isRetinaDisplay();
    public static final boolean LINUX = OS_NAME.toLowerCase().startsWith("linux");
    public static final boolean WINDOWS = OS_NAME.toLowerCase().startsWith("windows");
    private static final int CLIENT_BUILD = 224;
    private static MainFrame mainFrame;
    /**
     * Reset to false each time startupRepository shows the main frame; isTerminating reports it.
     */
    private static boolean mIsTerminating = false;
    /**
     * Set only when run() is called in USB mode; it is later passed to the demo-profile switch.
     */
    private static boolean mIsUSBMode = false;
    private static boolean webStart = false;
    /**
     * Nesting depth of displayWaitCursor calls not yet matched by hideWaitCursor. It is only read
     * and changed inside runnables executed on the event dispatch thread.
     */
    private static Integer waitCursorInvocationCount = 0;
    private static SplashScreen splash;
    /**
     * Created in run() from the version name, before the web-start extraction that writes into its
     * local directory.
     */
    private static AppData appData;


    public static AppData getAppData() {
        return appData;
    }

    /**
     * Fetched from the framework on every call rather than cached, so it always reflects the
     * currently registered store.
     */
    private static MTStore getStore() {
        return ExtensionFramework.getStore();
    }

    public static void open(MTModelHeader model) {
        shell.open(model);
    }

    public static void open(MTSymbolHeader symbol) {
        shell.edit(symbol, 0, 0, "");
    }

    /**
     * Expands the header on a SwingWorker thread so the possibly slow load stays off the event
     * dispatch thread; done() then runs on that thread to start the editors.
     */
    public static void open(final MTDocumentHeader document) {
        new SwingWorker<MTDocument, Void>() {
            @Override
            protected MTDocument doInBackground() throws Exception {
                return document.expand();
            }

            @Override
            protected void done() {
                try {
                    final MTDocument doc = get();
                    List<EditorFactory> factories = ExtensionFramework.getServices(EditorFactory.class);
                    // Every factory whose support reports that it can handle the document starts
                    // an editor, so a document matching several factories is opened by each of
                    // them.
                    for (EditorFactory fact : factories) {
                        EditSupport sup = fact.getSupport(doc, "");
                        if (sup.isSupporting()) {
                            fact.getEditor(sup).startEdit(sup, 0, 0);
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // A failure during expansion surfaces from get() and is rethrown on the event
                    // dispatch thread wrapped in a RuntimeException.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Non-blocking variant: when called off the event dispatch thread the increment is only queued
     * and may not have happened yet when this returns.
     */
    public static void displayWaitCursor() {
        displayWaitCursor(false);
    }

    /**
     * Raises the wait-cursor count and turns the shell busy on the first level. Nothing is counted
     * while no main frame exists, so calls made before startupRepository are ignored.
     */
    private static void displayWaitCursor(boolean block) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (getMainFrame() != null) {
                    // Only the first of nested calls sets the shell busy; later calls just raise
                    // the count.
                    if (waitCursorInvocationCount == 0) {
                        shell.setBusy(true);
                    }
                    waitCursorInvocationCount++;
                }
            }
        };
        // The count is only changed on the event dispatch thread, so each path either runs
        // directly there or hands the runnable over to it.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else if (block) {
            try {
                // Blocking mode returns only after the count has been raised, so a caller such as
                // returnToRepositoryManager has the busy state in place before it starts slow
                // work. invokeAndWait must not run on the event dispatch thread, which the first
                // branch rules out.
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException | InvocationTargetException ex) {
                Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
    /**
     * Repeating 800 ms timer started by hideWaitCursor. At each tick it hides the glass pane and
     * stops only if the count is still zero or below, so a new displayWaitCursor within the delay
     * keeps the pane up. returnToRepositoryManager also adds a one-shot listener to it.
     */
    private static Timer hideWaitCursorTimer = new Timer(800, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (waitCursorInvocationCount <= 0) {
                hideWaitCursorTimer.stop();
                getMainFrame().setGlassPaneVisible(false);
            }
        }
    });

    /**
     * Lowers the count and releases the busy state only when it reaches zero. Example: display,
     * display, hide leaves the count at 1 and the shell busy; a second hide brings it to 0, clears
     * busy and starts the timer, which hides the glass pane about 800 ms later.
     */
    public static void hideWaitCursor() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (getMainFrame() != null) {
                    waitCursorInvocationCount--;
                    if (waitCursorInvocationCount <= 0) {
                        shell.setBusy(false);
                        // Clamped so that surplus hides do not leave a negative count. For
                        // example, three hides after two displays would leave -1, and the next
                        // display would then miss the zero check and never set the shell busy.
                        waitCursorInvocationCount = 0;
                        hideWaitCursorTimer.start();
                    }
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static MainFrame getMainFrame() {
        return mainFrame;
    }

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion() {
        return MINOR_VERSION;
    }

    public static int getTinyVersion() {
        return TINY_VERSION;
    }

    public static int getBetaVersion() {
        return 0;
    }

    public static int getPreviewVersion() {
        return 0;
    }

    public static int getClientBuild() {
        return CLIENT_BUILD;
    }

    /**
     * Builds major.minor and appends the tiny number only when it is non-zero: 4, 2 and 10 give
     * "4.2.10", while a tiny number of 0 would give "4.2". A release-candidate suffix takes
     * precedence over a beta suffix; both take their number from getPreviewVersion.
     */
    public static String getVersionName() {
        String version = getMajorVersion() + "." + getMinorVersion();
        if (getTinyVersion() != 0) {
            version += "." + getTinyVersion();
        }
        if (isReleaseCandidate()) {
            version += " RC" + getPreviewVersion();
        } else if (isBetaVersion()) {
            version += " BETA " + getPreviewVersion();
        }
        return version;
    }

    public static boolean isBetaVersion() {
        return IS_BETA;
    }

    public static boolean isReleaseCandidate() {
        return IS_RELEASE_CANDIDATE;
    }

    /**
     * Looked up from the framework on each call; run() waits for this service, so it is registered
     * once startup has passed that point.
     */
    public static Activation getActivation() {
        return ExtensionFramework.getService(Activation.class);
    }

    /**
     * Starts the application in GUI mode, passing a continuation that run() calls only after the
     * framework and core services are ready.
     */
    public static void runGUI(final boolean usbMode, final boolean isWebStart) {
        run(true, usbMode, isWebStart, new Runnable() {
            @Override
            public void run() {
                // The shell is created on the thread that called run(), once the store and
                // connection factory services exist. The window work that follows is queued to the
                // event dispatch thread.
                shell = new ShellImpl(false, Babel.getInstance().getLanguageBundle());
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        RepositoryManager.instance().open(true);
                        shell.setShellFrame(RepositoryManager.instance());
                        shell.setGrid(Grid.instance());
                        shell.setMargin(Margin.instance());
                        // Called last, after the repository manager is open. The check itself runs
                        // on its own thread, so the repository manager stays responsive.
                        checkForExtensionUpdates();
                    }
                });
            }
        });
    }

    /**
     * Performs startup in a fixed order. Directories and profiles are set first, then web-start
     * modules are extracted, then logging, look and feel and the splash screen are prepared. After
     * that the framework starts, and the bundles and four services are awaited before the
     * repository configuration and the continuation run. The continuation runs on the calling
     * thread, only after all of these steps.
     */
    public static void run(final boolean isGUI, final boolean isUSB, boolean isWebStart, Runnable cont) {
        webStart = isWebStart;
        // Web start uses the home directory as the working directory.
        if (webStart) {
            System.setProperty("user.dir", System.getProperty("user.home"));
        }
        // USB mode does the reverse and uses the working directory as home. Both run in order, so
        // with both flags on, user.dir becomes the home path H first and user.home is then set to
        // that same H.
        if (isUSB) {
            mIsUSBMode = isUSB;
            System.setProperty("user.home", System.getProperty("user.dir"));
        }
        // product id
        System.setProperty("2c8.product", "modeling-tool");

        // Needs the version name, and must exist before the extraction below uses its local
        // directory.
        appData = new AppData(getVersionName());

        ApplicationProperties.createProperties();
        new DefaultProfiles().loadDefaultProfiles();
        // A JVM accepts only one URL stream handler factory; a second call throws an Error, so
        // run() can succeed only once per process.
        URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());

        if (isUSB) {
            ApplicationProfileDudemeister.useUsbProfile();
        } else {
            ApplicationProfileDudemeister.initProfile();
        }

        // extract the bundled module jars into the local modules directory
        if (webStart) {
            File modulesDir = new File(appData.getLocal(), "modules");
            // Extraction happens only when the directory does not exist yet, so an existing
            // directory is never refilled, even if it is incomplete.
            if (!modulesDir.exists()) {
                modulesDir.mkdirs();
                CodeSource src = Application.class.getProtectionDomain().getCodeSource();
                if (src != null) {
                    URL jar = src.getLocation();
                    try (ZipInputStream zip = new ZipInputStream(jar.openStream())) {
                        ZipEntry ze = null;
                        List<String> moduleList = new ArrayList<>();
                        // Entry names are first collected from the code source's jar and then
                        // copied through the class loader. Only names starting with "modules" and
                        // ending in ".jar" qualify.
                        while ((ze = zip.getNextEntry()) != null) {
                            String entryName = ze.getName();
                            if (entryName.startsWith("modules") && entryName.endsWith(".jar")) {
                                moduleList.add(entryName);
                            }
                        }
                        for (String module : moduleList) {
                            InputStream is = Application.class.getResourceAsStream("/" + module);
                            // The target keeps only the part after the last '/', so
                            // "modules/a/b.jar" is written as modulesDir/b.jar and nested folders
                            // are flattened. Two entries with the same file name write to the same
                            // file.
                            FileUtil.copy(is, new File(modulesDir, module.substring(module.lastIndexOf('/') + 1)));
                        }
                    } catch (IOException ex) {
                        // An I/O failure is only logged; modules copied before it remain on disk.
                        Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        // Kept for the update dialogs that resolveInstalled shows later.
        langBundle = Babel.getInstance().getLanguageBundle();
        LoggZookeeper.init();

        if (isGUI) {
            installExceptionHandler();
        }

        // Default read timeout for the JDK's built-in network clients, in milliseconds (30
        // seconds). It is set before the proxy setup runs.
        System.setProperty("sun.net.client.defaultReadTimeout", "30000");
        new ProxySetup().run();

        // Publishes the version name and the GUI flag as system properties that other code can
        // read.
        System.setProperty("2c8.version", getVersionName());
        System.setProperty("2c8.gui", Boolean.toString(isGUI));
        // logs java and os information
        Logger.getLogger(Application.class.toString()).log(Level.INFO,
                "Java information:\n\tvendor: {0}\n\tversion: {1}",
                new Object[]{System.getProperty("java.vendor"),
                    System.getProperty("java.version")});
        Logger.getLogger(Application.class.toString()).log(Level.INFO,
                "Operating System information:\n\tname: {0}\n\tarchitecture: {1}\n\tversion: {2}",
                new Object[]{System.getProperty("os.name"),
                    System.getProperty("os.arch"),
                    System.getProperty("os.version")});


        // logs java vm options
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Each JVM input argument is logged on its own tab-indented line under one header.
        List<String> arguments = runtimeMXBean.getInputArguments();
        StringBuilder sb = new StringBuilder();
        sb.append("JVM arguments:");
        for (String arg : arguments) {
            sb.append("\n\t").append(arg);
        }
        Logger.getLogger(Application.class.toString()).log(Level.INFO, sb.toString());

        Logger.getLogger(Application.class.toString()).log(Level.INFO, "User home: {0}", System.getProperty("user.home"));

        Logger.getLogger(Application.class.toString()).log(Level.INFO, "User dir: {0}", System.getProperty("user.dir"));

        Logger.getLogger(Application.class.toString()).log(Level.INFO, "Initializing LAF...");
        // The look and feel is installed before any Swing component, such as the splash screen
        // below, is created.
        UISwingUtils.initLAF(ApplicationProfileDudemeister.instance().isInternationalFont());
        if (isGUI) {
            splash = new SplashScreen();
            splash.show();
        }
        setLocale();
        // fix wrong thread pool size
        SwingWorkerThreadPool.fixSwingWorkerThreadPoolSize();
        // The messenger flag from the active profile decides whether messaging starts with the
        // framework.
        ExtensionFramework.start(getVersionName(), ApplicationProfileDudemeister.instance().isUseMessenger());
        try {
            // If the required bundles never appear, the framework is closed before the failure is
            // rethrown, so startup aborts with it stopped.
            waitForBundlesToLoad();
        } catch (Exception ex) {
            ExtensionFramework.close();
            throw new RuntimeException(ex);
        }
        // The four trackers below wait, in this order, for the activation, data source factory,
        // store and connection factory services. Long.MAX_VALUE means each wait has no practical
        // time limit.
        ServiceTracker st = ExtensionFramework.createServiceTracker(Activation.class.getName());
        st.open();
        try {
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Waiting for activation...");
            st.waitForService(Long.MAX_VALUE);
            st.close();
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Activation found");
        } catch (InterruptedException ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            ExtensionFramework.close();
        }
        // A demo license switches to the demo profile, which receives the USB flag so it can
        // account for that mode.
        if (ExtensionFramework.getService(Activation.class).isDemoLicense()) {
            System.setProperty("2c8.demo-license", "true");
            ApplicationProfileDudemeister.useDemoProfile(mIsUSBMode);
        }
        st = ExtensionFramework.createServiceTracker(DataSourceFactory.class.getName());
        st.open();
        try {
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Waiting for data source factory...");
            st.waitForService(Long.MAX_VALUE);
            st.close();
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Data source factory found");
        } catch (InterruptedException ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            ExtensionFramework.close();
        }
        st = ExtensionFramework.createServiceTracker(MTStore.class.getName());
        st.open();
        try {
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Waiting for store...");
            st.waitForService(Long.MAX_VALUE);
            st.close();
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Store found");
        } catch (InterruptedException ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            ExtensionFramework.close();
        }
        st = ExtensionFramework.createServiceTracker(MTConnectionFactory.class.getName());
        st.open();
        try {
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Waiting for connection factory...");
            st.waitForService(Long.MAX_VALUE);
            st.close();
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Connection factory found");
        } catch (InterruptedException ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            ExtensionFramework.close();
        }
        // Needs the store, which the tracker above has waited for.
        RepositoryConfigurationDudemeister.init(ExtensionFramework.getStore());

        cont.run();
    }

    /**
     * Blocks until the icon URL scheme is usable and every expected module is installed, or throws
     * once the retries run out.
     */
    private static void waitForBundlesToLoad() {
        Logger.getLogger(Application.class.getName()).log(Level.INFO, "Waiting for bundles to load...");
        boolean urlOK = false;
        // the icon URL handler is only available once the bundles have registered it
        while (!urlOK) {
            try {
                // Building this URL throws MalformedURLException while no handler for the icon
                // scheme is registered. The loop retries every 100 ms with no upper limit.
                new URL("icon:16/test.png");
                urlOK = true;
            } catch (MalformedURLException ex) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
        // Twenty-four symbolic names compared against the lower-cased names of installed bundles.
        // Bundle names therefore match regardless of case, while these entries must stay lower
        // case.
        Set<String> expectedModules = new HashSet<>(Arrays.asList(new String[]{
            "actions",
            "activation",
            "core-models",
            "core-drawables",
            "renderer",
            "custom-publish",
            "validator",
            "html-publish",
            "model-tree",
            "drawable",
            "router",
            "xml-serializer",
            "mt-export",
            "mt-import",
            "mt-merge",
            "document-sidebar",
            "measurement",
            "content-selectors",
            "print-pdf",
            "browser",
            "document-editor",
            "modeling-tool-ui",
            "mt-properties-editor",
            "mt-data-sources"}));
        Set<String> missingModules = null;
        // Up to 24 attempts, sleeping i seconds after failed attempt i (1 s, 2 s, … 24 s), so it
        // gives up after about 300 seconds of sleep in total. Each attempt rebuilds the found and
        // missing sets from scratch.
        for (int i = 1; i <= 24; i++) {
            Set<String> foundModules = new HashSet<>();
            for (Bundle b : ExtensionFramework.getInstalledModules()) {
                foundModules.add(b.getSymbolicName().toLowerCase());
            }
            missingModules = new HashSet<>();
            for (String m : expectedModules) {
                if (!foundModules.contains(m)) {
                    missingModules.add(m);
                }
            }
            if (missingModules.isEmpty()) {
                Logger.getLogger(Application.class.getName()).log(Level.INFO, "All bundles are loaded");
                return;
            }
            try {
                Thread.sleep(i * 1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The message lists only the modules still missing on the last attempt.
        throw new RuntimeException("Can not start because the following modules didnt start: " + missingModules);
    }

    /**
     * Switches from the repository manager to the main frame for the workspace now current in the
     * store. The frame is built once and reused on later calls, while the status bar, sidebars and
     * pages are refreshed every time.
     */
    public static void startupRepository() {
        // The repository manager window is closed before the main frame is shown.
        RepositoryManager.instance().close();
        MTStore store = getStore();
        // Only the first call builds the frame, its modeling support, the object info panel, the
        // window listener and the language listener, so none of these are added twice.
        if (mainFrame == null) {
            mainFrame = new MainFrame(shell.getShellActions());
            // Closing the window goes through the listener below to closeWorkspace instead of
            // disposing the frame.
            mainFrame.setDefaultCloseOperation(MainFrame.DO_NOTHING_ON_CLOSE);
            shell.initModeling(mainFrame);

            Dimension treeDimension = new Dimension(150, 600);
            ObjectInfoManager.instance().init(treeDimension);

            determineFrameLocation();
            mainFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent aEvent) {
                    // Window close saves changes and returns to the repository manager instead of
                    // exiting.
                    closeWorkspace(true, false);
                }
            });
            // Only a change of the active language matters here: it repaints the main frame.
            // Additions, edits and removals are ignored.
            store.addLanguageListener(new MTLanguageListener() {
                @Override
                public void languageAdded(MTLanguage language) {
                }

                @Override
                public void languageEdited(MTLanguage language) {
                }

                @Override
                public void languageRemoved(MTLanguage language) {
                }

                @Override
                public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
                    if (mainFrame != null) {
                        getMainFrame().repaint();
                    }
                }
            });
            mainFrame.initAppearance();
        }
        // These run on every call, so each workspace opening refreshes the properties tab and
        // sidebars even when the frame is reused.
        mainFrame.installPropertiesTab();
        mainFrame.initializeSidebars();

        // The icon from a previous workspace is removed and disposed before a new one is created
        // for the current store and shell, so only one is ever shown.
        if (languageIcon != null) {
            getMainFrame().getStatusBar().removeIcon(languageIcon);
            languageIcon.dispose();
            languageIcon = null;
        }
        getMainFrame().getStatusBar().showIcon(languageIcon = new StatusLanguageIcon(store, shell));

        MTUser user = store.getCurrentUser();
        getMainFrame().getStatusBar().showText("current-user", user.getFullName());
        // The workspace title is appended unless it is exactly "Default": repository "Sales" with
        // workspace "Draft" shows "Sales - Draft", while with "Default" it shows just "Sales".
        String repo = store.getCurrentRepository().getTitle();
        String ws = store.getCurrentWorkspace().getTitle();
        if (!"Default".equals(ws)) {
            repo += " - " + ws;
        }
        getMainFrame().getStatusBar().showText("current-repo", repo);

        shell.setShellFrame(mainFrame);
        shell.setupMenuBar(mainFrame);
        mainFrame.setTitle("2c8 Modeling Tool");
        mainFrame.setLocationRelativeTo(null);
        mainFrame.setVisible(true);
        mIsTerminating = false;
        // Page restore runs last, once the frame is visible and the shell points at it.
        openPages();
    }

    public static boolean isUSBMode() {
        return mIsUSBMode;
    }

    public static boolean isWebStart() {
        return webStart;
    }

    public static boolean isTerminating() {
        return mIsTerminating;
    }

    /**
     * Releases the data source connection, the messaging service and the framework, each only if
     * present, and only when the framework was started.
     */
    public static void shutDownWithError() {
        try {
            if (ExtensionFramework.isStarted()) {
                MTConnection conn = getStore().getConnection();
                if (conn != null) {
                    conn.getDataSource().close();
                }
                MessageService messageService = ExtensionFramework.getService(MessageService.class);
                if (messageService != null) {
                    messageService.dispose();
                }
                ExtensionFramework.close();
            }
        } finally {
            // In a finally block, so the process exits with status 1 even if the cleanup above
            // throws.
            System.exit(1);
        }
    }

    /**
     * Synchronized so that two close requests do not run the save and close sequence at the same
     * time. When the frame is not shown, the only action is exiting through the repository manager
     * if exitApplication is true.
     */
    public static synchronized void closeWorkspace(boolean saveChanges, final boolean exitApplication) {
        if (getMainFrame() != null && getMainFrame().isVisible()) {
            // The return to the repository manager runs on a new thread because it calls
            // invokeAndWait and displayWaitCursor in blocking mode, and both must not run on the
            // event dispatch thread.
            final Thread exitThread = new Thread() {
                @Override
                public void run() {
                    returnToRepositoryManager(exitApplication);
                }
            };
            // remember the open models so the session can be restored
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    String models = "";
                    // Collects the UUID of every open modeling page as "uuid;uuid;", in binder
                    // order. openPages later uses each UUID's position in this list as its tab
                    // position.
                    if (ApplicationProfileDudemeister.instance().isSaveSession()) {
                        StringBuffer buffer = new StringBuffer();
                        for (Page p : mainFrame.getBinder().findAllPages()) {
                            if (p instanceof ModelingPage) {
                                String uuid = ((ModelingPage) p).getModelingModel().getModelData().getUUID();
                                buffer.append(uuid);
                                buffer.append(";");
                            }
                        }
                        models = buffer.toString();
                    }
                    // Written even when session saving is off, as an empty string, which clears
                    // any list saved in an earlier session.
                    getStore().getRepositoryConnection().setStringProperty("openedModelsUUID", models);
                }
            };
            // Runs synchronously on the event dispatch thread, so the UUID list is stored before
            // the pages are closed below.
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(swingRunner);
                } catch (InterruptedException | InvocationTargetException ex) {
                    Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            ((BinderImpl) getMainFrame().getBinder()).closeAllPages(saveChanges, new Runnable() {
                @Override
                public void run() {
                    // Started from the close callback, so the switch back happens only once
                    // closeAllPages invokes this runnable.
                    exitThread.start();
                }
            }, true, true);
        } else {
            if (exitApplication) {
                RepositoryManager.instance().exit();
            }
        }
    }

    /**
     * Runs on its own thread: it finds bundles that need an update, optionally installs and
     * updates extensions, and then lets resolveInstalled handle whatever is still out of date.
     */
    private static void checkForExtensionUpdates() {
        (new Thread() {
            @Override
            public void run() {
                try {
                    ExtensionComplianceChecker nsc = new ExtensionComplianceChecker();
                    List<Bundle> needsUpdate = nsc.checkAll();
                    List<Bundle> updated = new ArrayList<>();
                    AutoExtensionUpdater aeu = new AutoExtensionUpdater();

                    // The active profile decides whether extensions are installed automatically
                    // before the update check.
                    if (ApplicationProfileDudemeister.instance().isPluginAutoInstallExtensions()) {
                        aeu.install();
                    }

                    // The update check runs unless the property is explicitly false. Its default
                    // of true means the check is on unless configured otherwise.
                    if (ApplicationProperties.getBoolean("extension.update.auto", true)) {
                        Map<Extension, Extension.Version> extVer = aeu.check();

                        // An empty result means no updates are available: only the bundles found
                        // by the compliance check are handled, with nothing counted as updated. A
                        // null result skips both branches and reaches the same call after them.
                        if (extVer != null && extVer.isEmpty()) {
                            resolveInstalled(needsUpdate, updated);
                            return;
                        } else if (extVer != null && !extVer.isEmpty()) {
                            // Installing without asking happens only when this property is true;
                            // its default is false, so by default the dialog below is shown.
                            if (ApplicationProperties.getBoolean("extension.update.auto.install", false)) {
                                List<Extension> extensions = Arrays.asList(extVer.keySet().toArray(new Extension[]{}));
                                updated = aeu.update(extensions);

                                for (Bundle b : needsUpdate) {
                                    // If any bundle flagged by the compliance check is missing
                                    // from the updated list, hideAll is called once and the loop
                                    // stops.
                                    if (!updated.contains(b)) {
                                        aeu.hideAll();
                                        break;
                                    }
                                }
                            } else {
                                // The bundles the user updated through the dialog replace the
                                // empty list, so resolveInstalled skips them.
                                FoundUpdatesDialog fud = new FoundUpdatesDialog(null, extVer);
                                fud.setLocationRelativeTo(null);
                                fud.setVisible(true);
                                updated = fud.getUpdated();
                            }
                        }
                    }

                    resolveInstalled(needsUpdate, updated);

                } catch (Exception ex) {
                    // Any failure during the whole check is logged as a warning and not shown to
                    // the user.
                    Logger.getLogger(Application.class.getName()).log(Level.WARNING, "Could not install/update automatically", ex);
                }
            }
        }).start();
    }

    /**
     * Offers to repair bundles that are still out of date. Example: needsUpdate [A, B, C] and
     * updated [A] leave B and C. If B has an update and C does not, B is updated and C goes to
     * others. If B's update then fails, others becomes [C, B] and the user is asked whether to
     * uninstall both.
     */
    private static void resolveInstalled(List<Bundle> needsUpdate, List<Bundle> updated) throws ExtensionManagerException {
        ExtensionManager em = new ExtensionManager(ApplicationProfileDudemeister.instance().getPluginUpdateServer());

        // This modifies the caller's list in place.
        needsUpdate.removeAll(updated);
        if (!needsUpdate.isEmpty()) {
            int answer = JOptionPane.showConfirmDialog(null,
                    String.format(langBundle.
                    getString("At_least_one_of_the_extensions_are_out_of_date_and_can_not_be_started.Would_you_like_to_2c8_Modeling_Tool_to_try_to_resolve_the_problem?")),
                    langBundle.
                    getString("Extensions_out_of_date"),
                    JOptionPane.YES_NO_OPTION);

            if (answer == JOptionPane.YES_OPTION) {
                AutoExtensionUpdater aeu = new AutoExtensionUpdater();
                List<Extension> updateable = new ArrayList<>();
                List<Bundle> others = new ArrayList<>();

                for (Bundle b : needsUpdate) {
                    Extension ext = em.createExtensionFromBundle(b);
                    // Bundles with an update available on the configured server are updated; the
                    // rest are kept for the uninstall question.
                    if (em.hasUpdate(ext)) {
                        updateable.add(ext);
                    } else {
                        others.add(b);
                    }
                }

                List<Bundle> updatedSuccessfully = aeu.update(updateable);

                // Bundles that had an update but did not update successfully join others, skipping
                // any already there, so each appears only once.
                for (Bundle b : needsUpdate) {
                    if (!updatedSuccessfully.contains(b) && !others.contains(b)) {
                        others.add(b);
                    }
                }

                if (!others.isEmpty()) {
                    StringBuilder names = new StringBuilder();
                    for (Bundle b : others) {
                        Extension ext = em.createExtensionFromBundle(b);
                        // Each name goes on its own CRLF-separated line with a "  - " prefix, and
                        // a final CRLF closes the list before it is formatted into the message.
                        names.append("\r\n");
                        names.append("  - ").append(ext.getName());
                    }
                    names.append("\r\n");
                    int answer2 = JOptionPane.showConfirmDialog(null,
                            String.format(langBundle.getString("No_updates_could_be_found_for_the_following_extensions:_%s_Do_you_want_to_uninstall_these?"), names),
                            langBundle.
                            getString("No_suitable_updates_found"),
                            JOptionPane.YES_NO_OPTION);

                    if (answer2 == JOptionPane.YES_OPTION) {
                        for (Bundle b : others) {
                            // Uninstall uses the no-op InstallAdapter, so its progress callbacks
                            // are discarded.
                            em.uninstall(b, new InstallAdapter());
                        }
                    }
                }
            }
        }
    }

    private static void setLocale() {
        Babel.getInstance().setDefaultLocale();
    }

    /**
     * Called on a non-dispatch thread. It closes the store connection, clears the navigation bar,
     * and then leaves the switch back to the wait-cursor timer.
     */
    private static void returnToRepositoryManager(final boolean exit) {

        // Blocking, so the count is raised before the connection is closed.
        displayWaitCursor(true);
        try {
            getStore().getConnection().close();
            // The navigation bar is cleared on the event dispatch thread and waited for; this is
            // allowed because the method runs on exitThread.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    mainFrame.clearNavigationBar();
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
        } finally {

            // The switch back is deferred to the wait-cursor timer. When hideWaitCursor below
            // brings the count to zero it starts the timer, and at its next tick this listener
            // hides the main frame, exits or reopens the repository manager, and then removes
            // itself so it runs only once.
            ActionListener showRepository = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    mainFrame.setVisible(false);
                    if (exit) {
                        RepositoryManager.instance().exit();
                    } else {
                        RepositoryManager.instance().open(false);
                    }
                    shell.getShellActions().dispose();
                    shell.setShellFrame(RepositoryManager.instance());
                    hideWaitCursorTimer.removeActionListener(this);
                }
            };
            hideWaitCursorTimer.addActionListener(showRepository);

            // In the finally block, so the cursor is released and the switch is scheduled even if
            // closing the connection failed.
            hideWaitCursor();
        }
        // Properties are saved on this thread once the switch has been scheduled, which may be
        // before it has happened.
        ApplicationProperties.storeProperties();
    }

    /**
     * Retries the session models left in unopenedSessionModels every 5 seconds, and stops itself
     * once the map is null or empty.
     */
    private static Timer reopenSessionModelsTimer = new Timer(5000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {

            if (unopenedSessionModels != null && !unopenedSessionModels.isEmpty()) {
                Set<MTModelHeader> opened = new HashSet<>();
                for (MTModelHeader model : unopenedSessionModels.keySet()) {
                    // A model is opened only once its type is no longer reported as "Unknown model
                    // type" and the shell is in modeling state. Otherwise it stays in the map for
                    // the next tick.
                    if (!model.getType().getName().equalsIgnoreCase("Unknown model type") && shell.getState() == Shell.ShellState.MODELING) {
                        shell.openModelAt(model, unopenedSessionModels.get(model));
                        opened.add(model);
                    }
                }
                // Entries are removed after the loop rather than during it, because removing from
                // the map while iterating its key set would throw ConcurrentModificationException.
                for (MTModelHeader hasBeenOpened : opened) {
                    unopenedSessionModels.remove(hasBeenOpened);
                }
            } else {
                reopenSessionModelsTimer.stop();
            }
        }
    });

    /**
     * Opens the workspace start page and then restores the model tabs saved by closeWorkspace,
     * with the slow store query done in the background.
     */
    private static void openPages() {
        Binder binder = ExtensionFramework.getService(Binder.class);
        // The start page takes slot 0, which is why restored models are placed one position
        // further on.
        binder.openPageAt(new WorkspaceStartPage(shell.getShellActions(), binder), 0);
        // An initial delay of 0 makes the first tick come at once when done() restarts the timer.
        // Stopping it here ends any retry loop left from an earlier workspace.
        reopenSessionModelsTimer.setInitialDelay(0);
        reopenSessionModelsTimer.stop();

        // If this property was never written, null skips the restore entirely.
        String modelString = getStore().getRepositoryConnection().getStringProperty("openedModelsUUID");

        if (modelString != null) {
            // open session models
            final List<String> uuidStrings = Collections.synchronizedList(new ArrayList<String>());

            // Pieces that are not valid UUIDs are silently dropped. For example, "a;b;" splits
            // into two pieces, since split discards trailing empty strings, and a blank property
            // leaves nothing to restore.
            for (String s : modelString.split(";")) {
                try {
                    UUID.fromString(s);
                    uuidStrings.add(s);
                } catch (IllegalArgumentException e) {
                }
            }
            SwingWorker<Void, MTModelHeader> tabRestore = new SwingWorker<Void, MTModelHeader>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Runs off the event dispatch thread, so the query for the saved UUIDs does
                    // not block the UI.
                    MTIterator<MTModelHeader> it = ExtensionFramework.getStore().getCurrentWorkspace().findModelHeadersByUUID(uuidStrings);
                    // A fresh map is created for each restore. This worker fills it and the timer
                    // reads it on the event dispatch thread, hence the synchronized wrapper.
                    unopenedSessionModels = Collections.synchronizedMap(new HashMap<MTModelHeader, Integer>());
                    while (it.hasNext()) {
                        MTModelHeader model = it.next();
                        if (!model.getType().getName().equalsIgnoreCase("Unknown model type")) {
                            publish(model);
                        } else {
                            // Models whose type is still unknown are kept with their index in the
                            // saved list, for the timer to retry.
                            unopenedSessionModels.put(model, uuidStrings.indexOf(model.getUUID()));
                        }
                    }
                    return null;
                }

                @Override
                protected void process(List<MTModelHeader> chunks) {
                    for (MTModelHeader header : chunks) {
                        if (header != null) {
                            shell.openModelAt(header, uuidStrings.indexOf(header.getUUID()) + 1);
                        }
                    }
                }

                @Override
                protected void done() {
                    // Started only after the query has finished, so the timer sees the complete
                    // map of models left unopened.
                    reopenSessionModelsTimer.restart();
                }
            };
            tabRestore.execute();
        }
    }

    /**
     * Routes uncaught exceptions to one handler instance: as the default for every thread, for the
     * current thread, and through the AWT exception-handler system property by class name.
     */
    private static void installExceptionHandler() {
        System.setProperty("sun.awt.exception.handler", CustomUncaughtExceptionHandler.class.getCanonicalName());
        CustomUncaughtExceptionHandler handler = new CustomUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        Thread.currentThread().setUncaughtExceptionHandler(handler);
    }

    /**
     * Centers the frame on the primary screen at its current size. Example: a 1920x1080 screen and
     * a 1200x800 frame give x = 360 and y = 140.
     */
    private static void determineFrameLocation() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = mainFrame.getWidth();
        int height = mainFrame.getHeight();
        int x = (screenSize.width - width) / 2;
        int y = (screenSize.height - height) / 2;
        mainFrame.setBounds(x, y, width, height);
    }
    /**
     * Keeps the current status-bar language icon so that startupRepository can remove and dispose
     * it before showing a new one.
     */
    private static StatusLanguageIcon languageIcon;

    /**
     * Callback whose methods all do nothing, used where install progress does not need to be
     * reported, such as the uninstalls in resolveInstalled.
     */
    private static class InstallAdapter implements InstallCallback {

        @Override
        public void extensionDownloading(Extension ex, long bytesRead, long totalBytes) {
        }

        @Override
        public void extensionDownloaded(Extension ex, File bundleJarFile) {
        }

        @Override
        public void extensionBackuped(Extension ex, File backupPath) {
        }

        @Override
        public void extensionUpdated(Extension ex, File bundleJarFile) {
        }

        @Override
        public void extensionInstalled(Extension ex, File bundleJarFile) {
        }

        @Override
        public void extensionUninstalled(Extension ex) {
        }
    }
}
