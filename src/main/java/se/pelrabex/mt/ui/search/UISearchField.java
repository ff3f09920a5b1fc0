/*
 * Wraps a text field around a delayed, context-aware search: each edit restarts a one-shot timer,
 * and when the timer fires the text and the context panel's choice go to the model, or the model
 * is reset when both are empty. The model's listener calls, which may come from another thread,
 * are moved to the event thread, where they turn the running icon on and off and empty the text on
 * reset. Small parts sit inside the field's border: the search button or label at the left, and a
 * busy label, a clear button and optional action buttons at the right. The insets are widened so
 * the text never runs under these parts, and updateState keeps their visibility and the background
 * in line after every change.
 */
package se.pelrabex.mt.ui.search;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIRunnableIcon;

/**
 * A text field that searches its {@link UISearchModel} as the user types. The search icon at its
 * left opens the {@link UIContextPanel}, whose choices go with each search; while a search runs
 * the field shows its running icon, and while the model is filtered it takes the filter color.
 *
 * @param <C> the type of the search context
 */
public class UISearchField<C> extends JTextField {

    /** Milliseconds of typing pause before the search starts. */
    private static final int SEARCH_DELAY = 300;
    /**
     * Pixels between the inner parts, and between them and the border.
     */
    private static final int GAP = 2;

    private final UIContextPanel<C> contextPanel;
    private final UISearchModel<C> model;
    /**
     * Null exactly when there is no context panel; searchButton is then a plain label.
     */
    private final JPopupMenu contextPopup;
    private final JComponent searchButton;
    private final JLabel busyLabel;
    private final JButton clearButton;
    /**
     * Laid out from the right edge leftwards in the order they were added, so the busy label sits
     * rightmost.
     */
    private final List<JComponent> rightComponents = new ArrayList<>();
    private final Timer searchTimer;
    /**
     * Taken before any filter color is applied, so updateState can put it back.
     */
    private final Color normalBackground;
    private UIRunnableIcon runnableIcon;
    private String searchHelp = "";
    private Color filterColor;
    private boolean selectOnFocus;
    /**
     * False only while setTextWithoutTriggerSearch calls setText, so the document events of that
     * call do not schedule a search.
     */
    private boolean triggerSearch = true;
    /**
     * Set from the model's start and finish callbacks; it decides whether the busy icon runs and
     * shows.
     */
    private boolean searching;

    /**
     * @param contextPanel the panel in which the user chooses the search context; may be
     * <code>null</code>, then every search has a <code>null</code> context
     * @param model the model to search
     * @param reload an action shown as a button at the right, may be <code>null</code>
     * @param showMore an action shown as a button at the right, may be <code>null</code>
     */
    public UISearchField(UIContextPanel<C> contextPanel, UISearchModel<C> model, Action reload, Action showMore) {
        this.contextPanel = contextPanel;
        this.model = model;
        this.normalBackground = getBackground();
        // With no layout manager, doLayout places the inner parts itself.
        setLayout(null);

        Icon searchIcon = new ImageIcon(URLS.createURL("icon:o16/magnifying_glass.png"));
        if (contextPanel != null) {
            contextPopup = new JPopupMenu();
            contextPopup.add(contextPanel);
            contextPopup.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    contextMenuWillBecomeVisible();
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    contextMenuWillBecomeInvisible();
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
            // A context change restarts the same timer as typing does, so a quick run of clicks
            // gives a single search.
            contextPanel.addContextListener(new UIContextListener() {
                @Override
                public void contextChanged() {
                    scheduleSearch();
                }
            });
            Icon arrow = new ImageIcon(URLS.createURL("icon:16/dropdownarrow_small.png"));
            // A gap of 0 joins the magnifier and the drop arrow into one clickable icon.
            JButton button = createInnerButton(new UIPairIcon(searchIcon, arrow, 0));
            button.addActionListener(e -> showContextPanel());
            searchButton = button;
        } else {
            contextPopup = null;
            // Without a context panel the magnifier is only a picture, with no click action.
            searchButton = new JLabel(searchIcon);
            // Without this, the label would inherit the field's text cursor.
            searchButton.setCursor(Cursor.getDefaultCursor());
        }
        add(searchButton);

        busyLabel = new JLabel();
        busyLabel.setCursor(Cursor.getDefaultCursor());
        // Hidden until a search runs while a running icon is set.
        busyLabel.setVisible(false);
        addRight(busyLabel);

        clearButton = createInnerButton(new ImageIcon(URLS.createURL("icon:o16/delete.png")));
        clearButton.addActionListener(e -> clear());
        addRight(clearButton);

        if (reload != null) {
            addRight(createInnerButton(reload));
        }
        if (showMore != null) {
            addRight(createInnerButton(showMore));
        }

        // One-shot timer: each restart pushes the start back by SEARCH_DELAY, so typing three
        // letters quickly fires one search 300 ms after the last key.
        searchTimer = new Timer(SEARCH_DELAY, e -> search());
        searchTimer.setRepeats(false);

        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            // Attribute changes do not alter the text, so they schedule no search.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        model.addSearchListener(new UISearchListener() {
            @Override
            public void searchStarted() {
                // The model may call from a worker thread, and Swing state must change only on the
                // event thread.
                onEventThread(() -> setSearching(true));
            }

            @Override
            public void searchFinished() {
                onEventThread(() -> setSearching(false));
            }

            @Override
            public void searchReset() {
                onEventThread(() -> {
                    // A reset drops any pending search, so a queued search cannot undo the reset.
                    searchTimer.stop();
                    setSearching(false);
                    // The text is emptied without triggering a new search.
                    setTextWithoutTriggerSearch("");
                });
            }
        });

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (selectOnFocus) {
                    // Deferred, so a caret placed by the focusing click does not undo it.
                    SwingUtilities.invokeLater(() -> selectAll());
                }
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
        // Sets the first visibility of the clear and busy parts, and the background, from the
        // model's state.
        updateState();
    }

    /**
     * @return the model this field searches
     */
    public UISearchModel<C> getModel() {
        return model;
    }

    /**
     * Sets the text without starting a search; a search that waits for the typing pause is
     * dropped too.
     */
    public void setTextWithoutTriggerSearch(String text) {
        // Stopping first drops a search queued by earlier typing, which would otherwise run with
        // the new text.
        searchTimer.stop();
        triggerSearch = false;
        try {
            setText(text);
        } finally {
            // In finally, so later typing still searches even if setText throws.
            triggerSearch = true;
        }
        // Setting empty text on an empty field fires no document event, so the state is refreshed
        // here as well.
        updateState();
    }

    /**
     * @param help the hint shown greyed while the field is empty and has no focus
     */
    public void setSearchHelp(String help) {
        this.searchHelp = help != null ? help : "";
        repaint();
    }

    /**
     * @param color the field's background while its model is filtered; <code>null</code> keeps
     * the usual background
     */
    public void setFilterColor(Color color) {
        this.filterColor = color;
        updateState();
    }

    /**
     * @param selectOnFocus whether the whole text is selected when the field gains focus
     */
    public void setSelectOnFocus(boolean selectOnFocus) {
        this.selectOnFocus = selectOnFocus;
    }

    /**
     * @param icon the icon that runs while a search is going on
     */
    public void setRunnableIcon(UIRunnableIcon icon) {
        // The old icon is stopped so it does not keep running after it is replaced.
        if (runnableIcon != null) {
            runnableIcon.stop();
        }
        this.runnableIcon = icon;
        busyLabel.setIcon(icon != null ? new UIAnimatedIcon(icon) : null);
        // If a search is already under way, the new icon starts at once.
        if (icon != null && searching) {
            icon.start();
        }
        updateState();
    }

    /**
     * These listeners get every edit, including those made by setTextWithoutTriggerSearch.
     */
    public void addDocumentListener(DocumentListener listener) {
        getDocument().addDocumentListener(listener);
    }

    /**
     * @return the caret's position
     */
    public int getDot() {
        return getCaret().getDot();
    }

    /**
     * @return the other end of the selection; equal to the dot when nothing is selected
     */
    public int getMark() {
        return getCaret().getMark();
    }

    /**
     * Called before the context panel is shown.
     */
    protected void contextMenuWillBecomeVisible() {
    }

    /**
     * Called before the context panel is hidden.
     */
    protected void contextMenuWillBecomeInvisible() {
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        // Widening the text field's insets by the space the inner parts take keeps the caret and
        // text clear of them; doLayout uses super.getInsets to place the parts inside the border
        // only.
        return new Insets(insets.top, insets.left + getLeftSpace(), insets.bottom, insets.right + getRightSpace());
    }

    @Override
    public Insets getInsets(Insets insets) {
        // JComponent's version of this method reads the border directly, so without this override,
        // callers passing a reusable Insets would get the narrower values.
        Insets own = getInsets();
        if (insets == null) {
            return own;
        }
        insets.set(own.top, own.left, own.bottom, own.right);
        return insets;
    }

    @Override
    public void doLayout() {
        Insets border = super.getInsets();
        int height = getHeight() - border.top - border.bottom;
        Dimension d = searchButton.getPreferredSize();
        // Centred in the height inside the border: with an inner height of 24 and a 16-pixel
        // button, the top offset is 4.
        searchButton.setBounds(border.left + GAP, border.top + (height - d.height) / 2, d.width, d.height);
        // Walks leftwards from the right edge; a hidden part takes no space and leaves no gap.
        int right = getWidth() - border.right - GAP;
        for (JComponent c : rightComponents) {
            if (c.isVisible()) {
                d = c.getPreferredSize();
                right -= d.width;
                // With a width of 200, a right border of 2 and two visible 16-pixel parts, the
                // first gets x 180 and the second x 162.
                c.setBounds(right, border.top + (height - d.height) / 2, d.width, d.height);
                right -= GAP;
            }
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // A size set explicitly is returned unchanged.
        if (isPreferredSizeSet()) {
            return size;
        }
        Insets border = super.getInsets();
        int inner = searchButton.getPreferredSize().height;
        for (JComponent c : rightComponents) {
            inner = Math.max(inner, c.getPreferredSize().height);
        }
        // The height grows to fit the tallest inner part plus the border, and never falls below
        // the text field's own height.
        size.height = Math.max(size.height, inner + border.top + border.bottom);
        return size;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The hint shows only on an empty field without focus; the focus listeners repaint, so it
        // appears and disappears as focus moves.
        if (!searchHelp.isEmpty() && getDocument().getLength() == 0 && !hasFocus()) {
            Insets insets = getInsets();
            FontMetrics fm = g.getFontMetrics(getFont());
            g.setColor(getDisabledTextColor());
            // The baseline is the font ascent below the top of a line box centred in the inner
            // height.
            int y = insets.top + (getHeight() - insets.top - insets.bottom - fm.getHeight()) / 2 + fm.getAscent();
            // Drawn at insets.left, which includes the left space, so the hint starts where typed
            // text would.
            g.drawString(searchHelp, insets.left, y);
        }
    }

    private void textChanged() {
        if (triggerSearch) {
            scheduleSearch();
        }
        // Runs even when no search is scheduled, so the clear button follows the text.
        updateState();
    }

    private void scheduleSearch() {
        searchTimer.restart();
    }

    /**
     * Searches with the text and context; with neither, the model is reset to be unfiltered.
     */
    private void search() {
        C context = contextPanel != null ? contextPanel.getContext() : null;
        // With neither text nor context there is nothing to search for, so the model is reset
        // instead of being searched for an empty string.
        if (getText().isEmpty() && context == null) {
            model.reset();
        } else {
            model.search(getText(), context);
        }
        // Refreshes the background and clear button from the model's filtered flag after the call.
        updateState();
    }

    /**
     * Empties the text and the context, which searches again.
     */
    private void clear() {
        if (contextPanel != null) {
            contextPanel.clearContext();
        }
        // setText schedules a search through the document listener; if clearing the context
        // notifies listeners too, both restart the same timer, so only one search runs.
        setText("");
        requestFocusInWindow();
    }

    private void showContextPanel() {
        contextPopup.pack();
        // Opens just below the field, at its left edge.
        contextPopup.show(this, 0, getHeight());
    }

    private void setSearching(boolean searching) {
        this.searching = searching;
        if (runnableIcon != null) {
            if (searching) {
                runnableIcon.start();
            } else {
                runnableIcon.stop();
            }
        }
        updateState();
    }

    /**
     * Brings the inner icons and the background in line with the text, the search and the model.
     */
    private void updateState() {
        boolean filtered = model.isFiltered();
        boolean busyVisible = searching && runnableIcon != null;
        boolean clearVisible = getDocument().getLength() > 0 || filtered;
        // Layout is redone only when a part's visibility changed, because that changes the insets.
        boolean changed = busyLabel.isVisible() != busyVisible || clearButton.isVisible() != clearVisible;
        busyLabel.setVisible(busyVisible);
        clearButton.setVisible(clearVisible);
        // setBackground repaints by itself when the color changes, so a background change alone
        // needs no layout.
        setBackground(filtered && filterColor != null ? filterColor : normalBackground);
        if (changed) {
            revalidate();
            repaint();
        }
    }

    private int getLeftSpace() {
        // Called by the text field's constructor too, before the inner parts exist.
        if (searchButton == null) {
            return 0;
        }
        // The gap lies on both sides of the button: a 16-pixel button takes 20 pixels.
        return searchButton.getPreferredSize().width + 2 * GAP;
    }

    private int getRightSpace() {
        // Called by the text field's constructor too, before the inner parts exist.
        if (rightComponents == null) {
            return 0;
        }
        int space = 0;
        for (JComponent c : rightComponents) {
            if (c.isVisible()) {
                space += c.getPreferredSize().width + GAP;
            }
        }
        // Adds one more gap at the far left of the group: two visible 16-pixel parts take
        // 16+2+16+2+2 = 38, which matches what doLayout uses, and with no visible parts the space
        // is 0.
        return space > 0 ? space + GAP : 0;
    }

    private void addRight(JComponent c) {
        rightComponents.add(c);
        add(c);
    }

    private static JButton createInnerButton(Icon icon) {
        JButton button = new JButton(icon);
        configureInnerButton(button);
        return button;
    }

    private static JButton createInnerButton(Action action) {
        JButton button = new JButton(action);
        // The action's name is not shown, so only its icon appears inside the field.
        button.setHideActionText(true);
        configureInnerButton(button);
        return button;
    }

    private static void configureInnerButton(AbstractButton button) {
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        // Not focusable, so a click leaves focus and caret in the text.
        button.setFocusable(false);
        button.setOpaque(false);
        button.setCursor(Cursor.getDefaultCursor());
    }

    private static void onEventThread(Runnable r) {
        // On the event thread the change runs at once, in order with the caller; from any other
        // thread it is queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
