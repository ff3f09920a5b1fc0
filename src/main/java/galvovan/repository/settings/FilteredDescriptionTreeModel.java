/*
 * Presents a filtered subset of the symbol types while applying edits to the full set as well. Two
 * independent models are kept: base holds every symbol type, and view holds only those chosen by
 * the last filter call. Each tree query delegates to view. Every move, connect and disconnect goes
 * to view first, then to base. Only view's events reach this model's listeners, through a
 * forwarding listener that filter moves onto each new view.
 */
package galvovan.repository.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionsHelper;
import se.pelrabex.extensions.store.MTAttributeType;

public class FilteredDescriptionTreeModel extends BaseDescriptionTreeModel {

	/**
	 * Replaced by each filter call; it never shares lists with base, because both are built from
	 * per-key list copies.
	 */
	private BaseDescriptionTreeModel view;
	/**
	 * Holds all symbol types and is what filter reads from; nothing listens to it, so its events
	 * reach no one.
	 */
	private final BaseDescriptionTreeModel base;
	private final ExtensionsHelper helper;
	/**
	 * Listeners of this model, separate from the superclass's private list.
	 */
	private final List<TreeModelListener> listeners;
	 
	public FilteredDescriptionTreeModel(ExtensionsHelper helper,
			LinkedHashMap<String, List<MTAttributeType>> symbolTypeIdToAttributeTypes) {
		// The superclass state is built from the caller's map, while the tree queries and mutators
		// overridden below use base and view.
		super(helper, symbolTypeIdToAttributeTypes);
		base = new BaseDescriptionTreeModel(helper, copy(symbolTypeIdToAttributeTypes));
		view = new BaseDescriptionTreeModel(helper, copy(symbolTypeIdToAttributeTypes));
		this.helper = helper;
		this.listeners = new ArrayList<TreeModelListener>();
		// delegateListener is already set here, because instance field initializers run after
		// super() and before the rest of the constructor body.
		view.addTreeModelListener(delegateListener);
	}

	/**
	 * Forwards each event from view unchanged, so its source is view or view's map rather than
	 * this model.
	 */
	private TreeModelListener delegateListener = new TreeModelListener() {
		
		@Override
		public void treeNodesChanged(TreeModelEvent e) {
			for(TreeModelListener l:listeners){
				l.treeNodesChanged(e);
			}
		}
		
		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			for(TreeModelListener l:listeners){
				l.treeNodesInserted(e);
			}
		}
		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
			for(TreeModelListener l:listeners){
				l.treeNodesRemoved(e);
			}
		}
		
		@Override
		public void treeStructureChanged(TreeModelEvent e) {
			for(TreeModelListener l:listeners){
				l.treeStructureChanged(e);
			}
		}
	};
	
	/**
	 * Gives each key a fresh list, so models built from the result share no list with each other
	 * or with the caller; the attribute type objects themselves are shared.
	 */
	private LinkedHashMap<String, List<MTAttributeType>> copy(
			LinkedHashMap<String, List<MTAttributeType>> toCopy) {
		LinkedHashMap<String, List<MTAttributeType>> result = 
				new LinkedHashMap<String, List<MTAttributeType>>(); 
		for(String key:toCopy.keySet()){
			result.put(key, new ArrayList<MTAttributeType>(toCopy.get(key)));
		}
		return result;
	}

	/**
	 * Restricts the view to the symbol types connected to the given
	 * attribute type; a null type shows all symbol types. Will not change
	 * this model's base.
	 * @param type
	 */
	public void filter(MTAttributeType type){
		
		// Keys keep base's order, and kept lists are not trimmed. For example, base {A: [t1], B:
		// [t2], MODEL: [t1, t2]} with filter(t1) gives {A: [t1], MODEL: [t1, t2]}.
		LinkedHashMap<String, List<MTAttributeType>> newView = new LinkedHashMap<String, List<MTAttributeType>>();
		
		for(String symbolType:base.getSymbolTypes()){
			List<MTAttributeType> types = base.getAttributeTypes(symbolType);
			if(type != null && !types.contains(type))
				continue;
			newView.put(symbolType, types);
		}
		
		// The forwarding listener is taken off the old view first, so that model no longer feeds
		// events to this model's listeners.
		view.removeTreeModelListener(delegateListener);
		view = new BaseDescriptionTreeModel(this.helper, newView);
		view.addTreeModelListener(delegateListener);
		
		// One whole-tree structure change, with source this, lets views rebuild after the swap.
		for(TreeModelListener l:listeners){
			l.treeStructureChanged(new TreeModelEvent(this, new Object[]{view.getRoot()}));
		}
	}
	
	@Override
	public List<String> getSymbolTypes(){
		return view.getSymbolTypes();
	}
	
	/**
	 * A visible symbol type holds the same order in both models, so moving in each keeps them
	 * equal; for a hidden symbol type only base changes, and no event is fired.
	 */
	@Override
	public void moveConnectionUp(String symbolType, MTAttributeType type){
		view.moveConnectionUp(symbolType, type);
		base.moveConnectionUp(symbolType, type);
	}
	
	@Override
	public void moveConnectionDown(String symbolType, MTAttributeType type){
		view.moveConnectionDown(symbolType, type);
		base.moveConnectionDown(symbolType, type);
	}
	
	/**
	 * Only the symbol types visible in view are connected in base; hidden ones stay unconnected
	 * there.
	 */
	@Override
	public void connectAttributeTypeCompletely(MTAttributeType type){
		view.connectAttributeTypeCompletely(type);
		for(String symbolType:view.getSymbolTypes()){
			base.connectAttributeType(type, symbolType);
		}
	}
	
	@Override
	public void connectAttributeType(MTAttributeType type, String connectTo){
		view.connectAttributeType(type, connectTo);
		base.connectAttributeType(type, connectTo);
	}
	
	@Override
	public void disconnectAttributeTypeCompletely(MTAttributeType type){
		view.disconnectAttributeTypeCompletely(type);
		for(String symbolType:view.getSymbolTypes()){
			base.disconnectAttributeType(symbolType, type);
		}
	}
	
	@Override
	public void disconnectAttributeType(String disconnectFrom, MTAttributeType type){
		view.disconnectAttributeType(disconnectFrom, type);
		base.disconnectAttributeType(disconnectFrom, type);
	}
	
	@Override
	public Object getRoot() {
		return view.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		return view.getChild(parent, index);
	}

	@Override
	public int getChildCount(Object parent) {
		return view.getChildCount(parent);
	}

	@Override
	public boolean isLeaf(Object node) {
		return view.isLeaf(node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) { 
		view.valueForPathChanged(path, newValue);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return view.getIndexOfChild(parent, child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		this.listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		this.listeners.remove(l);
	}
	
}
