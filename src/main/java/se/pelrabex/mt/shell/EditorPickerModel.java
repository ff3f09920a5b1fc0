/*
 * Holds the current list of editor factories and answers which of them support an object in a
 * context, in list order. Remembered choices are stored as factory class names in one
 * configuration under PID, one property per object class and context. They are read and written
 * only while a configuration admin is set, and the methods that read or replace the list or the
 * admin directly are synchronized, so the setters may be called from other threads.
 */
package se.pelrabex.mt.shell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * The editor factories the shell knows, and the user's remembered choice of factory for a kind of
 * object and context, kept in the configuration admin when there is one.
 */
public class EditorPickerModel {

    /**
     * The configuration that holds the remembered choices, keyed by object class and context.
     */
    static final String PID = "se.pelrabex.mt.shell.EditorPicker";

    /**
     * Replaced as a whole by setEditorFactories, each time with a fresh copy, so later changes to
     * the caller's collection do not reach it.
     */
    private List<EditorFactory> factories;
    /**
     * Null until set; while it is null nothing is remembered or recalled.
     */
    private ConfigurationAdmin configurationAdmin;

    public EditorPickerModel(List<EditorFactory> factories) {
        this.factories = new ArrayList<>(factories);
    }

    public synchronized void setEditorFactories(Collection<EditorFactory> factories) {
        this.factories = new ArrayList<>(factories);
    }

    public synchronized void setConfigurationAdmin(ConfigurationAdmin admin) {
        this.configurationAdmin = admin;
    }

    /**
     * @return the factories that can edit the object in the context, in service order
     */
    public synchronized List<EditorFactory> getSupportingFactories(Object object, String requestedContext) {
        List<EditorFactory> result = new ArrayList<>();
        for (EditorFactory factory : factories) {
            EditSupport support = factory.getSupport(object, requestedContext);
            // A factory counts only if it returns a support object that reports supporting; a null
            // support counts as no.
            if (support != null && support.isSupporting()) {
                result.add(factory);
            }
        }
        return result;
    }

    /**
     * @return whether some factory can edit the object in the context
     */
    public boolean hasSupport(Object object, String requestedContext) {
        return !getSupportingFactories(object, requestedContext).isEmpty();
    }

    /**
     * @return the factory the user chose to always use for such objects in this context, if it is
     *         among the candidates; otherwise null
     */
    public synchronized EditorFactory getRememberedFactory(Object object, String requestedContext,
            List<EditorFactory> candidates) {
        if (configurationAdmin == null) {
            return null;
        }
        try {
            Configuration config = configurationAdmin.getConfiguration(PID, null);
            Dictionary<String, Object> props = config.getProperties();
            if (props == null) {
                return null;
            }
            // A missing key gives null, which matches no class name, so the method falls through
            // to null.
            Object className = props.get(key(object, requestedContext));
            for (EditorFactory factory : candidates) {
                // Matching is by class name, so a choice still applies to new instances of the
                // factory class. If the remembered class is not among the candidates, the null
                // result lets the caller ask again.
                if (factory.getClass().getName().equals(className)) {
                    return factory;
                }
            }
        } catch (IOException ex) {
            // A configuration that cannot be read is logged and treated as having no remembered
            // choice.
            Logger.getLogger(EditorPickerModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Remembers the factory for such objects in this context; without a configuration admin
     * nothing is kept.
     */
    public synchronized void rememberFactory(Object object, String requestedContext, EditorFactory factory) {
        if (configurationAdmin == null) {
            return;
        }
        try {
            Configuration config = configurationAdmin.getConfiguration(PID, null);
            Dictionary<String, Object> props = config.getProperties();
            // A configuration that was never updated has no properties, so a new table starts it.
            if (props == null) {
                props = new Hashtable<>();
            }
            props.put(key(object, requestedContext), factory.getClass().getName());
            // All properties are written back, so earlier choices are kept and a choice for the
            // same key is overwritten.
            config.update(props);
        } catch (IOException ex) {
            Logger.getLogger(EditorPickerModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static String key(Object object, String requestedContext) {
        // e.g. an object of class a.B with context "edit" gives "a.B/edit"; a null context gives
        // "a.B/", the same key as an empty one.
        return object.getClass().getName() + "/" + (requestedContext == null ? "" : requestedContext);
    }
}
