/*
 * Builds the shell frame's Swing menu bar and keeps the registry of shell actions behind it.
 * Actions are stored by string ID in actionMap: built-in defaults, one action per export, import
 * and browser service, a validator action, and externally supplied actions. Each action's key
 * stroke is bound on the frame's root pane to a dispatcher that looks the action up when the key
 * is pressed. init must run before any menu exists; it discards the previous menu bar,
 * re-registers every action, builds the File, Tools, View and Help menus, and replays menu items
 * requested earlier. Service setters may come before or after init and repopulate their menu only
 * once it exists.
 */
package se.pelrabex.mt.shell;

import galvovan.AppDocuments.AppDocType;
import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import galvovan.language.LanguageMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportConfig;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BrowserService;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions.ActionID;
import se.pelrabex.mt.shell.DefaultShellActions.MenuID;
import se.pelrabex.mt.shell.DefaultShellActions.SwingActionWrapper;
import se.pelrabex.mt.tools.URLS;

/**
 * 
 * This class manages actions in the Shell. 
 * 
 */
public class ShellActions {

  /**
   * Localized menu and action titles are read from this bundle, fetched once when the class loads.
   */
  private static final ResourceBundle langBundle = Babel.getInstance()
      .getLanguageBundle();

  private JFrame frame;

  /**
   * ActionID constants are stored under their enum name, service actions under the service class
   * name or browser UUID string; registering another action with the same ID replaces the earlier
   * one.
   */
  private Map<String, ShellAction> actionMap = new HashMap<String, ShellAction>();
  private Map<KeyStroke, Action> keyActions = new HashMap<KeyStroke, Action>();
  /**
   * Items each requester added while the menu bar existed, kept so removeMenuItems can detach
   * them; cleared whenever the menu bar is rebuilt or disposed.
   */
  private Map<Object, Collection<JMenuItem>> userItems = new HashMap<Object, Collection<JMenuItem>>();

  private Binder binder;
  private ShellImpl shell;

  private Margin margin;
  private Action toggleMarginAction;

  private Grid grid;
  private Action toggleGridAction;

  private JMenuBar menuBar;
  private JMenu fileMenu;
  private JMenu exportMenu;
  private JMenu importMenu;
  private JMenu toolsMenu;
  private JMenu viewMenu;
  private JMenu helpMenu;
  /**
   * One radio-like action per paper layout, filled by createMarginMenu so the layout entries can
   * be looked up by layout.
   */
  private Map<PaperLayout, Action> marginSubActions = new HashMap<PaperLayout, Action>();

  /**
   * Kept so createActions can register these again after the defaults, letting them replace a
   * default action that has the same ID.
   */
  private List<ShellAction> registeredActions = new ArrayList<ShellAction>();
  private List<ExportService> exportServices = new ArrayList<ExportService>();
  private List<ImportService> importServices = new ArrayList<ImportService>();
  private Collection<HelpActionProvider> helpActionProviders = new ArrayList<HelpActionProvider>();

  private Collection<BrowserService> browserServices = new ArrayList<BrowserService>();
  private Collection<ValidatorService> validatorServices = new ArrayList<ValidatorService>();

  public ShellActions() {
    super();
  }
  
  /**
   * Registers at once, but before init frame is null, so key strokes are not bound yet; init binds
   * them when it registers the stored copy again.
   */
  public void setShellActions(Collection<ShellAction> actions) {
    registeredActions = new ArrayList<ShellAction>( actions );
    for(ShellAction a : actions) {
      registerAction(a);
    }
  }
  
  /**
   * The list is copied and actions are registered now; before init the Export submenu does not
   * exist, and createActions will register the same actions again during init.
   */
  public void setExportServices(Collection<ExportService> services) {
    this.exportServices = new ArrayList<ExportService>(services);
    createExportActions();
    if (exportMenu != null) {
      populateExportMenu();
    }
  }

  /**
   * The collection is kept by reference, not copied, and the Tools menu is rebuilt only when init
   * has already created it.
   */
  public void setBrowserServices(Collection<BrowserService> services) {
    this.browserServices = services;
    createBrowserActions();
    if (toolsMenu != null) {
      populateToolsMenu();
    }
  }
  
  /**
   * An action is registered only when exactly one validator is supplied, matching the check in
   * populateToolsMenu.
   */
  public void setValidatorServices(Collection<ValidatorService> services) {
    this.validatorServices = services;
    createValidatorAction();
    if (toolsMenu != null) {
      populateToolsMenu();
    }
  }
  
  public void setImportServices(Collection<ImportService> services) {
    this.importServices = new ArrayList<ImportService>(services);
    createImportActions();
    if (importMenu != null) {
      populateImportMenu();
    }
  }
  
  /**
   * No actions are registered here; populateHelpMenu asks the providers for their items each time
   * it rebuilds the menu.
   */
  public void setHelpProviders(Collection<HelpActionProvider> services) {
    this.helpActionProviders = services;
    if (helpMenu != null) {
      populateHelpMenu();
    }
  }
  
  public void init(ShellImpl shell, Binder binder) {
    // Copied before dispose because dispose clears toAdd; without the copy, items requested while
    // no menu bar existed would be lost instead of replayed below.
    Map<Object, Map<JMenuItem, MenuID>> addThese = new LinkedHashMap<>(toAdd);
    dispose();
    this.binder    = binder;
    this.shell     = shell;
    // frame must be set before createActions, since registerKeyStroke binds key strokes only when
    // a frame is present.
    this.frame     = shell.getShellFrame();
    this.margin    = Margin.instance();
    this.grid      = Grid.instance();
    
    userItems.clear();

    menuBar = new JMenuBar();
    frame.setJMenuBar( menuBar );

    keyActions.clear();
    // Actions must exist before the menus are built, because every populate method looks them up
    // by ID and casts them in asSwingAction.
    createActions();
    // The listener toggles the Export to image action whenever a binder page is selected.
    binder.addBinderListener(binderAdapter);
    
    fileMenu = new JMenu(langBundle.getString("FileMenu"));
    menuBar.add(fileMenu);
    
    fileMenu.add(asSwingAction(ActionID.NEW_MODEL));
    fileMenu.add(asSwingAction(ActionID.OPEN_MODEL));

    fileMenu.addSeparator();

    fileMenu.add(asSwingAction(ActionID.PRINT_MODEL));

    fileMenu.addSeparator();

    fileMenu.add(asSwingAction(ActionID.CLOSE));
    fileMenu.add(asSwingAction(ActionID.CLOSE_ALL));
    fileMenu.add(asSwingAction(ActionID.CLOSE_OTHERS));

    fileMenu.addSeparator();

    exportMenu = new JMenu( langBundle.getString("Export2") );
    // Filled before being attached so the submenu's order reflects the current user's privileges.
    populateExportMenu();
    fileMenu.add( exportMenu );

    importMenu = new JMenu( langBundle.getString("Import2") );
    populateImportMenu();
    fileMenu.add( importMenu );
    
    fileMenu.addSeparator();
    fileMenu.add(asSwingAction(ActionID.CLOSE_REPOSITORY));

    toolsMenu = new JMenu( langBundle.getString("Tools") );
    populateToolsMenu();

    menuBar.add( toolsMenu );

    viewMenu = new JMenu(langBundle.getString("View"));
    menuBar.add(viewMenu);

    // A checkbox item built from an Action shows that action's SELECTED_KEY value, so the tree
    // toggle's checked state follows the action.
    viewMenu.add(new JCheckBoxMenuItem(asSwingAction(ActionID.TOGGLE_TREE)));
    viewMenu.addSeparator();

    helpMenu = new JMenu( langBundle.getString("Help") );
    populateHelpMenu();
    menuBar.add( helpMenu );

    // menuBar is now set, so addMenuItem places each queued item directly and records it under its
    // requester, in the order it was first requested.
    for (Entry<Object, Map<JMenuItem, MenuID>> entry : addThese.entrySet()) {
        Object requester = entry.getKey();
        for (Entry<JMenuItem, MenuID> itemEntry : entry.getValue().entrySet()) {
            addMenuItem(requester, itemEntry.getValue(), itemEntry.getKey());
        }
    }
    // Clears anything queued during replay; with menuBar set, addMenuItem no longer queues, so
    // this normally empties an already empty map.
    toAdd.clear();
  }

  /**
   * Tears down only when a menu bar was built: menus, binder listener, root-pane key bindings and
   * shared item registries. toAdd is cleared in every case, so items queued before the first init
   * survive only because init copies them first.
   */
  public void dispose() {
    if (menuBar != null) {
      helpMenu = null;
      viewMenu = null;
      toolsMenu = null;
      fileMenu = null;
  
      binder.removeBinderListener(binderAdapter);
      frame.setJMenuBar(null);
      menuBar = null;
      
      // Avoid leaking actions
      frame.getRootPane().getActionMap().clear();
      // The input map is cleared together with the action map so no key stroke still points to a
      // removed action name.
      frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
  
      userItems.clear();
      frame = null;
      binder.removeBinderListener(binderAdapter);
      binder = null;
      margin = null;
      grid = null;
      // After this, addSharedMenuItem creates fresh actions and items for the next menu bar
      // instead of reusing items from the discarded one.
      sharedItems.clear();
      sharedActions.clear();
      sharedMenus.clear();
    }
    toAdd.clear();
  }
  
  /**
   * Items requested while menuBar is null, grouped by requester, each with its menu, in the order
   * they were requested.
   */
  private Map<Object, Map<JMenuItem, MenuID>> toAdd = new LinkedHashMap<Object, Map<JMenuItem, MenuID>>();
  /**
   * Null arguments are ignored. Without a menu bar the item is queued per requester; queuing the
   * same item again for the same requester only replaces its target menu and keeps its first
   * position. With a menu bar it is recorded under the requester and appended to the menu for
   * FILE, HELP, TOOLS or VIEW, the only IDs mapped to a menu.
   */
  public void addMenuItem(Object requester, MenuID menuID, JMenuItem item) {
    if (requester != null && menuID != null && item != null) {
      if (menuBar == null) {
          Map<JMenuItem, MenuID> map = toAdd.get(requester);
          if (map == null) {
              map = new LinkedHashMap<>();
              toAdd.put(requester, map);
          }
          map.put(item, menuID);
        
      } else {
          // Recorded before it is added so removeMenuItems(requester) can later find and detach
          // it.
          getUserItems(requester).add(item);
          
          JMenu menu = null;
          switch (menuID) {
          case FILE:
              menu = fileMenu;
              break;
          case HELP:
              menu = helpMenu;
              break;
          case TOOLS:
              menu = toolsMenu;
              break;
          case VIEW:
              menu = viewMenu;
              break;
          default:
              break;
          }
          menu.add(item);
      }
    }
  }
  
  /**
   * One action, one menu item and a listener list per shared key; every caller that uses the same
   * key shares them.
   */
  private Map<String, JMenuItem> sharedItems = new HashMap<String, JMenuItem>();
  private Map<String, Action> sharedActions = new HashMap<String, Action>();
  private Map<String, List<ActionListener>> sharedMenus = new HashMap<String, List<ActionListener>>();
  /**
   * The first call for a key creates the action, a plain or checkbox item, and adds the item using
   * the key itself as requester. Later calls with that key ignore menuID, title, icon and
   * isCheckbox and only append the listener. Example: two callers using key "x" get one menu item
   * and the same Action; clicking it runs both listeners in the order they were added.
   */
  public Action addSharedMenuItem(final String sharedKey, MenuID menuID, String title, Icon icon, final ActionListener actionPerformed, boolean isCheckbox) {
      Action itemAction = sharedActions.get(sharedKey);
      if (itemAction == null) {
          itemAction = new AbstractAction() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  // A menu item source is left alone here because the item's own selection change
                  // drives SELECTED_KEY; for any other source the action flips SELECTED_KEY itself
                  // so every bound view shows the new state.
                  if (!(e.getSource() instanceof JMenuItem)) {
                      Boolean selected = (Boolean) this.getValue(Action.SELECTED_KEY);
                      if (selected != null) {
                          this.putValue(Action.SELECTED_KEY, !selected);
                      }
                  }
                  // The listener list is read when the event fires, so listeners added or removed
                  // later take effect without rebuilding the action.
                  for (ActionListener al : sharedMenus.get(sharedKey)) {
                      al.actionPerformed(e);
                  }
              }
          };
          itemAction.putValue(Action.NAME, title);
          itemAction.putValue(Action.SHORT_DESCRIPTION, title);
          itemAction.putValue(Action.SMALL_ICON, icon);
          // Starting at false gives the toggle branch a Boolean to flip and makes a checkbox item
          // start unchecked.
          itemAction.putValue(Action.SELECTED_KEY, false);
          sharedActions.put(sharedKey, itemAction);
  
          final JMenuItem shared;
  
          if (isCheckbox) {
              shared = new JCheckBoxMenuItem(itemAction);
          } else {
              shared = new JMenuItem(itemAction);
          }
  
          sharedItems.put(sharedKey, shared);
          // Using the key as requester lets removeSharedMenuItem remove exactly this item through
          // removeMenuItems(sharedKey); before init the item is queued like any other.
          addMenuItem(sharedKey, menuID, shared);
      }
  
      List<ActionListener> sharedListeners = sharedMenus.get(sharedKey);
      if (sharedListeners == null) {
          sharedListeners = new ArrayList<ActionListener>();
          sharedMenus.put(sharedKey, sharedListeners);
      }
  
      sharedListeners.add(actionPerformed);
      return itemAction;
  }

  /**
   * Removes one listener; the shared action, item and list are dropped only when the last listener
   * goes. An unknown key yields a fresh empty list and a listener that was never added is not
   * found, so both cases change nothing.
   */
  public void removeSharedMenuItem(String sharedKey, ActionListener al) {
      List<ActionListener> list = sharedMenus.getOrDefault(sharedKey, new ArrayList<>());
      if (list.remove(al) && list.isEmpty()) {
          sharedActions.remove(sharedKey);
          removeMenuItems(sharedKey);
          sharedItems.remove(sharedKey);
          sharedMenus.remove(sharedKey);
      }
  }
  
  /**
   * The view wraps the live list, so later additions and removals show through; an unknown
   * requester gets an empty entry created as a side effect.
   */
  public Collection<JMenuItem> getMenuItems(Object requester) {
    return Collections.unmodifiableCollection( getUserItems(requester) );
  }

  /**
   * Without a menu bar only the queued items are dropped. Otherwise each recorded item is detached
   * from its JMenu or JPopupMenu parent and forgotten; an item with neither parent type stays
   * recorded.
   */
  public void removeMenuItems(Object requester) {
      if (menuBar == null) {
          toAdd.remove(requester);
          
      } else {
          Iterator<JMenuItem> items = getUserItems(requester).iterator();
          while (items.hasNext()) {
              JMenuItem item = items.next();
              JMenu menu = null;
              if (item.getParent() instanceof JMenu) {
                  menu = (JMenu) item.getParent();
                  menu.remove(item);
                  items.remove();
              } else if (item.getParent() instanceof JPopupMenu) {
                  JPopupMenu popUp = (JPopupMenu) item.getParent();
                  popUp.remove(item);
                  items.remove();
              }
          }
      }
  }

  /**
   * Rebuilds the submenu from scratch. The two built-in services, matched by class name, are
   * pulled out and placed first, but only for a user with EXPORT_DATA. Example: services [A,
   * ExportServiceImpl, B] give ExportServiceImpl, Export to image, A, B for a privileged user, and
   * Export to image, A, B otherwise.
   */
  private void populateExportMenu() {
    exportMenu.removeAll();

    ExportService mtService = null;
    ExportService mtCurrentService = null;
    // A copy is filtered so exportServices keeps every service for createExportActions.
    List<ExportService> tmp = new ArrayList<ExportService>( exportServices );
    for (Iterator<ExportService> it = tmp.iterator(); it.hasNext(); ) {
      ExportService svc = it.next();
      switch( svc.getClass().getName() ) {
      case "se.pelrabex.mt.exp.ExportServiceImpl":
        mtService = svc;
        it.remove();
        break;
      case "se.pelrabex.mt.exp.ExportCurrentImpl":
        mtCurrentService = svc;
        it.remove(); 
        break;
      }
    }
    MTUserHeader user = ExtensionFramework.getStore().getCurrentUser();
    if( user != null && user.hasPrivileges(  RepositoryPrivilege.EXPORT_DATA ) ) {
      if( mtService != null ) {
        // The class name is the ID createExportServiceAction registered for this service.
        exportMenu.add( asSwingAction( mtService.getClass().getName() ));
      }
      if( mtCurrentService != null ) {
        exportMenu.add( asSwingAction( mtCurrentService.getClass().getName() ));
      }
    }
    
    exportMenu.add( asSwingAction(ActionID.EXPORT_TO_IMAGE) );
  
    for ( ExportService service : tmp ) {
      exportMenu.add( asSwingAction( service.getClass().getName() ));
    }
  }

  /**
   * The menu is always cleared but refilled only while a repository is open, so it stays empty
   * without one. Order: Publish (EXPORT_DATA only), Validation, separator, browsers, Documents,
   * Descriptions, Colors, Permission settings and Workflow (remote store only), language submenu,
   * separator, Options.
   */
  private void populateToolsMenu() {
    MTStore store = ExtensionFramework.getStore();
    toolsMenu.removeAll();
    if( store.getCurrentRepository() != null ) {
    if( store.getCurrentUser().hasPrivileges(  RepositoryPrivilege.EXPORT_DATA )) {
      toolsMenu.add( asSwingAction( ActionID.PUBLISH) );
    }
    RepositoryConfigurationDudemeister config = RepositoryConfigurationDudemeister.instance();

    if( config != null ) {
      // Exactly one validator is required because only then does createValidatorAction register an
      // action for asSwingAction to find.
      if( validatorServices.size() == 1 ) {
        toolsMenu.add( asSwingAction( 
            validatorServices.iterator().next().getClass().getName() ));
      }
    }
    
    toolsMenu.addSeparator();
    
    for ( BrowserService service : browserServices ) {
      // Browser actions are registered under the service UUID string, not the class name.
      toolsMenu.add( asSwingAction( 
          service.getUUID().toString() ));      
    }

    toolsMenu.add( asSwingAction(ActionID.DOCUMENTS) );
    toolsMenu.add( asSwingAction(ActionID.DESCRIPTIONS) );
    toolsMenu.add( asSwingAction(ActionID.COLORS) );

    if( ExtensionFramework.getStore().isRemote() ) {
      toolsMenu.add( asSwingAction( ActionID.PERMISSION_SETTINGS ));
    }

    // A new language submenu is created on every rebuild, since removeAll discarded the previous
    // one.
    JMenu langMenu = new LanguageMenu();
    langMenu.setText(langBundle.getString("Languages"));
    toolsMenu.add(langMenu);

    // Workflow appears only for a remote store whose current workspace exists and is not locked.
    if( store.isRemote() && store.getCurrentWorkspace() != null 
        && store.getCurrentWorkspace().isLocked() == false ) {
      toolsMenu.add( asSwingAction(ActionID.WORKFLOW) );
    }
    
    toolsMenu.addSeparator();
    toolsMenu.add( asSwingAction( ActionID.OPTIONS ) );
    
    
    }
  }

  /**
   * Without a current workspace nothing happens, not even clearing, so the submenu keeps its
   * previous items. The built-in import service is placed first, then the rest in order; a locked
   * workspace disables every item, and the next rebuild creates them enabled again.
   */
  private void populateImportMenu() {
    if( ExtensionFramework.getStore().getCurrentWorkspace() != null ) {
      importMenu.removeAll();
  
      ImportService mtService = null;
      List<ImportService> tmp = new ArrayList<ImportService>( importServices );
      for (Iterator<ImportService> it = tmp.iterator(); it.hasNext(); ) {
        ImportService svc = it.next();
        if( svc.getClass().getName().equals("se.pelrabex.mt.imp.ImportServiceImpl") ) {
          mtService = svc;
          it.remove();
        }
      }
      if( mtService != null ) {
        importMenu.add( asSwingAction( mtService.getClass().getName() ));
      }
      for ( ImportService service : tmp ) {
        importMenu.add( asSwingAction( service.getClass().getName() ));
      }
      
      if( ExtensionFramework.getStore().getCurrentWorkspace().isLocked() ) {
        for( int i = 0; i < importMenu.getItemCount(); i+=1 ) {
          importMenu.getItem(i).setEnabled(false);
        }
      }
    }
  }

  /**
   * Fixed entries come first and last; provider items are fetched anew on each rebuild, with a
   * separator only when at least one provider returned items.
   */
  private void populateHelpMenu() {
    helpMenu.removeAll();
    helpMenu.add( AppDocType.USER_GUIDE.getAction() );
    helpMenu.add(asSwingAction(ActionID.SHORTCUTS));
    helpMenu.add(asSwingAction(ActionID.SUPPORT_INFO));
    helpMenu.add(AppDocType.SYSTEM_REQUIREMENTS.getAction());
    helpMenu.addSeparator();

    List<JMenuItem> otherItems = new ArrayList<>();
    for( HelpActionProvider provider : helpActionProviders ) {
      otherItems.addAll( provider.getHelpItems() );
    }
    if( !otherItems.isEmpty() ) {
      for( JMenuItem item : otherItems ) {
        helpMenu.add( item );
      }
      helpMenu.addSeparator();
    }

    helpMenu.add( asSwingAction( ActionID.LICENSE_KEY ));
    helpMenu.add(asSwingAction(ActionID.ABOUT_DIALOG));
  }

  /**
   * Creates and stores an empty list for a requester seen for the first time, so callers can
   * always add to the result.
   */
  private Collection<JMenuItem> getUserItems(Object requester) {
    Collection<JMenuItem> items = userItems.get(requester);
    if (items == null) {
      items = new ArrayList<JMenuItem>();
      userItems.put(requester, items);
    }
    return items;
  }

  /**
   * The toggle activates the first layout in map order when none is current, otherwise flips the
   * margin on or off. With more than one layout, each gets a checkbox; the one initially checked
   * is the current layout, or the first entry when none is current. Choosing a layout marks it,
   * switches to it if different, or re-enables it if it was already current but off.
   */
  private JMenu createMarginMenu() {
    final Map<String, PaperLayout> layouts = RepositoryConfigurationDudemeister
        .instance().getPaperLayouts();
    JMenu margins = new JMenu( langBundle.getString("margins") );
    
    toggleMarginAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {                                                
        if (margin.getCurrentPaperLayout() == null) {
          PaperLayout value = layouts.entrySet().iterator().next().getValue();
          margin.setMargin(value);
        } else {
          margin.setEnabled(!margin.isEnabled());
        } 
      }    
    };
    toggleMarginAction.putValue(Action.NAME, langBundle.getString("ToolbarActions.toggleMargins"));
    toggleMarginAction.putValue(Action.SELECTED_KEY, margin.isEnabled());
    margins.add(new JCheckBoxMenuItem(toggleMarginAction));
    
    if (layouts.size() > 1) {
      margins.addSeparator();
      PaperLayout defaultPaperLayout = margin.getCurrentPaperLayout();
      for (final Entry<String, PaperLayout> paperLayoutEntry : layouts.entrySet()) {
        if (defaultPaperLayout == null) {
          defaultPaperLayout = paperLayoutEntry.getValue(); 
        } 
        Action action = new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            putValue(Action.SELECTED_KEY, true);
            if (margin.getCurrentPaperLayout() != paperLayoutEntry.getValue()) {
              margin.setMargin(paperLayoutEntry.getValue());
            } else if (!margin.isEnabled()) {
              margin.setEnabled(true);
            }
          }    
        };
        action.putValue(Action.NAME, paperLayoutEntry.getKey());
        action.putValue(Action.SELECTED_KEY, (paperLayoutEntry.getValue() == defaultPaperLayout));
        margins.add(new JCheckBoxMenuItem(action));  
        marginSubActions.put( paperLayoutEntry.getValue(), action );
      }
    }
    return margins;
  }

  /**
   * Enum actions are looked up by their constant name, the same key registerAction uses for
   * default actions.
   */
  public ShellAction getAction(ActionID actionID) {
    return actionMap.get(actionID.name());
  }
  
  public ShellAction getAction( String id ) {
    return actionMap.get( id );
  }

  /**
   * The ID must be registered and must wrap a Swing action; a missing ID or another ShellAction
   * type fails here.
   */
  private Action asSwingAction(String id) {
    return( (SwingActionWrapper)getAction(id) ).getAction();
  }

  private Action asSwingAction(ActionID id) {
    return( (SwingActionWrapper)getAction(id) ).getAction();
  }

  /**
   * Order matters: defaults first, then service actions, then externally supplied actions, so each
   * later registration replaces an earlier one with the same ID.
   */
  private void createActions() {
    for (ShellAction action : new DefaultShellActions(
        ExtensionFramework.getStore(), shell, binder, frame ).createDefaultActions()) {
      registerAction(action);
    }
    
    createExportActions();
    
    createImportActions();

    createValidatorAction();
    
    createBrowserActions();
    
    for( ShellAction a : registeredActions ) {
      registerAction( a );
    }        
  }

  /**
   * Only the built-in import implementation gets the IMPORT shortcut; other import services have
   * none.
   */
  private void createImportActions() {
    for (ImportService svc : importServices) {
      KeyboardShortcut sc = null;
      if( svc.getClass().getName().equals("se.pelrabex.mt.imp.ImportServiceImpl") ) {
        sc = KeyboardShortcut.IMPORT;
      }
      registerAction(createImportServiceAction(svc, sc));
    }
  }

  /**
   * Only the built-in export implementation gets the EXPORT shortcut; other export services have
   * none.
   */
  private void createExportActions() {
    for (ExportService svc : exportServices) {
      KeyboardShortcut sc = null;
      if( svc.getClass().getName().equals("se.pelrabex.mt.exp.ExportServiceImpl") ) {
        sc = KeyboardShortcut.EXPORT;
      }
      registerAction(createExportServiceAction(svc, sc));
    }
  }

  private void createValidatorAction() {
    if( validatorServices.size() == 1 ) {
      registerAction( createValidateAction( validatorServices.iterator().next() ) );
    }
  }

  private void createBrowserActions() {
    for (BrowserService service : browserServices) {
      registerAction( createBrowserAction( service ) );
    }
  }
  
  /**
   * Replaces any action with the same ID in actionMap and binds its key stroke when it has one.
   */
  private void registerAction(ShellAction action) { 
    actionMap.put( action.getID(), action );
    if (action.getKeyStroke() != null) {
      registerKeyStroke(action.getKeyStroke());
    }
  }

  private ShellAction createExportServiceAction(final ExportService service, final KeyboardShortcut shortcut) {
    ShellAction action = new SwingActionWrapper( service.getClass().getName(), 
        new AbstractAction( service.getTitle() ) {
              @Override
              public void actionPerformed(ActionEvent e) {
                ExportConfig config = service.createConfig();
                service.showExportDialog( Application.getMainFrame(), config );
              }        
            }, shortcut,
        new ImageIcon(URLS.createURL("icon:o16/box_out.png")));
    // Export actions are disabled under a demo license, checked once when the action is created.
    action.setEnabled(!isDemoLicense());
    return action;
  }
  
  private ShellAction createImportServiceAction(final ImportService service,  final KeyboardShortcut shortcut) {
    return new SwingActionWrapper( service.getClass().getName(), 
        new AbstractAction( service.getTitle() ) {
              @Override
              public void actionPerformed(ActionEvent e) {
                ImportConfig config = service.createConfig();
                service.showImportDialog( Application.getMainFrame(), config );
              }        
            }, shortcut,
        new ImageIcon(URLS.createURL("icon:o16/box_into.png")));
  }

  private ShellAction createBrowserAction(final BrowserService service) {
    KeyboardShortcut shortcut = null;
    // Only the browser service with this fixed UUID gets the OBJECT_BROWSER shortcut; every other
    // browser has none.
    if( "3a72f7c0-1f73-11e3-8224-0800200c9a66".equals( service.getUUID().toString() ) ) {
      shortcut = KeyboardShortcut.OBJECT_BROWSER;
    }
    return new SwingActionWrapper( service.getUUID().toString(), 
        new AbstractAction( service.getName() ) {
              @Override
              public void actionPerformed(ActionEvent e) {
                service.showBrowser();
              }        
            }, shortcut, service.getIcon() );
  }

  private ShellAction createValidateAction(final ValidatorService service) {
    ShellAction action = new SwingActionWrapper( service.getClass().getName(), new AbstractAction( langBundle.getString("Validation") ) {
              @Override
              public void actionPerformed(ActionEvent e) {
                service.showValidator();
              }        
            },
        new ImageIcon(URLS.createURL("icon:o16/check.png")));
    // Enabled only when a workspace is open and unlocked, decided once when the action is created
    // and not updated later.
    MTWorkspace ws = ExtensionFramework.getStore().getCurrentWorkspace();
    action.setEnabled(ws != null && !ws.isLocked() );
    return action;
  }

  /**
   * The binding maps the stroke to its toString name and that name to a dispatcher, active while
   * the frame's window has focus. It is skipped while frame is null. Every wrapped action with
   * this stroke also gets it as accelerator so menus display it.
   */
  private void registerKeyStroke(KeyStroke ks) {
    if (frame != null && !keyActions.containsKey(ks)) {

      // This is a Swing-based short cut
      frame.getRootPane().getActionMap().put(ks.toString(), new KeyStrokeAction(ks));
      frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, ks.toString());
    }

    for (ShellAction action : actionMap.values()) {
      if (action instanceof SwingActionWrapper) {
        if( ks.equals( action.getKeyStroke() ) ) {
          ((SwingActionWrapper) action).getAction().putValue(Action.ACCELERATOR_KEY, ks);
        }
      }
    }
  }
  /**
   * Resolves the action at key-press time from actionMap, so replacing an action under the same ID
   * needs no rebinding. When several actions share a stroke, the first runnable one in HashMap
   * iteration order wins, which need not be the order they were registered.
   */
  private class KeyStrokeAction extends AbstractAction {

    private KeyStroke ks;

    public KeyStrokeAction( KeyStroke ks ) {
      this.ks = ks;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Runs the first runnable action bound to this key stroke
      for (ShellAction action : actionMap.values()) {
        if ( ks.equals( action.getKeyStroke() ) && action.isRunnable() ) {
          action.run();
          break;
        }
      }
    }
  }
  
  /**
   * Asks the Activation service on every call, so a license change is seen the next time an action
   * is created or a page is selected.
   */
  private boolean isDemoLicense() {
    Activation activation = ExtensionFramework.getService(Activation.class);
    return activation.isDemoLicense();
  }
  
  /**
   * Export to image is enabled only when the selected page holds a model header and the license is
   * not a demo license.
   */
  private BinderAdapter binderAdapter = new BinderAdapter() {
    @Override
    public void pageSelected(BinderEvent evt) {
        boolean isModel = evt.getPage().getContent() instanceof MTModelHeader;
        getAction(ActionID.EXPORT_TO_IMAGE).setEnabled(isModel && !isDemoLicense());
    }
  };

}
