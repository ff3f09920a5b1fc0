/*
 * A ServiceTracker subclass the framework calls back as ModelExtension services appear or
 * disappear. An arrival is only logged, with the extension's UUID and its type names. A departure
 * is logged and the service is released. Then, unless the application is terminating or the
 * extension had no model types, a warning is queued to the event dispatch thread. The warning is
 * shown only if the main frame exists and is visible, and its text comes from a format string in
 * langBundle filled with the comma-joined type names.
 */
package se.pelrabex.mt.osgi;

import galvovan.Application;
import galvovan.gui.MainFrame;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

/**
 * Follows the model extensions (modeling methods) as they come and go. It logs each one, and when
 * one goes away while a repository is open, tells the user that models of its types can no
 * longer be opened. It starts tracking when it is created.
 */
public class ModelExtensionTracker extends ServiceTracker<ModelExtension, ModelExtension> {

    private final ResourceBundle langBundle;

    public ModelExtensionTracker(BundleContext context, ResourceBundle langBundle) {
        super(context, ModelExtension.class, null);
        this.langBundle = langBundle;
        // Tracking starts here, so callers never call open. addingService may already run for
        // extensions registered earlier, before the constructor returns.
        open();
    }

    @Override
    public ModelExtension addingService(ServiceReference<ModelExtension> reference) {
        ModelExtension extension = super.addingService(reference);
        // super.addingService can return null when the framework no longer has the service. Null
        // is then returned without logging, and the tracker does not track it.
        if (extension != null) {
            Logger.getLogger(ModelExtensionTracker.class.getName()).log(Level.INFO,
                    "Model extension available: {0} ({1})",
                    new Object[]{extension.getUUID(), typeNames(extension)});
        }
        return extension;
    }

    @Override
    public void removedService(ServiceReference<ModelExtension> reference, ModelExtension extension) {
        Logger.getLogger(ModelExtensionTracker.class.getName()).log(Level.INFO,
                "Model extension removed: {0}", extension.getUUID());
        // Final so the queued Runnable can capture it. An empty string, from an extension with no
        // model types, skips the dialog below.
        final String types = typeNames(extension);
        super.removedService(reference, extension);
        if (Application.isTerminating() || types.isEmpty()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainFrame frame = Application.getMainFrame();
                // Only a user working in an open repository is told; the repository manager
                // shows no models.
                if (frame != null && frame.isVisible()) {
                    JOptionPane.showMessageDialog(frame,
                            String.format(langBundle.getString("ModelExtensionTracker.removed"), types),
                            langBundle.getString("Missing_Extension"),
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        });
    }

    private static String typeNames(ModelExtension extension) {
        StringBuilder names = new StringBuilder();
        // Example: types named A and B give "A, B", and an extension with no types gives an empty
        // string.
        for (ModelType type : extension.getModelTypes()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(type.getName());
        }
        return names.toString();
    }
}
