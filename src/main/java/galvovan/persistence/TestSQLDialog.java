/*
 * Runs SQL typed by the user against the application store and shows the returned rows,
 * affected-row counts or error text in a set of tabs. Text goes from buildResult through
 * parseQuery, which fills in placeholder functions from the current model selection via
 * applyFunctions and expands table shorthand. A SwingWorker then calls store.runUnsafeSQL off the
 * event thread. Statements that succeed go to the top of a history list, with the oldQueries set
 * preventing duplicates. The history is loaded from a settings file at construction and written
 * back in dispose. Alt+Up and Alt+Down browse the history, and Ctrl+Enter or the Execute button
 * runs the field text.
 */
package galvovan.persistence;

import com.truemesh.squiggle.SelectQuery;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.tpp2.interpreter.TppInterpreter;

public class TestSQLDialog extends UIDialog {

    /**
     * Placeholder calls listed in the Available functions tab and inserted into the query on
     * double-click. Each one has a matching text replacement in applyFunctions, so a name added
     * here needs a branch there too.
     */
    private static final String[] functions = new String[] {
        "currentModelId()",
        "currentSymbolId()",
        "currentSymbols()",
        "currentVertexId()",
        "currentVertices()",
        "currentEdgeId()",
        "currentEdges()",
        "currentRepositoryId()",
        "currentSnapshotId()",
        "currentUserName()"
    };

    /**
     * History file inside the directory named by a system property. If that property is unset,
     * string concatenation produces a path that starts with the text null.
     */
    private static final String FILE_PATH = System.getProperty("2c8.appdata.settings") + "/stored_queries.txt";

    /**
     * Loaded once when the class initialises and shared by every dialog instance for labels, tab
     * titles and status suffixes.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Creates a fresh dialog on each call and centres it on the main frame. The
     * application-exclude type keeps it usable while application-modal dialogs are showing.
     */
    public static void showDialog() {
        TestSQLDialog dialog = new TestSQLDialog();
        dialog.setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
        dialog.setLocationRelativeTo(Application.getMainFrame());
        dialog.setVisible(true);
    }

    /**
     * Every dispose path, including the window-closing listener, writes the history file before
     * the window is released. This way entries added or removed during the session are there the
     * next time the dialog opens.
     */
    @Override
    public void dispose() {
        savePreviousQueries();
        super.dispose();
    }

    /**
     * Obtained once from the extension framework. It runs the SQL and also supplies the
     * repository, workspace and user values for placeholders.
     */
    private final MTStore store;
    /**
     * History shown in the previous-queries tab. The newest entry sits at index 0 because every
     * execution inserts at the front.
     */
    private DefaultListModel previousModel;
    /**
     * Position of the history entry currently shown in the query field while browsing with Alt
     * plus an arrow key. The value -1 means browsing has not started or was reset.
     */
    private int previousIndex = -1;
    /**
     * Mirrors the texts held in previousModel, so an execution can decide whether to insert a new
     * entry or move an existing one to the top.
     */
    private final Set<String> oldQueries = new HashSet<>();
    
    /**
     * Builds the components first, because every listener below attaches to fields that
     * initComponents creates. It then replaces the initial list models with the loaded history and
     * the function names.
     */
    private TestSQLDialog() {
        super(Application.getMainFrame(), false);
        this.store = ExtensionFramework.getStore();

        initComponents();
        // Gives the query panel 125 pixels of height above the tabbed results.
        jSplitPane1.setDividerLocation(125);
        // Columns keep their own widths and the table scrolls sideways instead of squeezing wide
        // result sets into the visible area.
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        previousModel = loadPreviousModel();
        previousList.setModel(previousModel);

        previousList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                popup(evt);
            }

            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two events reports it. locationToIndex returns -1 only for an empty
            // list, so a click below the last item still maps to the nearest row.
            private void popup(MouseEvent evt) {
                int row = previousList.locationToIndex(evt.getPoint());
                if (row != -1 && evt.isPopupTrigger()) {
                    new PreviousPopup(row).show(previousList, evt.getX(), evt.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                popup(evt);
            }

            @Override
            public void mouseClicked(MouseEvent evt) {
                int row = previousList.locationToIndex(evt.getPoint());
                // A double-click only copies the stored text into the query field; running it
                // still needs Execute or Ctrl+Enter.
                if (row != -1 && evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() > 1) {
                    String query = (String) previousModel.getElementAt(row);
                    queryField.setText(query);
                }
            }
        });

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                dispose();
            }
        });
        
        // Browses the history from the keyboard. Example with previousModel [B, A]: Alt+Up from
        // index -1 shows B at index 0, and a second Alt+Up shows A at index 1. Alt+Down then
        // returns to B, while Alt+Up at the last index does nothing.
        queryField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                boolean isNext = (e.getKeyCode() == KeyEvent.VK_UP);
                boolean isPrev = (e.getKeyCode() == KeyEvent.VK_DOWN);
                
                // Without Alt, both arrows are ordinary caret moves in the text area, so the
                // browse flags are cleared.
                if (!e.isAltDown()) {
                    isNext = isPrev = false;
                }
                
                // If the user edited the recalled text, browsing restarts, so the next Alt+Up
                // loads the newest entry instead of continuing from the old position.
                if ((isNext || isPrev) && previousIndex != -1) {
                    if (!(queryField.getText().equals(getPreviousQuery(previousIndex)))) {
                        previousIndex = -1;
                    }
                }
                
                if (isNext) {
                    if (previousIndex < previousModel.getSize() - 1) {
                        previousIndex++;
                        queryField.setText(getPreviousQuery(previousIndex));
                    }
                }
                
                if (isPrev) {
                    if (previousIndex > 0) {
                        previousIndex--;
                        queryField.setText(getPreviousQuery(previousIndex));
                    }
                }

                // Ctrl+Enter runs the query. Plain Enter still inserts a newline, which parseQuery
                // later turns into a space.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isControlDown()) {
                    buildResult();
                }
            }
        });

        DefaultListModel functionModel = new DefaultListModel();
        for (String function : functions) {
            functionModel.addElement(function);
        }

        functionList.setModel(functionModel);
        functionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                int row = functionList.locationToIndex(evt.getPoint());
                // When text is selected the name replaces it; otherwise the name is inserted at
                // the caret.
                if (row != -1 && evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
                    String method = (String) functionList.getModel().getElementAt(row);
                    int pos = queryField.getCaretPosition();
                    if (queryField.getSelectedText() != null) {
                        queryField.replaceRange(method, queryField.getSelectionStart(), queryField.getSelectionEnd());
                    } else {
                        queryField.insert(method, pos);
                    }
                }
            }
        });

        // Right-clicking a cell offers to copy its value as text. String.valueOf turns a null cell
        // into the text null.
        resultTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    int row = resultTable.rowAtPoint(e.getPoint());
                    int col = resultTable.columnAtPoint(e.getPoint());
                    // rowAtPoint and columnAtPoint return -1 outside the data area, so clicks on
                    // empty viewport space show no menu.
                    if (row >= 0 && col >= 0) {
                        JPopupMenu menu = new JPopupMenu();
                        menu.add(new AbstractAction("Copy to clipboard") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                String value = String.valueOf(resultTable.getValueAt(row, col));
                                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null);
                            }
                        });
                        menu.show(resultTable, e.getX(), e.getY());
                    }
                }
            }
        });
    }
    
    /**
     * The index is not range-checked here. The key handler keeps it between 0 and the model size
     * minus one before calling.
     */
    private String getPreviousQuery(int index) {
        return (String) previousModel.getElementAt(index);
    }
    
    /**
     * Turns the field text into one SQL string, or returns null after logging when a placeholder
     * cannot be resolved. Text that does not start with SELECT, DELETE, UPDATE, ALTER or INSERT
     * (in any letter case) is read as shorthand. For example, users id name becomes SELECT id,
     * name FROM users, users alone becomes SELECT * FROM users, and count users becomes SELECT
     * COUNT(*) FROM users.
     */
    private String parseQuery(String query) {
        // Newlines become spaces so that multi-line input reads as one statement and the shorthand
        // can be split on single spaces.
        query = query.trim().replace("\n", " ");

        try {
            // Placeholders are resolved before the shorthand check, so they can appear in full SQL
            // and in shorthand alike.
            query = applyFunctions(query);
        } catch (InvalidFunctionCallException ex) {
            logError(ex.getMessage());
            return null;
        }

        // Shorthand forms: "table [columns...]" or "count table"
        if (!query.toLowerCase().startsWith("select") && !query.toLowerCase().startsWith("delete") && !query.toLowerCase().startsWith("update")
                && !query.toLowerCase().startsWith("alter") && !query.toLowerCase().startsWith("insert")) {
            String[] result = query.split(" ");
            // When the first word is count, the table name is the second word and any further
            // words are ignored. So count users id still gives SELECT COUNT(*) FROM users.
            boolean isCount = result[0].equalsIgnoreCase("count");
            query = "SELECT ";

            if (!isCount && result.length > 1) {
                if (!isCount) {
                    // Words after the table name become the column list, with a comma and a space
                    // between each pair.
                    for (int i = 1; i < result.length; i++) {
                        query += result[i];

                        if (i < result.length - 1) {
                            query += ", ";
                        }
                    }
                } else {
                    query += "COUNT(" + result[2] + ")";
                }
            } else {
                query += (isCount ? "COUNT(*)" : "*");
            }

            // For count the table is word 1; otherwise it is word 0.
            query += " FROM " + result[isCount ? 1 : 0];
        }

        return query;
    }
    
    /**
     * Appends instead of replacing, so the Log tab keeps a running record for the session. Index 1
     * is the Log tab, given the order in which initComponents adds the tabs.
     */
    private void logError(String errorMessage) {
        errorArea.setText(errorArea.getText() + errorMessage + "\n");
        jTabbedPane1.setSelectedIndex(1);
    }
    
    /**
     * Sends the field text through the script interpreter first, and shows its parse errors in the
     * Parse error tab at index 4. When no script query results, the text is passed to parseQuery
     * and the outcome runs in the background. The wait cursor set below is reset by the finally
     * block in done.
     */
    private void buildResult() {
        String queryText = queryField.getText();
        TppInterpreter interpreter = new TppInterpreter(queryText);

        String scriptQuery = null;
        boolean isScript = false;
        
        if(interpreter.tryParse()) {
            List<SelectQuery> select = null;
            
            if(select != null) {
                scriptQuery = select.get(0).toString();
                scriptQuery = scriptQuery.replaceAll("\\?", this.store.getCurrentWorkspace().getID() + "");
                isScript = true;
            } else {
                this.parseErrorArea.setText(interpreter.getErrorsAsString());
            }
        } else {
            this.parseErrorArea.setText(interpreter.getErrorsAsString());
            jTabbedPane1.setSelectedIndex(4);
        }

        String query = (scriptQuery == null ? parseQuery(queryText) : scriptQuery);
        // Copied into a variable that is assigned once, because isScript is reassigned above and
        // the anonymous worker class can read only effectively final locals.
        boolean scriptInput = isScript;

        // A null query means parseQuery has already logged the placeholder error, so nothing runs
        // and the cursor is left unchanged.
        if (query == null) {
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // doInBackground runs on a worker thread so the dialog stays responsive during the query.
        // done runs back on the event thread, where updating Swing components is allowed.
        new SwingWorker<List, Void>() {
            @Override
            protected List doInBackground() throws Exception {
                return store.runUnsafeSQL(query);

            }

            @Override
            protected void done() {
                try {
                    // The first element of the result decides the case. A String is an error
                    // message and an Integer is the number of affected rows. Anything else is a
                    // header list of column names followed by one list per data row.
                    List result = get();

                    if (result.get(0) instanceof String) {
                        logError((String) result.get(0));
                    } else if (result.get(0) instanceof Integer) {
                        logError("" + ((int) result.get(0)) + langBundle.getString("_rows_affected"));

                        // Only statements that ran are recorded. A known text is moved to the
                        // front instead of being added twice, and browsing is pointed at it.
                        if (!oldQueries.contains(queryText)) {
                            oldQueries.add(queryText);
                            previousModel.add(0, queryText);
                        } else {
                            previousModel.removeElement(queryText);
                            previousModel.add(0, queryText);
                            previousIndex = 0;
                        }
                    } else {
                        // Removing the header first leaves only data rows, so result.size() below
                        // is the row count. Example: [[id, name], [1, a], [2, b]] gives columns id
                        // and name, two rows, and a label of 2 followed by the row suffix.
                        Object[] columnNames = ((List) result.remove(0)).toArray();
                        Object[][] data = new Object[result.size()][];

                        for (int i = 0; i < result.size(); i++) {
                            data[i] = ((List) result.get(i)).toArray();
                        }

                        // Cells are read-only, so users can select and copy values but not change
                        // what is displayed.
                        TableModel model = new DefaultTableModel(data, columnNames) {
                            @Override
                            public boolean isCellEditable(int row, int column) {
                                return false;
                            }
                        };

                        resultTable.setModel(model);
                        rowsLabel.setText("" + result.size() + langBundle.getString("_rows_returned"));
                        jTabbedPane1.setSelectedIndex(0);

                        if (!oldQueries.contains(queryText)) {
                            oldQueries.add(queryText);
                            previousModel.add(0, scriptInput ? query : queryText);
                        } else {
                            previousModel.removeElement(scriptInput ? query : queryText);
                            previousModel.add(0, scriptInput ? query : queryText);
                            previousIndex = 0;
                        }
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    // get wraps any exception thrown by runUnsafeSQL in ExecutionException. It is
                    // only logged here, so the dialog shows nothing beyond the cursor reset.
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                } finally {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        }.execute();
    }

    /**
     * Reads one query per line into a new model and adds each line to oldQueries as well, so
     * duplicate checks also cover loaded entries. A missing file gives an empty history, and a
     * read error keeps the lines read before it.
     */
    private DefaultListModel loadPreviousModel() {
        DefaultListModel model = new DefaultListModel();
        File file = new File(FILE_PATH);

        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                
                while ((line = reader.readLine()) != null) {
                    model.addElement(line);
                    oldQueries.add(line);
                }
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
        }

        return model;
    }

    /**
     * Overwrites the file with the history in display order, newest first, so the next load shows
     * the same order.
     */
    private void savePreviousQueries() {
        File file = new File(FILE_PATH);
        
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (int i = 0; i < previousModel.getSize(); i++) {
                // Newlines become spaces so each query stays on one line and loadPreviousModel
                // reads it back as a single entry.
                writer.append(((String) previousModel.getElementAt(i)).replace("\n", " "));
                writer.newLine();
            }
            
            writer.flush();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    private JTextArea errorArea;
    private JButton executeButton;
    private JList functionList;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JSplitPane jSplitPane1;
    private JTabbedPane jTabbedPane1;
    private JTextArea parseErrorArea;
    private JList previousList;
    private JTextArea queryField;
    private JTable resultTable;
    private JLabel rowsLabel;

    /**
     * Creates and lays out the components, with the query area and Execute button above a vertical
     * split. Below the split, tabs are added in this order: results, Log, previous queries,
     * Available functions and Parse error. Other methods select tabs by index 0, 1 and 4, so
     * reordering the addTab calls changes which tab they open.
     */
    private void initComponents() {

        jSplitPane1 = new JSplitPane();
        jPanel5 = new JPanel();
        jScrollPane4 = new JScrollPane();
        queryField = new JTextArea();
        executeButton = new JButton();
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        resultTable = new JTable();
        rowsLabel = new JLabel();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        errorArea = new JTextArea();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        jScrollPane3 = new JScrollPane();
        previousList = new JList<>();
        jPanel4 = new JPanel();
        jScrollPane5 = new JScrollPane();
        functionList = new JList<>();
        jPanel6 = new JPanel();
        jScrollPane6 = new JScrollPane();
        parseErrorArea = new JTextArea();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(langBundle.getString("Test_SQL_queries"));

        jSplitPane1.setBackground(new Color(255, 255, 255));
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        queryField.setColumns(20);
        queryField.setRows(5);
        jScrollPane4.setViewportView(queryField);

        executeButton.setText("Execute");
        executeButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                executeButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 553, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(executeButton)
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 27, Short.MAX_VALUE)
                    .addComponent(executeButton))
                .addContainerGap())
        );

        jSplitPane1.setTopComponent(jPanel5);

        // An empty four-by-four table is shown until the first query returns rows; buildResult
        // then installs a fresh model for each result.
        resultTable.setModel(new DefaultTableModel(
            new Object[][] {
                { null,null,null,null },
                {   null,null,null,null },
                { null,null,null,null },
                { null,null,null,null }
            },
            new String[] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(resultTable);

        rowsLabel.setText(langBundle.getString("[0_rows_returned]"));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
                    .addComponent(rowsLabel))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rowsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab(langBundle.getString("TestSQLDialog.jPanel1.TabConstraints.tabTitle"), jPanel1);

        errorArea.setColumns(20);
        errorArea.setRows(5);
        jScrollPane2.setViewportView(errorArea);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab(langBundle.getString("Log"), jPanel2);

        jLabel2.setText(langBundle.getString("Double-click_to_re-execute_query,_drag_to_query_field_to_modify."));

        // The constructor replaces this with the loaded history model right after this method
        // returns.
        previousList.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
			public int getSize() { return strings.length; }
            @Override
			public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane3.setViewportView(previousList);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
                    .addComponent(jLabel2))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab(langBundle.getString("TestSQLDialog.jPanel3.TabConstraints.tabTitle"), jPanel3);

        // The constructor replaces this with a model built from the functions array.
        functionList.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
			public int getSize() { return strings.length; }
            @Override
			public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane5.setViewportView(functionList);

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab(langBundle.getString("Available_functions"), jPanel4);

        parseErrorArea.setColumns(20);
        parseErrorArea.setRows(5);
        jScrollPane6.setViewportView(parseErrorArea);

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane6, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane6, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("Parse error", jPanel6);

        // In a vertical split the right component is placed below the divider, so the tabs sit
        // under the query panel.
        jSplitPane1.setRightComponent(jTabbedPane1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 641, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    private void executeButtonActionPerformed(ActionEvent evt) {
        buildResult();
    }

    /**
     * Context menu for the history list. Its Remove action acts on the list's current selection,
     * which may hold several entries.
     */
    private class PreviousPopup extends JPopupMenu {

        public PreviousPopup(int row) {
            Action removeAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    int[] rows = previousList.getSelectedIndices();
                    // Values are collected before anything is removed, because removing by index
                    // would shift the positions of later selected rows.
                    Object[] objects = new Object[rows.length];
                    
                    for (int i = 0; i < rows.length; i++) {
                        objects[i] = previousModel.getElementAt(rows[i]);
                        // Dropping the text from oldQueries lets a later run of the same query add
                        // it back as a new entry.
                        oldQueries.remove(objects[i]);
                    }
                    
                    for (Object obj : objects) {
                        previousModel.removeElement(obj);
                    }

                    // Positions have shifted, so browsing restarts from the newest entry.
                    previousIndex = -1;
                }
            };
            // Name is the key behind Action.NAME, so this sets the text of the menu item.
            removeAction.putValue("Name", langBundle.getString("Remove"));

            add(removeAction);
        }
    }

    /*
     *  Functions
     */

    private String applyFunctions(String sql) throws InvalidFunctionCallException {
        // Replaces every occurrence of each placeholder with its value, one placeholder at a time.
        // currentMatch records which placeholder is being resolved, so a failure can name it.
        // Example: WHERE model = currentModelId() becomes WHERE model = 42 when the open model's
        // id is 42. The plural forms give a list in parentheses, such as (3,5,8), for use with IN.
        String currentMatch = null;

        try {
            if (sql.contains(currentMatch = "currentModelId()")) {
                sql = sql.replace(currentMatch, getCurrentModelId());
            }

            if (sql.contains(currentMatch = "currentSymbolId()")) {
                sql = sql.replace(currentMatch, getCurrentSymbolId());
            }

            if (sql.contains(currentMatch = "currentSymbols()")) {
                sql = sql.replace(currentMatch, getCurrentSymbols());
            }

            if (sql.contains(currentMatch = "currentRepositoryId()")) {
                sql = sql.replace(currentMatch, getCurrentRepositoryId());
            }

            if (sql.contains(currentMatch = "currentSnapshotId()")) {
                sql = sql.replace(currentMatch, getCurrentSnapshotId());
            }

            if (sql.contains(currentMatch = "currentUserName()")) {
                sql = sql.replace(currentMatch, getCurrentUserName());
            }

            if (sql.contains(currentMatch = "currentVertexId()")) {
                sql = sql.replace(currentMatch, getCurrentVertexId());
            }

            if (sql.contains(currentMatch = "currentVertices()")) {
                sql = sql.replace(currentMatch, getCurrentVertices());
            }

            if (sql.contains(currentMatch = "currentEdgeId()")) {
                sql = sql.replace(currentMatch, getCurrentEdgeId());
            }

            if (sql.contains(currentMatch = "currentEdges()")) {
                sql = sql.replace(currentMatch, getCurrentEdges());
            }
        } catch (InvalidFunctionCallException ex) {
            // Puts the failing placeholder in front of the underlying reason, for example Invalid
            // function call currentEdgeId(): No edges selected.
            throw new InvalidFunctionCallException("Invalid function call " + currentMatch + ": " + ex.getMessage());
        }

        return sql;
    }

    /**
     * Any failure along the chain, such as no selected page or page content that is not a complete
     * model, is reported as no open model.
     */
    private String getCurrentModelId() throws InvalidFunctionCallException {
        try {
            Binder binder = ExtensionFramework.getService(Binder.class);
            Page page = binder.getSelectedPage();

            return "" + ((MTCompleteModel)page.getContent()).getID();

        } catch (Exception ex) {
            throw new InvalidFunctionCallException("There is no model currently opened.");
        }
    }

    private String getCurrentSymbolId() throws InvalidFunctionCallException {
        try {
            // Uses the symbol of the lead selection, so only one id is produced even when several
            // vertices are selected; currentSymbols() gives all of them.
            return "" + getCurrentSelection().getLeadSelection().getSymbol().getID();
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No symbols selected.");
        }
    }

    private String getCurrentSymbols() throws InvalidFunctionCallException {
        try {
            // An empty selection still succeeds and yields the text (), because joining adds the
            // prefix and suffix even when there are no elements.
            return getCurrentSelection().getVertices().stream()
                    .map(v -> v.getSymbol().getID() + "")
                    .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No symbols selected.");
        }
    }

    private String getCurrentVertexId() throws InvalidFunctionCallException {
        try {
            return "" + getCurrentSelection().getLeadSelection().getID();
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No vertices selected.");
        }
    }

    private String getCurrentVertices() throws InvalidFunctionCallException {
        try {
            return getCurrentSelection().getVertices().stream()
                    .map(v -> v.getID() + "")
                    .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No vertices selected.");
        }
    }

    private String getCurrentEdgeId() throws InvalidFunctionCallException {
        try {
            // Takes the first edge returned by the collection's iterator. With no edges selected,
            // next throws and the catch reports it.
            return "" + getCurrentSelection().getEdges().iterator().next().getID();
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No edges selected.");
        }
    }

    private String getCurrentEdges() throws InvalidFunctionCallException {
        try {
            return getCurrentSelection().getEdges().stream()
                    .map(e -> e.getID() + "")
                    .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No edges selected.");
        }
    }

    private String getCurrentRepositoryId() throws InvalidFunctionCallException {
        return "" + this.store.getCurrentRepository().getID();
    }

    private String getCurrentSnapshotId() throws InvalidFunctionCallException {
        return "" + this.store.getCurrentWorkspace().getID();
    }

    /**
     * Wrapped in single quotes so the value lands in the SQL as a string literal.
     */
    private String getCurrentUserName() throws InvalidFunctionCallException {
        return "'" + this.store.getCurrentUser().getUserName() + "'";
    }
    
    /**
     * Reads the private selectionModel field of the selected page. getDeclaredField looks only at
     * the page's exact runtime class, so a subclass without its own field of that name throws
     * NoSuchFieldException. A page of another type throws ClassCastException. Callers catch both
     * and turn them into their own messages.
     */
    private Selection getCurrentSelection() throws Exception {
        Binder binder = ExtensionFramework.getService(Binder.class);
        ModelingPage page = (ModelingPage) binder.getSelectedPage();
        // The page's selection model is read from its private field via reflection
        Field f = page.getClass().getDeclaredField("selectionModel");
        // Reading a private field needs this; without it, get throws IllegalAccessException.
        f.setAccessible(true);
        DefaultSelectionModel selectionModel = (DefaultSelectionModel) f.get(page);
        return selectionModel.getCurrentSelection();
    }

    /**
     * Checked exception whose message reaches the Log tab through parseQuery and logError.
     */
    private class InvalidFunctionCallException extends Exception {

        public InvalidFunctionCallException(String msg) {
            super(msg);
        }
    }
}
