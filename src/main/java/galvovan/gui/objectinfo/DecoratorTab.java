/*
 * Wraps another ObjectInfoTab in a bordered panel whose clickable header collapses or expands it.
 * Type, title, icon, loading mode, disposal and interaction calls are forwarded to the delegate.
 * The wrapper registers itself on the shared model and decides when the delegate refreshes. A
 * preloaded delegate refreshes on every model state change other than NONE. Any other delegate
 * refreshes only when infoLoaded reports data for the current object and its own tab type. The
 * boolean from the delegate's updateInfo sets the visibility of the whole decorated tab. A refresh
 * label in the header is created only for delegates that are not preloaded.
 */
package galvovan.gui.objectinfo;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class DecoratorTab extends ObjectInfoTab implements ObjectInfoListener {

    private JComponent header;
    private BufferedImage background;
    private ObjectInfoTab delegate;
    private JComponent refreshContainer;
    private JLabel headerTitle;
    private JLabel refreshLabel;
    private boolean expanded = true;

    public DecoratorTab(ObjectInfoTab delegate) {
        // The tab type passed up is null because getTabType is overridden to report the delegate's
        // type.
        super(null, delegate.getModel());
        this.delegate = delegate;
        setLayout(new BorderLayout());
        // createHeader also sets headerTitle, which updateInfo writes to, so the header has to
        // exist before any model event arrives.
        add(header = createHeader(!delegate.isPreLoaded()), BorderLayout.NORTH);
        add(delegate, BorderLayout.CENTER);
        delegate.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        // Registering here means model events can reach this tab as soon as it is constructed.
        getModel().addObjectInfoListener(this);
    }

    @Override
    public OrderedObjectTabType.TabType getTabType() {
        return delegate.getTabType();
    }

    @Override
    public boolean isPreLoaded() {
        return delegate.isPreLoaded();
    }

    @Override
    public void dispose() {
        delegate.dispose();
    }

    @Override
    public void stateChanged(ObjectInfoEvent evt) {
        // A delegate that is not preloaded falls into the else branch on every state change, so it
        // stays hidden until its infoLoaded event shows it.
        if (getModel().getState() != ObjectInfoModel.State.NONE && isPreLoaded()) {
            // refreshLabel is null when the delegate is preloaded, because the header was then
            // built without it.
            if (refreshLabel != null)
                refreshLabel.setEnabled(true);
            setVisible(updateInfo(null, 0));
        }
        else
            setVisible(false);
    }

    @Override
    public void infoLoaded(ObjectInfoEvent evt) {
        // Results for an object that is no longer current, or for another tab type, are ignored.
        if (evt.getObject().equals(getModel().getCurrentObject())
            && !isPreLoaded() && evt.getTabType() == getTabType()) {
            if (refreshLabel != null)
                refreshLabel.setEnabled(true);
            setVisible(updateInfo(evt.getData(), evt.getResultSize()));
        }
    }

    @Override
    public String getTitle() {
        return delegate.getTitle();
    }

    @Override
    public Icon getIcon() {
        return delegate.getIcon();
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        // The header is refreshed on each update because a delegate's title and icon can depend on
        // state set after construction, such as DescriptionTab's attribute type.
        headerTitle.setText(getTitle());
        headerTitle.setIcon(getIcon());
        return delegate.updateInfo(data, resultSize);
    }

    @Override
    public void disableUserInteraction() {
        delegate.disableUserInteraction();
    }

    public ObjectInfoTab getDelegate() {
        return delegate;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Drawing on a copy keeps the antialiasing hint and colour changes off the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D)graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setColor(new Color(230, 230, 230));
        // The -1 keeps the one-pixel outline inside the component's bounds.
        g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        // The header band is filled with the same light grey, using the header's current height.
        // The transparent header panels let it show through.
        g2.fillRect(0, 0, getWidth(), header.getHeight());
    }

    private JComponent createHeader(boolean withRefresh) {
        final JComponent container = new JPanel();
        // Left transparent so the grey band painted by paintComponent shows through.
        container.setOpaque(false);
        container.setLayout(new BorderLayout());
        // The struts pad the header by 3 pixels at the top and bottom and 5 pixels at the sides.
        container.add(Box.createVerticalStrut(3), BorderLayout.NORTH);
        container.add(Box.createHorizontalStrut(5), BorderLayout.WEST);
        JComponent labelContainer = new JPanel();
        labelContainer.setOpaque(false);
        labelContainer.setLayout(new BorderLayout());
        headerTitle = new JLabel("");
        headerTitle.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        labelContainer.add(headerTitle, BorderLayout.CENTER);
        if (withRefresh) {
            createRefreshLabel();
            labelContainer.add(refreshLabel, BorderLayout.EAST);
        }
        container.add(labelContainer, BorderLayout.CENTER);
        container.add(Box.createHorizontalStrut(5), BorderLayout.EAST);
        container.add(Box.createVerticalStrut(3), BorderLayout.SOUTH);
        container.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A press anywhere on the header, except where the refresh label consumes it, collapses or
        // expands the content.
        container.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                toggle();
            }
        });
        return container;
    }

    /**
     * Puts the refresh label at the right edge, with an empty transparent filler taking the
     * remaining width.
     */
    private JComponent createRefreshContainer() {
        JComponent container = new JPanel();
        container.setOpaque(false);
        container.setLayout(new BorderLayout());
        createRefreshLabel();
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        container.add(filler, BorderLayout.CENTER);
        container.add(refreshLabel, BorderLayout.EAST);
        return container;
    }

    private void createRefreshLabel() {
        refreshLabel = new JLabel("");
        final Icon _refreshIcon = new ImageIcon(URLS.createURL("icon:o16/refresh.png"));
        // The wrapper icon reuses the real icon's size and painting, and only adds a 50% alpha
        // composite while the pointer is outside the label.
        refreshLabel.setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Half transparent unless the mouse is over the label
                if (c.getMousePosition() == null)
                    ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                _refreshIcon.paintIcon(c, g, x, y);
            }

            @Override
            public int getIconWidth() {
                return _refreshIcon.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return _refreshIcon.getIconHeight();
            }
        });
        refreshLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        refreshLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // For a delegate that is not preloaded, the label stays disabled until infoLoaded
                // or stateChanged re-enables it, which signals that a reload is pending.
                if (!isPreLoaded()) {
                    refreshLabel.setEnabled(false);
                    getModel().reloadTab(getTabType(), true);
                }
                else
                    updateInfo(null, 0);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // The icon's transparency depends on the mouse position only when it is painted,
                // so entering and leaving the label force a repaint.
                refreshLabel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                refreshLabel.repaint();
            }
        });
        refreshLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        refreshLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 5));
    }

    public void toggle() {
        // Collapsing removes the delegate component from the layout rather than hiding it, and
        // re-adding puts it back in CENTER. revalidate makes the layout recompute the height.
        expanded = !expanded;
        if (expanded)
            add(delegate, BorderLayout.CENTER);
        else
            remove(delegate);
        revalidate();
    }

}
