/*
 * Builds a popup of toggles for the modeling view: grid, paper margins with a layout chooser,
 * shadows, transparency of non-owned symbols, and one checkbox per view decorator. Each section is
 * added only when the grid, the repository configuration or the application profile allows it.
 * Each control writes straight to the matching singleton or to the decorator filter, repainting
 * the view where needed. Nothing is applied on confirm; every close path calls dispose, which
 * detaches the listener this popup placed on the shared Margin singleton.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.ui.UIHeadingLabel;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.search.UIIconCheckBox;

public class ModelingViewSettings extends UIPopup {
	private final static ResourceBundle langBundle = Babel.getInstance()
	        .getLanguageBundle();

	private Margin margin;
	private Grid grid;

	/**
	 * Set only when the paper margin section is built; dispose uses it to unregister from the
	 * Margin singleton, which outlives this popup.
	 */
	private PropertyChangeListener marginListener;
	private final DefaultModelingView view;
	private final ViewDecoratorFilter filter;

	/**
	 * Decorators whose UUID string appears here get no checkbox. The third entry equals
	 * InfoDecorator's UUID, so that decorator cannot be switched off from this popup.
	 */
	private final static List EXLUDED_DECORATORS = Arrays.asList("884a0291-b645-4e0d-ad99-25c3a0c6a374",
	        "819c5e7f-649b-4438-88d2-322639b3e36b", "4ebe1a80-f3c5-4e76-b086-3bac76f76a4f");

	public ModelingViewSettings(final DefaultModelingController controller,
			final DefaultModelingView view,
			final ViewDecoratorFilter filter) {
		super(true, false, true);

		this.view = view;
		this.filter = filter;
		this.margin = Margin.instance();
		this.grid = Grid.instance();

		this.setLayout(new VerticalLayout());

		final UIHeadingLabel label = new UIHeadingLabel();
		label.setCollapsible(false);
		label.setText(langBundle.getString("Show"));
		this.add(label);

		// Grid
		if (this.grid.canToggle()) {
			final UIIconCheckBox cb = new UIIconCheckBox();
			cb.setText(langBundle.getString("ToolbarActions.toggleGrid"));
			cb.setSelected(this.grid.isOn());

			// If the icon URL cannot be built, the checkbox keeps no static icon; the other icon
			// lookups below behave the same way.
			try {
				cb.setStaticIcon(new ImageIcon(new URL("icon:o16/table.png")));
			}
			catch (final MalformedURLException e1) {
				// Dont care
			}
			cb.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					// The toggle follows the grid's own isOn state rather than the event's state
					// change, so it flips whatever state the grid currently has.
					if (ModelingViewSettings.this.grid.isOn()) {
						ModelingViewSettings.this.grid.disable();
					}
					else {
						ModelingViewSettings.this.grid.enable();
					}
				}
			});

			this.add(cb);
		}

		// Paper Margin
		if (RepositoryConfigurationDudemeister.instance().isPaperLayout()) {
			final Map<String, PaperLayout> layouts = RepositoryConfigurationDudemeister.instance()
			        .getPaperLayouts();
			final JPanel marginPanel = new JPanel(new BorderLayout());
			this.add(marginPanel);

			final UIIconCheckBox cb = new UIIconCheckBox();
			cb.setText(langBundle.getString("ToolbarActions.toggleMargins"));
			try {
				cb.setStaticIcon(new ImageIcon(new URL("icon:o16/fit_to_size.png")));
			}
			catch (final MalformedURLException e1) {
				// Dont care
			}
			cb.setSelected(this.margin.isEnabled());
			cb.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {

					final boolean enable = e.getStateChange() == ItemEvent.SELECTED;

					// Turning margins on with no paper layout chosen yet takes the first entry the
					// layouts map iterates over and calls setMargin instead of setEnabled; an
					// empty map would make next() throw NoSuchElementException. In every other
					// case, including turning margins off, only the enabled flag is set.
					if (enable && ModelingViewSettings.this.margin.getCurrentPaperLayout() == null) {
						final PaperLayout layout = layouts.entrySet()
						        .iterator()
						        .next()
						        .getValue();
						ModelingViewSettings.this.margin.setMargin(layout);
					}
					else {
						ModelingViewSettings.this.margin.setEnabled(enable);
					}
				}
			});
			marginPanel.add(BorderLayout.WEST, cb);

			final JComboBox layoutsCombo = new JComboBox(
			        new DefaultComboBoxModel(layouts.keySet()
			                .toArray()));
			// The combo starts on the key whose layout is the very same object (identity, not
			// equals) as the margin's current layout. With no match, or no current layout, it
			// keeps the model's default first item.
			if (this.margin.getCurrentPaperLayout() != null) {
				for (final Map.Entry<String, PaperLayout> entry : layouts.entrySet()) {
					if (this.margin.getCurrentPaperLayout() == entry.getValue()) {
						layoutsCombo.setSelectedItem(entry.getKey());
						break;
					}
				}
			}
			layoutsCombo.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(final ItemEvent e) {
					// JComboBox also fires a DESELECTED event for the old item; only the SELECTED
					// event carries the new key to look up.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						final PaperLayout layout = layouts.get((String) e.getItem());
						if (layout != null) {
							ModelingViewSettings.this.margin.setMargin(layout);
						}
					}
				}
			});
			// Keeps the combo enabled only while margins are enabled, whether the flag changes
			// here or elsewhere. The listener is stored so that dispose can remove it.
			this.margin.addPropertyChangeListener("enabled",
			        this.marginListener = new PropertyChangeListener() {

						@Override
						public void propertyChange(final PropertyChangeEvent evt) {
							layoutsCombo.setEnabled((Boolean) evt.getNewValue());
						}

					});
			layoutsCombo.setEnabled(this.margin.isEnabled());
			final JPanel comboPanel = new JPanel(new HorizontalLayout());
			comboPanel.add(Box.createHorizontalStrut(5));
			comboPanel.add(layoutsCombo);
			comboPanel.add(Box.createHorizontalStrut(5));
			marginPanel.add(BorderLayout.CENTER, comboPanel);
		}

		// Draw Shadows
		if (ApplicationProfileDudemeister.instance()
		        .getEditability(ApplicationPreference.DrawShadows)) {
			final UIIconCheckBox cb = new UIIconCheckBox();
			cb.setText(langBundle.getString("Draw_shadows_on_symbols"));
			cb.setSelected(ApplicationProfileDudemeister.instance()
			        .isDrawShadows());
			try {
				cb.setStaticIcon(new ImageIcon(new URL("icon:o16/element_copy.png")));
			}
			catch (final MalformedURLException e1) {
				// Dont care
			}
			cb.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {

					// The preference is written to the application profile at once and the view is
					// repainted, so the change shows without confirming the popup.
					final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
					ApplicationProfileDudemeister.instance()
					        .setDrawShadows(selected);
					ModelingViewSettings.this.view.repaint();
				}
			});
			this.add(cb);
		}

		// Draw Nonowned Transparent
		if (ApplicationProfileDudemeister.instance()
		        .getEditability(ApplicationPreference.DrawNonownedTransparent)) {
			final UIIconCheckBox cb = new UIIconCheckBox();
			cb.setText(langBundle.getString("Draw_nonowned_symbols_transparent"));
			cb.setSelected(ApplicationProfileDudemeister.instance()
			        .isDrawNonownedTransparent());
			try {
				cb.setStaticIcon(new ImageIcon(new URL("icon:o16/selection.png")));
			}
			catch (final MalformedURLException e1) {
				// Dont care
			}
			cb.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {

					final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
					ApplicationProfileDudemeister.instance()
					        .setDrawNonownedTransparent(selected);
					ModelingViewSettings.this.view.repaint();
				}
			});
			this.add(cb);
		}

		// Decorators
		final Collection<ViewDecorator> decorators = new ArrayList<ViewDecorator>();
		decorators.addAll(controller.getDecorators());
		for (final ModelDecorator extensionDecorator : view.getModelDecorators()) {
			if (extensionDecorator.isHideable()) {
				decorators.add(new ModelDecoratorWrapper(extensionDecorator));
			}
		}
		for (final ViewDecorator decorator : decorators) {
			if (EXLUDED_DECORATORS.contains(decorator.getUUID()
			        .toString())) {
				continue;
			}
			final UIIconCheckBox cb = new UIIconCheckBox();
			// The checkbox starts from the filter's current state, and each change goes back to
			// the filter before the view is repainted.
			cb.setSelected(filter.isEnabled(decorator));
			cb.setStaticIcon(decorator.getIcon());
			cb.setText(decorator.getName());
			cb.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
					filter.setEnabled(decorator, selected);
					view.repaint();
				}
			});

			// Dont show translation if only one language is active
			if (decorator instanceof TranslationDecorator && ExtensionFramework.getStore()
			        .getCurrentLanguages()
			        .size() == 1) {
				cb.setVisible(false);
			}
			this.add(cb);
		}

		// Sizes the popup to the components added above, so it must follow the last add.
		this.pack();
	}

	/**
	 * Confirm, cancel and hide only dispose, because every setting was already applied as its
	 * control changed.
	 */
	@Override
	protected void onConfirm() {
		this.dispose();
	}

	protected void onCancel() {
		this.dispose();
	}

	protected void onHide() {
		this.dispose();
	}

	@Override
	public void dispose() {
		super.dispose();

		// The listener exists only if the paper layout section was built. Removing it stops the
		// Margin singleton from holding on to this popup's combo.
		if (this.marginListener != null) {
			this.margin.removePropertyChangeListener("enabled", this.marginListener);
		}
	}
}
