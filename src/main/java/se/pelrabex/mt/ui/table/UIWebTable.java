/*
 * Paints a read-only table as three scroll pane views: a grid, a row header and a column header.
 * All three share one set of measurements: rowHeight, rowHeaderWidth, columnHeaderHeight and the
 * columnX edges, which updateMetrics computes from the model's titles and the renderer's icons.
 * Model events may arrive on any thread and are moved onto the event dispatch thread. There a
 * single-cell change only repaints that cell, and anything larger re-measures everything. Painting
 * clamps to the smaller of the measured and current model sizes, and mouse events on every view
 * are re-dispatched to the table itself.
 */
package se.pelrabex.mt.ui.table;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.UIMouseForwarder;

/**
 * A read-only grid in the manner of a web page's table: a titled row header and column header,
 * each with the icon of its classifier, and cells that show the icons of their values. The table
 * scrolls by itself; mouse events on any of its parts reach the table's own listeners in the
 * table's coordinates, and the *AtPoint methods tell what lies under a point.
 */
public class UIWebTable extends JPanel {

    /**
     * Space on each side of a header's content; it is also added to the taller of text and icon to
     * get a row or header height.
     */
    private static final int PADDING = 6;
    private static final int ICON_GAP = 4;
    /**
     * Lower bound for each column's width and for the row header's width, and the horizontal
     * scroll step.
     */
    private static final int MIN_CELL_WIDTH = 40;

    private final WebTableModel model;
    private final WebTableRenderer renderer;
    private final Grid grid = new Grid();
    private final RowHeader rowHeader = new RowHeader();
    private final ColumnHeader columnHeader = new ColumnHeader();
    private final JScrollPane scrollPane;
    private int rowCount;
    /**
     * Starting value only; updateMetrics at the end of the constructor overwrites it, as it does
     * columnHeaderHeight.
     */
    private int rowHeight = 22;
    private int rowHeaderWidth;
    private int columnHeaderHeight = 24;
    /** Left edge of each column; one more entry than columns, the last is the total width. */
    private int[] columnX = new int[] { 0 };

    /**
     * @param model the table's data; the table follows its changes
     * @param renderer turns the model's classifiers into icons
     */
    public UIWebTable(WebTableModel model, WebTableRenderer renderer) {
        super(new BorderLayout());
        this.model = model;
        this.renderer = renderer;
        JPanel corner = new JPanel();
        // The corner sits above the row header and left of the column header, so it takes the
        // header colour, and it forwards mouse events like the other views.
        corner.setBackground(getHeaderBackground());
        scrollPane = new JScrollPane(grid);
        scrollPane.setRowHeaderView(rowHeader);
        scrollPane.setColumnHeaderView(columnHeader);
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, corner);
        scrollPane.getViewport().setBackground(getCellBackground());
        // One scroll step moves one row; updateMetrics sets this again once the real row height is
        // known.
        scrollPane.getVerticalScrollBar().setUnitIncrement(rowHeight);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(MIN_CELL_WIDTH);
        add(scrollPane, BorderLayout.CENTER);

        // The parts have listeners of their own, so the events would not reach the table's; they
        // are passed on.
        MouseAdapter forwarder = new UIMouseForwarder(this::forward);
        for (JComponent c : new JComponent[] { grid, rowHeader, columnHeader, corner }) {
            c.addMouseListener(forwarder);
            c.addMouseMotionListener(forwarder);
        }

        // modelChanged touches the measurements that painting reads on the event dispatch thread,
        // so events from other threads are queued onto it.
        model.addWebTableModelListener(e -> {
            if (SwingUtilities.isEventDispatchThread()) {
                modelChanged(e);
            } else {
                SwingUtilities.invokeLater(() -> modelChanged(e));
            }
        });
        // Must come after the scroll pane exists, because updateMetrics sets its scroll bar
        // increment and revalidates it.
        updateMetrics();
    }

    /**
     * @param p a point in the table's coordinates
     * @return the row of the cell under the point, or -1 if no cell is there
     */
    public int rowAtPoint(Point p) {
        return rowAt(grid, p);
    }

    /**
     * @param p a point in the table's coordinates
     * @return the column of the cell under the point, or -1 if no cell is there
     */
    public int columnAtPoint(Point p) {
        Point q = toPart(grid, p);
        if (q == null) {
            return -1;
        }
        return columnAtX(q.x);
    }

    /**
     * @param p a point in the table's coordinates
     * @return the row whose header is under the point, or -1 if no row header is there
     */
    public int rowHeaderAtPoint(Point p) {
        return rowAt(rowHeader, p);
    }

    /**
     * @return the point in the part's coordinates, or <code>null</code> if the part is not what
     * lies on top at that point
     */
    private Point toPart(JComponent part, Point p) {
        // A point on a scroll bar, on the corner or outside the table finds another component
        // here, and the caller then reports -1.
        Component deepest = SwingUtilities.getDeepestComponentAt(this, p.x, p.y);
        if (deepest != part) {
            return null;
        }
        return SwingUtilities.convertPoint(this, p, part);
    }

    private int columnAtX(int x) {
        // Linear scan over the edges; with columnX {0, 60, 140}, x = 75 gives column 1 and x = 140
        // gives -1.
        for (int column = 0; column < columnX.length - 1; column++) {
            if (x >= columnX[column] && x < columnX[column + 1]) {
                return column;
            }
        }
        return -1;
    }

    private void forward(MouseEvent e) {
        // The event is converted from the view that received it into the table's coordinates and
        // dispatched to the table, so its listeners see one coordinate system.
        dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, this));
    }

    private void modelChanged(WebTableModelEvent e) {
        // A whole-row event, or a cell beyond the measured rows or columns such as a newly added
        // one, may change sizes, so everything is measured again.
        if (e.getColumn() == WebTableModelEvent.ALL_COLUMNS || e.getRow() >= rowCount
                || e.getColumn() >= columnX.length - 1) {
            updateMetrics();
            return;
        }
        int row = e.getRow();
        int column = e.getColumn();
        // Only the changed cell's rectangle is repainted, e.g. row 3 with height 22 in the column
        // from 60 to 140 repaints x 60, y 66, 80 wide and 22 high.
        grid.repaint(columnX[column], row * rowHeight, columnX[column + 1] - columnX[column], rowHeight);
        rowHeader.repaint(0, row * rowHeight, rowHeaderWidth, rowHeight);
    }

    /**
     * Measures the rows and columns anew from the model's titles and icons.
     */
    private void updateMetrics() {
        Font font = getFont();
        FontMetrics fm = getFontMetrics(font);
        // Column titles are measured in bold because ColumnHeader paints them in bold; if the two
        // differ, titles no longer fit their columns.
        FontMetrics bold = getFontMetrics(font.deriveFont(Font.BOLD));
        rowCount = model.getRowCount();
        int columnCount = model.getColumnCount();

        // Icons set a floor of 16 for the height, so rows keep that height even when no row has an
        // icon.
        int iconHeight = 16;
        rowHeaderWidth = MIN_CELL_WIDTH;
        for (int row = 0; row < rowCount; row++) {
            Icon icon = renderer.getIcon(model.getRowClassifier(row));
            // E.g. a 16-pixel icon and a 50-pixel title give 6 + 20 + 50 + 6 = 82; the row header
            // takes the widest row, and at least 40.
            int width = PADDING + iconWidth(icon) + fm.stringWidth(text(model.getRowTitle(row))) + PADDING;
            rowHeaderWidth = Math.max(rowHeaderWidth, width);
            if (icon != null) {
                iconHeight = Math.max(iconHeight, icon.getIconHeight());
            }
        }
        // E.g. a font 15 pixels high with no icon taller than 16 gives a row height of 16 + 6 =
        // 22.
        rowHeight = Math.max(fm.getHeight(), iconHeight) + PADDING;

        columnX = new int[columnCount + 1];
        int headerIconHeight = 16;
        for (int column = 0; column < columnCount; column++) {
            Icon icon = renderer.getIcon(model.getColumnClassifier(column));
            int width = PADDING + iconWidth(icon) + bold.stringWidth(text(model.getColumnTitle(column))) + PADDING;
            // Each edge is the previous edge plus the column's width, and that width is never less
            // than MIN_CELL_WIDTH.
            columnX[column + 1] = columnX[column] + Math.max(MIN_CELL_WIDTH, width);
            if (icon != null) {
                headerIconHeight = Math.max(headerIconHeight, icon.getIconHeight());
            }
        }
        columnHeaderHeight = Math.max(bold.getHeight(), headerIconHeight) + PADDING;

        int gridWidth = columnX[columnCount];
        int gridHeight = rowCount * rowHeight;
        // The preferred sizes give each view its extent in the scroll pane; the headers take the
        // grid's height or width so that they line up with it.
        grid.setPreferredSize(new Dimension(gridWidth, gridHeight));
        rowHeader.setPreferredSize(new Dimension(rowHeaderWidth, gridHeight));
        columnHeader.setPreferredSize(new Dimension(gridWidth, columnHeaderHeight));
        scrollPane.getVerticalScrollBar().setUnitIncrement(rowHeight);
        grid.revalidate();
        rowHeader.revalidate();
        columnHeader.revalidate();
        scrollPane.revalidate();
        scrollPane.repaint();
    }

    private static int iconWidth(Icon icon) {
        // The gap counts only when there is an icon, so a header without one starts its text right
        // after the padding.
        return icon != null ? icon.getIconWidth() + ICON_GAP : 0;
    }

    private static String text(String s) {
        return s != null ? s : "";
    }

    private static Color getHeaderBackground() {
        Color c = UIManager.getColor("TableHeader.background");
        // The fallback colour applies when the look and feel has no value for the key.
        return c != null ? c : new Color(238, 238, 238);
    }

    private static Color getCellBackground() {
        Color c = UIManager.getColor("Table.background");
        return c != null ? c : Color.WHITE;
    }

    private static Color getLineColor() {
        Color c = UIManager.getColor("Table.gridColor");
        return c != null ? c : Color.LIGHT_GRAY;
    }

    /**
     * Every other row is a shade darker, as in a web page's table.
     */
    private static Color getStripeColor(Color base) {
        // Blue drops less than red and green, e.g. white becomes (245, 245, 249); each channel
        // stops at 0.
        return new Color(Math.max(0, base.getRed() - 10), Math.max(0, base.getGreen() - 10),
                Math.max(0, base.getBlue() - 6));
    }

    /**
     * The rows from the clip's top to its bottom that exist in the model now.
     */
    private int[] visibleRows(Rectangle clip) {
        // Taking the smaller count keeps painting inside the model when the model has shrunk and
        // the queued re-measure has not run yet.
        int count = Math.min(rowCount, model.getRowCount());
        int first = Math.max(0, clip.y / rowHeight);
        // E.g. clip y 30, height 50 and row height 22 give rows 1 to 3; with no rows, last is -1,
        // so the callers' loops do nothing.
        int last = Math.min(count - 1, (clip.y + clip.height) / rowHeight);
        return new int[] { first, last };
    }

    /**
     * @param part the grid or the row header
     * @param p a point in the table's coordinates
     * @return the row under the point in that part, or -1 if the point is outside the part or below
     *         the last row
     */
    private int rowAt(JComponent part, Point p) {
        Point q = toPart(part, p);
        if (q == null) {
            return -1;
        }
        // The view's own coordinates include the scroll offset, so the division gives the model
        // row directly; the point lies inside the view, so y is not negative.
        int row = q.y / rowHeight;
        return row < rowCount ? row : -1;
    }

    /**
     * The part of a component to be painted: the clip, or the whole component when there is none.
     */
    private static Rectangle paintArea(JComponent c, Graphics g) {
        Rectangle clip = g.getClipBounds();
        return clip != null ? clip : new Rectangle(0, 0, c.getWidth(), c.getHeight());
    }

    /**
     * Paints a header cell's title in the graphics' font, after its classifier's icon, both
     * centred on the cell's height.
     *
     * @param x where the cell's content begins
     * @param y the top of the cell
     * @param height the height of the cell
     */
    private void paintTitle(JComponent header, Graphics g, Classifier classifier, String title, int x,
            int y, int height) {
        Icon icon = renderer.getIcon(classifier);
        if (icon != null) {
            // Integer halving centres the icon on the cell's height; an icon taller than the cell
            // starts above the cell's top.
            icon.paintIcon(header, g, x, y + (height - icon.getIconHeight()) / 2);
            x += icon.getIconWidth() + ICON_GAP;
        }
        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();
        // The baseline is the top of the centred text box plus the ascent, e.g. height 24, text
        // height 16 and ascent 12 give y + 16.
        g.drawString(text(title), x, y + (height - fm.getHeight()) / 2 + fm.getAscent());
    }

    /**
     * The cells: each shows the icons of its values side by side, centered.
     */
    private class Grid extends JComponent {

        @Override
        protected void paintComponent(Graphics g) {
            Rectangle clip = paintArea(this, g);
            Color background = getCellBackground();
            Color stripe = getStripeColor(background);
            g.setColor(background);
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            // The smaller of the measured and current column counts keeps both columnX and the
            // model's indexes in range.
            int columnCount = Math.min(columnX.length - 1, model.getColumnCount());
            int[] rows = visibleRows(clip);
            for (int row = rows[0]; row <= rows[1]; row++) {
                int y = row * rowHeight;
                // Odd rows, meaning the second, the fourth and so on, get the stripe across the
                // whole clip width.
                if (row % 2 == 1) {
                    g.setColor(stripe);
                    g.fillRect(clip.x, y, clip.width, rowHeight);
                }
                for (int column = 0; column < columnCount; column++) {
                    int x = columnX[column];
                    int w = columnX[column + 1] - x;
                    // Columns that lie wholly left or right of the clip are skipped.
                    if (x > clip.x + clip.width || x + w < clip.x) {
                        continue;
                    }
                    paintValues(g, model.getValuesAt(row, column), x, y, w);
                }
            }
            g.setColor(getLineColor());
            // The vertical lines end at the last row, not at the bottom of the view.
            int height = Math.min(rowCount, model.getRowCount()) * rowHeight;
            for (int column = 1; column <= columnCount; column++) {
                // Each line is drawn on the last pixel of its column, so it stays inside that
                // column's width.
                g.drawLine(columnX[column] - 1, 0, columnX[column] - 1, height - 1);
            }
            for (int row = rows[0]; row <= rows[1]; row++) {
                int y = (row + 1) * rowHeight - 1;
                g.drawLine(0, y, columnX[columnCount] - 1, y);
            }
        }

        private void paintValues(Graphics g, List<Classifier> values, int x, int y, int w) {
            if (values == null || values.isEmpty()) {
                return;
            }
            Icon[] icons = new Icon[values.size()];
            int total = 0;
            for (int i = 0; i < icons.length; i++) {
                icons[i] = renderer.getIcon(values.get(i));
                if (icons[i] != null) {
                    // Gaps come only between icons; e.g. two 16-wide icons give 16 + 4 + 16 = 36,
                    // and in a 60-wide cell the first one starts at x + 12.
                    total += icons[i].getIconWidth() + (total > 0 ? ICON_GAP : 0);
                }
            }
            int ix = x + (w - total) / 2;
            for (Icon icon : icons) {
                if (icon != null) {
                    icon.paintIcon(this, g, ix, y + (rowHeight - icon.getIconHeight()) / 2);
                    ix += icon.getIconWidth() + ICON_GAP;
                }
            }
        }
    }

    /**
     * The row titles, each after its row classifier's icon.
     */
    private class RowHeader extends JComponent {

        @Override
        protected void paintComponent(Graphics g) {
            Rectangle clip = paintArea(this, g);
            g.setColor(getHeaderBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            // The table's plain font matches the metrics that updateMetrics used for the row
            // titles.
            g.setFont(UIWebTable.this.getFont());
            int[] rows = visibleRows(clip);
            for (int row = rows[0]; row <= rows[1]; row++) {
                int y = row * rowHeight;
                paintTitle(this, g, model.getRowClassifier(row), model.getRowTitle(row), PADDING, y, rowHeight);
                g.setColor(getLineColor());
                g.drawLine(0, y + rowHeight - 1, getWidth() - 1, y + rowHeight - 1);
            }
            g.setColor(getLineColor());
            // The line on the right edge separates the row header from the grid.
            g.drawLine(getWidth() - 1, clip.y, getWidth() - 1, clip.y + clip.height);
        }
    }

    /**
     * The column titles in bold, each after its column classifier's icon.
     */
    private class ColumnHeader extends JComponent {

        @Override
        protected void paintComponent(Graphics g) {
            Rectangle clip = paintArea(this, g);
            g.setColor(getHeaderBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            g.setFont(UIWebTable.this.getFont().deriveFont(Font.BOLD));
            int columnCount = Math.min(columnX.length - 1, model.getColumnCount());
            for (int column = 0; column < columnCount; column++) {
                paintTitle(this, g, model.getColumnClassifier(column), model.getColumnTitle(column),
                        columnX[column] + PADDING, 0, columnHeaderHeight);
                g.setColor(getLineColor());
                g.drawLine(columnX[column + 1] - 1, 0, columnX[column + 1] - 1, columnHeaderHeight - 1);
            }
            g.setColor(getLineColor());
            // The line along the bottom separates the column header from the grid.
            g.drawLine(clip.x, columnHeaderHeight - 1, clip.x + clip.width, columnHeaderHeight - 1);
        }
    }
}
