/*
 * Builds one Graphics2DRendererService and asks OsgiServiceBinder to call its setDrawableFactories
 * as DrawableFactory services change. Only then does it publish the renderer as the
 * RendererService, so the factory binding already exists before any consumer can look the service
 * up.
 */
package se.pelrabex.mt.modules;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.mt.renderer.Graphics2DRendererService;

/**
 * Activator of the renderer module: registers the renderer service that paints models and
 * drawables on a Graphics2D, and hands it the drawable factories as they come and go.
 */
public class RendererActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        Graphics2DRendererService service = new Graphics2DRendererService();
        new OsgiServiceBinder(context).bind(service, "setDrawableFactories",
                ServiceFilter.forInterface(DrawableFactory.class.getName()));
        context.registerService(RendererService.class, service, null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
