/*
 * Shows a popup list of model headers, each labelled with its optional prefix and title and given
 * an icon chosen by its type ID. The first entry starts selected. A left double-click, or Enter
 * anywhere in the focused window, calls close(true) as the confirming path. isInputValid reports
 * whether a model is selected, and onConfirm passes that model to the shell to open.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class BreakdownsPopup extends UIPopup {
    private final Shell shell;
    private final JList list;

    public BreakdownsPopup(Shell shell, List<MTModelHeader> models) {
        super(false, true);
        this.shell = shell;

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        setPreferredArrowDirection(ShapeTools.Direction.TOP);
        setLayout(new BorderLayout());

        // The list is built from a copy of the given models, so later changes to that list do not
        // show here.
        this.list = new JList(models.toArray());
        add(list, BorderLayout.CENTER);

        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // Values that are not model headers keep the renderer's default label.
                if (value instanceof MTModelHeader) {
                    MTModelHeader model = (MTModelHeader) value;
                    label.setText(getModelTitle(model));
                    label.setIcon(new ImageIcon(URLS.createURL("icon:model/16/" +
                            model.getTypeID())));
                }
            }
        });
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselecting index 0 lets Enter confirm the first model at once; with an empty list
        // nothing is selected and isInputValid returns false.
        list.setSelectedIndex(0);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    close(true);
                }
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes Enter confirm even when the list itself lacks keyboard
        // focus.
        list.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "confirm");
        list.getActionMap().put("confirm", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });
    }

    protected boolean isInputValid() {
        return getSelectedModel().isPresent();
    }

    /**
     * The cast holds because the list is filled only from MTModelHeader values.
     */
    private Optional<MTModelHeader> getSelectedModel() {
        if (list.getSelectedValue() != null) {
            return Optional.of((MTModelHeader) list.getSelectedValue());
        } else {
            return Optional.empty();
        }
    }

    @Override
    protected void onConfirm() {
        openSelectedModel();
    }

    protected void onCancel() {
        // Not in use
    }

    protected void onHide() {
        // Not in use
    }

    private void openSelectedModel() {
        getSelectedModel().ifPresent(model -> shell.open(model));
    }

    private String getModelTitle(MTModelHeader model) {
        String title = model.getTitle();

        // For example, prefix "A1" and title "Sales" give "A1 Sales"; a null prefix leaves the
        // title alone.
        if (model.getPrefix() != null) {
            title = model.getPrefix() + " " + title;
        }
        return title;
    }
}
