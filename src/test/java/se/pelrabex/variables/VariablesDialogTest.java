/*
 * Opens the variables dialog on a variable stored in a local repository, changes its key in the
 * dialog's table and presses OK, then checks that the key changed while the type stayed. The
 * dialog is built and driven on the Swing event thread with invokeAndWait. The test thread polls
 * to wait first for the table to fill and then for the dialog to close. The find helper locates
 * the table and the OK button by searching the dialog's component tree.
 */
package se.pelrabex.variables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galvovan.language.Babel;
import galvovan.url.CustomURLStreamHandlerFactory;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;

/**
 * The variables dialog on a local repository: a key changed in its table and stored with OK.
 */
class VariablesDialogTest {

    @TempDir
    Path folder;

    @Test
    void aVariableWhoseKeyIsChangedKeepsItsKind() throws Exception {
        // The dialog's icons are icon: URLs, whose handler the application installs at start.
        try {
            // The JVM accepts a URL stream handler factory once, and a second call throws an
            // Error, which is caught.
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
        } catch (Error alreadyInstalled) {
            // Another test of this run installed it.
        }
        DerbyStore store = StoreForTests.store(new CoreModelExtension());
        MTLocalRepositoryConnection conn = StoreForTests.openRepository(store, folder);
        try {
            MTRepository repository = store.getCurrentRepository();
            // The first argument is the type and the second the key, as the assertions below read
            // them back.
            repository.createVariable("mtServerRoot", "share").save();
            // A one-element array, so the lambda on the event thread can hand the dialog back.
            VariablesDialog[] dialog = new VariablesDialog[1];
            SwingUtilities.invokeAndWait(() -> dialog[0] = new VariablesDialog(null, repository));
            JTable table = find(dialog[0], JTable.class, null);
            // The OK button is found by its text in the current language bundle.
            AbstractButton ok = find(dialog[0], AbstractButton.class, Babel.getInstance().getLanguageBundle().getString("Ok"));
            // Waits for the first row for at most 250 × 20 ms, that is 5 seconds.
            for (int i = 0; i < 250 && table.getRowCount() == 0; i++) {
                Thread.sleep(20);
            }
            SwingUtilities.invokeAndWait(() -> {
                // Column 0 of row 0 holds the key, and OK stores the change.
                table.setValueAt("share2", 0, 0);
                ok.doClick();
            });
            // Waits, again for at most 5 seconds, until the dialog is no longer displayable.
            for (int i = 0; i < 250 && dialog[0].isDisplayable(); i++) {
                Thread.sleep(20);
            }

            List<MTVariable> variables = repository.findVariables(null);
            assertEquals("share2", variables.get(0).getKey());
            assertEquals("mtServerRoot", variables.get(0).getType());
        } finally {
            // Closes the repository even when an assertion fails.
            conn.close();
        }
    }

    /**
     * @return the first component of the type, and of the text if one is given, under the container
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        // Searches depth first, checking each child before its own children, and returns null when
        // nothing matches.
        for (Component child : container.getComponents()) {
            // When a text is given the child is cast to AbstractButton, so a text may only be
            // passed with a button type.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
