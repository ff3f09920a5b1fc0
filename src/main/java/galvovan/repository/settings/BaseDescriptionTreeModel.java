/*
 * Serves a three-level Swing tree from a map of lists: a fixed string root, then the symbol type
 * keys in map insertion order, then each key's ordered attribute types. The mutators reorder, add
 * or remove an attribute type in one key's list. They then tell that attribute type about its new
 * connection or position. Last, they notify the registered listeners with a structure-changed,
 * inserted or removed event whose path is root then symbol type.
 */
package galvovan.repository.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionsHelper;
import se.pelrabex.extensions.store.MTAttributeType;

/**
 * A tree model to model the connections between symbol types and model
 * attribute types.
 */
public class BaseDescriptionTreeModel implements TreeModel{

	/**
	 * Resolves a symbol type key into the object passed to the attribute type's connect and remove
	 * calls, for every key other than MODEL_TYPE.
	 */
	private final ExtensionsHelper helper;
	/**
	 * The map itself is copied, but the lists are the caller's own, so edits made here also show
	 * in the caller's lists. Key order fixes the child order under the root, and each list's order
	 * is the child order under its key.
	 */
	private final LinkedHashMap<String,List<MTAttributeType>> tree;
	/**
	 * The root node is this plain string; getChild, getChildCount, isLeaf and getIndexOfChild
	 * recognise it by equals.
	 */
	private final String root;
	private final List<TreeModelListener> listeners;
	
	/**
	 * Key for which connect, move and disconnect call the attribute type's model methods instead
	 * of resolving a symbol type through helper.
	 */
	public static final String MODEL_TYPE = "MODEL";
	
	public BaseDescriptionTreeModel(final ExtensionsHelper helper, 
			final LinkedHashMap<String, List<MTAttributeType>> symbolTypeIdToAttributeTypes) {
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root");
		for(String objectType:symbolTypeIdToAttributeTypes.keySet()){
			DefaultMutableTreeNode typeNode = new DefaultMutableTreeNode(objectType);
			rootNode.add(typeNode);
			List<MTAttributeType> nodeEntries = symbolTypeIdToAttributeTypes.get(objectType);
			if(nodeEntries != null)
				for(MTAttributeType entry:nodeEntries){
					DefaultMutableTreeNode entryNode = new DefaultMutableTreeNode(entry);
					typeNode.add(entryNode);
				}
		}
		
		this.helper = helper;
		
		tree = new LinkedHashMap<String, List<MTAttributeType>>(symbolTypeIdToAttributeTypes);
		listeners = new ArrayList<TreeModelListener>();
		root = "root";
	}
	
	public List<String> getSymbolTypes(){
		return new ArrayList<String>(this.tree.keySet());
	}

	public List<MTAttributeType> getAttributeTypes(String symbolType){
		
		// Returns a copy, so callers cannot reorder the model's list; an unknown symbol type
		// yields a null list, and the ArrayList copy constructor then throws NullPointerException.
		return new ArrayList<MTAttributeType>(tree.get(symbolType));
	}
	
	/**
	 * Swaps the type with its predecessor and reports the new index to the type. For example,
	 * moving c in [a, b, c] finds index 2; the remove gives [a, b], the insert at 1 gives [a, c,
	 * b], and c is connected at 1. An unknown key, an absent type or a type already first changes
	 * nothing and fires nothing.
	 */
	public void moveConnectionUp(String symbolType, MTAttributeType type){
		if(this.tree.get(symbolType) == null ||
				!this.tree.get(symbolType).contains(type))
			return;
		List<MTAttributeType> attributeTypes = this.tree.get(symbolType);
		int index = attributeTypes.indexOf(type);
		if(index == 0){
			return;
		}
		
		attributeTypes.remove(index);
		attributeTypes.add(index - 1, type);

		if(symbolType.equals(MODEL_TYPE)){
			type.connectToModels(attributeTypes.indexOf(type));
		} else {
			type.connectToSymbolType(helper.getSymbolType(symbolType), attributeTypes.indexOf(type));
		}
		
		// Listeners rebuild the whole subtree under the symbol type, because a reorder is not
		// expressed as an insert plus a remove.
		TreeModelEvent event = new TreeModelEvent(tree, new Object[]{root, symbolType});
		for(TreeModelListener l:listeners){
			l.treeStructureChanged(event);
		}
	}
	
	/**
	 * Mirror of moveConnectionUp: moving a in [a, b, c] gives [b, a, c], with a reconnected at 1;
	 * a type already last is left in place.
	 */
	public void moveConnectionDown(String symbolType, MTAttributeType type){
		if(this.tree.get(symbolType) == null ||
				!this.tree.get(symbolType).contains(type))
			return;
		List<MTAttributeType> attributeTypes = this.tree.get(symbolType);
		int index = attributeTypes.indexOf(type);
		if(index == (attributeTypes.size() - 1)){
			return;
		}
		
		attributeTypes.remove(index);
		attributeTypes.add(index + 1, type);

		if(symbolType.equals(MODEL_TYPE)){
			type.connectToModels(attributeTypes.indexOf(type));
		} else {
			type.connectToSymbolType(helper.getSymbolType(symbolType), attributeTypes.indexOf(type));
		}
		
		TreeModelEvent event = new TreeModelEvent(tree, new Object[]{root, symbolType});
		for(TreeModelListener l:listeners){
			l.treeStructureChanged(event);
		}
	}
	
	/**
	 * Adds the type to each symbol type list that lacks it, with one insert event per list
	 * actually changed.
	 */
	public void connectAttributeTypeCompletely(MTAttributeType type){
		for(String symbolType:tree.keySet()){
			connectAttributeType(type, symbolType);
		}
	}
	
	/**
	 * Appends the type to the end of one list; a missing key or a type already present returns
	 * early, so this method never adds the type to a list twice.
	 */
	public void connectAttributeType(MTAttributeType type, String connectTo){
		if(tree.get(connectTo) == null ||
				tree.get(connectTo).contains(type))
			return;
		tree.get(connectTo).add(type);
		if(connectTo.equals(MODEL_TYPE)){
			type.connectToModels();
		} else {
			type.connectToSymbolType(helper.getSymbolType(connectTo));
		}
		// The index is read after the append, so it is always the last position in the list.
		TreeModelEvent event = new TreeModelEvent(this, 
				new Object[]{root, connectTo}, 
				new int[]{tree.get(connectTo).indexOf(type)}, 
				new Object[]{type});
		for(TreeModelListener l:listeners){
			l.treeNodesInserted(event);
		}
	}
	
	public void disconnectAttributeTypeCompletely(MTAttributeType type){
		for(String symbolType:tree.keySet()){
			disconnectAttributeType(symbolType, type);
		}
	}
	
	/**
	 * Removes the first occurrence of the type from one list; a missing key or an absent type
	 * returns without an event.
	 */
	public void disconnectAttributeType(String disconnectFrom, MTAttributeType type){
		if(tree.get(disconnectFrom) == null ||
				tree.get(disconnectFrom).indexOf(type) == -1)
			return;
		// The event is built before the removal because the child index can only be read while the
		// type is still in the list.
		TreeModelEvent event = new TreeModelEvent(this, 
				new Object[]{root, disconnectFrom}, 
				new int[]{tree.get(disconnectFrom).indexOf(type)}, 
				new Object[]{type});
		tree.get(disconnectFrom).remove(type);
		if(disconnectFrom.equals(MODEL_TYPE)){
			type.removeFromModels();
		} else {
			type.removeFromSymbolType(helper.getSymbolType(disconnectFrom));
		}
		for(TreeModelListener l:listeners){
			l.treeNodesRemoved(event);
		}
	}
	
	@Override
	public Object getRoot() {
		return this.root;
	}

	/**
	 * A root parent is resolved by position through the key order, and any other string is treated
	 * as a symbol type key; attribute types and other objects have no children.
	 */
	@Override
	public Object getChild(Object parent, int index) {
		if(parent.equals(root)){
			return getSymbolTypeAt(index);
		} else if (parent instanceof String){
			return tree.get(parent).get(index);
		} else {
			return null;
		}
	}

	@Override
	public int getChildCount(Object parent) {
		if(parent.equals(root)){
			return tree.keySet().size();
		} else if (parent instanceof String){
			return tree.get(parent) == null ? 0 : tree.get(parent).size();
		} else
			return 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		// The root is never a leaf; a symbol type is a leaf when its list is missing or empty; any
		// other object is always a leaf.
		if(node instanceof MTAttributeType)
			return true;
		if(node instanceof String) {
			if(node.equals(root))
				return false;
			return this.tree.get(node) == null || this.tree.get(node).isEmpty();
		}
		return true;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) { 
		//nothing to do here
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if(parent.equals(root)) {
			return this.getIndexOfSymbolType((String)child);
		} else {
			// A non-root parent is looked up as a key, and indexOf gives -1 for a child not in its
			// list.
			return tree.get(parent).indexOf(child);
		}
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		this.listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		this.listeners.remove(l);
	}
	
	/**
	 * A linear walk over the keys, since LinkedHashMap has no positional lookup; it returns -1
	 * when the key is absent.
	 */
	private int getIndexOfSymbolType(String string){
		Iterator<String> keyIt = this.tree.keySet().iterator();
		int i = 0;
		while(keyIt.hasNext()){
			String symbolType = keyIt.next();
			if(symbolType.equals(string)){
				return i;
			} else {
				i++;
			}
		}
		
		return -1;
	}
	
	/**
	 * The same walk, by position; an index outside the key count throws IndexOutOfBoundsException
	 * instead of returning null.
	 */
	private Object getSymbolTypeAt(int index){
		Iterator<String> keyIt = this.tree.keySet().iterator();
		int i = 0;
		while(keyIt.hasNext()){
			String symbolType = keyIt.next();
			if(i == index){
				return symbolType;
			} else {
				i++;
			}
		}
		throw new IndexOutOfBoundsException(index + " is not in range [0, " + tree.keySet().size() + "]");
	}

}
