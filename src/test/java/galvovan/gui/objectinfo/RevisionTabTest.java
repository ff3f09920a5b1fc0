/*
 * Drives the revision tab of the object info panel as a user would. The test builds a Derby-backed
 * store with one saved model and shows a RevisionTab on the event thread. For each link, follow
 * waits for its label, fires a mouse release on it, types a message in the RevisionOperationDialog
 * that opens and presses OK. The model's revision number, its log messages and a revert that adds
 * a new revision are then checked. Each test gets its own Felix framework and settings folder.
 */
package galvovan.gui.objectinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import galvovan.language.Babel;
import galvovan.revision.gui.RevisionOperationDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;

/**
 * The revision section of the object info panel on a model of a local repository: its links lock
 * the revision, create a new one and add a message, each with the text typed in the revision
 * dialog, and the model goes back to an earlier revision as a new one.
 */
@Timeout(60)
class RevisionTabTest {

    private static final ResourceBundle LANG = Babel.getInstance().getLanguageBundle();

    @TempDir
    Path folder;

    private Framework framework;
    private MTLocalRepositoryConnection conn;

    @BeforeEach
    void setUp() throws Exception {
        // Points the settings at JUnit's temporary folder before the framework starts, so no real
        // settings are read or written.
        System.setProperty("2c8.appdata.settings", folder.toString());
        framework = ExtensionFrameworkForTests.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
        // Closes the repository first, then stops the framework and deletes its storage.
        ExtensionFrameworkForTests.stop(framework);
    }

    @Test
    void theLinksLockAndCreateRevisionsWithTheirMessages() throws Exception {
        CoreModelExtension core = new CoreModelExtension();
        DerbyStore store = StoreForTests.store(core);
        conn = StoreForTests.openRepository(store, folder);
        // Registers the store as an MTStore service in this test's framework.
        framework.getBundleContext().registerService(MTStore.class, store, null);
        MTCompleteModel model = store.getCurrentWorkspace().createModel(core.getModelTypes().get(0),
                UUID.randomUUID().toString());
        model.save();

        AtomicReference<RevisionTab> tab = new AtomicReference<>();
        // Swing components are built on the event thread, and invokeAndWait makes sure the tab
        // exists before follow looks for links in it.
        SwingUtilities.invokeAndWait(() -> {
            ObjectInfoModel info = new ObjectInfoModel(store, Executors.newSingleThreadExecutor());
            info.loadDataObject(model, Collections.<OrderedObjectTabType.TabType>emptyList(), true);
            tab.set(new RevisionTab(info));
            tab.get().updateInfo(null, 0);
        });
        // Each follow returns only after its dialog has closed, so the three operations run in
        // order and the log order can be checked.
        follow(tab.get(), LANG.getString("[Lock_revision]"), "Approved");
        follow(tab.get(), LANG.getString("[Create_new_revision]"), "Second round");
        follow(tab.get(), LANG.getString("New_message"), "Reviewed");

        assertEquals(2, model.getRevision());
        assertEquals(List.of("Approved", "Second round", "Reviewed"), model.getRevisionLog().stream()
                .map(MTRevisionLogEntry::getMessage).collect(Collectors.toList()));
        // The revert starts from the first revision the model reports and adds a new revision:
        // revision 3, whose parent is revision 1.
        MTRevisionInfo first = model.findRevisions().get(0);
        model.revertToRevision(first).performOperation("Back");
        assertEquals(3, model.getRevision());
        assertEquals(1, model.findRevisions().get(2).getParentRevision());
    }

    /**
     * Clicks the link with the text, types the message in the revision dialog it opens and
     * confirms it, then waits until the dialog has done the operation.
     */
    private static void follow(RevisionTab tab, String link, String message) throws Exception {
        AtomicReference<JLabel> label = new AtomicReference<>();
        // Polls for the label up to 100 times with 50 ms pauses, about 5 seconds, because the tab
        // may add its links later. Each look runs on the event thread.
        for (int i = 0; i < 100 && label.get() == null; i++) {
            SwingUtilities.invokeAndWait(() -> label.set(find(tab, JLabel.class, link)));
            Thread.sleep(50);
        }
        assertNotNull(label.get(), link);
        // invokeLater, so this thread does not wait for the click handler, which may not return
        // while the dialog it opens is showing.
        SwingUtilities.invokeLater(() -> {
            for (MouseListener l : label.get().getMouseListeners()) {
                // Calls the listeners directly with a synthetic release of click count 1, instead
                // of posting an event through the event queue.
                l.mouseReleased(new MouseEvent(label.get(), MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
            }
        });
        RevisionOperationDialog dialog = null;
        // Waits up to 200 × 50 ms, about 10 seconds, for a showing RevisionOperationDialog among
        // all the application's windows.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            dialog = (RevisionOperationDialog) Stream.of(Window.getWindows())
                    .filter(w -> w instanceof RevisionOperationDialog && w.isShowing()).findFirst().orElse(null);
        }
        assertNotNull(dialog, "the revision dialog of " + link);
        RevisionOperationDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            // The message goes into the first JTextArea found in the dialog, and OK is found by
            // its localized text.
            find(shown, JTextArea.class, null).setText(message);
            find(shown, AbstractButton.class, LANG.getString("Ok")).doClick();
        });
        // Waits up to about 10 seconds for the dialog to be disposed; if it stays open, the method
        // returns without failing.
        for (int i = 0; i < 200 && shown.isDisplayable(); i++) {
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(c instanceof JLabel ? ((JLabel) c).getText()
                    : ((AbstractButton) c).getText()))) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
