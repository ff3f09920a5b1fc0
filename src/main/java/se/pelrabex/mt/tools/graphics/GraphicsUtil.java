/*
 * Loads images from URLs through ImageIO, giving null instead of throwing. It also scales buffered
 * images into a box with quality rendering hints and reads the default screen's transform to tell
 * a high-density display. The methods share no state, and getLoadedImage only widens the result of
 * getLoadedBufferedImage.
 */
package se.pelrabex.mt.tools.graphics;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Image helpers: loading images completely, scaling them to fit a box, and telling whether the
 * screen is a high-density (retina) one.
 */
public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    /**
     * The image scaled down or up, keeping its proportions, to the largest size that fits in
     * width x height.
     */
    public static BufferedImage fit(BufferedImage image, int width, int height) {
        // The smaller ratio makes both sides fit. A 400x200 image into 100x100 gives min(0.25,
        // 0.5) = 0.25, so the result is 100x50 and the spare height is not padded.
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        // Kept at 1 or more, since a very thin image could round to 0 and BufferedImage rejects a
        // zero size.
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        // ARGB keeps any transparency of the source image.
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(image, 0, 0, w, h, null);
        } finally {
            // In finally, so the graphics are released even when drawing throws.
            g.dispose();
        }
        return result;
    }

    /**
     * The image at that URL, read completely before it is returned, or null when it can't be
     * read.
     */
    public static Image getLoadedImage(URL url) {
        return getLoadedBufferedImage(url);
    }

    /**
     * The image at that URL as a buffered image, or null when it can't be read.
     */
    public static BufferedImage getLoadedBufferedImage(URL url) {
        if (url == null) {
            return null;
        }
        try {
            // ImageIO.read decodes the whole image before returning. It also gives null, without
            // an exception, when no registered reader knows the format.
            return ImageIO.read(url);
        } catch (IOException ex) {
            Logger.getLogger(GraphicsUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * True when the main screen draws two or more device pixels per user-space pixel. Always
     * false without a screen.
     */
    public static boolean isRetinaDisplay() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        try {
            // The X scale of the default transform is the display scale, e.g. 2.0 on a 2x screen;
            // a 1.5 screen counts as not high-density.
            double scale = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration().getDefaultTransform().getScaleX();
            return scale >= 2.0;
        } catch (RuntimeException ex) {
            Logger.getLogger(GraphicsUtil.class.getName()).log(Level.WARNING, null, ex);
            return false;
        }
    }
}
