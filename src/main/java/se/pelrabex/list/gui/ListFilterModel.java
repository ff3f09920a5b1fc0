/*
 * Presents a list filter as a Swing tree and lets callers add and remove its parts. The root is
 * the filter sequence, and its parts are the root's children. A part's children are the parts of
 * its sub-sequence, and a part with no relation type is treated as a leaf. Each change made
 * through addNewPart or removePart notifies every registered listener with an event that carries
 * no path.
 */
package se.pelrabex.list.gui;

import java.util.List;
import java.util.ListIterator;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTListHeader.ResultType;
import se.pelrabex.list.gui.ListEditorModel.Sequence;
import se.pelrabex.list.gui.ListEditorModel.SequencePart;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.RelationType;

public class ListFilterModel implements TreeModel {

	private ListEditorModel editorModel;
	/**
	 * The root is matched by identity (==) in the navigation methods, so the same Sequence
	 * instance must be passed back as the parent.
	 */
	private ListEditorModel.Sequence rootFilter;

	private EventListenerList listeners = new EventListenerList();


	public ListFilterModel(ListEditorModel editorModel, ListEditorModel.Sequence filter) {
		this.editorModel = editorModel;
		this.rootFilter = filter;
	}


	public ResultType getResultType() {
		return editorModel.getList().getResultType();
	}


	public ListEditorModel getEditorModel() {
		return editorModel;
	}


	public Sequence getFilter() {
		return rootFilter;
	}


	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);

	}

	/**
	 * Any parent that is neither the root nor a SequencePart is rejected with
	 * IllegalArgumentException; getChildCount, getIndexOfChild and isLeaf do the same.
	 */
	@Override
	public Object getChild(Object parent, int index) {
		if (parent == rootFilter)
			return rootFilter.getParts().get(index);
		if (parent instanceof SequencePart) {
			SequencePart part = (SequencePart)parent;
			return part.getSubSequence().getParts().get(index);
		}
		throw new IllegalArgumentException("FU!");
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent == rootFilter)
			return rootFilter.getParts().size();
		if (parent instanceof SequencePart) {
			SequencePart part = (SequencePart)parent;
			return part.getSubSequence().getParts().size();
		}
		throw new IllegalArgumentException("FU!");
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == rootFilter)
			return rootFilter.getParts().indexOf(child);
		if (parent instanceof SequencePart) {
			SequencePart part = (SequencePart)parent;
			return part.getSubSequence().getParts().indexOf(child);
		}
		throw new IllegalArgumentException("FU!");
	}

	@Override
	public Object getRoot() {
		return rootFilter;
	}

	@Override
	public boolean isLeaf(Object node) {
		if (node == rootFilter)
			return false;
		if (node instanceof SequencePart) {
			SequencePart part = (SequencePart)node;
			return part.getRelationType() == null;
		}
		throw new IllegalArgumentException("FU!");
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		/* Not writable. */
	}

	/**
	 * Which part is added depends on the first existing part, so the target list must hold at
	 * least one part. If the parent is neither a Sequence nor a SequencePart, nothing is added.
	 */
	public void addNewPart(Object parent) {
		List<SequencePart> list = null;
		Sequence filter = null;
		if (parent instanceof Sequence) {
			filter = (Sequence) parent;
			list = filter.getParts();
		} else if (parent instanceof SequencePart) {
			list = ((SequencePart) parent).getSubSequence().getParts();
		}
		// A model list with exactly one part gets a second PROCESS part with no relation. A model
		// list that already has two parts matches neither this case nor the document case, so it
		// falls through to the FLOW branch.
		if (list != null
				&& list.get(0).getTargetSymbol().isModel()
				&& list.size() == 1) {
			SequencePart part = new SequencePart(DataType.PROCESS);
			if (filter != null)
				filter.setStartSymbol(DataType.PROCESS);
			part.setModelContainingSymbol(DataType.PROCESS);
			part.setRelationType(null);
			list.add(part);
			firePartAdded();
		} else if (list != null
				&& list.get(0).getTargetSymbol().isDocument()) {
			// A document list is capped at two parts: [doc] becomes [doc, new], and a third add
			// throws.
			if (list.size() >= 2)
				throw new IllegalStateException("Cannot add more constraints to a document list");
			SequencePart part = new SequencePart(ListEditorModel.NEW_DOCUMENT_LIST_UUID);
			part.setDocumentContainedInModelUUID(ListEditorModel.NEW_DOCUMENT_LIST_UUID);
			part.setRelationType(null);
			list.add(part);
			firePartAdded();
		} else if (list != null) {
			// A general constraint is a forward FLOW part whose own sub-sequence has a unique name
			// and starts with a part built from it, giving the tree a child level under the new
			// node.
			SequencePart part = new SequencePart(DataType.PROCESS);
			part.setRelationForward(true);
			part.setRelationType(RelationType.FLOW);
			Sequence subSeq = new Sequence();
			subSeq.setName(getEditorModel().generateUniqueSequenceName());
			subSeq.getParts().add(new SequencePart(part));
			part.setSubSequence(subSeq);
			list.add(part);
			firePartAdded();
		}
	}

	public void removePart(Object parent, SequencePart part) {
		List<SequencePart> list = null;
		// Removing a part that has a model-containing symbol cuts the parent Sequence back to its
		// first part, so [A, B, C] becomes [A]. In this branch the parent must be a Sequence.
		if(part.hasModelContainingSymbol()) {
			list = ((Sequence) parent).getParts();
			ListIterator<SequencePart> lit = list.listIterator();
			if (lit.hasNext())
				lit.next();
			while (lit.hasNext()) {
				lit.next();
				lit.remove();
			}
			firePartRemoved();
		} else {
			if (parent instanceof Sequence) {
				list = ((Sequence) parent).getParts();
			} else if (parent instanceof SequencePart) {
				list = ((SequencePart) parent).getSubSequence().getParts();
			}
			if (list != null) {
				list.remove(part);
				firePartRemoved();
			}
		}
	}

	public void firePartRemoved() {
		// Each listener gets a new event with a null path, so listeners cannot tell which node
		// changed.
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			TreeModelEvent evt = new TreeModelEvent(this, (TreePath)null);
			l.treeNodesRemoved(evt);
		}
	}

	public void firePartAdded() {
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			TreeModelEvent evt = new TreeModelEvent(this, (TreePath)null);
			l.treeNodesInserted(evt);
		}
	}

}
