package galvovan.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;

/**
 * A status bar appearing at a frame's south edge.
 */
public class StatusBar extends JPanel implements PropertyChangeListener
{
	// the text to be shown
	private final Map<Object, String> textContent;

	// the progress bars to be shown
	private final List<Shell.StatusProgress> progressContent;

	// the icons to be shown
	private final List<StatusIcon> iconContent;
	/**
	 * Maps each icon to the label built for it by the last layoutIcons. Icons not yet laid out
	 * have no entry.
	 */
	private final Map<StatusIcon, JLabel> iconLabels;

	// panel for text components
	private final JPanel textPanel;

	// panel for progress bars
	private final JPanel progressPanel;

	// panel for icons
	private final JPanel iconsPanel;

	// our components for the current progress
	private JProgressBar progressBar;
	/**
	 * These show only the head of the progress queue. They are null while the queue is empty,
	 * which propertyChange checks before using them.
	 */
	private JLabel       progressLabel;

	/**
	 * A utility for status bar icon implementors.
	 */
	public interface PopupUtil
	{
		/**
		 * @return a component
		 */
		Component getComponent();

		/**
		 * @return the location on the component where a popup will show
		 */
		Point getLocation();
	}

	/**
	 * An icon to be shown on the status bar.
	 */
	public interface StatusIcon
	{
		/**
		 * @return the icon to be shown
		 */
		Icon getIcon();

		/**
		 * @return true if the icon does something on a click
		 */
		boolean isClickable();

		/**
		 * Will be invoked once before display.
		 */
		void setPopupUtil(PopupUtil popupUtil);

		/**
		 * Will be invoked on a click onto the icon.
		 */
		void clicked();

		/**
		 * Register a listener.
		 * <p>
		 * The listener will be notified of changes in the "icon", or "clickable"
		 * properties.
		 */
		void addPropertyChangeListener(PropertyChangeListener l);

		/**
		 * Removes a listener.
		 */
		void removePropertyChangeListener(PropertyChangeListener l);
	}

	/**
	 * Constructs a new, empty status bar.
	 */
	public StatusBar()
	{
		// The bar holds a single content panel. Texts fill its centre, and progress and icons sit
		// at its east edge.
		setLayout(new BorderLayout());

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));

		// A LinkedHashMap keeps texts in the order their keys were first shown. Replacing a key
		// keeps its slot: in main, "repository" stays second after its text changes.
		textContent = new LinkedHashMap<Object, String>();
		progressContent = new ArrayList<Shell.StatusProgress>();
		iconContent = new ArrayList<StatusIcon>();
		iconLabels = new HashMap<StatusIcon, JLabel>();

		add(content, BorderLayout.CENTER);

		textPanel = new JPanel(new HorizontalLayout());
		content.add(textPanel, BorderLayout.CENTER);

		JPanel right = new JPanel(new BorderLayout());
		content.add(right, BorderLayout.EAST);

		progressPanel = new JPanel(new HorizontalLayout());
		JPanel inner = new JPanel(new BorderLayout());
		// This empty filler takes the spare width so the progress panel stays flush against the
		// icons on the right.
		inner.add(new JPanel(), BorderLayout.CENTER);
		inner.add(progressPanel, BorderLayout.EAST);
		right.add(inner, BorderLayout.CENTER);

		iconsPanel = new JPanel(new HorizontalLayout());
		right.add(iconsPanel, BorderLayout.EAST);
	}

	/**
	 * Displays a text.
	 * <p>
	 * If this method is called with the same key multiple times, the old text
	 * will be replaced.
	 */
	public final void showText(Object provider, String text)
	{
		textContent.put(provider, text);
		layoutText();
	}

	/**
	 * Removes a text.
	 * <p>
	 * Does nothing if no text with the {@code provider} exists.
	 */
	public final void removeText(String provider)
	{
		textContent.remove(provider);
		layoutText();
	}

	/**
	 * Displays a progress.
	 * <p>
	 * The progress will be enqueued and shown in first-come-first-served order,
	 * updating the display as it changes.
	 */
	public final void showProgress(Shell.StatusProgress progress)
	{
		// Only the first queued progress is displayed. Later ones wait until everything before
		// them completes.
		progressContent.add(progress);
		layoutProgress();
		progress.addPropertyChangeListener(this);
	}

	/**
	 * Displays a progress resulting from a {@link Future}.
	 * <p>
	 * See {@link #showProgress(se.pelrabex.extensions.ui.Shell.StatusProgress)}
	 */
	public final void showProgress(Future f, String text)
	{
		showProgress(new FutureProgress(f, text));
	}

	/**
	 * Displays an icon.
	 */
	public final void showIcon(StatusIcon icon)
	{
		// Inserting at index 0 puts the newest icon leftmost.
		iconContent.add(0, icon);
		layoutIcons();
		icon.addPropertyChangeListener(this);
	}

	/**
	 * Removes an icon.
	 */
	public final void removeIcon(StatusIcon icon)
	{
		// The listener is detached first so no further events from this icon reach the bar.
		icon.removePropertyChangeListener(this);
		iconContent.remove(icon);
		layoutIcons();
	}

	/**
	 * Intended to show an error; currently does nothing.
	 */
	public final void showError(Throwable t)
	{
		// FIXME implement me
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getSource() instanceof Shell.StatusProgress)
		{
			Shell.StatusProgress progress = (Shell.StatusProgress) evt.getSource();
			if ("text".equals(evt.getPropertyName()) && progressLabel != null)
				progressLabel.setText((String) evt.getNewValue());
			else if ("progress".equals(evt.getPropertyName()) && progressBar != null)
			{
				// A negative value means the amount is unknown and switches the bar to
				// indeterminate.
				int val = (Integer) evt.getNewValue();
				if (val >= 0)
				{
					progressBar.setIndeterminate(false);
					progressBar.setValue(val);
				}
				else progressBar.setIndeterminate(true);
			}
			else if ("complete".equals(evt.getPropertyName()))
				if (Boolean.TRUE.equals(evt.getNewValue()))
				{
					progress.removePropertyChangeListener(this);
					// The index is read before removal. Only completing the head changes what is
					// shown, and a progress not in the queue gives -1 and no relayout.
					int idx = progressContent.indexOf(progress);
					progressContent.remove(progress);
					if (idx == 0) layoutProgress();
				}
		}
		else if (evt.getSource() instanceof StatusIcon)
		{
			StatusIcon icon = (StatusIcon) evt.getSource();
			switch (evt.getPropertyName())
			{
				case "icon":
				{
					JLabel label = iconLabels.get(icon);
					// The label is null for an icon that is not laid out; the event is then
					// ignored.
					if (label != null) label.setIcon((Icon) evt.getNewValue());
					break;
				}

				case "clickable":
					updateClickable(icon);
					break;
			}
		}
	}

	// layouts the text from scratch
	private void layoutText()
	{
		// Rebuilt from scratch on every change. Each text is padded by 3 pixels on both sides and
		// followed by a separator, the last one included.
		textPanel.removeAll();

		for (String s : textContent.values())
		{
			textPanel.add(Box.createRigidArea(new Dimension(3, 0)));
			textPanel.add(new JLabel(s));
			textPanel.add(Box.createRigidArea(new Dimension(3, 0)));
			textPanel.add(new JSeparator(JSeparator.VERTICAL));
		}

		textPanel.revalidate();
		textPanel.repaint();
	}

	// layouts the progress from scratch
	private void layoutProgress()
	{
		progressPanel.removeAll();

		if (!progressContent.isEmpty())
		{
			Shell.StatusProgress progress = progressContent.get(0);

			progressLabel = new JLabel(progress.getText());
			progressLabel.setHorizontalAlignment(JLabel.RIGHT);
			progressPanel.add(progressLabel);
			progressPanel.add(Box.createRigidArea(new Dimension(5, 0)));

			progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
			// Fixes the bar's preferred width at 100 pixels.
			progressBar.setPreferredSize(new Dimension(100, 1));
			if (progress.getProgress() >= 0)
			{
				progressBar.setIndeterminate(false);
				progressBar.setValue(progress.getProgress());
			}
			else progressBar.setIndeterminate(true);
			progressPanel.add(progressBar);
			progressPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		}
		else
		{
			progressBar = null;
			progressLabel = null;
		}

		progressPanel.revalidate();
		progressPanel.repaint();
	}

	// layouts our icons
	private void layoutIcons()
	{
		iconsPanel.removeAll();
		// Cleared together with the panel so the map only holds labels that are currently shown.
		iconLabels.clear();

		for (final StatusIcon icon : iconContent)
		{
			final JLabel label = new JLabel("", icon.getIcon(), JLabel.LEFT);
			iconLabels.put(icon, label);
			iconsPanel.add(label);
			iconsPanel.add(Box.createRigidArea(new Dimension(5, 0)));

			updateClickable(icon);

			// This runs on every icon layout, so each icon gets a new util whenever any icon is
			// added or removed.
			icon.setPopupUtil(new PopupUtil()
			{
				@Override
				public Component getComponent()
				{
					return label;
				}

				@Override
				public Point getLocation()
				{
					// The popup is anchored at the top centre of the label, e.g. (8, 0) for a
					// 16-pixel-wide label. The width is read when called, so it reflects the
					// current size.
					return new Point(label.getWidth() / 2, 0);
				}
			});
		}

		iconsPanel.add(Box.createRigidArea(new Dimension(5, 0)));

		iconsPanel.revalidate();
		iconsPanel.repaint();
	}

	// upadates whether the icon can be clicked
	private void updateClickable(final StatusIcon icon)
	{
		JLabel label = iconLabels.get(icon);
		if (label != null)
		{
			// All mouse listeners are stripped, including any added elsewhere, so repeated calls
			// never stack click handlers.
			for (MouseListener ml : label.getMouseListeners())
				label.removeMouseListener(ml);
			// The cursor is reset first so an icon that stops being clickable loses the hand
			// cursor.
			label.setCursor(Cursor.getDefaultCursor());

			if (icon.isClickable())
			{
				label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				label.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent e)
					{
						icon.clicked();
					}
				});
			}
		}
	}

	// shows an error
	private class ErrorIcon implements StatusIcon
	{
		private final Icon         icon;
		private Throwable          throwable;

		public ErrorIcon()
		{
			icon = new ImageIcon(URLS.createURL("icon:o16/sign_forbidden.png"));
		}

		public void setThrowable(Throwable throwable)
		{
			this.throwable = throwable;
		}

		@Override
		public void setPopupUtil(PopupUtil popupUtil)
		{
			// FIXME implement me
		}

		@Override
		public Icon getIcon()
		{
			return icon;
		}

		@Override
		public boolean isClickable()
		{
			return true;
		}

		@Override
		public void clicked()
		{
			// FIXME implement me
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener l)
		{
		}

		@Override
		public void removePropertyChangeListener(PropertyChangeListener l)
		{
		}
	}

	// a progress based upon a Future
	private class FutureProgress implements Shell.StatusProgress
	{
		private final PropertyChangeSupport pcs;
		private final String                text;
		private boolean complete = false;

		public FutureProgress(final Future f, String text)
		{
			pcs = new PropertyChangeSupport(this);
			this.text = text;

			// The worker blocks on the future off the event thread. done() runs on the event
			// thread, so completion and the relayout it triggers happen there.
			SwingWorker w = new SwingWorker<Void, Void>()
			{
				@Override
				protected Void doInBackground() throws Exception
				{
					f.get();
					return null;
				}

				@Override
				protected void done()
				{
					try
					{
						get();
					}
					catch (InterruptedException | ExecutionException ex)
					{
						showError(ex);
					}
					finally
					{
						// Completion fires in finally, so a failed or interrupted future is still
						// removed from the queue.
						complete = true;
						pcs.firePropertyChange("complete", false, true);
					}
				}
			};
			w.execute();
		}

		public boolean isComplete()
		{
			return complete;
		}

		@Override
		public String getText()
		{
			return text;
		}

		@Override
		public int getProgress()
		{
			// A future reports no amount, so its bar is always indeterminate.
			return -1;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener l)
		{
			pcs.addPropertyChangeListener(l);
		}

		@Override
		public void removePropertyChangeListener(PropertyChangeListener l)
		{
			pcs.removePropertyChangeListener(l);
		}
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception
	{
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().setLayout(new BorderLayout());
				frame.getContentPane().add(new JPanel(), BorderLayout.CENTER);

				final StatusBar status = new StatusBar();
				frame.getContentPane().add(status, BorderLayout.SOUTH);

				status.showText("user", "Erik Holm");
				status.showText("repository", "Processmodeller");
				status.showText("test", "foo");
				status.showText("workspace", "Default workspace");
				status.removeText("test");
				status.showText("repository", "Ledningssystem");

				status.showIcon(status.new ErrorIcon());

				// Demo: "Task 01" shows first. "Task 02" replaces it after about 2 seconds and is
				// removed after about 4.
				SwingWorker w = new SwingWorker()
				{
					@Override
					protected Object doInBackground() throws Exception
					{
						Thread.sleep(2000);
						return null;
					}
				};
				w.execute();
				status.showProgress(w, "Task 01");

				w = new SwingWorker()
				{
					@Override
					protected Object doInBackground() throws Exception
					{
						Thread.sleep(4000);
						return null;
					}

					@Override
					protected void done()
					{
						status.showText("workspace", "Snapshot 01");
					}
				};
				w.execute();
				status.showProgress(w, "Task 02");

				frame.setSize(800, 600);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
