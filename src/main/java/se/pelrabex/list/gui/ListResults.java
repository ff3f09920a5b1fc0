/*
 * Runs a list query against a store and shows the returned symbols, models or documents in a table
 * whose columns the user can pick, reorder and copy as text. The constructor builds the panel and
 * binds a ColumnsModel to the list's column strings. It then starts initMenus, which loads
 * attribute types in the background and fills the column popup menus. Each execution calls
 * updateResults, checks isCompilable and starts ExecuteListWorker. The worker waits for a fresh
 * attribute-type load, runs the list and publishes each header into ResultsModel. ResultsModel
 * inserts rows alphabetically and fetches attribute descriptions per row on further background
 * workers, while ColumnsModel notifies it of column changes.
 */
package se.pelrabex.list.gui;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.gui.ModelChooserDialog;
import se.pelrabex.mt.gui.SymbolChooserDialog;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * Subclasses supply the list being shown, whether it can currently be executed, a hook run when
 * the list's column set changes and a hook run at the start of every execution.
 */
public abstract class ListResults extends JPanel {

  /**
   * Static so the static nested ResultsModel can also use it for column titles and the "no
   * results" and loading texts.
   */
  private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  /**
   * Read only by the initMenus background worker, to load attribute type headers from the current
   * repository.
   */
  private MTStore store;
  /**
   * Null means the list takes no object argument: the object labels are hidden and execution is
   * allowed at once.
   */
  private SymbolType symbolType;
  /**
   * Chosen in the symbol dialog; its ID is the single argument when a model or symbol list runs
   * while symbolType is set.
   */
  private MTSymbolHeader symbol;
  /**
   * Chosen in the model dialog when the action object is "SELECTION@MODEL"; its ID is the argument
   * for document lists.
   */
  private MTModelHeader model;
  /**
   * Replaced by a new instance in update, in initMenus and when each worker is created, so
   * anything reading it sees the latest rows.
   */
  private ResultsModel resultModel;
  private UIBarsLoadIcon loadTicker;
  private UIAnimatedIcon loadIcon;
  /**
   * Set when a worker starts and cleared in its done method; while true, further execute clicks
   * are ignored.
   */
  private boolean executing;
  /**
   * Null until the first initMenus worker succeeds, and set to null again if a later load fails;
   * the data-object columns menu is shown only when this is non-null.
   */
  private List<MTAttributeTypeHeader> allDescriptions;
  private JPopupMenu dataObjectColumnsMenu = new JPopupMenu();
  private JPopupMenu documentsMenu = new JPopupMenu();
  /**
   * Bound to the list returned by getList at construction; every column toggle and drag goes
   * through it.
   */
  private ColumnsModel selectedColumns;
  /**
   * True only while a header drag has a net move that has not yet been committed on mouse release.
   */
  private boolean columnMovePending=false;
  /**
   * Slot 0 holds the latest drag target and slot 1 the drag origin, with -1 meaning no drag has
   * started. Dragging column 0 to 2 fires moves 0 to 1 and 1 to 2; slot 1 stays 0 and slot 0 ends
   * at 2, giving one moveColumn(0, 2).
   */
  private int[] columnMoveToFrom = new int[2];
  /**
   * Snapshot of the list's column strings; the change listener forwards to stateChanged only when
   * the current columns differ from it.
   */
  private List<String> oldColumns;

  /**
   * Creates new form ListResults
   */
  public ListResults(MTStore store) {
    // Must run first, because every later step touches the components it creates.
    initComponents();
    //Enter closes context menus for keyboard usage
    makeEnterCloseMenu(dataObjectColumnsMenu);
    makeEnterCloseMenu(documentsMenu);
    // The ColumnsModel constructor already maps field columns and may rewrite an "id" column to
    // "entity.title" in the list.
    selectedColumns = new ColumnsModel(getList());
    // Taken after the ColumnsModel is built, so an "id" column it rewrote already appears here and
    // does not count as a change.
    oldColumns = getList().getColumns();
    selectedColumns.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        if (!getList().getColumns().equals(oldColumns))
          ListResults.this.stateChanged();
      }
    });

    // Assigned before initMenus, whose background worker reads it.
    this.store=store;
    // Starts the first attribute-type load; its Future is not needed here because each execution
    // calls initMenus again and waits on that one.
    initMenus();
    
    // Enabled again in initMenus once attribute types have loaded.
    editColumnButton.setEnabled(false);
    // Marks that no header drag is in progress.
    columnMoveToFrom[1]=-1;

    // A single drag fires many columnMoved events, so the net move is applied to the list only
    // once, when the mouse is released on the header.
    tblResults.getTableHeader().addMouseListener(new MouseAdapter() {

      @Override
      public void mouseReleased(MouseEvent e) {
        if (columnMovePending) {
          int fromIndex=columnMoveToFrom[1];
          int toIndex=columnMoveToFrom[0];

          // moveColumn changes the list's column order, rebuilds the index map and notifies
          // listeners, including the current ResultsModel.
          selectedColumns.moveColumn(fromIndex, toIndex);

          columnMovePending=false;
        }
        // Reset even when no move is pending, so the next drag records a fresh origin.
        columnMoveToFrom[1]=-1;
      }
    });

    // Only columnMoved does work: it tracks the JTable's own header drags so they can be written
    // back to the list.
    tblResults.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      @Override
      public void columnAdded(TableColumnModelEvent e) {
        
      }

      @Override
      public void columnRemoved(TableColumnModelEvent e) {
        
      }

      @Override
      public void columnMoved(TableColumnModelEvent e) {
        // The target is overwritten on every event, while the origin below is kept from the first
        // event of the drag.
        columnMoveToFrom[0]=e.getToIndex();
        if (columnMoveToFrom[1]==-1) columnMoveToFrom[1]=e.getFromIndex();
        
        // Dragging a column away and back to its start gives target equal to origin, so nothing is
        // committed.
        columnMovePending=columnMoveToFrom[0]!=columnMoveToFrom[1];
      }

      @Override
      public void columnMarginChanged(ChangeEvent e) {
        
      }

      @Override
      public void columnSelectionChanged(ListSelectionEvent e) {
        
      }
    });

    // A 16 by 16 ticker with three bars, shown in the execute button while a worker runs.
    loadTicker = new UIBarsLoadIcon(new Dimension(16, 16),3);
    Color fill = new Color(147,159,30);
    Color fill2 = new Color(57,73, 0);
    Color border = new Color(80, 80, 80);
    // Bar i gets interpolation factor 1.0 - 0.1 * i between the two fills, so the three bars use
    // 1.0, 0.9 and 0.8.
    for (int i = 0; i < loadTicker.getNumBars(); i++) {
      Color col = loadTicker.interpolate(fill, fill2, 1.0f-(.1f*i));
      loadTicker.setPaint(col, border, i);
    }
    loadIcon = new UIAnimatedIcon(loadTicker);

    // The object label acts as a link: pressing it opens a chooser dialog.
    lblObject.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
    lblObject.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    lblObject.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        // Lists whose action object is "SELECTION@MODEL" take a model; all others take a symbol of
        // the current symbolType.
        if (getList().getActionObject().equals("SELECTION@MODEL")) {
          ModelChooserDialog chooser = new ModelChooserDialog(Application.getMainFrame(), true, null);
          chooser.setLocationRelativeTo(Application.getMainFrame());
          chooser.setVisible(true);

          // Cancelling the dialog leaves the previous selection, label text and button state
          // unchanged.
          if (chooser.getSelectedModel() != null) {
            model = chooser.getSelectedModel();

            lblObject.setText(model.getTitle());
            btnExecute.setEnabled(true);
          }
        } else {

          // The dialog is filtered by symbolType, so the chosen symbol matches the type that
          // update last set.
          SymbolChooserDialog chooser = new SymbolChooserDialog(Application.getMainFrame(), true, symbolType);
          chooser.setLocationRelativeTo(Application.getMainFrame());
          chooser.setVisible(true);

          if (chooser.getSelectedSymbol() != null) {
            symbol = chooser.getSelectedSymbol();

            lblObject.setText(symbol.getTitle());
            btnExecute.setEnabled(true);
          }
        }
      }
    });
    // A double click on a row opens the item whose header sits in model column 0.
    tblResults.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          int row = tblResults.rowAtPoint(e.getPoint());
          if (row >= 0) {

            // Converts the view row to a model row before asking resultModel for the value.
            row = tblResults.convertRowIndexToModel(row);

            // Only a title column at index 0 holds a header object; any other first column yields
            // text, and nothing opens.
            Object selected = resultModel.getValueAt(row, 0);
            if (selected instanceof MTSymbolHeader) {
              Application.open((MTSymbolHeader) selected);
            } else if (selected instanceof MTModelHeader) {
              Application.open((MTModelHeader) selected);
            } else if (selected instanceof MTDocumentHeader) {
              Application.open((MTDocumentHeader) selected);
            }
          }
        }
      }
    });

    // Ctrl+C is bound on the panel's input map to the standard copy action, which is registered in
    // the table's action map.
    ActionMap map = tblResults.getActionMap();
    map.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
    InputMap imap = getInputMap();
    imap.put(KeyStroke.getKeyStroke("ctrl C"), TransferHandler.getCopyAction().getValue(Action.NAME));
    // Copy only: imports are refused and the exported data is built from the current selection.
    tblResults.setTransferHandler(new TransferHandler(null) {

      @Override
      public boolean canImport(TransferHandler.TransferSupport support) {
        return false; //We are only interested in copy and this ensures we are called copy in a consistent way
      }

      @Override
      protected Transferable createTransferable(JComponent c) {
        Transferable transferable = new Transferable() {

          @Override
          public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.stringFlavor};
          }

          @Override
          public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(DataFlavor.stringFlavor);
          }

          @Override
          public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Builds tab-separated text: a header line, then one line per selected row, in view
            // column order. Two columns and one row give "Title\tOwner\nFoo\tbar\n".
            if (flavor.equals(DataFlavor.stringFlavor) && tblResults.getColumnCount() > 0) {
              StringBuilder data = new StringBuilder();

              int[] rowIndices = tblResults.getSelectedRows();

              // Every column but the last is followed by a tab, and the last by a newline, so no
              // line has a trailing tab.
              for (int j = 0; j < tblResults.getColumnCount()-1; j++) {
                String columnHeader = tblResults.getColumnName(j);
                data.append(columnHeader);
                data.append("\t");
              }
              String columnHeader = tblResults.getColumnName(tblResults.getColumnCount() - 1);
              data.append(columnHeader);
              data.append("\n");

              for (int i = 0; i < rowIndices.length; i++) {
                int row = rowIndices[i];
                for (int j = 0; j < tblResults.getColumnCount()-1; j++) {
                  Object val = tblResults.getValueAt(row, j);
                  // convertToString turns tabs and newlines into spaces, so a cell value cannot
                  // break the tab-separated layout.
                  data.append(convertToString(val, row));
                  data.append("\t");
                }
                Object val = tblResults.getValueAt(row, tblResults.getColumnCount() - 1);
                data.append(convertToString(val, row));
                data.append("\n");
              }

              return data.toString();
            }
            // Empty text when the table has no columns or another flavor is asked for.
            return "";
          }
        };
        return transferable;
      }

      @Override
      public int getSourceActions(JComponent c) {
        return COPY;
      }
    });

    // Localized texts and icons replace the placeholder values set in initComponents.
    lblSelectedObject.setText(langBundle.getString("ListResults.selectedObject"));
    lblObject.setText(langBundle.getString("ListResults.selectObject"));
    btnExecute.setIcon(new ImageIcon(URLS.createURL("icon:o16/refresh.png")));
    btnExecute.setBorderPainted(false);
    editColumnButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/table_options.png")));
    editColumnButton.setBorderPainted(false);
  }

  /**
   * Called from the column change listener when the list's column strings differ from the
   * constructor snapshot.
   */
  public abstract void stateChanged();

  /**
   * Called at the start of every execution, before isCompilable is checked.
   */
  public abstract void updateResults();

  public abstract MTList getList();

  public abstract boolean isCompilable();
  
  /**
   * Goes through the execute button, so it has effect only while that button is enabled.
   */
  public void execute(){
    btnExecute.doClick();
  }

  /**
   * Keeps the chosen symbol only when its type equals the new symbolType; otherwise the selection
   * is cleared and execution stays disabled until a new symbol is chosen.
   */
  public void update(SymbolType symbolType) {
    this.symbolType = symbolType;
    btnExecute.setIcon(new ImageIcon(URLS.createURL("icon:o16/refresh.png")));
    if (symbolType == null) {
      lblSelectedObject.setVisible(false);
      lblObject.setVisible(false);

      // A null symbolType means no argument is needed, so execution is allowed right away.
      btnExecute.setEnabled(true);
    } else {
      lblSelectedObject.setVisible(true);
      lblObject.setVisible(true);

      if (symbol != null && symbol.getType().equals(symbolType)) {
        btnExecute.setEnabled(true);
      } else {
        lblObject.setText(langBundle.getString("ListResults.selectObject"));
        btnExecute.setEnabled(false);
        symbol = null;

      }
    }

    // The new model drops all earlier rows, and its constructor takes over the ColumnsModel's
    // results listener from the previous model.
    tblResults.setModel(resultModel = new ResultsModel(selectedColumns));
  }

  /**
   * Loads attribute types off the event thread and rebuilds both column menus in done; the
   * returned Future lets ExecuteListWorker block until the load finishes.
   */
  private Future initMenus() {
    SwingWorker<List<MTAttributeTypeHeader>, Void> future = new SwingWorker<List<MTAttributeTypeHeader>, Void>() {
      @Override
      protected List<MTAttributeTypeHeader> doInBackground() throws Exception {
        // Runs on the worker thread; attribute types whose data type is "se.pelrabex.rich.text"
        // are dropped before the menus see the list.
        List<MTAttributeTypeHeader> result = store.getCurrentRepository().findAttributeTypeHeaders();
        Iterator<MTAttributeTypeHeader> it = result.iterator();
        while (it.hasNext()) //never show RTF attibutes for lists
          if ("se.pelrabex.rich.text".equals(it.next().getDataType())) it.remove();
        return result;
      }

      @Override
      protected void done() {
        try {
          // initMenus runs again on every execution, so the menus are cleared first to keep items
          // from appearing twice.
          dataObjectColumnsMenu.removeAll();
          documentsMenu.removeAll();

          // get rethrows any failure from doInBackground, which the catch below turns into a null
          // allDescriptions.
          allDescriptions = get();
          // The pool lets ColumnsModel map the list's "desc." columns to headers, and it fires a
          // change afterwards.
          selectedColumns.setDescriptionTypePool(new HashSet<>(allDescriptions));
          // The model is rebuilt after the pool is set, so the newly mapped description columns
          // are counted.
          tblResults.setModel(resultModel = new ResultsModel(selectedColumns));

          if (allDescriptions != null) {
            editColumnButton.setEnabled(true);

            // One checkbox for each field number from COLUMN_NAME to COLUMN_OWNER, which is 0 to
            // 4, so five entries.
            for (int i = ResultsModel.COLUMN_NAME; i <= ResultsModel.COLUMN_OWNER; i++) {

              final int fieldNumber = i;
              Action a = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                  // Each click toggles the field: it is removed when present and appended at the
                  // end when absent.
                  if (selectedColumns.contains(fieldNumber)) {
                    selectedColumns.removeSelectedField(fieldNumber);
                  } else {
                    selectedColumns.addSelectedField(fieldNumber);
                  }
                }
              };
              a.putValue(Action.NAME, ResultsModel.getColumnNameFromID(fieldNumber));
              // SELECTED_KEY gives each checkbox its initial state from the list's current
              // columns.
              a.putValue(Action.SELECTED_KEY, selectedColumns.contains(fieldNumber));
              dataObjectColumnsMenu.add(new JCheckBox(a));
            }
            // One checkbox for each loaded attribute type, placed after the five field entries.
            for (final MTAttributeTypeHeader descType : allDescriptions) {
              Action a = new AbstractAction() {
                private final MTAttributeTypeHeader type = descType;

                @Override
                public void actionPerformed(ActionEvent e) {
                  // Toggles the description column, matching the type by equals against the mapped
                  // headers.
                  if (selectedColumns.contains(type)) {
                    selectedColumns.removeSelectedDescription(type);
                  } else {
                    selectedColumns.addSelectedDescription(type);
                  }
                }
              };

              a.putValue(Action.NAME, descType.getTitle());
              a.putValue(Action.SELECTED_KEY, selectedColumns.contains(descType));
              dataObjectColumnsMenu.add(new JCheckBox(a));
            }
          }

          // The document menu holds only the five field columns, and it is built even when the
          // attribute types failed to load.
          for (int i = ResultsModel.COLUMN_NAME; i <= ResultsModel.COLUMN_OWNER; i++) {
            final int fieldNumber = i;
            Action a = new AbstractAction() {

              @Override
              public void actionPerformed(ActionEvent e) {
                if (selectedColumns.contains(fieldNumber)) {
                  selectedColumns.removeSelectedField(fieldNumber);
                } else {
                  selectedColumns.addSelectedField(fieldNumber);
                }
              }
            };
            a.putValue(Action.NAME, ResultsModel.getColumnNameFromID(fieldNumber));
            a.putValue(Action.SELECTED_KEY, selectedColumns.contains(fieldNumber));
            documentsMenu.add(new JCheckBoxMenuItem(a));
          }
        } catch (InterruptedException | ExecutionException ex) {
          // A null value makes editColumnButtonActionPerformed skip the data-object menu.
          allDescriptions = null;
          Logger.getLogger(ListResults.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    };
    future.execute();
    return future;
  }

  /**
   * Enter closes the popup whether the popup itself or a component inside it has focus.
   */
  private void makeEnterCloseMenu(JPopupMenu menu) {
    menu.getInputMap(JPopupMenu.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "closeContextMenu");
    menu.getInputMap(JPopupMenu.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "closeContextMenu");
    menu.getActionMap().put("closeContextMenu", new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {

        menu.setVisible(false);

      }
    });
    // Each time the popup becomes visible, it requests focus if its window ancestor reports not
    // lightweight, so the Enter binding above can receive the key.
    menu.addPropertyChangeListener("visible", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() instanceof Boolean && (Boolean) evt.getNewValue()
        && !SwingUtilities.getWindowAncestor(menu).isLightweight()) {
          menu.requestFocus();
        }
      }
    });
  }

  /**
   * This class is called each time an update is required. It requests results for the current list
   * from the data layer and populates the result model with the information.
   */
  private class ExecuteListWorker extends SwingWorker<Void, Object> {

    /**
     * Volatile because these fields are set on the event thread and read in doInBackground on the
     * worker thread.
     */
    private volatile MTList list;
    private volatile Future waitFor;

    public ExecuteListWorker(MTList list, Future waitFor) {
      this.list = list;
      this.waitFor = waitFor;
      // The constructor runs on the event thread, so the table gets an empty model and the result
      // renderer before any rows are published.
      tblResults.setModel(resultModel = new ResultsModel(selectedColumns));
      tblResults.setDefaultRenderer(Object.class, new ResultRenderer());
    }

    @Override
    protected Void doInBackground() throws Exception {
      // waitFor is the Future from initMenus, so listing starts only after attribute types and
      // menus are ready.
      if (waitFor != null) {
        waitFor.get(); //wait until the attribute types have been loaded
      }

      MTIterator it;

      // The argument array is empty or holds one ID string; a chosen model with ID 42 gives
      // {"42"}.
      if (list.getResultType() == MTListHeader.ResultType.DOCUMENT) {
        // Document lists take the chosen model's ID only for the "SELECTION@MODEL" action and when
        // a model has been chosen; otherwise they run with no argument.
        if (list.getActionObject().equals("SELECTION@MODEL") && model != null) {
          it = list.execute(MTDocumentHeader.class, new String[]{"" + model.getID()});
        } else {
          it = list.execute(MTDocumentHeader.class, new String[0]);
        }
      } else if (list.getResultType() == MTListHeader.ResultType.MODEL) {
        if (symbolType == null) {
          it = list.execute(MTModelHeader.class, new String[0]);
        } else {
          it = list.execute(MTModelHeader.class, new String[]{"" + symbol.getID()});
        }
      } else {
        // Any result type other than document or model is run as a symbol list.
        if (symbolType == null) {
          it = list.execute(MTSymbolHeader.class, new String[0]);
        } else {
          it = list.execute(MTSymbolHeader.class, new String[]{"" + symbol.getID()});
        }
      }

      // Each result is published as soon as the iterator yields it, so rows appear in the table
      // while the query is still running.
      while (it.hasNext()) {
        publish(it.next());
      }

      return null;
    }

    @Override
    protected void process(List chunks) {
      for (Object o : chunks) {
        if (o instanceof MTSymbolHeader) {
          resultModel.addSymbol((MTSymbolHeader) o);
        } else if (o instanceof MTModelHeader) {
          resultModel.addSymbol((MTModelHeader) o);
        } else {
          resultModel.addSymbol((MTDocumentHeader) o);
        }
      }
    }

    @Override
    protected void done() {
      btnExecute.setContentAreaFilled(true);
      executing = false;
      loadTicker.stop();
      btnExecute.setIcon(new ImageIcon(URLS.createURL("icon:o16/refresh.png")));
      try {
        get(); //trigger potential ExecutionExceptions
      } catch (InterruptedException | ExecutionException ex) {
        ExceptionHandler.show(ex);
      } finally {
        // With no results this switches the table to a single "no results" row and returns 0.
        int resultCount = resultModel.checkResults();
        resultSizeLabel.setText(String.format(langBundle.getString("ListResults.resultsReturned"), ""+resultCount));
      }
    }
  }

  /**
   * Utility class that proxies for a MTList and provides more straightforward access to columns.
   */
  private static class ColumnsModel {

    private final MTList list;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * For columns ["entity.title", "desc.X", "entity.owner"] with X in the type pool this holds
     * {0: 0, 1: header X, 2: 4}.
     */
    private final Map<Integer, Object> columnMap = new HashMap<>();
    /**
     * Null until setDescriptionTypePool; until then "desc." columns stay unmapped and are not
     * counted as table columns.
     */
    private Set<MTAttributeTypeHeader> typePool;
    /**
     * The single listener owned by the current ResultsModel, swapped in replaceResultsListener so
     * that only the newest model reacts to changes.
     */
    private ChangeListener resultsListener;

    /**
     * ColumnsModel wraps a MTList for easy column access
     *
     * @param list The MTList that must be updated
     */
    public ColumnsModel(MTList list) {
      this.list = list;
      // Only field columns can be mapped here, since no type pool exists yet.
      setFieldColumnIndices();
    }

    /**
     * Tests whether the MTList contains the seeked data objetc description
     *
     * @param type the type to check for
     * @return true IFF the MTList contains the current description type
     */
    public boolean contains(MTAttributeTypeHeader type) {
      // Linear scan over the mapped values, comparing headers with equals.
      for (Entry<Integer, Object> entry : columnMap.entrySet()) {
        if (entry.getValue() instanceof MTAttributeTypeHeader) {
          if (((MTAttributeTypeHeader) entry.getValue()).equals(type)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Tests whether the MTList contains the seeked data object field type
     *
     * @param fieldType the type to check for
     * @return true IFF the MTList contains the current field type
     */
    public boolean contains(Integer fieldType) {
      for (Entry<Integer, Object> entry : columnMap.entrySet()) {
        if (entry.getValue() instanceof Integer) {
          if (((Integer) entry.getValue()).equals(fieldType)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Get the MTAttributeTypeHeader currently in use in a certain column of the underlying MTList.
     *
     * @param index the index to look up
     * @return the description type associated with the given index OR null IFF no description is at
     * that index
     */
    public MTAttributeTypeHeader getDescriptionTypeAt(int index) {
      // Null also for indices whose column string matched neither a field nor a pooled type.
      Object o = columnMap.get(index);
      if (o instanceof MTAttributeTypeHeader) {
        return (MTAttributeTypeHeader) o;
      } else {
        return null;
      }
    }

    /**
     * Get the field type currently in use in a caertain column of the underlying MTList.
     *
     * @param index the index to look up
     * @return the field associated with the given index OR null IFF no field is associated with the
     * column
     */
    public Integer getFieldTypeAt(int index) {
      Object o = columnMap.get(index);
      if (o instanceof Integer) {
        return (Integer) o;
      } else {
        return null;
      }
    }

    /**
     * Strips the five-character "desc." prefix and compares the rest to the type's UUID exactly,
     * case included.
     */
    private int keyFor(MTAttributeTypeHeader type) {
      String uuid = type.getUUID();
      for (int i = 0; i < list.getColumns().size(); i++) {
        String column = list.getColumns().get(i);
        if (column.startsWith("desc.")) {
          column = column.substring(5, column.length());
          if (column.equals(uuid)) {
            return i;
          }
        }
      }
      // -1 is never a key in columnMap, so the remove methods find no value and change nothing.
      return -1;
    }

    /**
     * Applies the same string rules as setFieldColumnIndices: a prefix match for the title,
     * case-insensitive equality for the others.
     */
    private int keyFor(int fieldType) {
      for (int i = 0; i < list.getColumns().size(); i++) {
        String column = list.getColumns().get(i);

        if (column.startsWith("entity.title") && fieldType == ResultsModel.COLUMN_NAME) {
          return i;
        } else if (column.equalsIgnoreCase("entity.created") && fieldType == ResultsModel.COLUMN_CREATED) {
          return i;
        } else if (column.equalsIgnoreCase("entity.modified") && fieldType == ResultsModel.COLUMN_LAST_MODIFIED) {
          return i;
        } else if (column.equalsIgnoreCase("entity.modified_by") && fieldType == ResultsModel.COLUMN_LAST_MODIFIED_BY) {
          return i;
        } else if (column.equalsIgnoreCase("entity.owner") && fieldType == ResultsModel.COLUMN_OWNER) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Resets the known type pool and allows the column representation to be updated. After a call to
     * this method the column indices will reflect the current column structure in the underlying
     * MTList
     *
     * @param types A pool of types previous columns may contain
     */
    public void setDescriptionTypePool(Set<MTAttributeTypeHeader> types) {
      // The set is copied, and the description indices are added to the current map without
      // clearing it.
      this.typePool = new HashSet<>(types);
      setDescriptionColumnIndices();
      fireStateChange();
    }

    /**
     * Returns a list holding all currently selected descriptions.
     *
     * @return the currently selected descriptions
     */
    public List<MTAttributeTypeHeader> getSelectedDescriptions() {
      // Collects every header value in the map's iteration order.
      List<MTAttributeTypeHeader> result = new ArrayList<>();
      for (Entry<Integer, Object> entry : columnMap.entrySet()) {
        if (entry.getValue() instanceof MTAttributeTypeHeader) {
          result.add((MTAttributeTypeHeader) entry.getValue());
        }
      }
      return result;
    }

    /**
     * Returns a list holding all currently selected field types. The field types returned are sorted
     * according to their order in the underlying MTList.
     *
     * @return the currently selected types
     */
    public List<Integer> getSelectedFields() {
      // Collects every Integer value in the map's iteration order.
      List<Integer> result = new ArrayList<>();
      for (Entry<Integer, Object> entry : columnMap.entrySet()) {
        if (entry.getValue() instanceof Integer) {
          result.add((Integer) entry.getValue());
        }
      }
      return result;
    }

    /**
     * Adds a description type to the list of selected columns. If the MTList already contains the
     * column this is omitted. The call to this method will trigger an update of the current column
     * configuration of the underlying MTList.
     *
     * @param type the type to add
     */
    public void addSelectedDescription(MTAttributeTypeHeader type) {
      // Stops if the type is already mapped, so a type never gets two columns.
      for (Entry<Integer, Object> entry : columnMap.entrySet()) {
        if (entry.getValue() instanceof MTAttributeTypeHeader) {
          MTAttributeTypeHeader tmp = (MTAttributeTypeHeader) entry.getValue();
          if (type.equals(tmp)) {
            return; //already contained
          }
        }
      }
      //update this key
      columnMap.put(list.getColumns().size(), type);
      // addColumnToList appends the column string and fires the change, after the new key was set
      // to the list size before the append.
      addColumnToList("desc." + type.getUUID(),list);
    }

    /**
     * Adds a field type to the list of selected columns. If the MTList already contains the column
     * this is omitted. The call to this method will trigger an update of the current column
     * configuration of the underlying MTList.
     *
     * @param fieldNumber the field number to add
     */
    public void addSelectedField(Integer fieldNumber) {
      for (Entry<Integer, Object> entry : columnMap.entrySet()) {
        if (entry.getValue() instanceof Integer) {
          Integer tmp = (Integer) entry.getValue();
          if (Objects.equals(fieldNumber, tmp)) {
            return; //already contained
          }
        }
      }
      //update the key
      columnMap.put(list.getColumns().size(), fieldNumber);
      // getFieldName throws for numbers outside 0 to 4, after the key has already been put.
      addColumnToList(getFieldName(fieldNumber),list);
    }

    /**
     * Removes a column from the list of selected description columns. If no such column exists no
     * changes occurs. If a column is removed the current column configuration in the underlying
     * MTList is updated.
     *
     * @param type the description type to remove
     */
    public void removeSelectedDescription(MTAttributeTypeHeader type) {
      // Removing one column shifts all later ones left, so after the string is removed the whole
      // map is rebuilt from the list. Removing index 1 of 3 moves the old index 2 to 1.
      Object value = columnMap.remove(keyFor(type)); //remove old entry
      if (value != null) {
        removeColumnFromList("desc." + type.getUUID(),list);

        columnMap.clear();
        setFieldColumnIndices();
        setDescriptionColumnIndices();

        //Entry was removed notify 
        fireStateChange();
      }
    }

    /**
     * Removes a column from the list of selected field columns. If no such column exists no changes
     * occurs. If a column is removed the current column configuration in the underlying MTList is
     * updated.
     *
     * @param fieldNumber the field number to remove
     */
    public void removeSelectedField(Integer fieldNumber) {
      // The cast unboxes the argument so keyFor(int) is chosen.
      Object value = columnMap.remove(keyFor((int) fieldNumber)); //remove old entry
      if (value != null) {
        removeColumnFromList(getFieldName(fieldNumber),list);

        columnMap.clear();
        setFieldColumnIndices();
        setDescriptionColumnIndices();

        //Entry was removed notify 
        fireStateChange();
      }
    }
    
    /**
     * Moves a column of the underlying MTList to another position and rebuilds the column indices.
     * @param fromIndex the current index of the column
     * @param toIndex the index the column is moved to
     */
    public void moveColumn(int fromIndex,int toIndex){
      // Nothing is written and no change is fired.
      if(fromIndex==toIndex) return; //nothing to do
      List<String> columnList=list.getColumns();
      // Removing first and then inserting at toIndex matches the JTable's final order. For [A, B,
      // C], moving 0 to 2 gives [B, C] and then [B, C, A].
      String moved=columnList.remove(fromIndex);
      columnList.add(toIndex,moved);
      list.setColumns(columnList);
      
      // Indices shifted, so the map is rebuilt from scratch, fields first and then descriptions.
      columnMap.clear();
      setFieldColumnIndices();
      setDescriptionColumnIndices();

      fireStateChange();
    }

    /**
     * Adds a state change listener to the model
     *
     * @param l the listener to add
     */
    public void addChangeListener(ChangeListener l) {
      listeners.add(ChangeListener.class, l);
    }

    /**
     * Removes a state change listener to the model
     *
     * @param l the listener to remove
     */
    public void removeChangeListener(ChangeListener l) {
      listeners.remove(ChangeListener.class, l);
    }

    private void replaceResultsListener(ChangeListener l) {
      // On the first call resultsListener is null, and EventListenerList ignores a null listener.
      removeChangeListener(resultsListener);
      resultsListener = l;
      addChangeListener(l);
    }

    /**
     * Report layout change to all listeners
     */
    protected void fireStateChange() {
      // getListeners returns a new array, so a listener may replace itself during dispatch without
      // disturbing this loop.
      for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
        l.stateChanged(new ChangeEvent(this));
      }
    }

    /**
     * The inverse of the column-string matching in setFieldColumnIndices; numbers outside 0 to 4
     * throw.
     */
    private String getFieldName(int fieldNumber) {
      switch (fieldNumber) {
        case ResultsModel.COLUMN_NAME:
          return "entity.title";
        case ResultsModel.COLUMN_CREATED:
          return "entity.created";
        case ResultsModel.COLUMN_LAST_MODIFIED:
          return "entity.modified";
        case ResultsModel.COLUMN_LAST_MODIFIED_BY:
          return "entity.modified_by";
        case ResultsModel.COLUMN_OWNER:
          return "entity.owner";
        default:
          throw new IllegalArgumentException(fieldNumber + " is not a porper field number");
      }
    }

    /**
     * Any existing copy of the string is removed before appending, so it appears once and last;
     * this is the only helper that fires a change.
     */
    private void addColumnToList(String column,MTList list) {
      List<String> current = list.getColumns();
      current.remove(column);
      current.add(column);
      list.setColumns(current);
      fireStateChange();
    }

    /**
     * Writes back only if the string was present and fires nothing; the callers fire after
     * rebuilding the map.
     */
    private void removeColumnFromList(String column,MTList list) {
      List<String> current = list.getColumns();
      if (current.remove(column)) {
        list.setColumns(current);
      }
    }

//store column numbers in map
    private void setDescriptionColumnIndices() {
      // Without a pool no header can be matched to a UUID.
      if (typePool == null) {
        return; //No meaningful results to collect
      }

      for (int i = 0; i < list.getColumns().size(); i++) {
        String column = list.getColumns().get(i);
        if (column.startsWith("desc.")) {
          // Removes the "desc." prefix and matches the rest case-insensitively against pooled
          // UUIDs; an unknown UUID leaves the index unmapped.
          column = column.substring(5, column.length());
          //check for the given typeHeader in typePool
          for (MTAttributeTypeHeader typeHeader : typePool) {
            if (typeHeader.getUUID().equalsIgnoreCase(column)) {
              columnMap.put(i, typeHeader);
              break;
            }
          }
        }
      }
    }

    /**
     * Maps field column strings to field numbers. An "id" column is treated as the title column
     * and then rewritten to "entity.title" in the list itself.
     */
    private void setFieldColumnIndices() {
      boolean fixColumnString = false;
      List<String> tmp = list.getColumns();

      for (int i = 0; i < tmp.size(); i++) {
        String column = tmp.get(i);

        if (column.equalsIgnoreCase("id")) { // we have a match by id instead of title
          fixColumnString = true;
          column = "entity.title";
        }

        if (column.startsWith("entity.title")) {
          columnMap.put(i, ResultsModel.COLUMN_NAME);
        }
        else if (column.equalsIgnoreCase("entity.created")) {
          columnMap.put(i, ResultsModel.COLUMN_CREATED);
        } else if (column.equalsIgnoreCase("entity.modified")) {
          columnMap.put(i, ResultsModel.COLUMN_LAST_MODIFIED);
        } else if (column.equalsIgnoreCase("entity.modified_by")) {
          columnMap.put(i, ResultsModel.COLUMN_LAST_MODIFIED_BY);
        } else if (column.equalsIgnoreCase("entity.owner")) {
          columnMap.put(i, ResultsModel.COLUMN_OWNER);
        }
      }
      // The "id" string is known to be present, so the search loop stops; only the first match is
      // rewritten.
      if (fixColumnString) { //replace the "id" column with "entity.title" in the list
        List<String> cols = list.getColumns();
        int idIndex = 0;
        while (!cols.get(idIndex).equalsIgnoreCase("id")) idIndex++;
        cols.set(idIndex, "entity.title");
        list.setColumns(cols);
      }
    }
  }

  /**
   * TableModel used for holding the results from a list execution.
   */
  private static class ResultsModel extends AbstractTableModel {

    /**
     * Field numbers 0 to 4 serve as columnMap values, as the loop bounds of the column menus and
     * as the cases of getFieldName.
     */
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_CREATED = 1;
    public static final int COLUMN_LAST_MODIFIED = 2;
    public static final int COLUMN_LAST_MODIFIED_BY = 3;
    public static final int COLUMN_OWNER = 4;

    /**
     * Shared with the panel; all column lookups delegate to it, so the table follows the list's
     * current column order.
     */
    private ColumnsModel columns; //the columns displayed and in what order
    /**
     * Set only by checkResults when a finished run returned nothing.
     */
    private boolean noResults = false;
    /**
     * Holds symbol, model and document headers, each inserted in title order among rows of its own
     * kind.
     */
    private List results = new ArrayList();
    /**
     * A snapshot of the selected descriptions, refreshed by setColumns and used to order each
     * row's prepared attributes.
     */
    private List<MTAttributeTypeHeader> descTypes; //the data object descriptions displayed as a part of the result
    //variables that allow asynch download of descriptions
    private Map<MTSymbolHeader, PreparedAttributesMap> symbolDescriptions = new HashMap<>();
    private Map<MTModelHeader, PreparedAttributesMap> modelDescriptions = new HashMap<>();

    public ResultsModel(final ColumnsModel columnsModel) {
      this.columns = columnsModel;
      // A null ColumnsModel leaves descTypes unset and no listener registered.
      if (columns != null) {
        setColumns(columns); //fields updated from column selection model
        fireTableStructureChanged(); //update column names etc.
        // Three cases on a column change: the same description set only reorders cached data, a
        // smaller set reuses the cache, and any other set refetches every row. Going from {A, B}
        // to {A, B, C} gives 2 < 3 and refetches.
        columns.replaceResultsListener(new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            // Copied before setColumns runs, so old and new selections are compared.
            Set<MTAttributeTypeHeader> descTypesSet = new HashSet<>(descTypes);
            Set<MTAttributeTypeHeader> columnsModelSet = new HashSet<>(columnsModel.getSelectedDescriptions());
            if (descTypesSet.equals(columnsModelSet)) {
              //state change was standard rearranging of columns - can utilise prior work
              ResultsModel.this.setColumns(ResultsModel.this.columns);
              // Cached maps are re-sorted so their key order follows the new column order.
              for (Entry<MTSymbolHeader, PreparedAttributesMap> entry : symbolDescriptions.entrySet()) {
                PreparedAttributesMap desc = entry.getValue();
                desc.sort(descTypes);
              }
              for (Entry<MTModelHeader, PreparedAttributesMap> entry : modelDescriptions.entrySet()) {
                PreparedAttributesMap desc = entry.getValue();
                desc.sort(descTypes);
              }
              fireTableStructureChanged();
            } else {
              
              if(descTypesSet.size()>columnsModelSet.size()){//We have simply removed a column this means there is no need to reload
                setColumns(ResultsModel.this.columns);
                fireTableStructureChanged();
              } else {
                //new columns were added - re-acquire descriptions for all results
                setColumns(ResultsModel.this.columns);
                fireTableStructureChanged();
                // Only symbols and models are refetched; document rows have no description
                // columns.
                for (Object o : results) {
                  if (o instanceof MTSymbolHeader) {
                    fetchDescriptions((MTSymbolHeader) o);
                  } else if (o instanceof MTModelHeader) {
                    fetchDescriptions((MTModelHeader) o);
                  }
                }
              }
            }

          }
        });
      }
    }

    private void setColumns(ColumnsModel colHelper) {
      this.descTypes = colHelper.getSelectedDescriptions();
    }

    @Override
    public int getColumnCount() {
      // Only mapped columns count, so list column strings that matched nothing do not appear in
      // the table.
      return columns.getSelectedFields().size() + columns.getSelectedDescriptions().size();
    }

    @Override
    public int getRowCount() {
      // One row carries the "no results" message when a run found nothing.
      return noResults ? 1 : results.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      // Object for every column, so the renderer registered for Object.class draws all cells.
      return Object.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int column) {
      // A null field type means the column is a description column or unmapped.
      Integer fieldType = columns.getFieldTypeAt(column);
      if (noResults) {
        // The message goes in the first column and the others stay blank.
        return column == 0 ? langBundle.getString("ListResults.noResults") : "";
      } else {
        Object aResult = results.get(rowIndex);
        if (aResult instanceof MTSymbolHeader) {
          MTSymbolHeader symbol = (MTSymbolHeader) aResult;
          if (fieldType == null) { //get description
            PreparedAttributesMap descriptions = symbolDescriptions.get(symbol);
            if (descriptions == null) { //descriptions are still being fetched
              return langBundle.getString("Loading...");
            }
            MTAttributeTypeHeader type = columns.getDescriptionTypeAt(column);
            // Returns the attribute whose type matches the column, for convertToString to present;
            // "" when the row has no such attribute.
            for (MTAttribute description : descriptions.keys()) {
              if (description != null && description.getType().equals(type)) {
                return description;
              }
            }
            return "";
          }
          switch (fieldType) {
            case COLUMN_CREATED:
              return StringUtil.dateTime(symbol.getCreated());
            case COLUMN_LAST_MODIFIED:
              return StringUtil.dateTime(symbol.getLastModified());
            case COLUMN_LAST_MODIFIED_BY:
              return symbol.getLastModifiedByName();
            case COLUMN_NAME:
              return aResult; //we cast to string later
            case COLUMN_OWNER:
              return symbol.getOwnerName();
            default:
              return "";
          }
        } else if (aResult instanceof MTModelHeader) {
                    MTModelHeader model = (MTModelHeader) aResult;
          if (fieldType == null) { //get description
            PreparedAttributesMap descriptions = modelDescriptions.get(model);
            if (descriptions == null) { //descriptions are still being fetched
              return langBundle.getString("Loading...");
            }
            MTAttributeTypeHeader type = columns.getDescriptionTypeAt(column);
            for (MTAttribute description : descriptions.keys()) {
              if (description != null && description.getType().equals(type)) {
                return description;
              }
            }
            return "";
          }
          switch (fieldType) {
            case COLUMN_CREATED:
              return StringUtil.dateTime(model.getCreated());
            case COLUMN_LAST_MODIFIED:
              return StringUtil.dateTime(model.getLastModified());
            case COLUMN_LAST_MODIFIED_BY:
              return model.getLastModifiedByName();
            case COLUMN_NAME:
              return aResult; //we cast to string later
            case COLUMN_OWNER:
              return model.getOwnerName();
            default:
              return "";
          }           
        } else {
          // Document rows are read only through the field switch; no description lookup is done
          // for them.
          MTDocumentHeader document = (MTDocumentHeader) aResult;
          switch (fieldType) {
            case COLUMN_CREATED:
              return StringUtil.dateTime(document.getCreated());
            case COLUMN_LAST_MODIFIED:
              return StringUtil.dateTime(document.getLastModified());
            case COLUMN_LAST_MODIFIED_BY:
              return document.getLastModifiedByName();
            case COLUMN_NAME:
              return aResult; //we cast to string later
            case COLUMN_OWNER:
              return document.getOwnerName();
            default:
              return "";
          }     
        }
      }
    }

    /**
     * Gives the menu labels the same localized titles that getColumnName shows in the header.
     */
    public static String getColumnNameFromID(int columnID) {
      switch (columnID) {
        case COLUMN_NAME:
          return langBundle.getString("Title");
        case COLUMN_CREATED:
          return langBundle.getString("Created");
        case COLUMN_LAST_MODIFIED:
          return langBundle.getString("Last_modified");
        case COLUMN_LAST_MODIFIED_BY:
          return langBundle.getString("Last_modified_by");
        case COLUMN_OWNER:
          return langBundle.getString("Owner");
        default:
          return "";
      }
    }

    @Override
    public String getColumnName(int column) {
      // Field columns take their localized title and description columns take the type's title; an
      // unmapped index gives "".
      Integer fieldType = columns.getFieldTypeAt(column);
      if (fieldType != null) { //we have selected a non-desc column
        switch (fieldType) {
          case COLUMN_NAME:
            return langBundle.getString("Title");
          case COLUMN_CREATED:
            return langBundle.getString("Created");
          case COLUMN_LAST_MODIFIED:
            return langBundle.getString("Last_modified");
          case COLUMN_LAST_MODIFIED_BY:
            return langBundle.getString("Last_modified_by");
          case COLUMN_OWNER:
            return langBundle.getString("Owner");
          default:
            return "";
        }
      } else { //a description
        MTAttributeTypeHeader type = columns.getDescriptionTypeAt(column);
        if (type != null) {
          return type.getTitle();
        }
      }
      return ""; //no title found
    }

    /**
     * Starts the description fetch first, then inserts before the first symbol whose title is not
     * smaller, ignoring case. With [apple, Cherry], adding "banana" passes apple and stops at
     * Cherry, so it goes to index 1; an equal title goes before the existing row.
     */
    public void addSymbol(MTSymbolHeader symbol) {
      fetchDescriptions(symbol);

      int insertAt = 0; //insert a symbol in alphabetical order
      for (Object o : results) {
        if (o instanceof MTSymbolHeader) {
          MTSymbolHeader s = (MTSymbolHeader) o;
          if (symbol.getTitle().compareToIgnoreCase(s.getTitle()) <= 0) { //skips != symbols as well
            break;
          }
        }
        insertAt++;
      }

      results.add(insertAt, symbol);
      fireTableRowsInserted(insertAt, insertAt);
    }
    
        /**
         * Same insertion rule as for symbols, comparing only with model rows.
         */
        public void addSymbol(MTModelHeader model) {
      fetchDescriptions(model);

      int insertAt = 0; //insert a model in alphabetical order
      for (Object o : results) {
        if (o instanceof MTModelHeader) {
          MTModelHeader m = (MTModelHeader) o;
          if (model.getTitle().compareToIgnoreCase(m.getTitle()) <= 0) { //skips != models as well
            break;
          }
        }
        insertAt++;
      }

      results.add(insertAt, model);
      fireTableRowsInserted(insertAt, insertAt);
    }

    /**
     * Document rows get no description fetch, only title-ordered insertion among documents.
     */
    public void addSymbol(MTDocumentHeader document) {
      int insertAt = 0; //insert a document in alphabetical order
      for (Object o : results) {
        if (o instanceof MTDocumentHeader) {
          MTDocumentHeader d = (MTDocumentHeader) o;
          if (document.getTitle().compareToIgnoreCase(d.getTitle()) <= 0) { //skips != documents as well
            break;
          }
        }
        insertAt++;
      }

      results.add(insertAt, document);
      fireTableRowsInserted(insertAt, insertAt);
    }

    /**
     * Called once when a run finishes; an empty result turns on the single message row and returns
     * 0.
     */
    public int checkResults() {
      if (results.isEmpty()) {
        noResults = true;
        fireTableDataChanged();
        return 0;
      }
      return results.size();
    }

    /**
     * Linear search over the registered AttributeDataType services by ID; null when none matches.
     */
    private AttributeDataType findAttributeDataType(String dataTypeID) {
      List<AttributeDataType> types = ExtensionFramework.getServices(AttributeDataType.class);
      for (AttributeDataType type : types) {
        if (type.getID().equals(dataTypeID)) {
          return type;
        }
      }
      return null;
    }

    /**
     * Returns the first registered presenter that supports the attribute's data type, or null when
     * that type is unknown or unsupported.
     */
    private AttributePresenter findPresenter(MTAttribute attr) {
      //TODO: Cache presenters
      for (AttributePresenter presenter : ExtensionFramework.getServices(AttributePresenter.class)) {
        AttributeDataType type = findAttributeDataType(attr.getType().getDataType());
        if (type != null) {
          if (presenter.isSupported(type)) {
            return presenter;
          }
        }
      }
      return null;
    }

    private void fetchDescriptions(MTSymbolHeader symbol) {
      //create a snapshot of types - reflecting column description order
      List<MTAttributeTypeHeader> types = new ArrayList<>(columns.getSelectedDescriptions());
      //Populate symbolDescriptions with prepared attributes
      new SwingWorker<PreparedAttributesMap, Void>() {
        @Override
        protected PreparedAttributesMap doInBackground() throws Exception {
          PreparedAttributesMap preparedAttributes = new PreparedAttributesMap();

          for (MTAttributeTypeHeader type : types) {
            // Types the symbol lacks are skipped, and their cells show "".
            MTAttribute desc = symbol.findAttributeByType(type.getUUID());
            if (desc != null) {
              AttributePresenter presenter = findPresenter(desc);
              if (presenter != null) {
                // Presenter preparation runs off the event thread; the result is what
                // convertToString later turns into text.
                preparedAttributes.put(desc, presenter.prepare(desc.getData(), desc.getType().getRefinement(), findAttributeDataType(desc.getType().getDataType()), symbol.getUUID()));
              } else { //Simple case where no presenter was located
                // A null prepared value makes convertToString show "" for this attribute.
                preparedAttributes.put(desc, null);
              }
            }
          }
          // Ordering keys by descTypes makes each map follow the current column order.
          preparedAttributes.sort(descTypes);
          return preparedAttributes;
        }

        @Override
        protected void done() {
          try {
            // On failure the error is logged and no entry is stored, so the row keeps showing the
            // loading text.
            symbolDescriptions.put(symbol, get());//map as created in doInBackground
          } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(ListResults.class.getName()).log(Level.SEVERE, null, ex);
          }
          //refresh now that the descriptions are available
          fireTableDataChanged();
        }
      }.execute();
    }
    
    /**
     * Same flow as the symbol version, storing into modelDescriptions.
     */
    private void fetchDescriptions(MTModelHeader model) {
      //create a snapshot of types - reflecting column description order
      List<MTAttributeTypeHeader> types = new ArrayList<>(columns.getSelectedDescriptions());
      //Populate modelDescriptions with prepared attributes
      new SwingWorker<PreparedAttributesMap, Void>() {
        @Override
        protected PreparedAttributesMap doInBackground() throws Exception {
          PreparedAttributesMap preparedAttributes = new PreparedAttributesMap();

          for (MTAttributeTypeHeader type : types) {
            MTAttribute desc = model.findAttributeByType(type.getUUID());
            if (desc != null) {
              AttributePresenter presenter = findPresenter(desc);
              if (presenter != null) {
                preparedAttributes.put(desc, presenter.prepare(desc.getData(), desc.getType().getRefinement(), findAttributeDataType(desc.getType().getDataType()), model.getUUID()));
              } else { //Simple case where no presenter was located
                preparedAttributes.put(desc, null);
              }
            }
          }
          preparedAttributes.sort(descTypes);
          return preparedAttributes;
        }

        @Override
        protected void done() {
          try {
            modelDescriptions.put(model, get());//map as created in doInBackground
          } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(ListResults.class.getName()).log(Level.SEVERE, null, ex);
          }
          //refresh now that the descriptions are available
          fireTableDataChanged();
        }
      }.execute();
    }
  }

  /**
   * Orders attributes by the position of their type in a given list; an attribute whose type is
   * missing gets -1 and sorts before all listed ones. With order [A, B], an A attribute comes
   * before a B one.
   */
  private static class TypeReorderComparator implements Comparator<MTAttribute> {

    private final List<MTAttributeTypeHeader> descTypes;

    /**
     * Creates a new comparator with the supplied order. The descTypes list is used to derive the
     * correct order of the entitioes. As the provided list will not be altered, or stored, the user
     * is free to change the list after it has been provided without affecting the comparator.
     *
     * @param descTypes the attribute types in the wanted order
     */
    public TypeReorderComparator(List<MTAttributeTypeHeader> descTypes) {
      this.descTypes = new ArrayList<>(descTypes);
    }

    @Override
    public int compare(MTAttribute o1, MTAttribute o2) {
      if (o1 == null || o2 == null) {
        // Nulls sort first: both null give 0, only o1 null gives -1 and only o2 null gives 1.
        return o1 == null ? o2 == null ? 0 : -1 : 1;
      }
      MTAttributeTypeHeader type1 = o1.getType();
      MTAttributeTypeHeader type2 = o2.getType();

      Integer a = descTypes.indexOf(type1);
      Integer b = descTypes.indexOf(type2);

      return a.compareTo(b);
    }
  }

  private class ResultRenderer extends UITableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // The base renderer supplies colours and selection styling; text and icon are then replaced
      // from the value.
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      label.setText(convertToString(value, row));
      label.setIcon(convertToIcon(value));

      return label;
    }
  }

  /**
   * Header values get an icon, and all other values get none, so only title cells show icons.
   */
  private Icon convertToIcon(Object object) {
    if (object instanceof MTSymbolHeader) {
      MTSymbolHeader symbol = (MTSymbolHeader) object;
      return new _DrawableIcon(symbol.getVariant(), 16);
    } else if (object instanceof MTModelHeader) {
      MTModelHeader model = (MTModelHeader) object;
      return new _DrawableIcon(model.getType(), 16);
    } else if (object instanceof MTDocumentHeader) {
      MTDocumentHeader document = (MTDocumentHeader) object;
      return new ImageIcon(document.getIcon());
    }
    return null;
  }

  /**
   * Text for cells and for copied data; the row index is used only for attribute values, to find
   * the row's header in column 0 and its prepared attribute.
   */
  private String convertToString(Object object, int row) {
    String result;
    if (object instanceof MTSymbolHeader) {
      MTSymbolHeader sym = (MTSymbolHeader) object;
      result = sym.getTitle();
    } else if (object instanceof MTModelHeader) {
      MTModelHeader m = (MTModelHeader) object;
      result = m.getTitle();
    } else if (object instanceof MTDocumentHeader) {
      MTDocumentHeader document = (MTDocumentHeader) object;
      result = document.getTitle();
    } else if (object instanceof MTAttribute) {
      Object o = resultModel.getValueAt(row, 0); // get the symbol for this row.
      if (o instanceof MTSymbolHeader) {
        // The prepared attribute is looked up by the MTAttribute itself; a null one gives "".
        PreparedAttribute pattr = resultModel.symbolDescriptions.get(o).mappedAttributes.get(object);
        if (pattr != null) {
          // The presenter that prepared the value also renders it as text.
          result = resultModel.findPresenter((MTAttribute) object).stringPresentation(pattr);
        } else {
          result = "";
        }
      } else if (o instanceof MTModelHeader) {
        PreparedAttribute pattr = resultModel.modelDescriptions.get(o).mappedAttributes.get(object);
        if (pattr != null) {
          result = resultModel.findPresenter((MTAttribute) object).stringPresentation(pattr);
        } else {
          result = "";
        }
      } else {
        result = "";
      }
      // remove html tags, in particular for rich text
      result = result.replaceAll("\\<.*?>", "");
    } else {
      // Objects.toString gives "null" for a null value.
      result = Objects.toString(object);
    }

    //keep the text on a single line
    result = result.trim();
    // Trim happens first, so "a\tb\n" becomes "a\tb" and then "a b".
    result = result.replace("\n", " ");
    result = result.replace("\t", " ");

    return result;
  }

  /**
   * This method is called from within the constructor to initialize the form. WARNING: Do NOT
   * modify this code. The content of this method is always regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Creates the components that every other method assumes exist.
    lblSelectedObject = new JLabel();
    lblObject = new JLabel();
    btnExecute = new JButton();
    jScrollPane1 = new JScrollPane();
    tblResults = new JTable();
    resultSizeLabel = new JLabel();
    editColumnButton = new JButton();

    // Placeholder texts, replaced with localized strings at the end of the constructor.
    lblSelectedObject.setText("Selected object:");

    lblObject.setText("Select object");

    btnExecute.setToolTipText(langBundle.getString("Execute_list"));
    // Disabled until an object is chosen, or until update is called with a null symbolType.
    btnExecute.setEnabled(false);
    btnExecute.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnExecuteActionPerformed(evt);
      }
    });

    // A 4 by 4 placeholder model, replaced by a ResultsModel once attribute types load or an
    // update or execution starts.
    tblResults.setModel(new DefaultTableModel(
      new Object [][] {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null}
      },
      new String [] {
        "Title 1", "Title 2", "Title 3", "Title 4"
      }
    ));
    jScrollPane1.setViewportView(tblResults);

    resultSizeLabel.setText("  ");

    editColumnButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        editColumnButtonActionPerformed(evt);
      }
    });

    // A top row with the two buttons on the left and the object labels on the right, the table
    // below, then the result count label.
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 622, Short.MAX_VALUE)
      .add(GroupLayout.TRAILING, layout.createSequentialGroup()
        .add(btnExecute)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(editColumnButton, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(lblSelectedObject)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(lblObject))
      .add(resultSizeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );

    // Gives both buttons the same width.
    layout.linkSize(new Component[] {btnExecute, editColumnButton}, GroupLayout.HORIZONTAL);

    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .add(layout.createParallelGroup(GroupLayout.CENTER)
          .add(lblObject)
          .add(lblSelectedObject)
          .add(editColumnButton)
          .add(btnExecute))
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(resultSizeLabel))
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Ignored while a run is in progress. Each run calls initMenus again, so attribute types and
   * menus are reloaded and the worker waits on that new Future.
   */
  private void btnExecuteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExecuteActionPerformed
    if (!executing) {
      updateResults();

      if (isCompilable()) {
        executing = true;
        btnExecute.setContentAreaFilled(false);
        btnExecute.setIcon(loadIcon);
        loadTicker.start();
        new ExecuteListWorker(getList(), initMenus()).execute();
      } else {
        // The error text depends on whether the list is static.
        String errorMsg = getList().isStatic()
          ? langBundle.getString("listeditor.list.compile_errormsg")
          : langBundle.getString("listeditor.customrelation.compile_errormsg");
        
        JOptionPane.showMessageDialog(null,
          errorMsg,
          langBundle.getString("Error"),
          JOptionPane.ERROR_MESSAGE);
      }
    }
  }//GEN-LAST:event_btnExecuteActionPerformed

  private void editColumnButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_editColumnButtonActionPerformed
    MTList list = getList();
    // Non-document lists get the field and attribute menu only after attribute types have loaded;
    // document lists always get the field-only menu.
    if (!list.getResultType().equals(MTListHeader.ResultType.DOCUMENT) && allDescriptions != null) {
      // The popup opens just below the edit button, in panel coordinates.
      dataObjectColumnsMenu.show(this, editColumnButton.getX(), editColumnButton.getY() + editColumnButton.getHeight());
    } else if(list.getResultType().equals(MTListHeader.ResultType.DOCUMENT)){
      documentsMenu.show(this, editColumnButton.getX(), editColumnButton.getY() + editColumnButton.getHeight());
    }
  }//GEN-LAST:event_editColumnButtonActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton btnExecute;
  private JButton editColumnButton;
  private JScrollPane jScrollPane1;
  private JLabel lblObject;
  private JLabel lblSelectedObject;
  private JLabel resultSizeLabel;
  /**
   * setModel keeps the column model that the constructor listens to, so header drag tracking goes
   * on across model changes.
   */
  private JTable tblResults;
  // End of variables declaration//GEN-END:variables

  private static class PreparedAttributesMap {

    /**
     * Ordered keys, sorted by type position; getValueAt scans them for a type match.
     */
    private List<MTAttribute> attributes = new ArrayList<>();
    private Map<MTAttribute, PreparedAttribute> mappedAttributes = new HashMap<>();

    public PreparedAttributesMap() {
    }

    public void put(MTAttribute attr, PreparedAttribute pattr) {
      // A repeated attribute keeps its place and only its prepared value is replaced.
      if (!attributes.contains(attr)) {
        attributes.add(attr);
      }
      mappedAttributes.put(attr, pattr);
    }

    /**
     * The copy keeps a later sort from disturbing callers that are iterating over it.
     */
    public List<MTAttribute> keys() {//create a copy for sorting stability
      return new ArrayList<>(attributes);
    }

    public void sort(List<MTAttributeTypeHeader> sortOrder) {
      // Sorts in place by the position of each attribute's type in the given order.
      Collections.sort(attributes, new TypeReorderComparator(sortOrder));
    }
  }
}
