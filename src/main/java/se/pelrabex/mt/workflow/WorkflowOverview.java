/*
 * A clickable picture of where a model stands in its workflow. It is sized to a state-specific
 * preview image chosen by the model's workflow state, whether it has a reviewer, and the UI
 * language. Clicking it opens a modal dialog with the full workflow overview image, and it fires
 * an "overview-dialog" property change before the dialog opens and after it closes. Images are
 * read when the panel is constructed, so a missing or unreadable image makes construction fail.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTCompleteModel;

public class WorkflowOverview extends JPanel {

    private final BufferedImage preview;
    private final BufferedImage overview;
    /**
     * Loaded once when the class loads and shared by all instances, together with the cursor built
     * from it.
     */
    private static final ImageIcon icon = new ImageIcon(
        WorkflowOverview.class.getResource("/images/magnify_cursor.png"));
    /**
     * The cursor's hotspot is the image's top-left corner.
     */
    private static final Cursor magnifyCursor = 
        Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), 
            new Point(0, 0), "magnify");

    public WorkflowOverview(MTCompleteModel model) {
        // Uses Swedish images only when the default locale's language is Swedish; every other
        // language uses English.
        String lang = Locale.getDefault().getLanguage().equals(
            new Locale("sv").getLanguage()) ? "sv" : "en";
        try {
            String resource = getResource(model, lang);
            preview = resource == null ? null : ImageIO.read(getClass().getResource(resource));
            // The full overview image is loaded even when the state has no preview.
            overview = ImageIO.read(getClass().getResource("/images/workflow/overview_" + lang + ".png"));
        } catch (IOException ex) {
            // Read failures are rethrown unchecked, so the constructor fails and no panel is
            // created.
            throw new RuntimeException(ex);
        }
        // With no preview image, the panel's preferred and minimum size is 0 by 0, so it takes no
        // room.
        Dimension size = preview == null ? new Dimension(0, 0)
            : new Dimension(preview.getWidth(), preview.getHeight());
        setPreferredSize(size);
        setMinimumSize(size);
        setCursor(magnifyCursor);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Window parent = SwingUtilities.getWindowAncestor(WorkflowOverview.this);
                // The panel must be inside a window when clicked; otherwise this throws a
                // NullPointerException with the given message.
                Objects.requireNonNull(parent, "parent can not be null");
                OverviewDialog dialog = new OverviewDialog(overview);
                dialog.setLocationRelativeTo(parent);
                // The dialog is modal, so setVisible blocks until it closes. Listeners therefore
                // see true while the dialog is open and false once it closes.
                firePropertyChange("overview-dialog", false, true);
                dialog.setVisible(true);
                firePropertyChange("overview-dialog", true, false);
            }            
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Only the image is drawn, at the top-left corner, with no background fill.
        if (preview != null) {
            g.drawImage(preview, 0, 0, null);
        }
    }

    /**
     * Builds the image path from the state and the language. APPROVED and EDITABLE use a "simple_"
     * variant when the model has no reviewer. For example, APPROVED with no reviewer and "sv"
     * gives /images/workflow/approved_simple_sv.png.
     */
    private static String getResource(MTCompleteModel model, String lang) {
        boolean isReview = model.getReviewer() != null;
        switch (model.getWorkflowState()) {
            case APPROVED:
                return String.format("/images/workflow/approved_%s%s.png",
                    isReview ? "" : "simple_", lang);
            case DRAFT:
                return String.format("/images/workflow/draft_%s.png", lang);
            case EDITABLE:
                return String.format("/images/workflow/editable_%s%s.png",
                    isReview ? "" : "simple_", lang);
            case UNDER_APPROVAL:
                return String.format("/images/workflow/under_approval_%s.png", lang);
            case UNDER_REVISION:
                return String.format("/images/workflow/under_revision_%s.png", lang);
            // Any workflow state not listed has no image and shows no preview.
            default:
                return null;
        }
    }

    /**
     * A modal dialog that is packed to fit the image panel, so its size follows the image's size.
     */
    private static class OverviewDialog extends JDialog {
        private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

        public OverviewDialog(BufferedImage img) {
            setTitle(langBundle.getString("WorkflowOverview.title"));
            setModal(true);
            setLayout(new BorderLayout());
            add(new ImagePanel(img), BorderLayout.CENTER);
            pack();
        }
    }

    private static class ImagePanel extends JPanel {
        private final BufferedImage img;

        public ImagePanel(BufferedImage img) {
            this.img = img;
            // The preferred size equals the image's own size, which is what pack uses.
            setPreferredSize(new Dimension(img.getWidth(), img.getHeight()));
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.drawImage(img, 0, 0, null);
        }
    }
}
