/*
 * A popup whose shared state is the current image address, a picked but unsaved picture and that
 * picture's base name. Picking a file reads it with ImageIO, shrinks it past 2000 pixels and shows
 * it; the no-image button clears both address and picture. Nothing reaches the repository until
 * getImageURL is called, which then stores the picked picture and replaces the address.
 * updatePreview runs after every change and shows the picked picture, else the address's image,
 * else text.
 */
package se.pelrabex.mt.ui.images;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * A popup for choosing the image of a symbol: it shows the current image and lets the user pick
 * an image file, which is stored in the repository when the choice is confirmed, or choose no
 * image. The subclass reads the choice with {@link #getImageURL()} when confirmed.
 */
public abstract class UIImageChooser extends UIPopup {

    /**
     * The kinds of images a chooser is asked to offer.
     */
    public enum ImageTag {
        /** Images made for symbols. */
        SYMBOLS,
        /** The standard symbol images. */
        STANDARD_SYMBOLS,
        /** The classic symbol images. */
        CLASSIC_SYMBOLS
    }

    /** The largest side an image stored in the repository gets, in pixels. */
    private static final int MAX_SIZE = 2000;
    /**
     * Longest side of the preview picture; larger pictures are scaled down, smaller ones are shown
     * at their own size.
     */
    private static final int PREVIEW_SIZE = 128;

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTRepository repository;
    private final JLabel preview = new JLabel("", SwingConstants.CENTER);
    private URL imageURL;
    /**
     * A picked picture not yet stored; non-null means getImageURL still has to save it.
     */
    private BufferedImage chosenImage;
    /**
     * The picked file's name without its last extension, given to the stored image.
     */
    private String chosenName;

    /**
     * @param repository the repository a chosen image file is stored in.
     * @param imageURL the current image, or null for none.
     * @param tags the kinds of images asked for; repository images carry no kind, so any image
     *        file may be chosen.
     */
    public UIImageChooser(MTRepository repository, URL imageURL, ImageTag[] tags) {
        super(true, true);
        this.repository = repository;
        this.imageURL = imageURL;

        setLayout(new BorderLayout(0, 6));
        JLabel heading = new JLabel(langBundle.getString("Image"));
        heading.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        add(heading, BorderLayout.NORTH);

        // The 12 pixels make room for the 6-pixel empty border on each side.
        preview.setPreferredSize(new Dimension(PREVIEW_SIZE + 12, PREVIEW_SIZE + 12));
        preview.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(preview, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttons.add(new JButton(new AbstractAction(langBundle.getString("UIImageChooser.chooseFile")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseFile();
            }
        }));
        buttons.add(new JButton(new AbstractAction(langBundle.getString("UIImageChooser.noImage")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both are cleared, so getImageURL returns empty and the preview shows a dash.
                UIImageChooser.this.imageURL = null;
                chosenImage = null;
                updatePreview();
            }
        }));
        add(buttons, BorderLayout.SOUTH);
        updatePreview();
        pack();
    }

    /**
     * The chosen image: a file chosen is stored in the repository on the first call and its
     * {@code mt:image} address given; empty when no image was chosen.
     */
    public Optional<URL> getImageURL() {
        if (chosenImage != null) {
            // Each stored image gets a fresh random UUID. chosenImage is cleared after saving, so
            // later calls return the same address without storing again.
            MTImage image = repository.createImage(UUID.randomUUID().toString());
            image.setName(chosenName);
            image.setImageData(chosenImage);
            image.save();
            imageURL = URLS.createURL("mt:image/" + image.getUUID());
            chosenImage = null;
        }
        return Optional.ofNullable(imageURL);
    }

    private void chooseFile() {
        JFileChooser chooser = new JFileChooser();
        // Only the suffixes that some installed ImageIO reader handles are offered.
        chooser.setFileFilter(new FileNameExtensionFilter(langBundle.getString("Image"), ImageIO.getReaderFileSuffixes()));
        // The popup stays open while its own file chooser has the focus.
        setHideable(false);
        try {
            // Cancelling keeps the earlier choice; the finally block still makes the popup
            // hideable again.
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File file = chooser.getSelectedFile();
            BufferedImage read = ImageIO.read(file);
            // ImageIO.read returns null when no reader can decode the file; the user is warned
            // with the file name and the choice is unchanged.
            if (read == null) {
                JOptionPane.showMessageDialog(this, file.getName(), langBundle.getString("Image"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Only a side above 2000 leads to GraphicsUtil.fit with a 2000 by 2000 bound. A 4000
            // by 1000 picture is passed to it; a 2000 by 2000 picture is kept as it is.
            chosenImage = read.getWidth() > MAX_SIZE || read.getHeight() > MAX_SIZE
                    ? GraphicsUtil.fit(read, MAX_SIZE, MAX_SIZE) : read;
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // Cuts at the last dot: photo.jpg gives photo, a.tar.gz gives a.tar, and a name
            // without a dot is kept whole.
            chosenName = dot < 0 ? name : name.substring(0, dot);
            updatePreview();
        } catch (IOException ex) {
            // A read failure is only logged; the earlier choice stays.
            Logger.getLogger(UIImageChooser.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            setHideable(true);
            // Brings the popup back in front after the file dialog has closed.
            toFront();
        }
    }

    private void updatePreview() {
        Image image = null;
        if (chosenImage != null) {
            image = chosenImage;
        } else if (imageURL != null) {
            image = new ImageIcon(imageURL).getImage();
        }
        // A width of zero or less means no image could be loaded from the address, so text is
        // shown instead.
        if (image == null || image.getWidth(null) <= 0) {
            preview.setIcon(null);
            preview.setText(imageURL == null && chosenImage == null ? "-" : imageURL.toString());
            return;
        }
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        // Scale never exceeds 1: 512 by 256 gives 0.25 and a 128 by 64 preview, while 64 by 32
        // stays at 64 by 32.
        double scale = Math.min(1.0, (double) PREVIEW_SIZE / Math.max(w, h));
        preview.setText("");
        preview.setIcon(new ImageIcon(image.getScaledInstance(
                Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), Image.SCALE_SMOOTH)));
    }
}
