package se.pelrabex.mt.shell.binder;

import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultTabComponent;
import se.pelrabex.mt.ui.tabs.nicetabs.NiceTabbedPaneUI;

/**
 * Implementation of {@link Binder}. The binder takes controll over all the
 * opened pages. When new pages are opened or when pages are closed the binder
 * will make sure that all the events are fired and that the tabbed pane is
 * updated with the page.
 */
@SuppressWarnings("serial")
public class BinderImpl extends JTabbedPane implements Binder,
                                                       ChangeListener {
    /**
     * Stays false until the constructor body runs, because JTabbedPane's own constructor already
     * calls setUI and fireStateChanged while pageMap and actions are still null.
     */
    private boolean initialized = false;
    private final Map<Component, Page> pageMap = new HashMap<Component, Page>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MTLanguage language;
    private final ShellActions actions;
    private boolean saveToHistory = true;

    /**
     * Page contents, with the most recently selected at the end; reactToNewSelection removes then
     * re-adds, so each content appears once.
     */
    private final List history = new ArrayList();

    /**
     * Position requested for each open page; tabs are kept in ascending order of it.
     */
    private final Map<Page, Integer> pagePositions = new HashMap<Page, Integer>();

    @Override
    public void setUI( TabbedPaneUI ui ) {
        // Also reached from the JTabbedPane constructor before this class's fields exist, so it
        // must only touch the given UI.
        if ( ui instanceof NiceTabbedPaneUI ) {
            ((NiceTabbedPaneUI) ui).setMoveTabs( true );
            ((NiceTabbedPaneUI) ui).setDefaultCloseable( true );
        }

        super.setUI( ui );
    }

    /**
     * Creates a new binder that will respond to the listed actions.
     *
     * @param actions the actions that the binder will respond to.
     */
    public BinderImpl( final MTStore store, final ShellActions actions ) {
        fixInputMap();
        initialized = true;
        this.actions = actions;

        // Adding or removing a language closes every user-closeable page without asking about
        // unsaved changes.
        store.addLanguageListener( new MTLanguageListener() {
            @Override
            public void languageAdded( MTLanguage language ) {
                closeAllPages( false, null );
            }

            @Override
            public void languageEdited( MTLanguage language ) {
            }

            @Override
            public void languageRemoved( MTLanguage language ) {
                closeAllPages( false, null );
            }

            @Override
            public void languageChanged( MTLanguage oldLanguage, MTLanguage newLanguage ) {
                for ( Page page : findAllPages() ) {
                    refreshTabComponent( page );
                }
            }
        } );

    }

    /**
     * Selects the previous page in the order they where seen by the user most
     * recently.
     */
    public void previousPage() {
        // Falls back to the next tab, wrapping: with 3 tabs and index 2 selected, (2 + 1) % 3 = 0.
        if( getTabCount() > 1 ) {
            int newIndex = (getSelectedIndex() + 1) % getTabCount();
            if( history.size() > 1 ) {
                newIndex = indexOfPageByContent( history.get( history.size() - 2 ) );
            }

            // An index of 0 or -1 (content not open) leaves the selection unchanged, so the first
            // tab is never chosen here.
            if( newIndex > 0 ) {
                setSelectedIndex( newIndex );
            }

        }
    }

    @Override
    protected void fireStateChanged() {
        // Swing change listeners are notified before the binder listeners and the close actions
        // are updated.
        super.fireStateChanged();
        if( initialized ) {
            // Null when nothing is selected or the selected component is not a registered page;
            // the actions are still updated in that case.
            Page page = pageMap.get( getSelectedComponent() );
            if( page != null ) {
                firePageSelected( page );
            }
            reactToNewSelection( page );
        }

    }

    @Override
    public void addBinderListener( BinderListener l ) {
        listenerList.add( BinderListener.class, l );
    }

    @Override
    public void removeBinderListener( BinderListener l ) {
        listenerList.remove( BinderListener.class, l );
    }

    /**
     * {@inheritDoc}
     *
     * This implementation will automatically update the correct tab when a page
     * changes state.
     *
     * @param e {@inheritDoc}
     */
    @Override
    public final void stateChanged( ChangeEvent e ) {
        // Pages fire with themselves as source; openPageAt registers the binder as their change
        // listener.
        if( initialized && e.getSource() instanceof Page ) {
            Page page = (Page) e.getSource();
            refreshTabComponent( page );
        }
    }

    @Override
    public void setToolTipTextAt( int index, String toolTipText ) {
        // A null or empty tooltip is ignored, so the previous tooltip stays.
        if( toolTipText != null && !toolTipText.isEmpty() ) {
            super.setToolTipTextAt( index, toolTipText );
        }
    }

    @Override
    public List<Page> findAllPages() {
        // Sorted by current tab index. A page whose component is not a tab gets -1 and sorts
        // first. Each comparison scans the tabs.
        List<Page> result = new ArrayList<Page>( pageMap.values() );
        Collections.sort( result, new Comparator<Page>() {
            @Override
            public int compare( Page o1, Page o2 ) {
                if( indexOfPage( o1 ) > indexOfPage( o2 ) ) {
                    return 1;
                }
                if( indexOfPage( o1 ) < indexOfPage( o2 ) ) {
                    return -1;
                }
                return 0;
            }
        } );
        return result;
    }

    @Override
    public Page getSelectedPage() {
        return pageMap.get( getSelectedComponent() );
    }

    public Page findPage( Page page ) {
        int index = indexOfPage( page );
        // Matches by identity, so the result is the same instance or null.
        return index >= 0 ? pageMap.get( getComponentAt( index ) ) : null;
    }

    @Override
    public Page findPageByContent( Object content ) {
        int index = indexOfPageByContent( content );
        return index >= 0 ? pageMap.get( getComponentAt( index ) ) : null;
    }

    @Override
    public void closePage( Page page, boolean checkForUnsavedChanges, Runnable callback ) {
        Collection<Page> pages = new ArrayList<Page>();
        pages.add( page );
        closePages( pages, checkForUnsavedChanges, callback, false );
    }

    @Override
    public void closeCurrentPage( boolean checkForUnsavedChanges, Runnable callback ) {
        Collection<Page> pages = new ArrayList<Page>();
        if( getSelectedIndex() >= 0 ) {
            // Every tab component is assumed to be a TabComponent. Attached tabs are never closed
            // here; an empty list still runs the callback.
            TabComponent c = (TabComponent) getTabComponentAt( getSelectedIndex() );
            if( c.isUserCloseable() ) {
                pages.add( pageMap.get( getSelectedComponent() ) );
            }
        }
        closePages( pages, checkForUnsavedChanges, callback, false );
    }

    @Override
    public void closeAllPages( boolean checkForUnsavedChanges, Runnable callback ) {
        closeAllPages( checkForUnsavedChanges, callback, false, false );
    }

    @Override
    public void closeOtherPages( boolean checkForUnsavedChanges, Runnable callback ) {
        Collection<Page> pages = new ArrayList<Page>();
        for( int i = 0; i < getTabCount(); i++ ) {
            if( i != getSelectedIndex() ) {
                TabComponent c = (TabComponent) getTabComponentAt( i );
                if( c.isUserCloseable() ) {
                    pages.add( pageMap.get( getComponentAt( i ) ) );
                }
            }
        }
        closePages( pages, checkForUnsavedChanges, callback, false );
    }

    /**
     * {@inheritDoc}
     *
     * This implementation will make sure that all the event listeners are
     * updated with the new page.
     *
     * @param page the page to add.
     * @param position the position to use for the page.
     */
    @Override
    public final void openPageAt( Page page, int position ) {
        // Identity check: reopening a page only selects it and ignores the new position.
        if( indexOfPage( page ) != -1 ) {
            setSelectedIndex( indexOfPage( page ) );
            return; //Pages should be unique
        }
        page.addChangeListener( this );

        // Registered before insertTab and selection, because the state changes they fire look the
        // page up in pageMap.
        pageMap.put( page.getComponent(), page );

        history.add( page.getContent() );

        //Find the correct insertion index for the tab.
        int insertionIndex;
        // Stops at the first tab with a larger or missing position, so equal positions keep
        // opening order. With positions [0, 5, MAX], opening at 5 inserts at index 2.
        for( insertionIndex = 0; insertionIndex < getTabCount(); insertionIndex++ ) {
            Component c = getComponentAt( insertionIndex );
            Page p = pageMap.get( c );

            Integer relativePosition = pagePositions.get( p );
            if( relativePosition == null || relativePosition > position ) {
                break;
            }
        }

        //Add the tab
        pagePositions.put( page, position );

        // Left null for a null or empty title, so the tab gets no tooltip.
        String tip = null;

        if( page.getTitle() != null && !page.getTitle().isEmpty() ) {
            tip = page.getTitle();
        }
        insertTab( page.getTitle(), page.getIcon( 24 ), page.getComponent(), tip, insertionIndex );

        TabComponent tabComponent;
        // The start page is attached and has no close button; its close request is ignored.
        if( page instanceof WorkspaceStartPage ) {
            tabComponent = new TabComponent( page.getTitle(), null, page.getIcon( 24 ), false, true ) {
                @Override
                public void closeRequested() { /* no code */ }
            };
            tabComponent.setSaved( page.isSaved() );
        } else {
            tabComponent = new TabComponent( page.getTitle(), page.getTitle(), page.getIcon( 24 ), true, false ) {
                @Override
                public void closeRequested() {
                    // The tab's close button always checks for unsaved changes.
                    closePages( Arrays.asList( page ), true, null, false );
                }
            };
            tabComponent.setSaved( page.isSaved() );
        }
        tabComponent.setSelectedForeground( UIColorScheme.MAIN_COLOR_MEDIUM );
        setTabComponentAt( insertionIndex, tabComponent );
        setSelectedComponent( page.getComponent() );

        // Fired after the tab is inserted and selected.
        firePageOpened( page );
    }

    /**
     * {@inheritDoc}
     *
     * This implementation calls {@link #openPageAt(Page, int)} with
     * {@link Integer#MAX_VALUE} as position.
     *
     * @param page {@inheritDoc}
     */
    @Override
    public final void openPage( Page page ) {
        // No recorded position is larger than MAX_VALUE, so the page goes after every tab.
        openPageAt( page, Integer.MAX_VALUE );
    }

    /**
     * closeUncloseable also includes attached tabs; forceClose also closes pages whose canClose()
     * is false.
     */
    public void closeAllPages( boolean checkForUnsavedChanges, Runnable callback, boolean forceClose, boolean closeUncloseable ) {
        Collection<Page> pages = new ArrayList<Page>();
        for( int i = 0; i < getTabCount(); i++ ) {
            if( closeUncloseable ) {
                pages.add( pageMap.get( getComponentAt( i ) ) );
            } else {
                TabComponent c = (TabComponent) getTabComponentAt( i );
                if( c.isUserCloseable() ) {
                    pages.add( pageMap.get( getComponentAt( i ) ) );
                }
            }
        }
        closePages( pages, checkForUnsavedChanges, callback, forceClose );
    }

    public boolean hasUnsavedChanges() {
        // Counts attached pages too, not only those the user can close.
        for( Page page : pageMap.values() ) {
            if( !page.isSaved() ) {
                return true;
            }
        }

        return false;
    }

    public void saveCurrentPage() {
        Page page = pageMap.get( getSelectedComponent() );
        if( !page.isSaved() ) {
            Callable<Boolean> saveCode = page.getSaveCallable();
            if( saveCode != null ) {
                // The single-thread executor queues this after any save or close worker already
                // submitted; the result is not read.
                executor.submit( saveCode );
            }
        }
    }

    /**
     * Sets the language that the user is currently interested in.
     *
     * @param language the new language that the user is interested in.
     */
    public void setLanguage( MTLanguage language ) {
        this.language = language;

        for( Page p : pageMap.values() ) {
            p.setLanguage( language );
            int index = indexOfPage( p );
            if( index != -1 ) {
                setTitleAt( index, p.getTitle() );
                // Empty titles leave the old tooltip in place; see setToolTipTextAt.
                setToolTipTextAt( index, p.getTitle() );
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Implementation details
    //---------------------------------------------------------------------------------------------

    /**
     * Refreshes the tabcomponent of the page.
     *
     * @param page the page to refresh.
     */
    private void refreshTabComponent( Page page ) {
        int index = indexOfPage( page );
        if( index >= 0 ) {
            Object tabComponent = getTabComponentAt( index );
            // Tabs without a TabComponent get their title, icon and tooltip set on the tabbed pane
            // instead.
            if( tabComponent instanceof TabComponent ) {
                TabComponent tc = (TabComponent) tabComponent;
                tc.setSaved( page.isSaved() );
                tc.changeIcon( page.getIcon( 24 ) );
                tc.changeTitle( page.getTitle() );
                tc.setToolTipText( page.getTitle() );
            } else {

                //Functionallity for non nice tabbuild.
                setTitleAt( index, page.getTitle() );
                setIconAt( index, page.getIcon( 24 ) );
                setToolTipTextAt( index, page.getTitle() );
            }
        }
    }

    /**
     * Updates the close actions when a new item is selected:
     *
     * o "Close" is enabled if a tab other than the first one is selected
     * o "Close all" and "Close others" are enabled if there is more than one tab
     *
     * The selected page's content is also moved to the end of the history.
     *
     * @param page the page that is now selected.
     */
    private void reactToNewSelection( Page page ) {
        if( initialized ) {
            // "Close" is off for the tab at index 0 whatever page it holds.
            actions.getAction( DefaultShellActions.ActionID.CLOSE ).setEnabled( ( getSelectedIndex() > 0 ) );
            actions.getAction( DefaultShellActions.ActionID.CLOSE_ALL ).setEnabled( ( getTabCount() > 1 ) );
            actions.getAction( DefaultShellActions.ActionID.CLOSE_OTHERS ).setEnabled( ( getTabCount() > 1 ) );

            // False while removePage runs, so selection moves caused by removing a tab do not
            // reorder the history.
            if( saveToHistory && page != null ) {
                Object o = page.getContent();
                history.remove( o );
                history.add( o );
            }
        }
    }

    /**
     * Closes the pages given by the pages collection.
     *
     * @param pages the pages to close.
     * @param saveChanges if unsaved changes should be saved.
     * @param callback the callback to call after the pages are closed.
     * @param forceClose ignore if pages can close or not and close the pages
     * anyway.
     */
    private void closePages( Collection<Page> pages, boolean saveChanges, Runnable callback, boolean forceClose ) {
        if( !pages.isEmpty() ) {
            // Copied because callers may pass a list that cannot be changed, such as
            // Arrays.asList, and because the filter below removes entries.
            pages = new ArrayList<Page>( pages );

            //Remove all pages that can not be closed without force.
            Iterator<Page> it = pages.iterator();
            while( it.hasNext() ) {
                Page page = it.next();
                // Drops pages not open in this binder, and pages that refuse to close unless
                // forced.
                if( indexOfPage( page ) == -1 || !( forceClose || page.canClose() ) ) {
                    it.remove();
                }
            }

            ClosePagesWorker worker = new ClosePagesWorker( pages, saveChanges, callback );
            // Any dialog is shown here on the calling thread, before submitting, so the user
            // answers before anything is saved or closed.
            worker.checkUnsavedChanges();
            if( worker.shouldExecute() ) {
                // If the user cancels, nothing is closed and the callback is never run. An empty
                // list after filtering still reaches done(), which runs the callback.
                executor.submit( worker );
            }

        } else {
            if( callback != null ) {
                callback.run();
            }
        }
    }

    /**
     * Removes a page from the binder.
     */
    private void removePage( Page page ) {
        // Taken before pageMap changes, since indexOfPage resolves tabs through pageMap.
        int index = indexOfPage( page );
        if( index != -1 ) {
            saveToHistory = false;
            Page p = pageMap.remove( page.getComponent() );
            pagePositions.remove( p );
            history.remove( page.getContent() );
            page.removeChangeListener( this );
            removeTabAt( index );
            firePageClosed( page );
            saveToHistory = true;
            // After removal, selects the most recently seen page still open rather than Swing's
            // default neighbour.
            if( !history.isEmpty() ) {
                index = indexOfPageByContent( history.get( history.size() - 1 ) );
                if( index != -1 ) {
                    setSelectedIndex( index );
                }
            }
        }
        // Called even when the page was not open in this binder.
        page.dispose();
    }

    /**
     * Returns the index of the page.
     *
     * @param page the page whose index to return.
     * @return the index of the page.
     */
    private int indexOfPage( Page page ) {
        for( int i = 0; i < getTabCount(); i++ ) {
            Page currentPage = pageMap.get( getComponentAt( i ) );
            // Identity, not equals().
            if( page == currentPage ) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfPageByContent( Object content ) {
        for( int i = 0; i < getTabCount(); i++ ) {
            Page currentPage = pageMap.get( getComponentAt( i ) );
            // Null content never matches.
            if( content != null && content.equals( currentPage.getContent() ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Notifies all listeners about a page that was selected.
     *
     * @param page the page that was marked as the current page.
     */
    private void firePageSelected( Page page ) {
        BinderEvent evt = new BinderEvent( this, 2, page );
        for( BinderListener l : listenerList.getListeners( BinderListener.class ) ) {
            l.pageSelected( evt );
        }
    }

    /**
     * Notifies all listeners about a page that has been opened.
     *
     * @param page the page that was opened.
     */
    private void firePageOpened( Page page ) {
        BinderEvent evt = new BinderEvent( this, 0, page );
        for( BinderListener l : listenerList.getListeners( BinderListener.class ) ) {
            l.pageOpened( evt );
        }
    }

    /**
     * Notifies all listeners about a page that has been closed.
     *
     * @param page the page that was closed.
     */
    private void firePageClosed( Page page ) {
        BinderEvent evt = new BinderEvent( this, 1, page );
        for( BinderListener l : listenerList.getListeners( BinderListener.class ) ) {
            l.pageClosed( evt );
        }
    }

    /**
     * Removes same key strokes that has secondary functionallity defined
     * otherwise.
     */
    private void fixInputMap() {
        // Removes Ctrl+Up from the parent of the ancestor map and Ctrl+Down from the parent of the
        // focused map, so these strokes no longer trigger the parent-map bindings when this pane
        // has focus or contains the focus owner.
        KeyStroke ctrlUp = KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_UP, java.awt.event.InputEvent.CTRL_DOWN_MASK );
        KeyStroke ctrlDown = KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_DOWN, java.awt.event.InputEvent.CTRL_DOWN_MASK );

        InputMap mp = getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        if( mp.getParent() != null ) {
            mp.getParent().put( ctrlUp, null );
        }

        mp = getInputMap( WHEN_FOCUSED );
        if( mp.getParent() != null ) {
            mp.getParent().put( ctrlDown, null );
        }
    }

    /**
     * Submitted to the binder's executor, so doInBackground runs there, while done() still runs on
     * the event dispatch thread, where removePage can change the tabs.
     */
    private class ClosePagesWorker extends SwingWorker<Boolean, Void> {

        private Collection<Page> allPages;
        private Collection<Page> unsavedPages;
        private boolean saveChanges;
        private Runnable callback;
        /**
         * CANCEL cancels and SAVE saves unsaved pages first; DISCARD, the value kept when no dialog
         * is shown, closes without saving.
         */
        private int userOption = SavePagesDialog.DISCARD;

        public ClosePagesWorker( Collection<Page> allPages, boolean saveChanges, Runnable callback ) {
            this.allPages = allPages;
            this.saveChanges = saveChanges;
            this.callback = callback;
        }

        public boolean shouldExecute() {
            return userOption != SavePagesDialog.CANCEL;
        }

        public void checkUnsavedChanges() {
            // Only pages reporting unsaved changes are listed; with none, no dialog appears.
            if( saveChanges ) { //Display the dialog with unsaved changes right away.
                unsavedPages = new ArrayList<Page>( allPages );

                //Remove all saved pages. No need to check them.
                Iterator<Page> it = unsavedPages.iterator();
                while( it.hasNext() ) {
                    Page page = it.next();
                    if( page.isSaved() ) {
                        it.remove();
                    }
                }

                if( !unsavedPages.isEmpty() ) {
                    Window w = SwingUtilities.getWindowAncestor( BinderImpl.this );
                    // With no JFrame ancestor the dialog gets a null owner.
                    JFrame frame = w instanceof JFrame ? (JFrame) w : null;
                    SavePagesDialog dlg = new SavePagesDialog( frame, true, unsavedPages );
                    dlg.setLocationRelativeTo( frame );
                    dlg.setVisible( true );
                    userOption = dlg.getUserOption();
                }
            }
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            if( userOption == SavePagesDialog.SAVE ) {

                //Must wait for save to complete.
                for( Page page : unsavedPages ) {
                    Callable<Boolean> saveCode = page.getSaveCallable();
                    // Saves run one after another; the first one that returns false stops the loop
                    // and no page is closed. An exception reaches done() through get().
                    if( saveCode != null && !saveCode.call() ) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected void done() {
            try {
                // The callback runs only when every page was removed.
                if( get() ) {
                    for( Page page : allPages ) {
                        removePage( page );
                    }

                    if( callback != null ) {
                        callback.run();
                    }
                }
            } catch( Exception ex ) {
                ExceptionHandler.show( ex );
            }
        }
    }

    /**
     * An extended version of NiceTab Component. It adds a context menu for
     * closing pages and helpers for title, icon and saved state.
     */
    private class TabComponent extends DefaultTabComponent {

        /**
         * Creates a new tabcomponent with a context menu for closing pages.
         */
        public TabComponent( String title, String tooltip, Icon icon, boolean closable, boolean attached ) {
            super( title, tooltip, icon, closable, attached );

            addMouseListener( new MouseAdapter() {
                @Override
                public void mousePressed( MouseEvent e ) {
                    // Checked on both press and release, because the popup trigger comes with a
                    // different event depending on the platform.
                    if( e.isPopupTrigger() ) {
                        popup();
                    }
                }

                @Override
                public void mouseReleased( MouseEvent e ) {
                    if( e.isPopupTrigger() ) {
                        popup();
                    }
                }

                private void popup() {
                    JPopupMenu menu = new JPopupMenu();
                    Action baseClose = ( (DefaultShellActions.SwingActionWrapper) actions.getAction( DefaultShellActions.ActionID.CLOSE ) ).getAction();
                    Action baseCloseOthers = ( (DefaultShellActions.SwingActionWrapper) actions.getAction( DefaultShellActions.ActionID.CLOSE_OTHERS ) ).getAction();

                    Action myClose = new AbstractAction() {
                        @Override
                        public void actionPerformed( ActionEvent e ) {
                            // The index is looked up when the item is clicked, because tabs may
                            // have moved since the menu opened.
                            int index = indexOfTabComponent( TabComponent.this );
                            Component c = BinderImpl.this.getComponentAt( index );
                            Page currentPage = pageMap.get( c );
                            closePage( currentPage, true, null );
                        }
                    };

                    Action myCloseOthers = new AbstractAction() {
                        @Override
                        public void actionPerformed( ActionEvent e ) {
                            int index = indexOfTabComponent( TabComponent.this );
                            Collection<Page> pages = new ArrayList<Page>();
                            for( int i = 0; i < getTabCount(); i++ ) {
                                if( i != index ) {
                                    TabComponent tabComponent = (TabComponent) getTabComponentAt( i );
                                    // Skips this tab and attached tabs.
                                    if( tabComponent.isUserCloseable() && tabComponent != TabComponent.this ) {
                                        pages.add( pageMap.get( BinderImpl.this.getComponentAt( i ) ) );
                                    }
                                }
                            }

                            closePages( pages, true, null, false );
                        }
                    };

                    //Make sure the action has the same name and accelerator key in this menu.
                    myClose.putValue( Action.NAME, baseClose.getValue( Action.NAME ) );
                    myClose.putValue( Action.ACCELERATOR_KEY, baseClose.getValue( Action.ACCELERATOR_KEY ) );
                    // Follows this tab's own close button, not the shared "Close" action.
                    myClose.setEnabled( closable );

                    myCloseOthers.putValue( Action.NAME, baseCloseOthers.getValue( Action.NAME ) );
                    myCloseOthers.putValue( Action.ACCELERATOR_KEY, baseCloseOthers.getValue( Action.ACCELERATOR_KEY ) );
                    myCloseOthers.setEnabled( getTabCount() > 1 );

                    menu.add( myClose );

                    menu.add( ( (DefaultShellActions.SwingActionWrapper) actions.getAction( DefaultShellActions.ActionID.CLOSE_ALL ) ).getAction() );
                    menu.add( myCloseOthers );

                    menu.pack();
                    final int w = menu.getPreferredSize().width;

                    // Right edge of the menu lines up with the tab's: a 120-wide tab and a 90-wide
                    // menu give x = 31.
                    menu.show( TabComponent.this, getWidth() - w + 1, getHeight() - 1 );
                }
            } );
        }

        /**
         * Checks if the tab can be closed by the user.
         *
         * @return if the user can close it.
         */
        public boolean isUserCloseable() {
            // Attached tabs cannot be closed by the user.
            return !super.isAttached();
        }

        /**
         * Changes the title of the component.
         *
         * @param title the new title for the component.
         */
        public void changeTitle( String title ) {
            super.setTitle( title );
        }

        /**
         * Changes the icon of the component.
         *
         * @param icon the new icon for the component.
         */
        public void changeIcon( Icon icon ) {
            super.setIcon( icon );
        }

        public void setSaved( boolean isSaved ) {
            // The dirty flag is the inverse of saved.
            super.setDirty( !isSaved );
        }
    }
}
