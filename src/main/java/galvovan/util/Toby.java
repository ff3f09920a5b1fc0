package galvovan.util;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicEditorPaneUI;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.support.ErrorReportDialog;

/**
 * A clippy look alike that informs the user that has encountered an error.
 */
public class Toby extends JDialog implements ActionListener
{
	/** The language bundle for the language packaged used for this Galvovan instance. */
	private static final ResourceBundle langBundle =
			Babel.getInstance().getLanguageBundle();

	/**
	 * Fires actionPerformed on this dialog every 500 ms. With four frames, one full cycle takes 2
	 * seconds.
	 */
	private final Timer timer = new Timer(500, this);

	/**
	 * The frames for the animation, when is animation is complete we simple start over
	 * again from the first image.
	 */
	private final List<Icon> frames = new ArrayList<Icon>();

	/**
	 * Index of the current frame in the list of frames. When all frames are shown we 
	 * start over.
	 */
	private int nextFrameIndex = 0;

	/**
	 * A renderer for the text in the speach-bubble. The text is rendert by using
	 * HTML, so we therefore use a JEditorPane to display it. JEditorPane is very
	 * configurable, so we use it as a HTML-renderer.
	 *
	 */
	private final JEditorPane bubbleTextRenderer = new JEditorPane();

	private final Throwable throwable;

	// Variables declaration - do not modify
	private JButton exitButton;
	private JLabel pictureFrame;
	private JButton closeButton;
	private JLabel bubbleLabel;
	private JButton reportButton;

	/** Creates new form Toby. */
	public Toby(final Frame parent, final boolean modal, final Throwable throwable,
			final String closeButtonText)
	{
		super(parent, modal);
		this.throwable = throwable;
		// Must run before initButtons, which adds listeners to the buttons created here.
		initComponents();

		bubbleTextRenderer.setUI(new BasicEditorPaneUI());
		// Non-opaque so the bubble image behind the text stays visible.
		bubbleTextRenderer.setOpaque(false);
		bubbleTextRenderer.setContentType("text/html");
		bubbleTextRenderer.setText(getBubbleText());
		// The pane is never added to a container, so no layout sizes it. Without this size it
		// would paint nothing.
		bubbleTextRenderer.setSize(260, 100);

		// Load the frames of the animation.
		frames.add(new ImageIcon(getClass().getResource("/toby/frame01.png")));
		frames.add(new ImageIcon(getClass().getResource("/toby/frame02.png")));
		frames.add(new ImageIcon(getClass().getResource("/toby/frame03.png")));
		frames.add(new ImageIcon(getClass().getResource("/toby/frame04.png")));

		// The texts set below replace the defaults from initComponents.
		initButtons();
		exitButton.setText(langBundle.getString("_Exit_Application_"));
		reportButton.setText(langBundle.getString("Report..."));
		closeButton.setText(closeButtonText);
	}

	@Override
	public void addNotify()
	{
		// pack() in initComponents already makes the dialog displayable. This therefore runs, and
		// starts the timer, during construction.
		super.addNotify();
		// Start animating Toby.
		timer.start();
	}

	@Override
	public void dispose()
	{
		// A running timer would keep firing on this dialog after it is disposed.
		super.dispose();
		// Stop animating Toby.
		timer.stop();
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Show the next frame.
		pictureFrame.setIcon(frames.get(nextFrameIndex));
		// Set the new frame index.
		nextFrameIndex = (nextFrameIndex + 1) % frames.size();
	}

	private String getBubbleText()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<html>");
		builder.append("<head>");
		builder.append("<style>\n");
		builder.append("body { font-family: Tahoma, Arial; }\n");
		builder.append("h1 { font-size: 14px; margin: 0 }\n");
		builder.append("p { margin: 0; }\n");
		builder.append("</style>\n");
		builder.append("</head>");
		builder.append("<body>");
		builder.append("<h1>Fel, fel fel!</h1>");
		builder.append("<p>Du har gjort något fel. Gör om, "
				+ "gör rätt!</p>");
		builder.append("</body>");
		builder.append("</html>");
		return builder.toString();
	}

	private JLabel createBubble()
	{
		return new JLabel()
		{
			@Override
			protected void paintComponent(final Graphics g)
			{
				super.paintComponent(g);
				// Works on a copy so the translation does not leak into the label's Graphics.
				Graphics2D g2 = (Graphics2D) g.create();
				// Shifts the text 20 px right and 5 px down within the label.
				g2.translate(20, 5);
				// Painted after super.paintComponent, so the text lies on top of the bubble icon.
				bubbleTextRenderer.paint(g2);
			}
		};
	}

	private void initButtons()
	{
		exitButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				Application.shutDownWithError();
			}
		});

		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				setVisible(false);
				// If neither the main frame nor the repository manager is showing, closing this
				// dialog would leave no window, so the application shuts down instead.
				if ((Application.getMainFrame() == null
						|| !Application.getMainFrame().isVisible())
						&& !RepositoryManager.instance().isVisible())
				{
					Application.shutDownWithError();
				}
				dispose();
			}
		});

		reportButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				Activation activation =
						ExtensionFramework.getService(Activation.class);
				// The main frame may be null here. It is used both as owner and as location
				// reference.
				ErrorReportDialog dialog = new ErrorReportDialog(Application.getMainFrame(),
						activation, throwable);
				dialog.setLocationRelativeTo(Application.getMainFrame());
				dialog.setVisible(true);
			}
		});
	}

	/** This method is called from within the constructor to initialize the form. */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		exitButton = new JButton();
		closeButton = new JButton();
		reportButton = new JButton();
		pictureFrame = new JLabel();
		// Created through createBubble so the label also paints the HTML text.
		bubbleLabel = createBubble();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		exitButton.setText("Exit Application");

		closeButton.setText("Close");

		reportButton.setText("Report...");

		// Shown until the first timer tick replaces it.
		pictureFrame.setIcon(new ImageIcon(getClass().getResource("/toby/frame01.png")));

		bubbleLabel.setIcon(new ImageIcon(getClass().getResource("/toby/bubble.png")));

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(layout.createSequentialGroup().
				addContainerGap().
				addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING,
				false).
				addGroup(layout.createSequentialGroup().
				addComponent(pictureFrame).
				addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
				addComponent(bubbleLabel)).
				addGroup(layout.createSequentialGroup().
				addComponent(exitButton).
				addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
				addComponent(closeButton).
				addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
				-1,
				Short.MAX_VALUE).
				addComponent(reportButton))).
				addContainerGap(-1, Short.MAX_VALUE)));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().
				addContainerGap().
				addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
				addComponent(pictureFrame).
				addComponent(bubbleLabel)).
				addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
				-1,
				Short.MAX_VALUE).
				addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
				addComponent(exitButton).
				addComponent(closeButton).
				addComponent(reportButton)).
				addContainerGap()));

		// Sizes the dialog to the preferred layout. This also makes it displayable, which triggers
		// addNotify.
		pack();
	}//GEN-END:initComponents
}
