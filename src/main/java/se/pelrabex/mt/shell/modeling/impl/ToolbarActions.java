/*
 * Builds the editor toolbar's groups from the model's symbol types, edge routers and external
 * action groups, and keeps every action it creates so dispose can turn them off. Each variant
 * becomes an action that asks the controller to place that variant. Each router becomes an action
 * that sets it as the current router and then starts a relation. A type or set of routers with one
 * action adds that action directly, and with several adds a group. Enabled state is fixed from the
 * controller's editability at build time.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.tools.URLS;

/**
 * The palette of the model editor: one tool per symbol variant of the model's types (the variants
 * of a type share a button), the relation tool for each edge router, then the external actions.
 * The tools can be chosen with the number keys.
 */
public class ToolbarActions {

    /**
     * Larger than the popups' 16-pixel icons, to fit a toolbar button.
     */
    private static final Dimension ICON_SIZE = new Dimension(24, 24);

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final DefaultModelingController controller;
    private final DefaultModelingView view;
    private final DrawableIconFactory iconFactory;
    /**
     * Grows with every call of createActions until dispose empties it.
     */
    private final List<Action> created = new ArrayList<>();

    /**
     * @param controller the controller the tools start placing in
     * @param view the view whose drawable factories may change the icons
     * @param shell the shell of the editor
     * @param iconFactory the icons of the symbol variants
     */
    public ToolbarActions(DefaultModelingController controller, DefaultModelingView view,
            ShellImpl shell, DrawableIconFactory iconFactory) {
        this.controller = controller;
        this.view = view;
        this.iconFactory = iconFactory;
    }

    /**
     * Builds the palette.
     *
     * @param symbolTypes the symbol types of the model
     * @param edgeTypes the edge types of the model; without any the relation tool is disabled
     * @param routers the edge routers, one relation tool each
     * @param externalActions the groups of actions that follow the palette
     * @return the groups of the toolbar, the palette first
     */
    public List<ModelingActionGroup> createActions(List<SymbolType> symbolTypes,
            List<EdgeType> edgeTypes, Collection<EdgeRouter> routers,
            List<ModelingActionGroup> externalActions) {
        // Read once. If the controller's editability changes later, the palette keeps its old
        // enabled state until it is rebuilt.
        boolean editable = controller.isEditable();
        List<ModelingAction> tools = new ArrayList<>();
        for (SymbolType type : symbolTypes) {
            List<ModelingAction> variants = new ArrayList<>();
            for (SymbolVariant variant : type.getVariants()) {
                variants.add(new ModelingAction(createSymbolAction(variant, editable)));
            }
            // A type with one variant gets a plain button, and one with several gets a group named
            // after the type. A type with no variants adds nothing.
            if (variants.size() == 1) {
                tools.add(variants.get(0));
            } else if (!variants.isEmpty()) {
                tools.add(new ModelingActionGroup(type.getName(), null, variants, editable));
            }
        }
        List<ModelingAction> relations = new ArrayList<>();
        for (EdgeRouter router : routers) {
            // Relation tools need both editability and at least one edge type.
            relations.add(new ModelingAction(createRelationAction(router, editable && !edgeTypes.isEmpty())));
        }
        // The same rule as for variants: one router gives a plain button, several give a group
        // under the relation label, none gives no relation tool.
        if (relations.size() == 1) {
            tools.add(relations.get(0));
        } else if (!relations.isEmpty()) {
            tools.add(new ModelingActionGroup(langBundle.getString("ToolbarActions.relation"), null,
                    relations, editable && !edgeTypes.isEmpty()));
        }
        // All symbol and relation tools sit in one group. It is wrapped again in the palette
        // group, so the palette takes exactly one place ahead of the external groups.
        ModelingActionGroup buttons = new ModelingActionGroup(tools, editable);
        buttons.setSelectWithNumKeys(true);
        List<ModelingActionGroup> groups = new ArrayList<>();
        List<ModelingAction> palette = new ArrayList<>();
        palette.add(buttons);
        groups.add(new ModelingActionGroup(palette, editable));
        // The external groups are passed on unchanged, after the palette.
        groups.addAll(externalActions);
        return groups;
    }

    /**
     * Disables the tools built so far, so that a toolbar being replaced can't start placing.
     */
    public void dispose() {
        // Only the actions built by this object are disabled. The external actions are left as
        // they are.
        for (Action action : created) {
            action.setEnabled(false);
        }
        created.clear();
    }

    private Action createSymbolAction(final SymbolVariant variant, boolean enabled) {
        // Without an icon factory the button shows only its name. The view's transform is applied
        // only to an icon that exists.
        Icon icon = iconFactory == null ? null : iconFactory.createDrawableIcon(variant, ICON_SIZE);
        if (icon != null && view != null) {
            icon = view.transformSymbolIcon(variant, icon);
        }
        Action action = new AbstractAction(variant.getName(), icon) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The check stops a disabled tool from placing a symbol even when its
                // actionPerformed is reached directly, for example through a key binding after
                // dispose.
                if (isEnabled()) {
                    controller.placeSymbol(variant);
                }
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, variant.getName());
        action.setEnabled(enabled);
        created.add(action);
        return action;
    }

    private Action createRelationAction(final EdgeRouter router, boolean enabled) {
        // The router's name in the default locale is used both as the button's text and inside its
        // tooltip.
        String name = router.getName(Locale.getDefault());
        Action action = new AbstractAction(name,
                new ImageIcon(URLS.createURL("icon:o24/line2.png"))) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEnabled()) {
                    controller.setCurrentEdgeRouter(router);
                    controller.placeRelation();
                }
            }
        };
        // The bundle's pattern receives the router's name as its single argument.
        action.putValue(Action.SHORT_DESCRIPTION,
                String.format(langBundle.getString("ToolbarActions.relation.tooltip"), name));
        action.setEnabled(enabled);
        created.add(action);
        return action;
    }
}
