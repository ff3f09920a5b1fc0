/*
 * A header panel shows a page's title and icon in a label, with a small close button on its east
 * side; a click on that button calls the abstract closePage with the page given at construction.
 * refresh rebuilds the label from the page's current title, icon and saved state, and setSelected
 * switches the label between bold accent-coloured text and plain default text. The nested button
 * keeps a mouse state that chooses which of three close icons it paints, and reports a full
 * press-and-release to its one listener.
 */
package se.pelrabex.mt.shell.binder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public abstract class PageHeader extends JPanel implements ActionListener {

    private static final Color SELECTED_TAB_FOREGROUND = UIColorScheme.MAIN_COLOR_MEDIUM;

    private Page page;
    private JLabel label;

    public PageHeader( Page page, MTLanguage lang ) {
        setOpaque( false );
        this.page = page;
        label = new JLabel();
        label.setOpaque( false );
        label.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 5 ) );
        NiceButton button = new NiceButton();
        button.addActionListener( this );

        // The label must already exist at this point, because refresh writes its text and icon.
        refresh( lang );
        setLayout( new BorderLayout() );
        add( label, BorderLayout.CENTER );
        add( button, BorderLayout.EAST );
    }

    /**
     * Subclasses decide what closing means; the only caller here is actionPerformed, which runs
     * when the close button is released after a press.
     */
    public abstract void closePage( Page page );

    public final void refresh( MTLanguage language ) {
        String title = page.getTitle();
        // Titles of 40 or more characters are cut to the first 39 plus "...", so a 45-character
        // title shows as 42 characters, while a 39-character title is kept whole.
        if( title.length() >= 40 ) {
            title = title.substring( 0, 39 ) + "...";
        }
        if( !page.isSaved() ) {
            // The unsaved marker is added after the cut, so it is never truncated away.
            title += " *";
        }
        label.setText( title );
        label.setIcon( page.getIcon( 16 ) );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        closePage( page );
    }

    void setSelected( boolean selected ) {
        // The font is taken fresh from the look-and-feel each time, so deselecting restores plain
        // style instead of stacking styles.
        Font font = UIManager.getFont( "Label.font" );
        font = font.deriveFont( selected ? Font.BOLD : Font.PLAIN );
        label.setFont( font );
        // A null foreground lets the label fall back to the inherited default colour.
        label.setForeground( selected ? SELECTED_TAB_FOREGROUND : null );
    }

    public static class NiceButton extends JPanel implements MouseListener {

        private ActionListener mListener;
        /**
         * The three icons differ only in the colour parameter put into the icon URL, which is the
         * scheme colour's RGB value written in base 16.
         */
        private ImageIcon mOverIcon = new ImageIcon( URLS.createURL(
                String.format(
                        "icon:o16/%s/delete.png", "color1=" + Integer.toString( UIColorScheme.MAIN_COLOR_MEDIUM.getRGB(), 16 ) ) ) );
        private ImageIcon mPressedIcon = new ImageIcon( URLS.createURL(
                String.format(
                        "icon:o16/%s/delete.png", "color1=" + Integer.toString( UIColorScheme.MAIN_COLOR_DARK.getRGB(), 16 ) ) ) );
        private ImageIcon mInactiveIcon = new ImageIcon( URLS.createURL(
                String.format(
                        "icon:o16/%s/delete.png", "color1=" + Integer.toString( UIColorScheme.PELRABEX_GRAY_LIGHT.getRGB(),
                                16 ) ) ) );
        /**
         * Current status of the component.
         */
        private int mStatus;
        /**
         * Constant used to describe the inactive state of the component.
         */
        private final static int STATUS_INACTIVE = 0;
        /**
         * Constant used to describe the over state of the component.
         */
        private final static int STATUS_OVER = 1;
        /**
         * Constant used to describe the pressed state of the component.
         */
        private final static int STATUS_PRESSED = 2;

        public NiceButton() {
            super();
            setOpaque( false );
            // Minimum, preferred and maximum sizes are all the same, so a layout manager cannot
            // stretch or shrink the button.
            final Dimension dim = new Dimension( 16, 17 );
            setMinimumSize( dim );
            setPreferredSize( dim );
            setMaximumSize( dim );
            addMouseListener( this );
        }

        @Override
        protected void paintComponent( Graphics g ) {
            final int iconWidth = mOverIcon.getIconWidth();
            final int iconHeight = mOverIcon.getIconHeight();
            final int buttonWidth = getWidth();
            final int buttonHeight = getHeight();
            // The icon is painted center in the same position no matter which state
            // the component is currently in.
            final int x = buttonWidth / 2 - iconWidth / 2;
            // For a 16x16 icon in the 16x17 button, x = 8 - 8 = 0 and y = 1 + 8 - 8 = 1, so the
            // icon sits one pixel down.
            final int y = 1 + buttonHeight / 2 - iconHeight / 2;
            switch( mStatus ) {
            case STATUS_INACTIVE:
                mInactiveIcon.paintIcon( this, g, x, y );
                break;
            case STATUS_OVER:
                mOverIcon.paintIcon( this, g, x, y );
                break;
            case STATUS_PRESSED:
                mPressedIcon.paintIcon( this, g, x, y );
                break;
            default:
            }
        }

        @Override
        public void mouseClicked( MouseEvent e ) { /* no code*/ }

        @Override
        public void mouseEntered( MouseEvent e ) {
            mStatus = STATUS_OVER;
            repaint();
        }

        @Override
        public void mouseExited( MouseEvent e ) {
            mStatus = STATUS_INACTIVE;
            repaint();
        }

        @Override
        public void mousePressed( MouseEvent e ) {
            mStatus = STATUS_PRESSED;
            repaint();
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            // Only a release that follows a press on the button fires; leaving the button resets
            // the state to inactive, so a drag off before release closes nothing.
            if( mStatus == STATUS_PRESSED ) {
                mStatus = STATUS_OVER;
                repaint();
                if( mListener != null ) {
                    mListener.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "clicked" ) );
                }
            }
        }

        /**
         * Will add a listener that will add an event each time the button is
         * pressed and released. Only one listener can be added.
         *
         * @param aListener the listener to use.
         */
        public void addActionListener( final ActionListener aListener ) {
            // Assigning replaces any earlier listener, and passing null stops all notifications.
            mListener = aListener;
        }
    }
}
