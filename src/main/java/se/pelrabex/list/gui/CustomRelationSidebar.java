/*
 * Shows the current repository's custom relation lists as a two-level tree in a sidebar, with
 * lists grouped under the symbol type named by their action object. A LoadWorker fetches the lists
 * off the event thread and installs a fresh CustomRelationTreeModel. Store listeners then keep
 * that model in step by calling addRelation and removeRelation on the event thread, and reload the
 * tree when languages or workspaces change. Toolbar actions create, edit, remove and reload lists.
 * The shared listsEditable flag, derived from the user's MANAGE_LISTS privilege and the workspace
 * lock, decides which of these actions are enabled.
 */
package se.pelrabex.list.gui;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;
import se.pelrabex.tpp2.interpreter.InterpretationException;

/**
 * A Sidebar whose content panel is the sidebar itself: getContent returns this, so the toolbar and
 * tree built in initComponents are what the host shows.
 */
public class CustomRelationSidebar extends JPanel implements Sidebar{
    /**
     * Resolved once when the class loads and shared by every instance and the nested classes for
     * titles, tooltips and messages.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    protected MTStore store;
    /**
     * True only when the current user holds MANAGE_LISTS and the current workspace is not locked.
     * It gates the create button, the edit and remove actions, double-click editing and editList
     * itself.
     */
    private boolean listsEditable = false;
    /**
     * Stays null until the first LoadWorker finishes, and every later load replaces it with a new
     * instance.
     */
    private CustomRelationTreeModel treeModel;
    /**
     * Used by getActionObject to turn an action-object id into a SymbolType.
     */
    private final ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());    
    /**
     * Delivers services by calling the setter named in each bind call, so renaming
     * setDrawableIconFactory or setWidgetFactory would silently stop the delivery.
     */
    private final OsgiServiceBinder serviceBinder;
    /**
     * Filled in through setDrawableIconFactory by the service binder and handed to each new
     * ListEditor along with widgets.
     */
    private DrawableIconFactory iconFactory;
    private WidgetFactory widgets;    
    /**
     * One shared instance is the group key for every list whose action object is selection@model.
     * ModelSelectionSymbolType does not override equals, so reusing this same object is what puts
     * all such lists into a single HashMap group.
     */
    private final ModelSelectionSymbolType fauxSymbolType = new ModelSelectionSymbolType();
    
    private UIDropDownButton createButton;
    private Action editAction, removeAction, refreshAction;
    private JScrollPane jScrollPane1;
    private JToolBar jToolBar1;
    private JTree treeRelations;
    
    /**
     * Creates new form CustomRelationSidebar
     */
    public CustomRelationSidebar() {
        // remember
        this.serviceBinder = new OsgiServiceBinder(ExtensionFramework.getContext());
        this.store = ExtensionFramework.getStore();
        
        // setup
        this.serviceBinder.bind(this, "setDrawableIconFactory", ServiceFilter.forInterface(DrawableIconFactory.class.getName()));
        this.serviceBinder.bind(this, "setWidgetFactory", ServiceFilter.forInterface(WidgetFactory.class.getName()));
        // Editability is computed before createActions runs, because createActions uses it to
        // enable the create button.
        this.listsEditable = store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
        this.listsEditable = this.listsEditable && !ExtensionFramework.getStore().getCurrentWorkspace().isLocked();
        // initComponents must come first: it creates jToolBar1 and treeRelations, which
        // createActions and the lines below use.
        this.initComponents();       
        this.createActions();
        // A placeholder model shown until the first LoadWorker installs the real
        // CustomRelationTreeModel.
        this.treeRelations.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Loading...")));
        this.treeRelations.addTreeSelectionListener(new TreeSelectionListener(){
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Group nodes clear onlyRelationsSelected and list nodes set relationSelected.
                // Example: one list selected enables edit and remove; two lists enable only
                // remove; a list plus a group enables neither.
                TreePath[] paths = treeRelations.getSelectionPaths();
                boolean relationSelected = false, onlyRelationsSelected = true;
                if(paths != null)
                    for(TreePath path : paths){
                        Object o = path.getLastPathComponent();
                        if(o instanceof MTList)
                            relationSelected = true;
                        else
                            onlyRelationsSelected = false;
                    }
                    
                editAction.setEnabled(paths != null && paths.length == 1 && relationSelected && listsEditable);
                removeAction.setEnabled(relationSelected && onlyRelationsSelected && listsEditable);
            }
        });
        // Discontiguous selection lets remove act on several lists at once.
        this.treeRelations.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.treeRelations.setCellRenderer(new CustomRelationRenderer());
        // double click to edit
        if(this.listsEditable)
            this.treeRelations.addMouseListener(new MouseAdapter(){
                @Override
                public void mouseClicked(MouseEvent e) {
                    if(e.getClickCount() == 2){
                        // getRowForLocation returns -1 when the click misses every row, so clicks
                        // on empty space are ignored.
                        int row = treeRelations.getRowForLocation(e.getX(), e.getY());
                        if(row != -1){
                            Object o = treeRelations.getPathForRow(row).getLastPathComponent();
                            if(o instanceof MTList)
                                editList((MTList)o);
                        }
                    }
                }
            });
        // Adding or removing a language triggers a full reload; edits and language switches leave
        // the tree as it is.
        this.store.addLanguageListener(new MTLanguageListener(){
            public void languageAdded(MTLanguage language){
                new LoadWorker().execute();
            }
            public void languageEdited(MTLanguage language){
            }
            public void languageRemoved(MTLanguage language){
                new LoadWorker().execute();
            }
            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage){
            }
        });
        this.store.addRepositoryStateListener(new MTRepositoryStateListener(){
            public void repositoryOpened(MTRepositoryHeader repository,MTWorkspaceHeader workspace){
                
            }
            // Opening a workspace goes through refresh, so the lock state and privileges of the
            // new workspace are read again.
            public void workspaceOpened(MTWorkspaceHeader workspace){
                refresh();
            }
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace){
            
            }
        
        });
        // list listener
        this.store.addListListener(new MTListListener(){

            // Static lists never appear in the tree. Model changes are posted to the event thread
            // because they fire TreeModel events that JTree handles.
            public void listAdded(final MTList list, MTRepository repository){
                if(!list.isStatic())
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){
                            treeModel.addRelation(list);
                        }
                    });
            }

            public void listRemoved(final MTList list, MTRepository repository){
                if(!list.isStatic())
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){
                            treeModel.removeRelation(list);
                        }
                    });
            }

            // Removing and then re-adding re-sorts the list by its new title. It also moves the
            // list to another group if its action object changed, since removeRelation finds the
            // old group by scanning rather than recomputing it.
            public void listChanged(final MTList list, ListChangeEvent evt){
                if(!list.isStatic())
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){
                            treeModel.removeRelation(list);
                            treeModel.addRelation(list);
                        }
                    });
            }
        });
        jScrollPane1.setBorder(BorderFactory.createEmptyBorder());
        // Initial load; it has to run after createActions because the LoadWorker constructor
        // disables refreshAction.
        new LoadWorker().execute();
    }

    @Override
    public SidebarSettings getSettings(){
        return null;
    }
    
    @Override
    public void dispose(){
        
    }
    
    public void setWidgetFactory(WidgetFactory widgets){
        this.widgets = widgets;
    }    
    
    public void setDrawableIconFactory(DrawableIconFactory factory){
        this.iconFactory = factory;
    }
        
    @Override
    public Icon getIcon(){
        // A new ImageIcon is built on every call rather than cached.
        return new ImageIcon(URLS.createURL("icon:o24/graph_connection_directed.png"));
    }
    
    @Override
    public Icon getSmallIcon(){
        return new ImageIcon(URLS.createURL("icon:o16/graph_connection_directed.png"));
    }
    
    @Override
    public String getTitle(){
        return CustomRelationSidebar.langBundle.getString("CustomRelationSidebar.title");
    }

    @Override
    public JPanel getContent(){
        return this;
    }
    
    /**
     * The cast relies on initComponents creating jToolBar1 as a UIToolBar.
     */
    private void createActions(){
        // toolbar
        UIToolBar tb = (UIToolBar)this.jToolBar1;
        
        this.createButton = new UIDropDownButton();
        this.createButton.setText("");
        this.createButton.setToolTipText(this.getCreateButtonToolTip());
        this.createButton.setEnabled(this.listsEditable);
        this.createButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/plus.png")));

        // The drop-down offers three list kinds, each opened in the editor straight after it is
        // created.
        this.createButton.addAction(this.createNewSymbolListAction());
        this.createButton.addAction(this.createNewModelListAction());
        this.createButton.addAction(this.createNewDocumentListAction());
        
        tb.addLeft(this.createButton);
        
        this.editAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/pencil.png"))){

            @Override
            public void actionPerformed(ActionEvent e){
                edit();
            }
        };
        // Starts disabled; the tree selection listener enables it once exactly one list is
        // selected.
        this.editAction.setEnabled(false);
        this.editAction.putValue(AbstractAction.SHORT_DESCRIPTION, this.getEditButtonToolTip());
        tb.addLeft(this.editAction);
        
        this.removeAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/delete.png"))){

            @Override
            public void actionPerformed(ActionEvent e){
                remove();
            }
        };
        this.removeAction.setEnabled(false);
        this.removeAction.putValue(AbstractAction.SHORT_DESCRIPTION, this.getRemoveButtonToolTip());
        tb.addLeft(this.removeAction);
        
        this.refreshAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/refresh.png"))){
            @Override
            public void actionPerformed(ActionEvent e){
                refresh();
            }
        };
        // Left enabled here, but each LoadWorker disables it while loading and re-enables it when
        // done.
        this.refreshAction.putValue(AbstractAction.SHORT_DESCRIPTION, this.getRefreshButtonToolTip());    
        tb.addRight(this.refreshAction);
    }
    
    /**
     * A disabled refreshAction means a load is already running, so this skips starting an
     * overlapping one. Editability is re-read and applied to the create button; the edit and
     * remove actions pick up the new value on the next selection change.
     */
    private void refresh(){
        if(this.refreshAction.isEnabled()){
            this.listsEditable = this.store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
            this.listsEditable = this.listsEditable && !ExtensionFramework.getStore().getCurrentWorkspace().isLocked();
            this.createButton.setEnabled(this.listsEditable);
            new LoadWorker().execute();
        }
    }
    
    private String getCreateButtonToolTip(){
        return CustomRelationSidebar.langBundle.getString("CustomRelationSidebar.createToolTip");
    }
    
    private String getEditButtonToolTip(){
        return CustomRelationSidebar.langBundle.getString("CustomRelationSidebar.editToolTip");
    }
    
    private String getRemoveButtonToolTip(){
        return CustomRelationSidebar.langBundle.getString("CustomRelationSidebar.removeToolTip");
    }
    
    private String getRefreshButtonToolTip(){
        return CustomRelationSidebar.langBundle.getString("CustomRelationSidebar.refreshToolTip");
    }
    
    /**
     * Returns quietly when editing is not allowed. The ListEditorModel is built first, so a list
     * whose script cannot be interpreted fails with InterpretationException before any page is
     * opened. An already open page for the list is reused; otherwise a new ListEditor is created.
     */
    private void editList(MTList list){
        if(!this.listsEditable)
            return;
        
        try{
            ListEditorModel model = new ListEditorModel(list);
            
            // find editor
            Page page = Application.getMainFrame().getBinder().findPageByContent(list);
            if(page == null)
                page = new ListEditor(model, this.iconFactory, this.widgets);
            // bind page
            Application.getMainFrame().getBinder().openPage(page);
        } catch(InterpretationException ex){
            JOptionPane.showMessageDialog(null, CustomRelationSidebar.langBundle.getString("The_custom_relation_seem_to_be_corrupted."), CustomRelationSidebar.langBundle.getString("Unable_to_load"), JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(this.getClass().toString()).log(Level.WARNING, "Unable to load/create a custom relation", ex);
        }
    }
    
    /**
     * Keeps only list nodes and drops selected group nodes; callers invoke it only after a
     * selection exists.
     */
    private List<MTList> getSelectedRelations(){
        List<MTList> selected = new ArrayList<MTList>();
        TreePath[] paths = treeRelations.getSelectionPaths();
        for(TreePath path : paths){
            Object o = path.getLastPathComponent();
            if(o instanceof MTList)
                selected.add((MTList)o);
        }
        
        return selected;
    }

    /**
     * The constructor runs on the caller's thread and disables refresh. doInBackground fetches the
     * lists on a worker thread, and done, on the event thread, swaps in a new model built from
     * them.
     */
    private class LoadWorker extends SwingWorker<List<MTList>, Void>{
        public LoadWorker(){
            CustomRelationSidebar.this.refreshAction.setEnabled(false);
        }
        @Override
        protected List<MTList> doInBackground() throws Exception{
            return CustomRelationSidebar.this.store.getCurrentRepository().findRelativeLists();
        }
        
        @Override
        protected void done(){
            try{
                // get rethrows a failure from doInBackground as ExecutionException, which is
                // reported through ExceptionHandler.
                List<MTList> result = get();
                CustomRelationSidebar.this.treeRelations.setModel(
                        CustomRelationSidebar.this.treeModel = new CustomRelationTreeModel(result));
                // With the root hidden, the type groups appear as top-level nodes with their own
                // expand handles.
                CustomRelationSidebar.this.treeRelations.setRootVisible(false);
                CustomRelationSidebar.this.treeRelations.setShowsRootHandles(true);
            } catch(InterruptedException | ExecutionException ex){
                ExceptionHandler.show(ex);
            } finally {
                // Runs even after a failed load, so refresh is never left disabled.
                CustomRelationSidebar.this.refreshAction.setEnabled(true);
            }
        }
    }
    
    /**
     * Its constructor changes the tree model, so it must be created on the event thread, as remove
     * does from an action. The lists leave the tree before the store deletes them.
     */
    private class RemoveWorker extends SwingWorker<Void, Void>{        
        private final List<MTList> removed = new ArrayList<MTList>();
        
        public RemoveWorker(){
            for(MTList relation : getSelectedRelations()){
                // If the store then reports each deletion through listRemoved, removeRelation
                // finds no group for the list and returns, so the node is not removed twice.
                treeModel.removeRelation(relation);
                this.removed.add(relation);
            }
        }
        
        @Override
        protected Void doInBackground() throws Exception{
            // Deletions run in selection order on the worker thread; if one throws, the rest are
            // skipped and done reports the error.
            for(MTList list : this.removed){
                list.remove();                
            }
            
            return null;
        }

        @Override
        protected void done(){
            try{
                get();
                // Open editor pages are closed only after a successful run, because get throws
                // before this loop when the background work failed.
                for(MTList list : this.removed){
                    // close page
                    Page page = Application.getMainFrame().getBinder().findPageByContent(list);
                    if(page != null)
                        Application.getMainFrame().getBinder().closePage(page, false, null);
                }
            } catch(InterruptedException | ExecutionException ex){
                ExceptionHandler.show(ex);
            }
        }
    }
    
    private Action createNewSymbolListAction(){
        Action createSymbolList = new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e){
                // A random UUID is passed as the second createList argument. The starter script
                // declares the action object as business_object, and that is the group the new
                // list falls under in the tree.
                MTList list = CustomRelationSidebar.this.store.getCurrentRepository().createList(false, UUID.randomUUID().toString());
                
                list.setScript("list { actionobject is business_object; show all matching (f); filter f { sequence selecting process: [ [flow, actionobject] ] } } ");
                
                editList(list);            
            }
        };
        
        createSymbolList.putValue(AbstractAction.NAME, CustomRelationSidebar.langBundle.getString("Objects"));
        createSymbolList.putValue(AbstractAction.SHORT_DESCRIPTION, CustomRelationSidebar.langBundle.getString("Create_a_new_custom_relation_that_will_show_symbols"));
        
        return createSymbolList;
    }
    
    private Action createNewModelListAction(){
        Action createModelList = new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e){
                MTList list = CustomRelationSidebar.this.store.getCurrentRepository().createList(false, UUID.randomUUID().toString());
                
                // The same starter shape as the symbol list, except that the filter selects
                // process models containing the process instead of the processes.
                list.setScript("list { actionobject is business_object; show all matching (f); filter f { sequence selecting process_model containing process: [ [flow, actionobject] ] } } ");
                
                editList(list);            
            }
        };
        
        createModelList.putValue(AbstractAction.NAME, CustomRelationSidebar.langBundle.getString("Models"));
        createModelList.putValue(AbstractAction.SHORT_DESCRIPTION, CustomRelationSidebar.langBundle.getString("Create_a_new_custom_relation_that_will_show_models"));
        
        return createModelList;
    }
    
    private Action createNewDocumentListAction(){
        Action createDocumentList = new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e){
                MTList list = CustomRelationSidebar.this.store.getCurrentRepository().createList(false, UUID.randomUUID().toString());
                
                // The action object selection@model makes getActionObject map this list to the
                // shared fauxSymbolType group.
                list.setScript("list { actionobject is selection@model; show all matching (f); filter f { sequence selecting document contained_in_model actionobject} } ");
                
                editList(list);            
            }
        };
        
        createDocumentList.putValue(AbstractAction.NAME, CustomRelationSidebar.langBundle.getString("Documents"));
        createDocumentList.putValue(AbstractAction.SHORT_DESCRIPTION, CustomRelationSidebar.langBundle.getString("Create_a_new_custom_relation_that_will_show_documents"));
        
        return createDocumentList;
    }
    
    /**
     * Root is a fixed string; its children are the types in the types list, sorted by name; each
     * type's children are its lists in relationMap, sorted by title. Node checks compare against
     * root by identity, which works because getRoot always returns the same field reference.
     */
    private class CustomRelationTreeModel implements TreeModel{
        private final String root = "Relations";
        private final EventListenerList listeners = new EventListenerList();
        private final List<SymbolType> types = new ArrayList<SymbolType>();
        private final Map<SymbolType, List<MTList>> relationMap = new HashMap<SymbolType, List<MTList>>();
        
        /**
         * Sorts the passed list in place before grouping, so each group's list fills in title
         * order without further sorting; types are sorted once at the end.
         */
        public CustomRelationTreeModel(List<MTList> relations){
            this.sortRelations(relations);
            for(MTList relation : relations){
                SymbolType type = getActionObject(relation);
                if(!types.contains(type))
                    types.add(type);
                
                List<MTList> list = relationMap.get(type);
                if(list == null){
                    list = new ArrayList<MTList>();
                    relationMap.put(type, list);
                }
                
                // add
                list.add(relation);
            }
            
            this.sortTypes();
        }
        
        @Override
        public void addTreeModelListener(TreeModelListener l){
            this.listeners.add(TreeModelListener.class, l);
        }

        @Override
        public Object getChild(Object parent, int index){
            // Any parent other than root is taken to be a SymbolType and looked up in relationMap.
            if(parent == this.root)
                return types.get(index);
            
            return relationMap.get((SymbolType)parent).get(index);
        }

        @Override
        public int getChildCount(Object parent){
            if(parent == this.root)
                return types.size();
            return relationMap.get((SymbolType)parent).size();
        }

        @Override
        public int getIndexOfChild(Object parent, Object child){
            if(parent == this.root)
                return types.indexOf(child);
            return relationMap.get((SymbolType)parent).indexOf(child);
        }

        @Override
        public Object getRoot(){
            return this.root;
        }

        @Override
        public boolean isLeaf(Object node){
            // Lists are always leaves; when there are no groups at all, the root counts as a leaf
            // too.
            return node instanceof MTList || this.relationMap.isEmpty();
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l){
            this.listeners.remove(TreeModelListener.class, l);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue){
        }
        
        /**
         * The list is inserted in title order. For a new group only the type insertion is fired,
         * at root level, because the list arrives as that group's child; otherwise a single list
         * insertion is fired under the existing group.
         */
        public void addRelation(MTList relation){              
            SymbolType symbolType = getActionObject(relation);
            List<MTList> list = this.relationMap.get(symbolType);
            boolean newType = false;
            if(list == null){
                newType = true;
                list = new ArrayList<MTList>();
                this.relationMap.put(symbolType, list);
            }
            
            // add
            insertRelation(list, relation);
            
            if(newType){
                insertType(symbolType);
                // notify
                fireTypeAdded(symbolType);
            } else{
                // notify
                fireRelationAdded(relation);
            }
        }
        
        /**
         * The list's index is taken before it is removed. If the group becomes empty, the whole
         * group is dropped and the event reports the group's index under root instead of the
         * list's index.
         */
        public void removeRelation(MTList relation){
            SymbolType oldType = this.findOldType(relation);
            if(oldType == null)
                return;
            List<MTList> list = this.relationMap.get(oldType);
            int index = list.indexOf(relation);
            list.remove(relation);
            if(list.isEmpty()){
                index = this.types.indexOf(oldType);
                this.types.remove(oldType);
                this.relationMap.remove(oldType);     
                
                // notify
                this.fireTypeRemoved(index, oldType);
            } else
                // notify
                this.fireRelationRemoved(oldType, index, relation);
        }
        
        private void sortTypes(){
            Collections.sort(this.types, new Comparator<SymbolType>(){
                @Override
                public int compare(SymbolType o1, SymbolType o2){
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        }
        
        /**
         * A linear scan skips every title that is less than or equal to the new one, ignoring
         * case. Example: titles a and c with new title b stops at i=1; equal titles go after the
         * existing ones.
         */
        private int insertRelation(List<MTList> relations, MTList newRelation){
            int i = 0;
            while(i < relations.size() && 
                    newRelation.getTitle().compareToIgnoreCase(relations.get(i).getTitle()) >= 0) 
                i++;
            
            relations.add(i, newRelation);
            return i;
        }
        
        /**
         * Same ordered insertion as insertRelation, but for type names in the types list.
         */
        private int insertType(SymbolType type){
            int i = 0;
            while(i < this.types.size() && 
                    type.getName().compareToIgnoreCase(this.types.get(i).getName()) >= 0) 
                i++;
            
            this.types.add(i, type);
            return i;
        }
        
        /**
         * Sorts the caller's list itself, so the list returned by findRelativeLists is reordered.
         */
        private void sortRelations(List<MTList> relations){
            Collections.sort(relations, new Comparator<MTList>(){
                @Override
                public int compare(MTList o1, MTList o2){
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            });
        }
        
        /**
         * Scans every group with equals instead of recomputing the action object, so a list whose
         * action object has since changed is still found under the group it was filed in.
         */
        private SymbolType findOldType(MTList relation){
            for(Map.Entry<SymbolType, List<MTList>> entry :  this.relationMap.entrySet())
                for(MTList r : entry.getValue())
                    if(r.equals(relation))
                        return entry.getKey();
            
            return null;
        }
        
        private void fireRelationRemoved(SymbolType type, int index, MTList relation){
            Object[] path = new Object[]{this.root, type};
            int[] childIndices = new int[]{index};
            Object[] children = new Object[]{relation};
            TreeModelEvent evt = new TreeModelEvent(this, path, childIndices, children);
            for(TreeModelListener l : this.listeners.getListeners(TreeModelListener.class))
                l.treeNodesRemoved(evt);
        }
        
        private void fireTypeRemoved(int index, SymbolType type){
            Object[] path = new Object[]{this.root};
            int[] childIndices = new int[]{index};
            Object[] children = new Object[]{type};
            TreeModelEvent evt = new TreeModelEvent(this, path, childIndices, children);
            for(TreeModelListener l : this.listeners.getListeners(TreeModelListener.class))
                l.treeNodesRemoved(evt);
        }
        
        /**
         * Recomputes the type with getActionObject; it must yield the same key addRelation used,
         * or the map lookup for the index fails.
         */
        private void fireRelationAdded(MTList relation){
            SymbolType symbolType = getActionObject(relation);
            Object[] path = new Object[]{this.root, symbolType};
            int[] childIndices = new int[]{relationMap.get(symbolType).indexOf(relation)};
            Object[] children = new Object[]{relation};
            TreeModelEvent evt = new TreeModelEvent(this, path, childIndices, children);
            for(TreeModelListener l : this.listeners.getListeners(TreeModelListener.class))
                l.treeNodesInserted(evt);
        }
        
        /**
         * The type's index is read after insertType has placed it. The root path is expanded
         * afterwards because the root is hidden, so a new group stays reachable.
         */
        private void fireTypeAdded(SymbolType type){
            Object[] path = new Object[]{this.root};
            int[] childIndices = new int[]{this.types.indexOf(type)};
            Object[] children = new Object[]{type};
            TreeModelEvent evt = new TreeModelEvent(this, path, childIndices, children);
            for(TreeModelListener l : this.listeners.getListeners(TreeModelListener.class))
                l.treeNodesInserted(evt);
            
            // always expand
            treeRelations.expandPath(new TreePath(root));
        }
    }
    
    /**
     * Lists show their title with a fixed icon. Groups show the type name with the type's drawable
     * icon, except the model-selection group, which uses a document icon. The hidden root keeps
     * the default rendering.
     */
    private class CustomRelationRenderer extends UITreeCellRenderer{
        private final Icon icon = new ImageIcon(URLS.createURL("icon:o16/graph_connection_directed.png"));
        
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus){
            JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
            if(value instanceof MTList){
                label.setText(((MTList)value).getTitle());
                label.setIcon(this.icon);
            } else if(value != tree.getModel().getRoot()){
                SymbolType symbolType = (SymbolType)value;
                label.setText(symbolType.getName());
                // the model selection symbol type does not exist, so it is faked
                if(symbolType.getID().equals(ModelSelectionSymbolType.ID))
                    label.setIcon(new ImageIcon(URLS.createURL("icon:o16/document_empty_landscape.png")));
                else
                    label.setIcon(new _DrawableIcon(symbolType, 16));
            }
            
            return label;
        }
    }

    /**
     * A leading s@ prefix is stripped before lookup, so s@process is looked up as process.
     * selection@model, in any case, maps to the shared fauxSymbolType instead of going through
     * helper.
     */
    private SymbolType getActionObject(MTList relation){
        String type = relation.getActionObject();
        if(type.startsWith("s@"))
            type = type.substring(2);
        
        if(type.equalsIgnoreCase("selection@model"))
            return this.fauxSymbolType;
        
        return helper.getSymbolType(type);
    }
    
    /**
     * A minimal SymbolType used only as a group key and label. It has one variant with zero
     * default size, is its own group parent, and takes its name from the language bundle.
     */
    private static class ModelSelectionSymbolType implements SymbolType{
        public static final String ID = "model-selection-symbol-type";

        @Override
        public List<SymbolVariant> getVariants(){
            List<SymbolVariant> result = new ArrayList<SymbolVariant>();
            result.add(new SymbolVariant(){
                @Override
                public SymbolType getType(){
                    return ModelSelectionSymbolType.this;
                }
                
                @Override
                public Dimension getDefaultSize(){
                    return new Dimension(0, 0);
                }
                
                @Override
                public boolean isDefaultSizeEditable(){
                    return false;
                }
                
                @Override
                public String getID(){
                    return ModelSelectionSymbolType.ID + "-variant";
                }
                
                @Override
                public String getName(){
                    return "";
                }
                
                public String getName(Locale locale){
                    return this.getName();
                }
                
                public ModelExtension definedBy(){
                    return null;
                }
            });
            
            return result;
        }
        
        @Override
        public SymbolType getGroupParent(){
            return  this;
        }
        
        @Override
        public String getID(){
            return ID;
        }

        @Override
        public String getName(){
            return CustomRelationSidebar.langBundle.getString("list.filter.editor.popup.actionobject");
        }

        public String getName(Locale locale){
            return this.getName();
        }

        @Override
        public ModelExtension definedBy(){
            return null;
        }
    }
    
    /**
     * Nothing is removed unless the user confirms with Yes.
     */
    private void remove(){
        int result = JOptionPane.showConfirmDialog(null, 
                CustomRelationSidebar.langBundle.getString("ListManager.removeMsg"), 
                CustomRelationSidebar.langBundle.getString("ListManager.removeTitle"), 
        JOptionPane.YES_NO_OPTION);
        if(result == JOptionPane.YES_OPTION)
            new RemoveWorker().execute();
    }
    
    /**
     * Safe to take the first element only because editAction is enabled just when exactly one path
     * is selected and it is a list.
     */
    private void edit(){
        this.editList(getSelectedRelations().get(0));
    }
    
    /**
     * The toolbar sits on top with a fixed height of 28, and the scroll pane holding the tree
     * takes the remaining space. Both stretch horizontally between container gaps.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane1 = new JScrollPane();
        treeRelations = new JTree();
        jToolBar1 = new UIToolBar(UIToolBar.HORIZONTAL);

        jScrollPane1.setViewportView(treeRelations);

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 308, Short.MAX_VALUE)
                    .addComponent(jToolBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                .addContainerGap())
        );
    }//GEN-END:initComponents
}
