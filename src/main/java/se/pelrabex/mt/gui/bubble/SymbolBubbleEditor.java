/*
 * Popup editor in which the user types text or picks a symbol from a completion list, with an
 * optional font and color panel. The constructor wires a BubbleController to a BubbleSearchField
 * and to a CompletionList fed by the SearchMatchListFactory, then requests focus for the search
 * field through invokeLater. onConfirm, which onHide also calls, asks the controller what was
 * chosen and calls one of the abstract hooks onReplace, onChange or onCancel. The list renderer
 * and the tooltip both format each SearchMatch as HTML showing the title, status and categories.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * This class is an overlay used for the input of text or a symbol, additional text format settings can be
 * made via this editor.
 *
 */
public abstract class SymbolBubbleEditor<T> extends UIPopup {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final static Color borderColor = new Color(95, 106, 53);

    private final BubbleSearchField searchField;
    private final CompletionList completionList;
    private final BubbleController ctrl;
    /**
     * Starts false, so the text settings panel is not added to the popup until
     * setShowTextSettings(true) is called.
     */
    private boolean showTextSettings;
    private final TextSettingsPanel textSettings;

    public SymbolBubbleEditor(MTCompleteModel model, SymbolVariant variant, String title, final SearchMatchListFactory slf, final Font textFont, final Color textColor, final boolean treatAsEdited) {
        super(false, true);
        this.ctrl = new BubbleController(this, title);
        ctrl.setSearchMatchListFactory(slf);

        searchField = new BubbleSearchField(this, slf, model, variant, title, ctrl.getRefreshAction(), ctrl.getShowMoreAction());
        ctrl.setSearchField(searchField);

        completionList = createList(searchField.getSearchComponent());
        ctrl.setCompletionList(completionList);

        Dimension prefSize = searchField.getSearchComponent().getPreferredSize();
        // The search field gets a fixed width of 290 pixels and keeps its own preferred height.
        prefSize.width = 290;
        searchField.getSearchComponent().setPreferredSize(prefSize);
        this.add(searchField.getSearchComponent(), BorderLayout.CENTER);
        // The popup is made non-hideable while the color settings are shown. When they close,
        // focus is requested and the popup becomes hideable again.
        textSettings = new TextSettingsPanel(this, textFont, textColor, treatAsEdited) {
            @Override
            protected void colorSettingsWillBeShown() {
                SymbolBubbleEditor.this.setHideable(false);
            }

            @Override
            protected void colorSettingsHidden() {
                requestFocus();
                SymbolBubbleEditor.this.setHideable(true);
            }
        };
        // Deferred with invokeLater so the focus request runs after the constructor has returned
        // and pending events have been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                searchField.getSearchComponent().requestFocusInWindow();
            }
        });
    }

    @Override
    public void setHideable(boolean hideable) {
        super.setHideable(hideable);
    }

    public boolean isShowTextSettings() {
        return this.showTextSettings;
    }

    /**
     * Does nothing when the value is unchanged. Adding or removing the panel at NORTH changes the
     * popup's size, so the old bounds are captured before pack and handed to reposition for the
     * resized popup.
     */
    public void setShowTextSettings(boolean showTextSettings) {
        if (showTextSettings != isShowTextSettings()) {
            this.showTextSettings = showTextSettings;
            Rectangle bounds = this.getBounds();
            if (showTextSettings) {
                this.add(textSettings, BorderLayout.NORTH);
            } else {
                this.remove(textSettings);
            }
            this.revalidate();
            this.pack();
            this.reposition(bounds);
        }
    }

    public void accept() {
        super.close(true);
    }

    protected abstract void onChange(String text, Font textFont, Color textColor);

    protected abstract void onReplace(long object, Font textFont, Color textColor);

    protected abstract void onCancel();

    @Override
    protected void onConfirm() {
        // Font and color are passed only if they were edited in the panel, otherwise null. A
        // selected object takes priority over text, and with neither selected the edit is
        // cancelled.
        Font f = (textSettings.isFontEdited() ? textSettings.getSelectedFont() : null);
        Color c = (textSettings.isColorEdited() ? textSettings.getSelectedColor() : null);
        if (ctrl.isObjectSelected()) {
            onReplace(ctrl.getSelectedObject(), f, c);
        } else if (ctrl.isTextSelected()) {
            onChange(ctrl.getSelectedText(), f, c);
        } else {
            onCancel();
        }
    }

    /**
     * Hiding the popup confirms the current selection instead of discarding it.
     */
    protected void onHide() {
        onConfirm();
    }

    private static CompletionList createList(JComponent searchComponent) {
        CompletionList list = new CompletionList(searchComponent);
        list.setBorder(BorderFactory.createLineBorder(borderColor));
        list.setRenderer(new MyListCellRenderer());
        list.setRowHeight(25);
        // Uses the same HTML as the renderer but with the full, untruncated title. Rows that are
        // still loading (null) or the "Nothing" string get no tooltip. The size is 3 pixels below
        // the TextField font, so a 13 pt font gives font-size: 10px. The bullet appears only when
        // both parts exist: status S with categories "A, B" gives "S•A, B".
        list.setTooltip(value -> {
            if (value instanceof SearchMatch) {
                SearchMatch result = (SearchMatch) value;
                Font font = UIManager.getFont("TextField.font");

                StringBuilder fontStyle = new StringBuilder();
                fontStyle.append(String.format("font-size: %dpx;", font.getSize() - 3));
                fontStyle.append(String.format("font-family: \"%s\"; ", font.getFamily()));
                StringBuilder builder = new StringBuilder();
                builder.append("<html><nobr>");
                builder.append(String.format("<span style='%s'>%s</span>", fontStyle, result.getTitle()));
                String status = result.getStatus();
                String categories = result.getCategories();
                if (!status.isEmpty() || !categories.isEmpty()) {
                    builder.append("&nbsp;");
                    builder.append(String.format("<span style='%s'>", fontStyle.toString() + "color: gray;"));
                    if (!status.isEmpty()) {
                        builder.append(status);
                        if (!categories.isEmpty()) {
                            builder.append("\u2022");
                        }
                    }
                    builder.append(categories);
                    builder.append("</span>");
                }
                builder.append("</nobr></html>");
                return builder.toString();
            }
            return null;
        });
        return list;
    }

    private static class MyListCellRenderer extends UITableCellRenderer {

        /**
         * One wait icon is shared by all loading rows and is started once, in the constructor. The
         * transparent 16x16 image gives the "Nothing" row the same icon space as the other rows.
         */
        private UIBarsLoadIcon waitIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
        private Icon empty = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

        public MyListCellRenderer() {
            waitIcon.start();
            Color fill = new Color(147, 159, 30);
            Color fill2 = new Color(57, 73, 0);
            Color border = new Color(80, 80, 80);
            // Each bar gets a color between fill and fill2 at fraction 1 - 0.1 * i, so bar 0 uses
            // 1.0, bar 1 uses 0.9, and so on.
            for (int i = 0; i < waitIcon.getNumBars(); i++) {
                Color col = waitIcon.interpolate(fill, fill2, 1f - .1f * i);
                waitIcon.setPaint(col, border, i);
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof SearchMatch) {
                Font font = UIManager.getFont("TextField.font");

                StringBuilder fontStyle = new StringBuilder();
                fontStyle.append(String.format("font-size: %dpx;", font.getSize() - 3));
                fontStyle.append(String.format("font-family: \"%s\"; ", font.getFamily()));
                SearchMatch result = (SearchMatch) value;
                StringBuilder builder = new StringBuilder();
                builder.append("<html><nobr>");
                builder.append(String.format("<span style='%s'>%s</span>", fontStyle, truncateTitle(result.getTitle())));
                String status = result.getStatus();
                String categories = result.getCategories();
                if (!status.isEmpty() || !categories.isEmpty()) {
                    builder.append("&nbsp;");
                    builder.append(String.format("<span style='%s'>", fontStyle.toString() + "color: gray;"));
                    if (!status.isEmpty()) {
                        builder.append(status);
                        if (!categories.isEmpty()) {
                            builder.append("\u2022");
                        }
                    }
                    builder.append(categories);
                    builder.append("</span>");
                }
                builder.append("</nobr></html>");
                setText(builder.toString());
                setIcon(result.getIcon());
            } else if (value == null) {
                setIcon(new UIAnimatedIcon(waitIcon));
                setText(langBundle.getString("Loading..."));
            } else if(value instanceof String) { // for "Nothing"
                setIcon(empty);
                setText((String)value);
            }
            return this;
        }

        /**
         * Titles longer than 40 characters keep their first 40 characters plus "...", so a
         * 50-character title shows as 43 characters. The tooltip still shows the full title.
         */
        private String truncateTitle(String title) {
            if (title.length() > 40) {
                return title.substring(0, 40) + "...";
            } else {
                return title;
            }
        }
    }
}
