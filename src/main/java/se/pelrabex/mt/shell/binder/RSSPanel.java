/*
 * Shows a feed as a vertical list of items inside a scroll pane. load() puts a loading note in
 * place at once, then fetches and parses the feed in a SwingWorker and rebuilds the panel on the
 * event dispatch thread from the parsed Item values, or shows an empty or error note instead.
 * parse and stripTags are static and touch no Swing state, and the Scrollable methods make the
 * list wrap to the viewport's width and scroll vertically.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A news list: it loads an RSS or Atom feed from a URL in the background and lists its items,
 * each with its title (a link that opens in the browser), its date and its summary.
 */
public class RSSPanel extends JPanel implements Scrollable {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public RSSPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    /**
     * Loads the feed and replaces the panel's content with its items once they are read.
     *
     * @param feed the address of the feed
     */
    public void load(final URL feed) {
        // Old content is removed first, so while the feed loads only the loading note is visible.
        removeAll();
        add(createText(langBundle.getString("RSSPanel.loading"), Color.GRAY));
        revalidate();
        repaint();
        new SwingWorker<List<Item>, Void>() {
            @Override
            protected List<Item> doInBackground() throws Exception {
                // Runs off the event dispatch thread; the stream is closed whether parsing
                // succeeds or throws.
                try (InputStream in = feed.openStream()) {
                    return parse(in);
                }
            }

            @Override
            protected void done() {
                // done() runs on the event dispatch thread, so the panel can be changed here; the
                // loading note is removed before the result is read.
                removeAll();
                try {
                    List<Item> items = get();
                    if (items.isEmpty()) {
                        add(createText(langBundle.getString("RSSPanel.empty"), Color.GRAY));
                    }
                    for (Item item : items) {
                        add(createItem(item));
                        // An 8-pixel gap follows every item, the last one included.
                        add(Box.createVerticalStrut(8));
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // Failures to open, read or parse the feed arrive wrapped in an
                    // ExecutionException; they are logged and the panel shows an error note
                    // instead of items.
                    Logger.getLogger(RSSPanel.class.getName()).log(Level.WARNING, "Could not read the feed " + feed, ex);
                    add(createText(langBundle.getString("RSSPanel.error"), Color.GRAY));
                }
                revalidate();
                repaint();
            }
        }.execute();
    }

    /**
     * Reads the items of an RSS 2.0 feed (channel/item) or an Atom feed (entry).
     */
    static List<Item> parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives every element a local name, so the searches below can match
        // "item" and "entry" in any namespace through the "*" wildcard.
        factory.setNamespaceAware(true);
        // A feed from the net brings no document type of its own.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(in);
        List<Item> items = new ArrayList<>();
        // Matches item elements at any depth in document order; a document holding both items and
        // entries yields all items before all entries.
        NodeList rssItems = doc.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < rssItems.getLength(); i++) {
            Element e = (Element) rssItems.item(i);
            // Missing children become null fields, and an RSS date is kept as the raw pubDate
            // text.
            items.add(new Item(child(e, "title"), child(e, "link"), child(e, "pubDate"), child(e, "description")));
        }
        NodeList entries = doc.getElementsByTagNameNS("*", "entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            String link = null;
            // Takes the first link element anywhere under the entry. getAttribute gives an empty
            // string when the link has no href, and createItem treats that as no link.
            NodeList links = e.getElementsByTagNameNS("*", "link");
            if (links.getLength() > 0) {
                link = ((Element) links.item(0)).getAttribute("href");
            }
            String summary = child(e, "summary");
            // Atom items use the updated element as their date and fall back to content when there
            // is no summary.
            items.add(new Item(child(e, "title"), link, child(e, "updated"),
                    summary != null ? summary : child(e, "content")));
        }
        return items;
    }

    private static String child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Looks only at direct children and returns the first match, trimmed; for nodes
            // without a local name the node name is compared instead.
            if (n instanceof Element && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    private JComponent createItem(final Item item) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        panel.setAlignmentX(LEFT_ALIGNMENT);
        JLabel title = new JLabel(item.title == null ? "" : item.title);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        title.setForeground(new Color(0x1F4E8C));
        title.setAlignmentX(LEFT_ALIGNMENT);
        // Only a non-empty link makes the title clickable and shows the link as its tooltip.
        if (item.link != null && !item.link.isEmpty()) {
            title.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            title.setToolTipText(item.link);
            title.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // A link that is not a valid URI, or a platform without desktop browsing,
                        // throws here; the error is logged and nothing opens.
                        Desktop.getDesktop().browse(new URI(item.link));
                    } catch (Exception ex) {
                        Logger.getLogger(RSSPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
        }
        panel.add(title);
        if (item.date != null && !item.date.isEmpty()) {
            panel.add(createText(item.date, Color.GRAY));
        }
        if (item.summary != null && !item.summary.isEmpty()) {
            // The summary is stripped of markup first. Date and summary are left out when they are
            // null or empty.
            panel.add(createText(stripTags(item.summary), Color.DARK_GRAY));
        }
        return panel;
    }

    private static JTextArea createText(String text, Color color) {
        // A non-editable, transparent text area without a border, set in the label font, looks
        // like a label but wraps at word boundaries.
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setOpaque(false);
        area.setBorder(null);
        area.setForeground(color);
        area.setFont(new JLabel().getFont());
        // A Y-axis BoxLayout lines children up by their X alignment, so every child is
        // left-aligned to keep the column flush.
        area.setAlignmentX(LEFT_ALIGNMENT);
        return area;
    }

    /**
     * Summaries often hold HTML; only their text is shown.
     */
    static String stripTags(String html) {
        // e.g. "<p>Tom &amp; Jerry</p>" becomes "Tom & Jerry"; the (?s) flag lets a tag span
        // several lines.
        return html.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").trim();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Arrow scrolling moves 20 pixels, while block scrolling moves one visible height or
        // width.
        return 20;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    /**
     * The items wrap to the column's width.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Not tracking the height lets the list grow taller than the viewport and scroll
        // vertically.
        return false;
    }

    /**
     * One item of a feed.
     */
    static class Item {

        /**
         * Any field may be null when the feed lacks the element, and link may also be empty.
         */
        final String title;
        final String link;
        final String date;
        final String summary;

        Item(String title, String link, String date, String summary) {
            this.title = title;
            this.link = link;
            this.date = date;
            this.summary = summary;
        }
    }
}
