/*
 * Shows a floating panel for editing a label's text, font, colour and a translated flag, and
 * reports the result through an EditingDoneCallback. show() records the incoming values, loads
 * them into the toolbar and text area, and makes the panel visible. Every hide runs closeEditor(),
 * which compares the current values with the recorded ones. It calls the callback only when
 * something changed and the hide did not come from Escape. TranslatedHandler watches the document
 * and turns the translated toggle on the first time the text differs from the original, unless the
 * user has already clicked the toggle.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.jdesktop.swingx.border.DropShadowBorder;

import se.pelrabex.mt.shell.binder.PageHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.colors.UIColorChooser;
import se.pelrabex.mt.ui.text.UIBoundedTextArea;

public class LabelEditor extends JPanel {
    private static final java.util.ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private JTextArea mTextArea = new UIBoundedTextArea(255);
    private JScrollPane mTextAreaPane = new JScrollPane(mTextArea);
    private JToolBar mToolBar;
    private JPanel mBody = new JPanel();
    private JToggleButton mBoldButton;
    private JToggleButton mItalicButton;
    private JComboBox mFontComboBox;
    private JComboBox mSizeComboBox;
    private EditingDoneCallback callback;
    /**
     * Set to true only by Escape. closeEditor() skips the callback while it is true, and the show
     * and hide listeners reset it to false.
     */
    private boolean cancelled;

    /**
     * Values from the last show() call. closeEditor() compares against them to decide whether
     * anything was edited.
     */
    private String oldText;
    private Font oldFont;
    private Color oldColor;
    private boolean oldTranslated;

    private TranslatedHandler translatedHandler = new TranslatedHandler();

    public LabelEditor(EditingDoneCallback cback) {
        // Runs before the component listener is added, so this first hide does not reach
        // closeEditor() while the old values are still null.
        setVisible(false);
        callback = cback;
        cancelled = false;
        mBody.setLayout(new BorderLayout());

        setupToolBar();
        mToolBar.setOpaque(false);

        // Clicking this button hides the editor without cancelling, so it commits the edit the
        // same way Enter does.
        PageHeader.NiceButton button = new PageHeader.NiceButton();

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = false;
                setVisible(false);
            }
        });

        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent e) {
                cancelled = false;
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // Every way of hiding the editor goes through here, so the commit-or-cancel
                // decision is made in one place.
                closeEditor();
                cancelled = false;
            }
        });

        mTextArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The Enter key event is consumed. A line feed that still reaches the text is
                // removed by getText().
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        e.consume();
                        cancelled = false;
                        setVisible(false);
                        break;
                    // Escape marks the session cancelled before hiding, so closeEditor() drops the
                    // edits.
                    case KeyEvent.VK_ESCAPE:
                        cancelled = true;
                        setVisible(false);
                        break;
                }
            }
        });

        // Fixed 25x20 slot. With the null layout below, the 16x17 button sits at x=10 on the right
        // of the toolbar.
        JPanel buttonPanel = new JPanel() {
            public Dimension getPreferredSize() {
                return new Dimension(25, 20);
            }
        };

        buttonPanel.setLayout(null);
        button.setLocation(10, 0);
        button.setSize(16, 17);
        buttonPanel.add(button);

        JPanel toolBarPanel = new JPanel();

        toolBarPanel.setLayout(new BorderLayout());
        toolBarPanel.add(mToolBar, BorderLayout.CENTER);
        toolBarPanel.add(buttonPanel, BorderLayout.EAST);

        mBody.add(toolBarPanel, BorderLayout.NORTH);
        mBody.add(mTextAreaPane, BorderLayout.CENTER);
        mBody.setOpaque(true);
        mBody.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));


        setLayout(new BorderLayout());
        add(mBody, BorderLayout.CENTER);
        // The outer panel is transparent so the drop shadow border shows around the opaque body.
        setOpaque(false);

        setBorder(new DropShadowBorder());

        // Wrapping, together with the disabled horizontal scrollbar below, keeps long text inside
        // the fixed width.
        mTextArea.setLineWrap(true);
        mTextArea.getDocument().addDocumentListener(translatedHandler);

        mTextAreaPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mTextAreaPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        mTextArea.setFont(UIManager.getFont("Label.font"));
        mTextArea.setMargin(new Insets(3, 3, 3, 3));
    }

    /**
     * Show the editor with a specific text, text font and text color.
     *
     * @param aText text to edit, this text will also be selected
     * @param aFont the text font
     */
    public void show(String aText, Font aFont, Color aColor, Boolean translated) {
        // aFont must not be null, because its name, size and style are read below.
        oldText = aText;
        oldFont = aFont;
        oldColor = aColor;
        oldTranslated = Boolean.TRUE.equals(translated);

        if (RepositoryConfigurationDudemeister.instance().canEditLabelFonts()) {
            // These combos exist only when font editing is allowed, so the same check guards them
            // here. Their item listeners may replace the font, but setFont(aFont) below restores
            // it. A size that is not in the list leaves an uneditable combo's selection unchanged.
            mFontComboBox.setSelectedItem(aFont.getName());
            mSizeComboBox.setSelectedItem(aFont.getSize());
        }

        // A style bit counts as set when the mask result is non-zero, for example BOLD|ITALIC
        // gives true for both buttons.
        mBoldButton.setSelected((aFont.getStyle() & Font.BOLD) > 0);
        mItalicButton.setSelected((aFont.getStyle() & Font.ITALIC) > 0);

        // This fires document events against the previous session's handler state.
        // translatedHandler.show or setTranslated below runs afterwards and overwrites that state.
        mTextArea.setText(aText);
        mTextArea.setFont(aFont);
        mTextArea.setForeground(aColor);
        // The background is reset before the contrast check, so a background adjusted in the
        // previous session does not affect this one.
        mTextArea.setBackground(UIManager.getColor("TextArea.background"));
        adjustBackgroundColor(mTextArea);

        // Width is 330, or 360 when a translated value is given and the toggle is enabled.
        setSize(330, 120);
        if (translated != null) {
            translatedHandler.setEnabled(true);
            translatedHandler.show(translated, aText);
            setSize(360, 120);
        } else {
            // A null flag disables and deselects the toggle and forces the state to false, which
            // matches oldTranslated, so the flag alone cannot count as a change.
            translatedHandler.setEnabled(false);
            translatedHandler.setTranslated(false);
        }
        setVisible(true);

        // All text is selected so typing replaces it, and focus lets the Enter and Escape handling
        // above work at once.
        mTextArea.selectAll();
        mTextArea.requestFocusInWindow();
    }

    public String getText() {
        // Removes every line feed, not only a trailing one, so "a\nb" becomes "ab".
        return mTextArea.getText().replace("\n", "");
    }

    public Font getTextFont() {
        return mTextArea.getFont();

    }

    public Color getTextColor() {
        return mTextArea.getForeground();
    }

    public boolean isTranslated() {
        return translatedHandler.isTranslated();

    }

    private void closeEditor() {
        // Text is compared trimmed, fonts by equals (family, style, size), and colours by RGB. Any
        // single difference is enough.
        boolean hasChanges = !getText().trim().equals(oldText);
        hasChanges = hasChanges || !getTextFont().equals(oldFont);
        hasChanges = hasChanges || !getTextColor().equals(oldColor);
        hasChanges = hasChanges || (isTranslated() != oldTranslated);

        // The callback receives the same trimmed text that was compared.
        if (!cancelled && hasChanges)
            callback.done(getText().trim(), getTextFont(), getTextColor(), isTranslated());
    }

    /**
     * Checks that fg and bg colors may distinguish from one another because
     * of similar color. If this is the case we will choose a nice contrast
     * color for the background color.
     *
     * @param c the component to adjust
     */
    private void adjustBackgroundColor(JComponent c) {
        // Uses the component's current colours, so callers set the foreground and reset the
        // background first.
        Color foreground = c.getForeground();
        Color background = c.getBackground();

        int diff = getColorDifference(foreground, background);
        // The difference ranges from 0 to 765. For example, foreground (240,240,240) on white
        // gives 45, which is below 100, so the background is replaced.
        boolean distinct = diff >= 100;

        if (!distinct) {

            // The replacement is whichever candidate lies further from the foreground. For
            // (240,240,240), this colour (155,171,0) scores 85+69+240=394 against 45 for white, so
            // it wins. On a tie, white is used.
            Color dark = new Color(0x9bab00);
            Color light = Color.WHITE;

            int darker = getColorDifference(foreground, dark);
            int lighter = getColorDifference(foreground, light);

            if (darker > lighter) {
                c.setBackground(dark);
            } else {
                c.setBackground(light);
            }
        }

    }

    /**
     * Adds the absolute difference of each RGB channel (max minus min). Alpha is ignored.
     */
    private static int getColorDifference(Color c1, Color c2) {
        return (Math.max(c1.getRed(), c2.getRed()) - Math.min(c1.getRed(), c2.getRed())) +
                (Math.max(c1.getGreen(), c2.getGreen()) - Math.min(c1.getGreen(), c2.getGreen())) +
                (Math.max(c1.getBlue(), c2.getBlue()) - Math.min(c1.getBlue(), c2.getBlue()));
    }


    private void setupToolBar() {
        mToolBar = new JToolBar(JToolBar.HORIZONTAL);
        mToolBar.setFloatable(false);

        mToolBar.add(mBoldButton = new JToggleButton(createBoldAction()));
        mToolBar.add(mItalicButton = new JToggleButton(createItalicAction()));

        // When font editing is not allowed, the colour, font and size controls are never created,
        // and mFontComboBox and mSizeComboBox stay null.
        if (RepositoryConfigurationDudemeister.instance().canEditLabelFonts()) {
            mToolBar.add(createColorAction());
            mToolBar.add(mFontComboBox = createFontComboBox());
            mToolBar.add(mSizeComboBox = createSizeComboBox());
        }

        mToolBar.add(Box.createHorizontalStrut(5)); //A little space between size combox and the tickbox.
        // The translated toggle is always added. Whether it can be used is decided per session in
        // show().
        mToolBar.add(translatedHandler.getButton());
    }

    private Action createBoldAction() {

        Action bold = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int currentStyle = mTextArea.getFont().getStyle();
                // XOR flips only the bold bit, and deriveFont(int) keeps the family and size.
                int newStyle = currentStyle ^ Font.BOLD;
                mTextArea.setFont(mTextArea.getFont().deriveFont(newStyle));
                // Focus goes back to the text area so Enter and Escape keep working after a
                // toolbar click.
                mTextArea.requestFocusInWindow();
            }
        };

        bold.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/font_style_bold.png")));

        return bold;

    }

    private Action createItalicAction() {

        Action italic = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int currentStyle = mTextArea.getFont().getStyle();
                // XOR flips only the italic bit, keeping bold and the size.
                int newStyle = currentStyle ^ Font.ITALIC;
                mTextArea.setFont(mTextArea.getFont().deriveFont(newStyle));
                mTextArea.requestFocusInWindow();
            }
        };

        italic.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/font_style_italics.png")));

        return italic;

    }

    private Action createColorAction() {

        Action color = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color selectedColor = UIColorChooser.showDialog(Application.getMainFrame(),
                        langBundle.getString("Select_text_color"), mTextArea.getForeground());

                // A null result means the dialog was dismissed, and the colour is left unchanged.
                if (selectedColor != null) {
                    mTextArea.setForeground(selectedColor);
                    // As in show(), the background is reset before the contrast check so it is
                    // measured against the default.
                    mTextArea.setBackground(UIManager.getColor("TextArea.background"));
                    adjustBackgroundColor(mTextArea);

                }

                mTextArea.requestFocusInWindow();

            }
        };

        color.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/painters_palette.png")));

        return color;

    }

    private JComboBox createFontComboBox() {
        // Lists the family names installed on this machine.
        String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getAvailableFontFamilyNames();

        DefaultComboBoxModel model = new DefaultComboBoxModel(fonts);

        final JComboBox comboBox = new JComboBox(model);
        // The prototype fixes the combo width, so a long font name does not stretch the toolbar.
        comboBox.setPrototypeDisplayValue("Prototype width");

        comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // Style and size are taken from the current font, so only the family changes.
                final int style = mTextArea.getFont().getStyle();
                final int size = mTextArea.getFont().getSize();
                Font font = new Font((String) comboBox.getSelectedItem(), style, size);

                mTextArea.setFont(font);
                mTextArea.requestFocusInWindow();
            }
        });

        return comboBox;

    }

    private JComboBox createSizeComboBox() {
        final JComboBox comboBox = new JComboBox(new Integer[]{9, 10, 11, 12, 14, 16, 18, 20, 24, 26, 28});

        comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                Font font = mTextArea.getFont();
                // Unboxing to float selects deriveFont(float), which sets the size. An int would
                // call deriveFont(int) and be treated as a style.
                float size = (Integer) comboBox.getSelectedItem();

                mTextArea.setFont(font.deriveFont(size));
                mTextArea.requestFocusInWindow();

            }
        });

        return comboBox;

    }

    /**
     * Keeps the translated flag in step with the toggle button. touched means the user clicked the
     * toggle, which stops automatic marking. original is the starting text, trimmed and
     * lower-cased. ignoreButtonClick marks clicks made by code.
     */
    private static class TranslatedHandler implements DocumentListener, ActionListener {
        private boolean touched = false;
        private String original;
        private boolean ignoreButtonClick;
        private boolean _translated = false;
        /**
         * Declared before button because the button is built from this action during field
         * initialisation.
         */
        private Action action = createTranslatedAction();
        private JToggleButton button = new JToggleButton(action);

        public TranslatedHandler() {
        }

        public void insertUpdate(DocumentEvent e) {
            updated(getText(e));
        }

        public void removeUpdate(DocumentEvent e) {
            updated(getText(e));
        }

        public void changedUpdate(DocumentEvent e) {
            updated(getText(e));
        }

        public void actionPerformed(ActionEvent e) {
            touched = true;
        }

        public boolean isTranslated() {
            return _translated;
        }

        public void setTranslated(boolean translated) {
            _translated = translated;
        }

        public JToggleButton getButton() {
            return button;
        }

        /**
         * When disabled, the toggle is also deselected and its tooltip is replaced. The enabled
         * tooltip is set by show().
         */
        public void setEnabled(boolean enabled) {
            button.setEnabled(enabled);
            if (!enabled) {
                button.setSelected(false);
                button.setEnabled(false);
                action.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Label_always_translated"));
            }
        }

        public void show(boolean translated, String original) {
            // The flag is raised around the code's own selection so it is not counted as a user
            // click.
            ignoreButtonClick = true;
            button.setSelected(translated);
            ignoreButtonClick = false;
            setTranslated(translated);
            // Also clears touched, so automatic marking is active again in every session.
            setOriginalText(original);


            // Update the tooltip to match the current state
            if (translated) {
                action.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Label_marked_translated"));
            } else {
                action.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Label_not_marked_translated"));
            }

        }

        private void setOriginalText(String original) {
            this.original = original.trim().toLowerCase();
            touched = false;
        }

        private String getText(DocumentEvent e) {
            try {
                Document doc = e.getDocument();
                // Trimmed and lower-cased like original, so "Hello " against "hello" counts as
                // unchanged.
                return doc.getText(0, doc.getLength()).trim().toLowerCase();
            } catch (Exception ex) {
                // If the document can't be read, treat the text as unchanged.
                return original;
            }
        }

        /**
         * Marking only ever turns on. If "abc" is typed over "abd", the toggle is clicked on.
         * Typing "abd" back leaves it on.
         */
        private void updated(String text) {
            if (touched)
                return;

            boolean modified = !text.equals(original);

            if (modified && !isTranslated()) {
                ignoreButtonClick = true;
                // The programmatic click selects the button and fires the action while
                // ignoreButtonClick is true, so touched stays false and the state becomes true.
                button.doClick();
                ignoreButtonClick = false;
            }

        }

        private Action createTranslatedAction() {
            Action translatedAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Check if button was clicked by a user, if this is the case
                    // remember this so we don't try to change the state.
                    if (!ignoreButtonClick)
                        touched = true;

                    // Set current button state
                    setTranslated(button.isSelected());
                }
            };

            translatedAction.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/environment.png")));

            return translatedAction;
        }

    }

    /**
     * Callback used for editing done
     */
    public interface EditingDoneCallback {
        /**
         * Called only when the edit was not cancelled and at least one value differs. The text has
         * been trimmed and has no line feeds.
         */
        void done(String text, Font textFont, Color textColor, boolean translated);
    }

}
