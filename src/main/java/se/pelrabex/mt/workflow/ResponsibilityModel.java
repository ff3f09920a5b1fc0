/*
 * Table model whose rows are workspace models and whose columns are users; each cell shows whether
 * the user is maintainer, reviewer, both or neither of that model. allModels keeps every model
 * supplied, while currentModels is the subset left by filter, and every row index refers to
 * currentModels. setResponsibility changes the model in memory, saves it on a SwingWorker and
 * restores the previous values if saving fails. Listeners held in an EventListenerList receive
 * cell or whole-table events. Cell, row and column content reaches the renderer as Classifier hash
 * strings such as "maintainer", "disabled-reviewer" or "locked".
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.mt.ui.table.Classifier;
import se.pelrabex.mt.ui.table.WebTableModel;
import se.pelrabex.mt.ui.table.WebTableModelEvent;
import se.pelrabex.mt.ui.table.WebTableModelListener;

public class ResponsibilityModel implements WebTableModel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Computed per cell from the model's reviewer and maintainer set by getResponsibility; nothing
     * stores it.
     */
    public enum Responsibility {
        NONE, MAINTAINER, REVIEWER, MAINTAINER_AND_REVIEWER;
    }

    public interface Entry extends Classifier {

        /**
         * The related model
         */
        MTModel getModel();

        /**
         * The related user
         */
        MTUserHeader getUser();

    }

    /**
     * Optional: when null, every save failure is rethrown from the worker's done().
     */
    private MTRemoteChangeHandler errorHandler;
    private final boolean editable;
    private final EventListenerList listeners;
    /**
     * Every known model; currentModels is the visible subset and is reassigned by filter, so it is
     * not final.
     */
    private final List<MTModel> allModels;
    private final List<MTUserHeader> users;
    private List<MTModel> currentModels;

    public ResponsibilityModel(boolean editable) {
        this.editable = editable;
        listeners = new EventListenerList();
        allModels = new ArrayList<>();
        currentModels = new ArrayList<>();
        users = new ArrayList<>();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setErrorHandler(MTRemoteChangeHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Row indexes currentModels, so filtered-out models cannot be reached; column indexes users.
     */
    public Responsibility getResponsibility(int rowIndex, int columnIndex) {
        MTModel model = currentModels.get(rowIndex);
        MTUserHeader user = users.get(columnIndex);
        return getResponsibility(model, user);
    }

    /**
     * The change is applied in memory first so the table shows it at once; saving then runs off
     * the event thread.
     */
    public void setResponsibility(int rowIndex, int columnIndex, Responsibility responsibility) {
        if (!isEditable()) {
            return;
        }
        MTModel model = currentModels.get(rowIndex);
        MTUserHeader user = users.get(columnIndex);
        Runnable reverter = setResponsibility(model, user, responsibility);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                model.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    try {
                        get();
                    } catch (ExecutionException | InterruptedException ex) {
                        // Any failure restores the old maintainers and reviewer. Only an
                        // MTRemoteChangeException goes to the handler, and only when one is set;
                        // anything else is rethrown wrapped.
                        reverter.run();
                        if (errorHandler == null
                                || !(ex.getCause() instanceof MTRemoteChangeException)) {
                            throw new RuntimeException(ex);
                        }
                        errorHandler.remoteChangeException((MTRemoteChangeException) ex.getCause());
                    }
                } finally {
                    // The whole row is refreshed because one model has a single reviewer: if U1
                    // reviews and U2 is set to REVIEWER, U1's cell changes from REVIEWER to NONE
                    // too.
                    for (int column = 0; column < getColumnCount(); column++) {
                        fireTableCellUpdated(rowIndex, column);
                    }
                }
            }

        }.execute();

    }

    /**
     * Both model lists get the same content, which also clears any active filter; users are
     * replaced and the whole table is redrawn.
     */
    public void refresh(List<MTModel> models, List<MTUserHeader> users) {
        allModels.clear();
        allModels.addAll(models);
        currentModels.clear();
        currentModels.addAll(models);
        this.users.clear();
        this.users.addAll(users);
        fireTableDataChanged();
    }

    /**
     * Matches by UUID rather than identity, so a newer revision object replaces the held one in
     * both lists. An event is fired only if the model is currently visible.
     */
    public void revisionChanged(MTModel model) {

        /**
         * Update potentially visible, ie. not filtered out, model
         */
        IntStream.range(0, currentModels.size())
                .filter(i -> currentModels.get(i).getUUID().equals(model.getUUID()))
                .findAny()
                .ifPresent(i -> {
                    currentModels.set(i, model);
                    fireTableDataChanged();
                });
        /**
         * Update all models
         */
        IntStream.range(0, allModels.size())
                .filter(i -> allModels.get(i).getUUID().equals(model.getUUID()))
                .findAny()
                .ifPresent(i -> allModels.set(i, model));

    }

    /**
     * Removed from both lists by UUID; listeners hear of it only when the model was visible.
     */
    public void modelRemoved(String modelUUID) {
        allModels.stream().filter(m -> m.getUUID().equals(modelUUID))
                .findAny()
                .ifPresent(m -> allModels.remove(m));
        currentModels.stream().filter(m -> m.getUUID().equals(modelUUID))
                .findAny()
                .ifPresent(m -> {
                    currentModels.remove(m);
                    fireTableDataChanged();
                });
    }

    public void modelAdded(MTModel model) {
        // Equal list sizes are taken to mean no filter is active. With 10 models and 4 visible, a
        // new model goes into allModels only and appears after filter(null) or refresh.
        boolean unfiltered = allModels.size() == currentModels.size();
        allModels.add(model);
        // Kept ordered by title, ignoring case, so rows stay alphabetical after an addition.
        Collections.sort(allModels, (m1, m2) -> m1.getTitle().compareToIgnoreCase(m2.getTitle()));
        if (unfiltered) {
            currentModels.add(model);
            Collections.sort(currentModels, (m1, m2) -> m1.getTitle().compareToIgnoreCase(m2.getTitle()));
            fireTableDataChanged();
        }
    }

    public MTModel getModel(int row) {
        return currentModels.get(row);
    }

    @Override
    public void addWebTableModelListener(WebTableModelListener l) {
        listeners.add(WebTableModelListener.class, l);
    }

    @Override
    public void removeWebTableModelListener(WebTableModelListener l) {
        listeners.remove(WebTableModelListener.class, l);
    }

    @Override
    public int getRowCount() {
        return currentModels.size();
    }

    @Override
    public int getColumnCount() {
        return users.size();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Cells of a revision-locked model are read-only even when the whole model is editable.
        return isEditable() && !currentModels.get(rowIndex).isRevisionLocked();
    }

    @Override
    public Classifier getColumnClassifier(int column) {
        // Every column has the same "user" classifier, which the renderer turns into the user
        // icon.
        return () -> "user";
    }

    @Override
    public String getColumnTitle(int column) {
        return users.get(column).getFullName();
    }

    @Override
    public Classifier getRowClassifier(int row) {
        MTModelHeader model = currentModels.get(row);
        // A locked model shows "locked"; any other shows its type ID, which the renderer resolves
        // as a model-type icon.
        return () -> model.isRevisionLocked() ? "locked" : model.getTypeID();
    }

    @Override
    public String getRowTitle(int row) {
        return currentModels.get(row).getTitle();
    }

    @Override
    public List<Classifier> getValuesAt(int row, int column) {
        MTModel model = currentModels.get(row);
        MTUserHeader user = users.get(column);
        Responsibility value = getResponsibility(model, user);
        // Non-editable cells get the "disabled-" variants so the renderer can grey them out.
        boolean editable = isCellEditable(row, column);
        Classifier reviewer = () -> editable ? "reviewer" : "disabled-reviewer";
        Classifier maintainer = () -> editable ? "maintainer" : "disabled-maintainer";
        Classifier both = () -> editable ? "maintainer-reviewer" : "disabled-maintainer-reviewer";
        switch (value) {
            case REVIEWER:
                return Arrays.asList(new Classifier[]{reviewer});
            case MAINTAINER:
                return Arrays.asList(new Classifier[]{maintainer});
            case MAINTAINER_AND_REVIEWER:
                return Arrays.asList(new Classifier[]{both});
            // NONE yields an empty list, leaving the cell blank.
            default:
                return Arrays.asList();
        }
    }

    @Override
    public StringSelection toStringSelection() {
        StringBuilder sb = new StringBuilder();
        sb.append("\t");
        for (int column = 0; column < getColumnCount(); column++) {
            sb.append(getColumnTitle(column));
            if (column < getColumnCount() - 1) {
                sb.append("\t");
            }
        }
        sb.append("\n");

        for (int row = 0; row < getRowCount(); row++) {
            sb.append(getRowTitle(row));
            if (getColumnCount() > 0) {
                sb.append("\t");
            }
            for (int column = 0; column < getColumnCount(); column++) {
                Responsibility r = getResponsibility(row, column);
                String mText = langBundle.getString("ResponsibilityView.maintainer");
                String rText = langBundle.getString("ResponsibilityView.reviewer");
                // NONE appends nothing, leaving an empty field between the tabs.
                switch (r) {
                    case REVIEWER:
                        sb.append(rText);
                        break;
                    case MAINTAINER:
                        sb.append(mText);
                        break;
                    case MAINTAINER_AND_REVIEWER:
                        sb.append(mText).append(" / ").append(rText);
                        break;
                }
                if (column < getColumnCount() - 1) {
                    sb.append("\t");
                }
            }
            sb.append("\n");
        }
        return new StringSelection(sb.toString());
    }

    private Responsibility getResponsibility(MTModel model, MTUserHeader user) {
        // The user object is compared against the reviewer, so a model without a reviewer gives
        // false.
        boolean reviewer = user.equals(model.getReviewer());
        boolean maintainer = model.getMaintainers().contains(user);

        if (reviewer) {
            return maintainer ? Responsibility.MAINTAINER_AND_REVIEWER : Responsibility.REVIEWER;
        }

        if (maintainer) {
            return Responsibility.MAINTAINER;
        }

        return Responsibility.NONE;
    }

    private Runnable setResponsibility(MTModel model, MTUserHeader user, Responsibility value) {
        // Old values are copied before any change so the returned reverter can restore them after
        // a failed save.
        Set<MTUserHeader> oldMaintainers = new HashSet<>(model.getMaintainers());
        MTUserHeader oldReviewer = model.getReviewer();

        /**
         * Return method to revert changes
         */
        Runnable reverter = () -> {
            model.setMaintainers(oldMaintainers);
            model.setReviewer(oldReviewer);
        };

        boolean reviewer = (value == Responsibility.REVIEWER
                || value == Responsibility.MAINTAINER_AND_REVIEWER);

        if (reviewer) {
            model.setReviewer(user);
        } else {
            // A non-reviewer value clears the reviewer only when this user holds the role; another
            // user's review stays.
            if (user.equals(model.getReviewer())) {
                model.setReviewer(null);
            }
        }

        boolean maintainer = value == Responsibility.MAINTAINER
                || value == Responsibility.MAINTAINER_AND_REVIEWER;

        // A fresh set is built and passed back through setMaintainers rather than changing the
        // model's own set in place.
        Set<MTUserHeader> newUsers = new HashSet<>(model.getMaintainers());
        if (maintainer) {
            newUsers.add(user);
        } else {
            newUsers.remove(user);
        }
        model.setMaintainers(newUsers);

        return reverter;
    }

    private void fireTableCellUpdated(int row, int column) {
        WebTableModelEvent evt = new WebTableModelEvent(this, row, column);
        for (WebTableModelListener l : listeners.getListeners(WebTableModelListener.class)) {
            l.tableChanged(evt);
        }
    }

    private void fireTableDataChanged() {
        // Used for every change that adds, removes, reorders or replaces rows, as opposed to the
        // single-cell event above.
        WebTableModelEvent evt = new WebTableModelEvent(this, 0);
        for (WebTableModelListener l : listeners.getListeners(WebTableModelListener.class)) {
            l.tableChanged(evt);
        }
    }

    /**
     * A null result restores every model; otherwise only models whose ID appears in the result's
     * MTModelHeader IDs stay, in allModels order.
     */
    public void filter(MTQueryResult result) {
        if (result == null) {
            currentModels = new ArrayList<>(allModels);
            fireTableDataChanged();
        } else {
            List<Long> ids = result.getIDs(MTModelHeader.class);
            currentModels = allModels.stream().filter(m -> ids.contains(m.getID())).collect(Collectors.toList());
            fireTableDataChanged();
        }
    }

}
