/*
 * Runs as an OSGi bundle activator that binds to every DrawableFactory and to the RendererService,
 * then registers itself as the DrawableIconFactory. Model type icons are loaded from icon: URLs
 * built from the width and the type id. Symbol variant icons are drawn into a new transparent
 * image by the first factory that supports the variant, through the renderer when one is bound and
 * as a plain outline otherwise. The factory list and the renderer are shared with the binder
 * callbacks, so those callbacks and the variant drawing are all synchronized on this object.
 */
package se.pelrabex.mt.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;

/**
 * The system activator that registers the {@link DrawableIconFactory}: icons of model types from
 * the icon: URLs, and icons of symbol variants drawn from the drawables the drawable factories
 * make for them.
 */
public class DrawableIconFactoryImpl implements DrawableIconFactory, BundleActivator {

    /**
     * Replaced as a whole by setDrawableFactories; the order of the list decides which factory
     * wins for a variant.
     */
    private final List<DrawableFactory> drawableFactories = new ArrayList<>();
    /**
     * Null until a renderer service is bound and again after it goes away; icon drawing then falls
     * back to the outline.
     */
    private DrawableRenderer drawableRenderer;
    private ServiceRegistration<?> registration;

    @Override
    public void start(BundleContext context) throws Exception {
        OsgiServiceBinder binder = new OsgiServiceBinder(context);
        binder.bind(this, "setDrawableFactories", ServiceFilter.forInterface(DrawableFactory.class.getName()));
        binder.bind(this, "setRendererService", ServiceFilter.forInterface(RendererService.class.getName()));
        // The registration is kept so that stop can withdraw it.
        registration = context.registerService(DrawableIconFactory.class.getName(), this, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Guards against stop being called without a start, and clearing the field makes a second
        // stop do nothing.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }

    /**
     * Called by the service binder with the drawable factories there are now.
     */
    public synchronized void setDrawableFactories(DrawableFactory[] factories) {
        // Clearing first makes the list match the given array exactly; a null array leaves the
        // list empty.
        drawableFactories.clear();
        if (factories != null) {
            drawableFactories.addAll(Arrays.asList(factories));
        }
    }

    /**
     * Called by the service binder with the renderer service, or null when it goes.
     */
    public synchronized void setRendererService(RendererService service) {
        // A renderer of the service's default flavor is made once here and reused for every icon.
        drawableRenderer = service == null ? null
                : service.createDrawableRenderer(service.getDefaultFlavor());
    }

    @Override
    public Icon createDrawableIcon(ModelType modelType, Dimension size) {
        // Only the width goes into the URL and size.height is ignored, so a 16 x 24 request loads
        // the same icon as 16 x 16.
        return new ImageIcon(URLS.createURL("icon:model/" + size.width + "/" + modelType.getID()));
    }

    @Override
    public synchronized Icon createDrawableIcon(SymbolVariant variant, Dimension size) {
        // Each side is at least 1 pixel, because BufferedImage rejects zero or negative sizes.
        // When no drawable is found, this transparent image is returned as it is.
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                BufferedImage.TYPE_INT_ARGB);
        Drawable drawable = null;
        for (DrawableFactory factory : drawableFactories) {
            // The first factory that supports the variant wins and the search stops there, even if
            // that factory returns null.
            if (factory.supportsSymbolVariant(variant)) {
                drawable = factory.createDrawable(variant);
                break;
            }
        }
        if (drawable != null) {
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The shape keeps the proportions of the variant's default size inside the icon.
            Rectangle bounds = fit(variant.getDefaultSize(), size);
            if (drawableRenderer != null) {
                // Only the graphics, the drawable and the bounds are passed; every other argument
                // is null.
                drawableRenderer.render(g, null, drawable, bounds, null, null, null, null, null);
            } else {
                Shape outline = drawable.getOutline(bounds);
                g.setColor(Color.WHITE);
                g.fill(outline);
                g.setColor(Color.DARK_GRAY);
                g.setStroke(new BasicStroke(1f));
                g.draw(outline);
            }
            g.dispose();
        }
        return new ImageIcon(image);
    }

    /**
     * Scales the shape to fit the icon less a 1-pixel border on each side and centres it. Example:
     * a 40 x 20 shape in a 16 x 16 icon gives w = h = 14 and scale min(0.35, 0.7) = 0.35, so the
     * result is 14 x 7 at (1, 4). Without a usable shape size, the whole inner area is used.
     */
    private static Rectangle fit(Dimension shape, Dimension size) {
        int w = size.width - 2;
        int h = size.height - 2;
        if (shape != null && shape.width > 0 && shape.height > 0) {
            double scale = Math.min((double) w / shape.width, (double) h / shape.height);
            int sw = Math.max(1, (int) Math.round(shape.width * scale));
            int sh = Math.max(1, (int) Math.round(shape.height * scale));
            return new Rectangle(1 + (w - sw) / 2, 1 + (h - sh) / 2, sw, sh);
        }
        return new Rectangle(1, 1, w, h);
    }
}
