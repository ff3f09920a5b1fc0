/*
 * A panel that shows a loading animation while a revision of one symbol is created in the
 * background. It then lists the models the revision operation reports, with a status message above
 * them. The constructor builds the layout and starts the animation, and load() starts the work.
 * show() stops the animation and fills the list, and the caller's consumer gets the operation
 * afterwards.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

public class SymbolRevisionTransitionEditor extends JPanel {

    private final MTCompleteSymbol symbol;

    private final UIBarsLoadIcon loader;
    private final JLabel loadLabel;
    private final JList modelList;

    public SymbolRevisionTransitionEditor(final MTCompleteSymbol symbol) {
        this.symbol = symbol;
        loader = new UIBarsLoadIcon(new Dimension(32, 32), 3);
        loadLabel = new JLabel(loader);
        modelList = new JList();
        init();
    }

    /**
     * createRevision runs off the EDT and done() runs on it. show() updates the panel before
     * onLoad receives the operation. On failure the error is only logged, and neither show() nor
     * onLoad is called.
     */
    public void load(Consumer<MTRevisionOperation> onLoad) {
        
        new SwingWorker<MTRevisionOperation, Object>() {
            @Override
            protected MTRevisionOperation doInBackground() throws Exception {
                return symbol.createRevision();
            }
            @Override
            protected void done() {
                try {
                    final MTRevisionOperation op = get();
                    show(op);
                    onLoad.accept(op);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(SymbolRevisionTransitionEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }
    
    private void init() {
        setLayout(new MigLayout("fill"));
        final JLabel renderLabel = new JLabel();
        renderLabel.setOpaque(true);
        // Each selection request is replaced by the interval (-1, -1), so clicks do not select
        // rows through this method.
        modelList.setSelectionModel(new DefaultListSelectionModel() {

            @Override
            public void setSelectionInterval(int index0, int index1) {
                super.setSelectionInterval(-1, -1);
            }

        });
        // One shared label is filled and returned for every cell, and the selection and focus
        // flags are ignored. Models show their title and a 16-pixel icon looked up by type ID
        // through an "icon:" URL. Any other value shows its toString().
        modelList.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
            if (value instanceof MTModel) {
                final MTModel m = (MTModel) value;
                final String text = m.getTitle();
                final Icon icon = new ImageIcon(URLS.createURL("icon:model/16/" + m.getTypeID()));
                renderLabel.setText(text);
                renderLabel.setIcon(icon);
            } else {
                renderLabel.setText(value.toString());
                renderLabel.setIcon(null);
            }
            return renderLabel;
        });
        final JScrollPane scroller = new JScrollPane(modelList);
        add(loadLabel, "alignx center, wrap");
        add(scroller, "grow");
        // The animation is started with loadLabel as the component it updates.
        loader.start(new Component[]{loadLabel});
    }
    
    private void show(final MTRevisionOperation op) {
        loadLabel.setIcon(null);
        // The loading icon is removed and the font shrunk to 11 points so the status text fits in
        // place of the animation.
        loadLabel.setFont(loadLabel.getFont().deriveFont(11f));
        if (loader.isRunning()) {
            loader.stop();
        }
        // The list is filled only when the operation has locks; otherwise the missing-locks
        // message is shown and the list stays empty.
        if (op.hasLocks()) {
            final DefaultListModel listModel = new DefaultListModel();
            op.getModels().stream().forEach(model -> listModel.addElement(model));
            modelList.setModel(listModel);
            loadLabel.setText("<html><center>" + Babel.getInstance().getLanguageBundle().getString("symbol.revision.transition.editor.success") + "</center></html>");
        } else {
            loadLabel.setText("<html><center>" + Babel.getInstance().getLanguageBundle().getString("symbol.revision.transition.editor.missing.locks") + "</center></html>");
        }
    }
    
}
