/*
 * Puts off the subclass's loadChildren until the first getChildren call, then keeps the result as
 * a read-only snapshot that later calls return unchanged.
 */
package se.pelrabex.extensions.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * A titled {@link ModelingActionGroup} whose actions are loaded only when its submenu is first
 * opened, because finding them takes a store query. Menus load it off the event dispatch thread.
 */
public abstract class LazyModelingActionGroup extends ModelingActionGroup {

    /**
     * Null until a load succeeds; it is guarded by the object's lock through the synchronized
     * getChildren.
     */
    private List<ModelingAction> loaded;

    /**
     * @param title the submenu's title
     * @param icon the submenu's icon, or null
     * @param enabled whether the group can be opened
     */
    public LazyModelingActionGroup(String title, Icon icon, boolean enabled) {
        super(title, icon, enabled);
    }

    /**
     * Finds the actions of the group; called once, by the first {@link #getChildren()}.
     */
    protected abstract List<ModelingAction> loadChildren() throws Exception;

    /**
     * Returns the loaded actions, loading them on the first call. A failed load is thrown as an
     * unchecked exception and tried again on the next call.
     */
    @Override
    public synchronized List<ModelingAction> getChildren() {
        if (loaded == null) {
            try {
                // Copies the loaded list, so later changes the subclass makes to it do not reach
                // the group; nothing is stored if loadChildren throws.
                loaded = Collections.unmodifiableList(new ArrayList<>(loadChildren()));
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                // Checked exceptions are wrapped because getChildren overrides a method that
                // declares none.
                throw new IllegalStateException(ex);
            }
        }
        return loaded;
    }
}
