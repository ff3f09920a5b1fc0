/*
 * Supplies the look of the navigation bar. It creates the top and bottom buttons, menu items, top,
 * bottom and split panels, the options button and menus, and it installs a painter for the split
 * divider. Colors come from fields that each created component reads when it paints, so everything
 * made by one factory shares one palette. TopButton draws its own background, selection stripe,
 * icon and text, while BottomButton only turns off its border, focus ring and content fill. Two
 * static helpers paint a gradient with a glossy upper band and turn it into a blurred image at a
 * component's size.
 */
package galvovan.sidebars;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviComponentFactory;
import se.pelrabex.mt.ui.navibar.UINaviDividerPainter;

public class PelrabexNaviComponentFactory implements UINaviComponentFactory
{
    private static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private Color buttonColor = Color.WHITE;
    private Color buttonBorderColor = UIColorScheme.PELRABEX_GRAY_LIGHT;
    private Color bottomPanelColor = buttonColor;
    private Color bottomPanelBorderColor = buttonBorderColor;
    private Color splitPaneBorderColor = UIColorScheme.PELRABEX_GRAY_MEDIUM;
    private Color fontColor = UIColorScheme.PELRABEX_GRAY_DARK;
    private Color selectionFontColor = UIColorScheme.PELRABEX_GRAY_DARK;
    private Color selectionColor = UIColorScheme.PELRABEX_SELECTION;
    private Color selectionColorBackground = UIColorScheme.PELRABEX_GRAY_LIGHT;
    /**
     * Font rendering hints read from the desktop on the first TopButton paint and then reused by
     * every TopButton of this factory.
     */
    private Map desktopHints;
    private boolean colorChanged;
    private int inset = 0;
    /**
     * 3x3 blur kernel whose weights sum to 1.1 (eight times 0.1 plus 0.3), so blurred pixels come
     * out slightly brighter than the source.
     */
    private static float BLUR[] = { 0.1f, 0.1f, 0.1f,
                                    0.1f, 0.3f, 0.1f,
                                    0.1f, 0.1f, 0.1f };

    @Override
    public void initializeDividerPainter(UINaviBar navi)
    {
	navi.paintUsingCurrentLookAndFeel(false);

	navi.setDividerPainter(new UINaviDividerPainter()
	{
	    @Override
	    public void paintDivider(Graphics2D g2, Rectangle bounds)
	    {
		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;

		Rectangle toDraw = new Rectangle(x, y, w, h);

		g2.setColor(navi.getBackground());

		// Clears one extra pixel to the right and below with the bar's background before the
		// gradient is drawn over the original bounds.
		toDraw.width++;
		toDraw.height++;

		g2.fill(toDraw);

		//paint base
		Paint bg = new GradientPaint(x, y,
			Color.WHITE, x, h,
			buttonColor.brighter(), false);
		g2.setPaint(bg);
		g2.fillRect(x, y, w, h);

		//paint border
		g2.setColor(splitPaneBorderColor);
		// Top and bottom border lines; the bottom one sits at y + h - 1 so that it stays inside
		// the bounds.
		g2.drawLine(x, y, w, y);
		g2.drawLine(x, y + h - 1, w, y + h - 1);

		//paint gripps
		final int numDots = 5;
		final int dotSize = 3;
		final int dotGap = 2;
		// Five 3-pixel dots with 2-pixel gaps span 5*3 + 4*2 = 23 pixels, and that span is
		// centered in the width.
		int dotAreaSize = dotSize * numDots + (numDots - 1)* dotGap;

		final int xDot = x + (w - dotAreaSize) / 2;
		// Centers the 3-pixel dot row vertically, rounding half up. With y = 0 and h = 8 this
		// gives floor(2.5 + 0.5) = 3.
		final int yDot = (int) Math.floor(y + (h - 3) / 2. + 0.5);
		int xDotTmp = xDot;

		for(int i = 0; i < numDots; i++)
		{
		    paintDot(g2, xDotTmp, yDot);
		    // Advances 5 pixels, one dot plus one gap.
		    xDotTmp += dotSize + (dotGap);
		}
	    }

	    private void paintDot(Graphics2D g2, int x, int y)
	    {
		g2.setColor(splitPaneBorderColor);
		g2.fillRect(x, y, 3, 3);
		// A translucent white square offset by one pixel gives each dot a light lower-right edge.
		g2.setColor(new Color(255, 255, 255, 90));
		g2.fillRect(x + 1, y + 1, 3, 3);
	    }
	});
	// The 8-pixel divider size is the h used in the centering example above.
	navi.setDividerSize(8);
    }

    @Override
    public AbstractButton createTopButton(UINaviBar bar, String title, Icon icon)
    {
	return new TopButton(title, icon);
    }

    @Override
    public AbstractButton createBottomButton(UINaviBar bar, String title, Icon icon)
    {
	// The title is dropped, so bottom buttons show only their icon.
	return new BottomButton("", icon);
    }

    @Override
    public JMenuItem createMenuItem(UINaviBar bar, String title, Icon icon)
    {
	final JMenuItem ret = new JMenuItem(title, icon);
	// Bold while selected and plain otherwise; the font is derived from the current one, so its
	// size and family stay the same.
	ret.addItemListener(new ItemListener()
	{
	    @Override
	    public void itemStateChanged(ItemEvent e)
	    {
		if(ret.isSelected())
		{
		    ret.setFont(ret.getFont().deriveFont(Font.BOLD));
		}
		else
		{
		    ret.setFont(ret.getFont().deriveFont(Font.PLAIN));
		}
	    }
	});
	return ret;
    }

    @Override
    public JPanel createBottomPanel(UINaviBar bar)
    {
	JPanel p = new JPanel()
	{
	    @Override
	    protected void paintComponent(Graphics g)
	    {
		super.paintComponent(g);
		// Fills the whole area with bottomPanelColor over the default painting; the 1-pixel top
		// border is set below.
		g.setColor(bottomPanelColor);
		g.fillRect(0, 0, getWidth(), getHeight());

	    }
	};
	p.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, bottomPanelBorderColor));
	return p;
    }

    @Override
    public JPanel createTopPanel(UINaviBar bar)
    {
	return new JPanel();
    }

    @Override
    public AbstractButton createOptionsMenuButton(UINaviBar bar)
    {
	JButton option = new BottomButton();
	Icon icon = new ImageIcon(URLS.createURL("icon:o16/gearwheel.png"));
	Icon use = new Icon()
	{
	    @Override
	    public void paintIcon(Component c, Graphics g, int x, int y)
	    {
		// Centers the gear image in a fixed 16 by 16 box, so a 12-pixel image is drawn 2 pixels
		// in.
		int x1 = x + (16 - icon.getIconWidth()) / 2;
		int y1 = y + (16 - icon.getIconHeight()) / 2;

		icon.paintIcon(c, g, x1, y1);
	    }

	    @Override
	    public int getIconWidth()
	    {
		return 16;
	    }

	    @Override
	    public int getIconHeight()
	    {
		return 16;
	    }
	};
	option.setIcon(use);
	return option;
    }

    @Override
    public JPopupMenu createOptionMenu(final UINaviBar bar)
    {
	// The settings entry is added to the bar's own menu on each call, and the returned popup is
	// empty.
	bar.addMenu(new JMenuItem(new AbstractAction(langBundle.getString("Navigation_bar_settings"))
	{
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		// A modal dialog on the main frame, which the settings panel's close callback disposes.
		UIDialog dlg = new UIDialog(Application.getMainFrame(), true);
		dlg.add(new PelrabexNaviBarSettings(bar, new PelrabexNaviBarSettings.CloseCallback()
		{
		    @Override
		    public void closeButtonPressed()
		    {
			dlg.dispose();
		    }
		}));
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
	    }
	}));
	return new JPopupMenu();
    }

    @Override
    public JSplitPane createSplitPane(UINaviBar bar)
    {
	JSplitPane sp = new JSplitPane();
	Border splitPaneBorder = BorderFactory.createLineBorder(splitPaneBorderColor);
	sp.setBorder(splitPaneBorder);
	return sp;
    }

    @Override
    public JMenu createHideMenu(UINaviBar bar)
    {
	// Only the titled menu is created here; no items are added to it.
	return new JMenu(langBundle.getString("Add/Remove_buttons"));
    }

    public class TopButton extends JButton
    {
	private BufferedImage bg;
	private BufferedImage highlight;
	private Dimension dim;
	private Icon icon;

	public TopButton(String text, Icon icon)
	{
	    super(text, icon);
	    this.icon = icon;
	    if(dim == null)
	    {
		dim = new Dimension(40, 32);
	    }
	    setPreferredSize(dim);
	    // Only a 1-pixel matte line along the bottom is drawn as the border.
	    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, buttonBorderColor));
	    // The bold 14-point font sets layout and baseline, while paintComponent draws the text
	    // with a plain variant of the graphics font.
	    setFont(getFont().deriveFont(Font.BOLD, 14f));

	    addComponentListener(new ComponentAdapter()
	    {
		@Override
		public void componentResized(ComponentEvent e)
		{
		}
	    });
	}

	@Override
	protected void paintComponent(Graphics g)
	{

	    Graphics2D g2 = (Graphics2D) g;
	    Rectangle rect = getBounds();
	    // The bounds are moved to the origin so the fill covers the button in its own coordinates.
	    rect.x = 0;
	    rect.y = 0;

	    Insets i = getInsets();

	    if(isSelected())
	    {
		g2.setColor(selectionColorBackground);
		g2.fill(rect);

		Rectangle selection = new Rectangle(rect);
		// A selected button gets an 8-pixel selectionColor stripe at its left edge over the light
		// background.
		selection.width = 8;

		g2.setColor(selectionColor);
		g2.fill(selection);
	    }
	    else
	    {
		g2.setColor(buttonColor);
		g2.fill(rect);
	    }

	    int iconSpace = 0;
	    int iconInset = 16;
	    int gapToIcon = 6;
	    Icon icon = getIcon();
	    if(icon != null)
	    {
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		int x = i.left + iconInset;
		// Centers the icon between the top and bottom insets. With a height of 32, no insets and a
		// 16-pixel icon, y = 8.
		int y = (getHeight() - i.top - i.bottom - h) / 2 + i.top;
		// iconSpace is the icon's right edge: with no insets x = 16, so a 16-pixel icon ends at 32
		// and the text starts at 38.
		iconSpace = w + x;
		icon.paintIcon(this, g, x, y);
	    }

	    // Looked up on the first paint, and looked up again on later paints for as long as the
	    // desktop returns none.
	    if(desktopHints == null)
	    {
		Toolkit tk = Toolkit.getDefaultToolkit();
		desktopHints = (Map)tk.getDesktopProperty("awt.font.desktophints");
	    }

	    if(desktopHints != null)
	    {
		g2.addRenderingHints(desktopHints);
	    }

	    g2.setFont(g2.getFont().deriveFont(Font.PLAIN));
	    g2.setColor(isSelected() ? selectionFontColor : fontColor);
	    // The text is drawn here directly, at the component's baseline, rather than by the
	    // superclass.
	    g2.drawString(getText(), iconSpace + gapToIcon, getBaseline(getWidth(), getHeight()));
	}
    }

    public class BottomButton extends JButton
    {
	public BottomButton()
	{
	    this("", null);
	}

	public BottomButton(String title, Icon icon)
	{
	    super(title, icon);
	    setBorderPainted(false);
	    setFocusPainted(false);
	    // With no border, focus ring or content fill, only the icon and text are painted, over
	    // whatever lies behind.
	    setContentAreaFilled(false);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
	    super.paintComponent(g);
	}
    }

    /**
     * Fills the size of toFill, less the inset on each side, with a vertical gradient from
     * baseColor to its brighter shade at the given alpha. It then overlays a half-transparent band
     * from white to the brighter shade, clipped to the top 40 percent.
     */
    static void paintBackground(Color baseColor, Rectangle toFill, Graphics2D g2, float alpha, int inset)
    {

	int vWidth = toFill.width;
	int vHeight = toFill.height;
	int vButtonHeight = vHeight - (inset * 2);
	int vButtonWidth = vWidth - (inset * 2);
	// Works on a copy so that the hints, composite and clip set here do not change the caller's
	// graphics.
	Graphics2D g2d = (Graphics2D) g2.create();
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


	g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

	Color vGradientStartColor = baseColor;
	Color vGradientEndColor = baseColor.brighter();
	Paint vPaint = new GradientPaint(0, inset, vGradientStartColor, 0, vButtonHeight,
		vGradientEndColor, false);

	g2d.setPaint(vPaint);
	g2d.fillRect(inset, inset, vButtonWidth, vButtonHeight);

	int vHighlightInset = 0;
	int vButtonHighlightHeight = vButtonHeight - (vHighlightInset * 2);
	int vButtonHighlightWidth = vButtonWidth - (vHighlightInset * 2);
	vGradientStartColor = Color.WHITE;
	vGradientEndColor = baseColor;
	vPaint = new GradientPaint(0, inset + vHighlightInset, vGradientStartColor,
		0, inset + vHighlightInset + (vButtonHighlightHeight / 2), baseColor.brighter(), false);
	g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
	g2d.setPaint(vPaint);
	g2d.setClip(new Rectangle(inset + vHighlightInset, inset + vHighlightInset,
		vButtonHighlightWidth, vButtonHighlightHeight * 4 / 10));
	g2d.fillRect(inset + vHighlightInset, inset + vHighlightInset, vButtonHighlightWidth,
		vButtonHighlightHeight);
    }

    /**
     * Paints paintBackground into a screen-compatible image of the component's size, then blurs it
     * with the 3x3 kernel.
     */
    static BufferedImage createBackgroundImage(Color baseColor, JComponent component, float baseAlpha)
    {

	int vWidth = component.getWidth();
	int vHeight = component.getHeight();
	// A zero width or height becomes 1, because a compatible image cannot be created with a zero
	// size.
	vWidth = (vWidth == 0 ? 1 : vWidth);
	vHeight = (vHeight == 0 ? 1 : vHeight);

	//Create an intermediary image using current graphics environment.
	BufferedImage vBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
		getDefaultConfiguration().createCompatibleImage(vWidth, vHeight);

	Graphics2D image = vBuffer.createGraphics();
	// Only the width and height of the component's bounds matter here; paintBackground starts at
	// its inset, not at the bounds' x and y.
	paintBackground(baseColor, component.getBounds(), image, baseAlpha, 0);
	//Base the blurred image on the base intermediary image.
	ConvolveOp vBlurOp = new ConvolveOp(new Kernel(3, 3, BLUR), ConvolveOp.EDGE_NO_OP, image.getRenderingHints());
	// A null destination makes filter allocate a new image, so the unblurred buffer is not
	// returned.
	BufferedImage vBlurredBase = vBlurOp.filter(vBuffer, null);
	image.dispose();
	return vBlurredBase;
    }
}
