/*
 * Lets the user name a new symbol, or pick an existing one, in a bubble editor placed at the
 * centre of a vertex's bounds. It then creates and saves that symbol, or looks up the chosen one,
 * on a background thread. show() must come first: it sets the flag that doInBackground checks. The
 * editor callbacks store the name or id, font and colour in fields before calling execute(), and
 * the background code reads those fields. When the title check is on, a same-named symbol of the
 * same type opens a duplicate dialog on the EDT, and its answer can switch the result to the
 * existing symbol or return null.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;

public class ShowBubbleAndCreateSymbolWorker extends SwingWorker<MTSymbol, Void> {

	protected final static ResourceBundle langBundle = Babel.getInstance()
			.getLanguageBundle();
	/**
	 * Attribute types of a TEXT symbol's type are matched against this UUID to find the one that
	 * gets the HTML description.
	 */
	private static final String DEFAULT_DESCRIPTION_UUID = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";

	private final MTCompleteModel model;
	private final SymbolVariant symbolVariant;
	private final Rectangle vertexBounds;
	private final boolean checkTitleVacancy;
	private final DefaultModelingView view;
	private final SearchMatchListFactory factory;

	/**
	 * -1 means no existing symbol was chosen; isUseExistingSymbol tests exactly this value.
	 */
	private long replaceWithId = -1;
	/**
	 * null means no new name was entered; isCreateNewSymbol tests exactly this.
	 */
	private String newSymbolName = null;
	private Font font;
	private Color fontColor;

	/**
	 * Set only by show(); doInBackground throws without it, so execute() is meant to be reached
	 * only through the editor callbacks.
	 */
	private boolean showMethodIsCalled = false;

	public ShowBubbleAndCreateSymbolWorker(MTCompleteModel model,
			SymbolVariant vertexPrototype, Rectangle vertexPrototypeBounds,
			boolean checkTitleVacancy, DefaultModelingView view) {
		this.model = model;
		this.symbolVariant = vertexPrototype;
		this.vertexBounds = vertexPrototypeBounds;
		// The duplicate-title check is forced off for models in DRAFT state, whatever the caller
		// passes.
		this.checkTitleVacancy = checkTitleVacancy
				&& (model.getWorkflowState() != WorkflowState.DRAFT);
		this.view = view;
		// Reuses the registered SearchMatchListFactory service, or creates one and registers it so
		// later editors get the same instance.
		SearchMatchListFactory tmp = ExtensionFramework
				.getService(SearchMatchListFactory.class);
		if (tmp == null) {
			DrawableIconFactory iconFactory = ExtensionFramework
					.getService(DrawableIconFactory.class);
			tmp = new SearchMatchListFactory(ExtensionFramework.getStore(),
					iconFactory);
			ExtensionFramework.registerService(
					SearchMatchListFactory.class.getName(), tmp, null);
		}
		this.factory = tmp;
	}

	public Font getFont() {
		return font;
	}

	public Color getFontColor() {
		// Black counts as no colour: the editor's default Color.BLACK yields null, and any other
		// colour is returned unchanged.
		return Color.BLACK.equals(fontColor) ? null : fontColor;
	}

	/**
	 * Shows the bubble editor
	 */
	public void show() {
		this.showMethodIsCalled = true;
		Font defaultFont = RepositoryConfigurationDudemeister.instance()
				.getDefaultFont();
		// The international-font profile switches the family to "Dialog" but keeps the configured
		// style and size.
		if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
			defaultFont = new Font("Dialog", defaultFont.getStyle(), defaultFont.getSize());
		}
		final SymbolBubbleEditor editor = new SymbolBubbleEditor(model,
				symbolVariant, "", factory, defaultFont, Color.BLACK, false) {
			@Override
			protected void onChange(String newSymbolName, Font font,
					Color fontColor) {
				ShowBubbleAndCreateSymbolWorker.this.newSymbolName = newSymbolName;
				ShowBubbleAndCreateSymbolWorker.this.font = font;
				ShowBubbleAndCreateSymbolWorker.this.fontColor = fontColor;
				// The fields are written before execute() so that doInBackground, on the worker
				// thread, sees the chosen name, font and colour.
				execute();
			}

			@Override
			protected void onReplace(long replaceWithId, Font font,
					Color fontColor) {
				ShowBubbleAndCreateSymbolWorker.this.replaceWithId = replaceWithId;
				ShowBubbleAndCreateSymbolWorker.this.font = font;
				ShowBubbleAndCreateSymbolWorker.this.fontColor = fontColor;
				execute();
			}

			@Override
			protected void onCancel() {
				ShowBubbleAndCreateSymbolWorker.this.cancel();
			}
		};
		// The popup is anchored at the centre of the vertex bounds, e.g. bounds x=10, width=100
		// give x=60, and the point is then converted by view.getViewPoint.
		Point editorLocation = new Point((int) vertexBounds.getCenterX(),
				(int) vertexBounds.getCenterY());
		editorLocation = view.getViewPoint(editorLocation);
		view.showPopup(editor, editorLocation);
		editor.setVisible(true);
	}

	public void cancel() {

	}

	@Override
	protected MTSymbol doInBackground() throws Exception {

		if (!showMethodIsCalled) {
			throw new IllegalStateException(
					"execute() can not be called directly, must use show()");
		}

		// Neither a name nor an id means nothing was chosen, so the worker finishes with a null
		// symbol.
		if (!isCreateNewSymbol() && !isUseExistingSymbol()) {
			return null;
		}
		// name present(create new or override old), check duplicates
		if (isCreateNewSymbol() && checkTitleVacancy) {
			MTSymbol withSameName = findFirstSymbolWithName(
					this.symbolVariant.getType(), newSymbolName);
			if (withSameName != null) {
				// REPLACE_WITH_EXISTING_OPTION reuses the existing symbol, CREATE_NEW_OPTION creates
				// the new one anyway, and any other answer cancels with a null result.
				int response = askUserAboutDuplicateOnEDT(view);
				if (response == DuplicateWarningDialog.REPLACE_WITH_EXISTING_OPTION) {
					// replace with the existing
					this.replaceWithId = withSameName.getID();
					// Clearing the name makes isCreateNewSymbol false, so the branch below returns
					// the existing symbol instead of creating one.
					this.newSymbolName = null;
				} else if (response == DuplicateWarningDialog.CREATE_NEW_OPTION) {
					// ignore this warning
					// do nothing here -- the new symbol will be created at the
					// next step
				} else {
					// cancel
					return null;
				}
			}
		}
		final MTStore store = ExtensionFramework.getStore();
		final MTWorkspace workspace = store.getCurrentWorkspace();
		if (isCreateNewSymbol()) {
			// create new symbol
			final MTCompleteSymbol symbol = workspace.createSymbol(
					symbolVariant, UUID.randomUUID().toString());
			// The same typed name becomes the title in every current language.
			for (final MTLanguage lang : store.getCurrentLanguages()) {
				symbol.setTitle(lang, newSymbolName);
			}
			// Only the "TEXT" variant gets a description, and only when its type has an attribute
			// type with DEFAULT_DESCRIPTION_UUID.
			if (symbol.getVariant().getID().equals("TEXT")) {
				MTAttributeType descriptionType = null;
				final List<MTAttributeType> types = store
						.getCurrentRepository().findAttributeTypes(
								symbol.getType());
				for (MTAttributeType type : types) {
					if (type.getUUID().equals(DEFAULT_DESCRIPTION_UUID)) {
						descriptionType = type;
						break;
					}
				}
				if (descriptionType != null) {
					final MTAttribute attribute = symbol
							.getAttribute(descriptionType);
					for (MTLanguage language : store.getCurrentLanguages()) {
						// The name is wrapped as a centred HTML paragraph, e.g. "Start" becomes
						// "<html><body><center><p>Start</p></center></body></html>".
						attribute
								.setData(
										language,
										"<html><body><center><p>"
												+ newSymbolName
												+ "</p></center></body></html>");
					}
				}
			}
			// The symbol is saved before it is returned, so get() on this worker hands back the
			// stored symbol.
			symbol.save();
			return symbol;
		} else if (isUseExistingSymbol()) {
			return store.getSymbolStore().findSymbol(replaceWithId);
		} else {
			throw new IllegalStateException("Neither new nor replace.");
		}
	}

	/**
	 * invokeAndWait blocks the worker thread until the dialog closes on the EDT. The one-element
	 * array carries the answer out of the Runnable.
	 */
	private int askUserAboutDuplicateOnEDT(final Component parent)
			throws InterruptedException, InvocationTargetException {
		final int[] answer = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				answer[0] = DuplicateWarningDialog.showDialog(parent);
			}
		});
		return answer[0];
	}

	private boolean isCreateNewSymbol() {
		return newSymbolName != null;
	}

	private boolean isUseExistingSymbol() {
		return replaceWithId != -1;
	}

	/**
	 * Soft hyphens (U+00AD) are removed from the name before the search, which runs in the current
	 * language only. The first matching symbol whose type ID equals the given type is returned, or
	 * null if none matches.
	 */
	public static MTSymbol findFirstSymbolWithName(final SymbolType type, final String name) {
        final MTStore store = ExtensionFramework.getStore();
        
        final List<Long> symbols = store.getCurrentWorkspace().findSymbolsByName(name.replaceAll("\u00AD", ""), Arrays.asList(store.getCurrentLanguage()), true, false);
        // No matching ids means no query is built at all.
        if (symbols.isEmpty()) {
            return null;
        }
        
        final MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols()
                .select(symbols);
        
        for (final MTSymbol mtSymbol : query.execute().getIterator(MTSymbol.class)) {
            if (mtSymbol.getType().getID().equals(type.getID())) {
                return mtSymbol;
            }
        }
        return null;
    }

}
