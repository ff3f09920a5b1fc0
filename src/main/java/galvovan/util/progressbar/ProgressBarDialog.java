/*
 * Builds a modal progress dialog on the event dispatch thread and hands it to a mediator that
 * drives it from any thread. Every setter, show and hide is queued with invokeLater, so the calls
 * take effect in the order they were made; showMessage instead waits for the user. The buttons and
 * the close box call back into the mediator's doOk and doCancel, and the mediator decides whether
 * to hide the dialog.
 */
package galvovan.util.progressbar;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A small modal dialog with a title, a progress text, a progress bar and OK and Cancel buttons,
 * driven by an {@link IProgressBarMediator}: {@link #createDialog} makes one and hands it to the
 * mediator, which then sets it up, shows and hides it from any thread.
 */
public class ProgressBarDialog extends JDialog implements IProgressBarDialog {

    /**
     * Read once when the class loads, so Babel must be ready before the first dialog is made.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final IProgressBarMediator mediator;
    /**
     * Centres the dialog on each show and owns a message shown while the dialog is hidden; may be
     * null.
     */
    private final Component parent;
    /**
     * A single space rather than empty text, so the label keeps its height before any text is set.
     */
    private final JLabel progressText = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton okButton = new JButton(langBundle.getString("OK"));
    private final JButton cancelButton = new JButton(langBundle.getString("Cancel"));

    private ProgressBarDialog(Window owner, Component parent, IProgressBarMediator mediator) {
        // Blocks input to every other window of the application while shown; owner may be null.
        super(owner, ModalityType.APPLICATION_MODAL);
        this.mediator = mediator;
        this.parent = parent;
        initComponents();
    }

    /**
     * Creates a progress dialog for the mediator, centred on the screen, and hands it to the
     * mediator's {@link IProgressBarMediator#setProgressBarDialog} before it returns.
     *
     * @param mediator the task behind the dialog.
     */
    public static void createDialog(IProgressBarMediator mediator) {
        createDialog(mediator, null);
    }

    /**
     * Creates a progress dialog for the mediator, owned by the window of the parent and centred on
     * it, and hands it to the mediator's {@link IProgressBarMediator#setProgressBarDialog} before
     * it returns.
     *
     * @param mediator the task behind the dialog.
     * @param parent the component the dialog belongs to, or null.
     */
    public static void createDialog(final IProgressBarMediator mediator, final Component parent) {
        // A one-element array lets the Runnable hand the new dialog back, since it can only
        // capture final locals.
        final ProgressBarDialog[] created = new ProgressBarDialog[1];
        Runnable create = new Runnable() {
            @Override
            public void run() {
                // A null parent gives no owner, a Window is its own owner, and any other component
                // uses the window it sits in.
                Window owner = parent == null ? null
                        : parent instanceof Window ? (Window) parent
                        : SwingUtilities.getWindowAncestor(parent);
                created[0] = new ProgressBarDialog(owner, parent, mediator);
            }
        };
        // Swing components are built on the event dispatch thread, and invokeAndWait must not be
        // called from that thread, so there the Runnable runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            create.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(create);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag, then fails, since no dialog was made.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            } catch (InvocationTargetException ex) {
                // Rethrows what the constructor threw, unwrapped.
                throw new IllegalStateException(ex.getCause());
            }
        }
        // Runs on the calling thread once the dialog exists, so the mediator holds it before
        // createDialog returns.
        mediator.setProgressBarDialog(created[0]);
    }

    private void initComponents() {
        // The close box does nothing by itself; the window listener below decides what happens.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window counts as Cancel, and only while Cancel is offered.
                if (cancelButton.isVisible() && cancelButton.isEnabled()) {
                    mediator.doCancel();
                }
            }
        });
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mediator.doOk();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mediator.doCancel();
            }
        });

        // Fixes the bar's width at 380 pixels and keeps the look and feel's height.
        progressBar.setPreferredSize(new Dimension(380, progressBar.getPreferredSize().height));
        JPanel center = new JPanel(new BorderLayout(0, 6));
        center.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        center.add(progressText, BorderLayout.NORTH);
        center.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Runs the change on the event dispatch thread after every change asked for before it, so the
     * changes keep their order whichever thread asks.
     */
    private void later(Runnable change) {
        // invokeLater runs tasks in the order they are queued, which is what keeps the changes in
        // order.
        SwingUtilities.invokeLater(change);
    }

    @Override
    public void setDialogTitle(final String title) {
        later(new Runnable() {
            @Override
            public void run() {
                setTitle(title);
            }
        });
    }

    @Override
    public void setProgressText(final String text) {
        later(new Runnable() {
            @Override
            public void run() {
                // An empty label would collapse and make the dialog jump.
                progressText.setText(text == null || text.isEmpty() ? " " : text);
            }
        });
    }

    @Override
    public void setProgress(final int progress) {
        later(new Runnable() {
            @Override
            public void run() {
                // The bar's model keeps the value within 0 to 100, so 150 shows as 100 and -5 as
                // 0.
                progressBar.setValue(progress);
            }
        });
    }

    @Override
    public void setIndeterminate(final boolean indeterminate) {
        later(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    @Override
    public void setOkButtonVisible(final boolean visible) {
        later(new Runnable() {
            @Override
            public void run() {
                okButton.setVisible(visible);
            }
        });
    }

    @Override
    public void setOkButtonEnabled(final boolean enabled) {
        later(new Runnable() {
            @Override
            public void run() {
                okButton.setEnabled(enabled);
            }
        });
    }

    @Override
    public void setOKButtonText(final String text) {
        later(new Runnable() {
            @Override
            public void run() {
                okButton.setText(text);
            }
        });
    }

    @Override
    public void setCancelButtonVisible(final boolean visible) {
        later(new Runnable() {
            @Override
            public void run() {
                cancelButton.setVisible(visible);
            }
        });
    }

    @Override
    public void setCancelButtonText(final String text) {
        later(new Runnable() {
            @Override
            public void run() {
                cancelButton.setText(text);
            }
        });
    }

    @Override
    public void showDialog() {
        later(new Runnable() {
            @Override
            public void run() {
                // A second showDialog while the dialog is shown does nothing, instead of opening a
                // nested modal loop.
                if (isVisible()) {
                    return;
                }
                // Packed again so that text and buttons changed since creation fit; with a null
                // parent the dialog is centred on the screen.
                pack();
                setLocationRelativeTo(parent);
                // Modal: this returns once hideDialog has run, while events go on being handled.
                setVisible(true);
            }
        });
    }

    @Override
    public void hideDialog(final boolean dispose) {
        later(new Runnable() {
            @Override
            public void run() {
                // Because changes run in call order, a hideDialog asked after showDialog runs
                // after it, inside the show's modal loop, and ends that loop.
                setVisible(false);
                if (dispose) {
                    // Releases the window's native resources; a later showDialog makes the window
                    // displayable again.
                    dispose();
                }
            }
        });
    }

    @Override
    public void showMessage(final String message, final String title, final int messageType) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // A hidden dialog cannot own the message, so the parent owns it then.
                JOptionPane.showMessageDialog(isVisible() ? ProgressBarDialog.this : parent,
                        message, title, messageType);
            }
        };
        // From another thread, the message waits behind every change queued before it; on the
        // event dispatch thread it runs at once, ahead of any queued changes.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (InterruptedException ex) {
                // On interrupt the call returns without waiting and sets the flag again; the
                // queued message may still appear.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                // Rethrows what showing the message threw, unwrapped.
                throw new IllegalStateException(ex.getCause());
            }
        }
    }
}
