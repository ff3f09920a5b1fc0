/*
 * Callback interface through which ListEditorModel reports a filter added after another, or a
 * filter removed.
 */
package se.pelrabex.list.gui;

import java.util.EventListener;

public interface ListEditorModelListener extends EventListener {

    public void filterRemoved(ListEditorModel.Sequence filter);

    public void filterAdded(ListEditorModel.Sequence filter, ListEditorModel.Sequence previous, boolean select);
}
