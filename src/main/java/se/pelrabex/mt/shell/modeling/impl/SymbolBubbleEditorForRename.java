/*
 * Opens the bubble editor on an existing vertex, prefilled with its symbol's raw title, label font
 * and colour, and routes the outcome to three abstract callbacks that subclasses implement. A
 * changed name, when the title check is on, first goes through CheckIfDuplicateWorker, which runs
 * the name lookup off the EDT. Its done() runs on the EDT and shows the duplicate dialog when
 * another symbol of the same type already has that name. Replace and cancel from the editor pass
 * straight through, and a failed lookup is logged and treated as a cancel.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;

public abstract class SymbolBubbleEditorForRename {

    protected final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTCompleteVertex vertex;
    private final boolean checkTitleVacancy;
    private final DefaultModelingView view;
    private final SearchMatchListFactory factory;

    public SymbolBubbleEditorForRename(MTCompleteVertex vertex,
            boolean checkTitleVacancy, DefaultModelingView view) {
        this.vertex = vertex;
        // The duplicate check never applies to models in DRAFT state.
        this.checkTitleVacancy = checkTitleVacancy
                && (vertex.getModel().getWorkflowState() != WorkflowState.DRAFT);
        this.view = view;
        // Shares one SearchMatchListFactory service, creating and registering it on first use.
        SearchMatchListFactory tmp = ExtensionFramework.getService(SearchMatchListFactory.class);
        if (tmp == null) {
            DrawableIconFactory iconFactory = ExtensionFramework.getService(DrawableIconFactory.class);
            tmp = new SearchMatchListFactory(ExtensionFramework.getStore(), iconFactory);
            ExtensionFramework.registerService(SearchMatchListFactory.class.getName(), tmp, null);
        }
        this.factory = tmp;
    }

    /**
     * Receives the accepted name together with the font and colour chosen in the editor.
     */
    protected abstract void onChange(String newName, Font font, Color fontColor);

    /**
     * Receives the id of an existing symbol the vertex should switch to.
     */
    protected abstract void onReplace(long replaceWithId, Font font, Color fontColor);

    /**
     * Also called when the duplicate lookup fails or the dialog gets neither continue answer.
     */
    protected abstract void onCancel();

    /**
     * Shows the bubble editor
     */
    public void showPopup() {
        final SymbolBubbleEditor editor = new SymbolBubbleEditor(
                vertex.getModel(), vertex.getVariant(), vertex.getSymbol().getRawTitle(),
                factory, vertex.getLabelFont(), vertex.getLabelColor(), false) {
                @Override
                protected void onChange(String text, Font font, Color fontColor) {
                    // An unchanged title skips the lookup, e.g. confirming "Pump" on a symbol
                    // titled "Pump" goes straight to onChange. The comparison is exact and
                    // case-sensitive.
                    if (checkTitleVacancy && !text.equals(vertex.getSymbol().getRawTitle())) {
                        new CheckIfDuplicateWorker(vertex, text) {
                            @Override
                            protected void done() {
                                try {
                                    // get() does not block inside done(), because the background
                                    // work has already finished; an exception from the lookup
                                    // arrives as ExecutionException.
                                    final MTSymbol symbolWithSameName = get();
                                    // A match that is the vertex's own symbol is not a duplicate,
                                    // so the rename goes ahead.
                                    if (symbolWithSameName != null
                                            && symbolWithSameName.getID() != vertex.getSymbolID()) {
                                        // done() already runs on the EDT, so the dialog can be
                                        // shown directly here.
                                        int answer = DuplicateWarningDialog.showDialog(view);
                                        // REPLACE_WITH_EXISTING_OPTION switches to the existing
                                        // symbol, CREATE_NEW_OPTION keeps the new name, and any
                                        // other answer cancels.
                                        if (answer == DuplicateWarningDialog.REPLACE_WITH_EXISTING_OPTION) {
                                            SymbolBubbleEditorForRename.this.onReplace(symbolWithSameName.getID(),
                                                    font, fontColor);
                                        } else if (answer == DuplicateWarningDialog.CREATE_NEW_OPTION) {
                                            SymbolBubbleEditorForRename.this.onChange(text, font, fontColor);
                                        } else {
                                            SymbolBubbleEditorForRename.this.onCancel();
                                        }
                                    } else {
                                        SymbolBubbleEditorForRename.this.onChange(text, font, fontColor);
                                    }
                                } catch (ExecutionException ex) {
                                    Logger.getLogger(SymbolBubbleEditorForRename.class.getName()).log(Level.SEVERE, null, ex);
                                    SymbolBubbleEditorForRename.this.onCancel();
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(SymbolBubbleEditorForRename.class.getName()).log(Level.SEVERE, null, ex);
                                    SymbolBubbleEditorForRename.this.onCancel();
                                }
                            }
                        }.execute();
                    } else {
                        SymbolBubbleEditorForRename.this.onChange(text, font, fontColor);
                    }
                }

                @Override
                protected void onReplace(long replaceWithId, Font font, Color fontColor) {
                    SymbolBubbleEditorForRename.this.onReplace(replaceWithId, font, fontColor);
                }

                @Override
                protected void onCancel() {
                    SymbolBubbleEditorForRename.this.onCancel();
                }
            };
        // The popup is placed at the centre of the vertex bounds, converted to view coordinates.
        Point editorLocation = new Point((int) vertex.getBounds().getCenterX(),
                (int) vertex.getBounds().getCenterY());
        editorLocation = view.getViewPoint(editorLocation);
        view.showPopup(editor, editorLocation);
        editor.setVisible(true);
    }

    /**
     * Keeps the vertex and the typed name so the lookup runs with the vertex's symbol type.
     */
    private static class CheckIfDuplicateWorker extends SwingWorker<MTSymbol, Double> {

        private final MTCompleteVertex vertex;
        private final String newName;

        public CheckIfDuplicateWorker(MTCompleteVertex vertex, String newName) {
            this.vertex = vertex;
            this.newName = newName;
        }

        @Override
        protected MTSymbol doInBackground() throws Exception {
            return findFirstSymbolWithName(vertex.getType(), newName);
        }
    }

    /**
     * Removes soft hyphens, looks up symbols by name in the current language and returns the first
     * whose type ID matches, or null.
     */
    public static MTSymbol findFirstSymbolWithName(final SymbolType type, final String name) {
        final MTStore store = ExtensionFramework.getStore();
        
        final List<Long> symbols = store.getCurrentWorkspace().findSymbolsByName(name.replaceAll("\u00AD", ""), Arrays.asList(store.getCurrentLanguage()), true, false);
        // No ids found means no query is created.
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
