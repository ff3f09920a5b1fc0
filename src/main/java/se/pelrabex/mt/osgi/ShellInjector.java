/*
 * Sits between the framework's service registry and a ShellImpl. open creates one
 * OsgiServiceBinder binding for each kind of service, each naming a setter of this class by
 * string. SelectionListener is tracked instead with a ServiceTracker that adds and removes
 * listeners one at a time. Each setter first normalizes what it gets: null arrays become empty
 * arrays or lists, and arrays are copied into new lists. It then forwards the result through
 * onEdt, so the shell and its ShellActions are only changed on the event dispatch thread.
 */
package se.pelrabex.mt.osgi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.BrowserService;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * Tracks the services the extensions register and hands them to the shell and its actions: each
 * time a kind of service comes or goes, the matching setter of {@link ShellImpl} or of its
 * {@link se.pelrabex.mt.shell.ShellActions} gets all services of that kind (or the best one,
 * where the shell takes one), always on the event dispatch thread.
 */
public class ShellInjector {

    private final BundleContext context;
    private final ShellImpl shell;
    /**
     * Kept in a field because, unlike the binder bindings, this tracker is an object this class
     * builds and opens itself.
     */
    private ServiceTracker<SelectionListener, SelectionListener> selectionListeners;

    public ShellInjector(BundleContext context, ShellImpl shell) {
        this.context = context;
        this.shell = shell;
    }

    /**
     * Starts tracking. The services already registered are handed over at once when this is
     * called on the event dispatch thread, and later changes as they happen.
     */
    public void open() {
        // One binder serves all the bindings below. Each bind call pairs this object and a setter
        // name with a filter on one interface.
        OsgiServiceBinder binder = new OsgiServiceBinder(context);
        // The store comes before the message service: the lock listener is built with the store
        // that is current when the message service arrives.
        bind(binder, "setStore", MTStore.class);
        bind(binder, "setMessageService", MessageService.class);
        // The binder finds each setter by the name given here, so renaming a setter means changing
        // its string as well.
        bind(binder, "setModelExtensions", ModelExtension.class);
        bind(binder, "setEdgeRouters", EdgeRouter.class);
        bind(binder, "setModelingLookAndFeels", ModelingLookAndFeel.class);
        bind(binder, "setModelListeners", ModelListener.class);
        bind(binder, "setActionProviders", ModelingActionProvider.class);
        bind(binder, "setDrawableFactories", DrawableFactory.class);
        bind(binder, "setModelingRules", ModelingRules.class);
        bind(binder, "setModelDecorators", ModelDecorator.class);
        bind(binder, "setAttributePresenters", AttributePresenter.class);
        bind(binder, "setAttributeEditors", AttributeEditor.class);
        bind(binder, "setAttributeDataTypes", AttributeDataType.class);
        bind(binder, "setAttributeAggregators", AttributeAggregator.class);
        // From here, the setters that take a single service begin: one renderer, one widget
        // factory, one icon factory and one configuration admin, each passed on unchanged.
        bind(binder, "setRendererService", RendererService.class);
        bind(binder, "setWidgetFactory", WidgetFactory.class);
        bind(binder, "setDrawableIconFactory", DrawableIconFactory.class);
        bind(binder, "setConfigurationAdmin", ConfigurationAdmin.class);
        bind(binder, "setEditorFactories", EditorFactory.class);
        // These five go to ShellActions rather than to the shell itself.
        bind(binder, "setShellActions", ShellAction.class);
        bind(binder, "setExportServices", ExportService.class);
        bind(binder, "setImportServices", ImportService.class);
        bind(binder, "setBrowserServices", BrowserService.class);
        bind(binder, "setValidatorServices", ValidatorService.class);
        bind(binder, "setHelpProviders", HelpActionProvider.class);
        // Selection listeners are added and removed one by one, so the shell can drop the wrapper
        // of exactly the listener that went.
        selectionListeners = new ServiceTracker<SelectionListener, SelectionListener>(
                context, SelectionListener.class, null) {

            @Override
            public SelectionListener addingService(ServiceReference<SelectionListener> reference) {
                // super.addingService gets the service object. A null result adds nothing to the
                // shell and, returned, leaves the service untracked.
                final SelectionListener listener = super.addingService(reference);
                if (listener != null) {
                    onEdt(new Runnable() {
                        @Override
                        public void run() {
                            shell.addSelectionListener(listener);
                        }
                    });
                }
                return listener;
            }

            @Override
            public void removedService(ServiceReference<SelectionListener> reference,
                    final SelectionListener listener) {
                // The same listener instance is captured, so the shell can remove exactly the
                // listener it added earlier.
                onEdt(new Runnable() {
                    @Override
                    public void run() {
                        // Both the addition and the removal go through onEdt, so the removal runs
                        // after any queued addition of the same listener.
                        shell.removeSelectionListener(listener);
                    }
                });
                super.removedService(reference, listener);
            }
        };
        // Opening the tracker delivers the listeners that are already registered through
        // addingService.
        selectionListeners.open();
    }

    /**
     * ServiceFilter.forInterface is given the interface's name, so only services registered under
     * that interface are bound.
     */
    private void bind(OsgiServiceBinder binder, String setter, Class<?> service) {
        binder.bind(this, setter, ServiceFilter.forInterface(service.getName()));
    }

    /**
     * The store and the message service are forwarded unchanged. Because onEdt keeps their order,
     * a store delivered before the message service reaches the shell first.
     */
    public void setStore(final MTStore store) {
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setStore(store);
            }
        });
    }

    public void setMessageService(final MessageService messageService) {
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setMessageService(messageService);
            }
        });
    }

    public void setModelExtensions(ModelExtension[] extensions) {
        // The shell takes an array, never null: with no extension left it gets an empty one.
        final ModelExtension[] exts = extensions == null ? new ModelExtension[0] : extensions;
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setModelExtensions(exts);
            }
        });
    }

    /**
     * toList turns a null array into an empty list, so the shell never receives null for the kinds
     * taken as lists.
     */
    public void setEdgeRouters(EdgeRouter[] routers) {
        // The list is built on the calling thread and captured by the Runnable, so a run that
        // happens later still sees the set from this call.
        final List<EdgeRouter> list = toList(routers);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setEdgeRouters(list);
            }
        });
    }

    public void setModelingLookAndFeels(ModelingLookAndFeel[] lafs) {
        final List<ModelingLookAndFeel> list = toList(lafs);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setModelingLookAndFeels(list);
            }
        });
    }

    public void setModelListeners(ModelListener[] listeners) {
        final List<ModelListener> list = toList(listeners);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setModelListeners(list);
            }
        });
    }

    public void setActionProviders(ModelingActionProvider[] providers) {
        final List<ModelingActionProvider> list = toList(providers);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setActionProviders(list);
            }
        });
    }

    public void setDrawableFactories(DrawableFactory[] factories) {
        // The renderer module also binds DrawableFactory, through its own binder, so both it and
        // the shell follow the same registrations.
        final List<DrawableFactory> list = toList(factories);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setDrawableFactories(list);
            }
        });
    }

    public void setModelingRules(ModelingRules[] rules) {
        final List<ModelingRules> list = toList(rules);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setModelingRules(list);
            }
        });
    }

    public void setModelDecorators(ModelDecorator[] decorators) {
        final List<ModelDecorator> list = toList(decorators);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setModelDecorators(list);
            }
        });
    }

    /**
     * The attribute setters pass arrays rather than lists. As with model extensions, null becomes
     * an empty array of the element type.
     */
    public void setAttributePresenters(AttributePresenter[] presenters) {
        final AttributePresenter[] array = presenters == null ? new AttributePresenter[0] : presenters;
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setAttributePresenters(array);
            }
        });
    }

    public void setAttributeEditors(AttributeEditor[] editors) {
        final AttributeEditor[] array = editors == null ? new AttributeEditor[0] : editors;
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setAttributeEditors(array);
            }
        });
    }

    /**
     * Example: with no AttributeDataType registered, a null array becomes new
     * AttributeDataType[0], so the shell gets an array of length 0, not null.
     */
    public void setAttributeDataTypes(AttributeDataType[] dataTypes) {
        final AttributeDataType[] array = dataTypes == null ? new AttributeDataType[0] : dataTypes;
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setAttributeDataTypes(array);
            }
        });
    }

    public void setAttributeAggregators(AttributeAggregator[] aggregators) {
        final AttributeAggregator[] array = aggregators == null ? new AttributeAggregator[0] : aggregators;
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setAttributeAggregators(array);
            }
        });
    }

    /**
     * Unlike the array setters, the single-service setters do no null substitution: whatever the
     * binder passes reaches the shell as it is.
     */
    public void setRendererService(final RendererService renderer) {
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setRendererService(renderer);
            }
        });
    }

    public void setWidgetFactory(final WidgetFactory widgets) {
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setWidgetFactory(widgets);
            }
        });
    }

    public void setDrawableIconFactory(final DrawableIconFactory factory) {
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setDrawableIconFactory(factory);
            }
        });
    }

    public void setConfigurationAdmin(final ConfigurationAdmin admin) {
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setConfigurationAdmin(admin);
            }
        });
    }

    /**
     * Declared as Collection, yet toList still makes a fresh ArrayList, which setEditorFactories
     * accepts as a Collection.
     */
    public void setEditorFactories(EditorFactory[] factories) {
        final Collection<EditorFactory> list = toList(factories);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.setEditorFactories(list);
            }
        });
    }

    /**
     * getShellActions is called when the Runnable runs on the event dispatch thread, not when the
     * services change.
     */
    public void setShellActions(ShellAction[] actions) {
        final Collection<ShellAction> list = toList(actions);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.getShellActions().setShellActions(list);
            }
        });
    }

    public void setExportServices(ExportService[] services) {
        final Collection<ExportService> list = toList(services);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.getShellActions().setExportServices(list);
            }
        });
    }

    /**
     * The ImportServiceImpl registered by the import module comes through here, together with
     * every other ImportService.
     */
    public void setImportServices(ImportService[] services) {
        final Collection<ImportService> list = toList(services);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.getShellActions().setImportServices(list);
            }
        });
    }

    public void setBrowserServices(BrowserService[] services) {
        final Collection<BrowserService> list = toList(services);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.getShellActions().setBrowserServices(list);
            }
        });
    }

    /**
     * The ModelValidator registered by the validator module arrives here among all
     * ValidatorService registrations.
     */
    public void setValidatorServices(ValidatorService[] services) {
        final Collection<ValidatorService> list = toList(services);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.getShellActions().setValidatorServices(list);
            }
        });
    }

    public void setHelpProviders(HelpActionProvider[] providers) {
        final Collection<HelpActionProvider> list = toList(providers);
        onEdt(new Runnable() {
            @Override
            public void run() {
                shell.getShellActions().setHelpProviders(list);
            }
        });
    }

    /**
     * A fresh list per call, so the shell can keep it while a later call brings another.
     */
    private static <T> List<T> toList(T[] services) {
        // Arrays.asList only wraps the array, so it is copied into a new ArrayList. Example: a
        // two-element array gives a new two-element list, and null gives an empty one.
        return services == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(services));
    }

    /**
     * Runs at once on the event dispatch thread; from any other thread it is queued there, in
     * the order the services changed.
     */
    private static void onEdt(Runnable r) {
        // On the event dispatch thread the change is applied before onEdt returns. That is what
        // lets open hand over the existing services at once when it is called there.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            // invokeLater queues Runnables in call order on the single event dispatch thread, so
            // two changes of one kind reach the shell in the order they happened.
            SwingUtilities.invokeLater(r);
        }
    }
}
