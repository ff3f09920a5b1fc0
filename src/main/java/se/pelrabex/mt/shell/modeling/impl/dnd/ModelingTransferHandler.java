/*
 * Handles drag and drop for the modeling view, accepting drops onto the empty canvas (the model),
 * onto a vertex, or onto that vertex's symbol. The work is handed to registered DropImport
 * services plus a built-in ImageImporter. canImport looks up the vertex under the pointer, checks
 * that some importer takes a flavor and that the target is writable, then highlights the vertex as
 * drop target. Each accepted hover over a vertex schedules a timer task that clears the highlight
 * once hovering stops refreshing lastVisited. importData re-runs canImport, collects one Future
 * per importer, and waits for them in a SwingWorker before restoring focus and clearing the drop
 * state. Dragging out of the view exports an empty Transferable.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingView;

public class ModelingTransferHandler extends TransferHandler {

	/**
	 * Daemon timer, so it does not keep the JVM alive; every accepted hover over a vertex adds
	 * another one-shot task to it.
	 */
	private Timer unsetTimer = new Timer(true);
	/**
	 * True while an import runs; timer tasks leave the highlight alone while it is set.
	 */
	private boolean dropStarted = false;

	private ModelingView view;

	private ModelingModel model;

	/**
	 * Vertex currently highlighted; comparing against it avoids resetting the same drop target on
	 * every drag-over event.
	 */
	private MTCompleteVertex previousVertex;

	/**
	 * Time of the latest canImport call, in milliseconds; timer tasks compare against it.
	 */
	private long lastVisited;

	private int unsetDelay = 200;

	private ImageImporter imageImporter;

	public ModelingTransferHandler(ModelingView view, ModelingModel model) {
		this.view = view;
		this.model = model;

		this.imageImporter = new ImageImporter();

	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY | MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		// Carries no flavors, so a drag started from this component offers no data any target can
		// read.
		return new Transferable() {

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[0];
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return false;
			}

			@Override
			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				return null;
			}
		};
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
	}

	@Override
	public boolean canImport(TransferSupport supp) {
		// Recorded before any checks, so even a rejected hover pushes back a pending clear of the
		// highlight.
		lastVisited = System.currentTimeMillis();

		boolean canImport = false;
		DropLocation dropLocation = supp.getDropLocation();
		Point p = dropLocation.getDropPoint();
		// Drop point converted to model coordinates; a null vertex means the pointer is over empty
		// canvas.
		MTCompleteVertex v = model.getVertex(view.getModelPoint(p), false,
				Collections.emptyList());
		for (DataFlavor flavor : supp.getDataFlavors()) {
			if (v == null && hasModelImporter(flavor, model.getModelData())) {
				if (isEditable(model.getModelData())) {
					canImport = true;
					break;
				}
			} else if (v != null) {
				// A vertex importer is gated on the model's write rights and a symbol importer on
				// the symbol's own rights; the symbol is tried only when the vertex check fails.
				if (hasVertexImporter(flavor, v)
						&& isEditable(model.getModelData())) {
					canImport = true;
					break;
				} else if (hasSymbolImporter(flavor, v.getSymbol())
						&& isEditable(v.getSymbol())) {
					canImport = true;
					break;
				}
			}
		}

		// The highlight changes only on an accepted hover; after a rejected one it is left for the
		// timer to clear.
		if (canImport) {
			if (v == null) {
				// Moving from a vertex onto empty canvas clears the highlight at once instead of
				// waiting for the timer.
				if (previousVertex != null) {
					view.setDropTarget(null);
					previousVertex = null;
				}
			} else {
				if (!v.equals(previousVertex)) {
					view.setDropTarget(v.getSymbol());
					previousVertex = v;
				}
				// Rescheduled on every accepted hover, so the last task fires unsetDelay ms after
				// hovering ends.
				startUnsetDropTargetTimer();
			}
		}

		return canImport;
	}

	@Override
	public boolean importData(final TransferSupport supp) {
		// Re-evaluates the same support, which also refreshes lastVisited and the highlight.
		boolean canImport = canImport(supp);
		if (!canImport) {
			return false;
		}

		DropLocation dropLocation = supp.getDropLocation();
		Point p = dropLocation.getDropPoint();
		MTCompleteVertex v = model.getVertex(view.getModelPoint(p), false,
				Collections.emptyList());

		// Set before any import starts, so a pending timer task cannot clear the highlight
		// mid-drop.
		setDropStart(true);

		final Set<Future<Boolean>> results = new HashSet<>();
		// Every importer is tried with the flavors in turn and imports by the first it takes, so
		// that a file offered both as a file list and as text is imported once.
		for (DropImport reader : getDropImports()) {
			for (DataFlavor flavor : supp.getDataFlavors()) {
				Future<Boolean> result = null;
				if (v == null && reader.canImport(flavor, model.getModelData())) {
					result = doImport(supp, flavor, reader, model.getModelData());
				} else if (v != null) {
					// A vertex import is tried first; the symbol is tried only if that yielded no
					// Future.
					if (reader.canImport(flavor, v) && isEditable(model.getModelData())) {
						result = doImport(supp, flavor, reader, v);
					}
					if (result == null && reader.canImport(flavor, v.getSymbol())
							&& isEditable(v.getSymbol())) {
						result = doImport(supp, flavor, reader, v.getSymbol());
					}
				}
				// A null result means this reader skipped the flavor or doImport rejected or
				// failed; the next flavor is then tried.
				if (result != null) {
					results.add(result);
					break;
				}
			}
		}

		// Waits on the futures off the event thread; done() then runs back on the event thread.
		new SwingWorker<Object, Object>() {

			@Override
			protected Object doInBackground() throws Exception {
				for (Future<Boolean> result : results) {
					result.get();
				}
				return null;
			}

			@Override
			protected void done() {
				// Cleanup runs before get(), so focus, highlight and drop flag are reset even when
				// an import failed; the failure is then rethrown wrapped in a RuntimeException.
				view.getViewComponent().requestFocusInWindow();
				view.setDropTarget(null);
				setDropStart(false);
				try {
					get();
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				} catch (ExecutionException ex) {
					throw new RuntimeException(ex);
				}
			}
		}.execute();
		// Reports success once imports are started, whatever their outcome turns out to be.
		return true;
	}

	/**
	 * Keeps the local flag and the view's drop state in step.
	 */
	private void setDropStart(boolean start) {
		dropStarted = start;
		view.setDropStarted(start);
	}

	/**
	 * Asks the store for the current user on each call; writable means write permission and no
	 * revision lock.
	 */
	private boolean isEditable(MTCompleteModel model) {
		MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
		return model.canUserWrite(currentUser) && !model.isRevisionLocked();
	}

	private boolean isEditable(MTCompleteSymbol symbol) {
		MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
		return symbol.canUserWrite(currentUser) && !symbol.isRevisionLocked();
	}

	private boolean hasVertexImporter(DataFlavor flavor, MTCompleteVertex vertex) {
		for (DropImport importer : getDropImports()) {
			if (importer.canImport(flavor, vertex)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasSymbolImporter(DataFlavor flavor, MTCompleteSymbol symbol) {
		for (DropImport importer : getDropImports()) {
			if (importer.canImport(flavor, symbol)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasModelImporter(DataFlavor flavor, MTCompleteModel model) {
		for (DropImport importer : getDropImports()) {
			if (importer.canImport(flavor, model)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A fresh list on each call: registered services first, the built-in image importer last,
	 * unless an image importer is registered already (the modeling-tool-ui module registers one),
	 * so that a dropped image is imported once.
	 */
	private List<DropImport> getDropImports() {
		List<DropImport> importers = new ArrayList<>();
		importers
				.addAll(ExtensionFramework.getServices(DropImport.class));
		if (importers.stream().noneMatch(i -> i instanceof ImageImporter)) {
			importers.add(imageImporter);
		}
		return importers;
	}

	private void startUnsetDropTargetTimer() {
		TimerTask tt = new TimerTask() {

			@Override
			public void run() {
				// Hops onto the event thread, so the fields are read and the view is updated on
				// the same thread as canImport.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (dropStarted) { // keep the drop target while a drop is in progress
							return;
						}
						long time = System.currentTimeMillis();
						// Example: a hover at t=1000 schedules a task for 1200, and a second hover
						// at t=1100 schedules one for 1300. The task at 1200 sees 100 < 200 and
						// keeps the highlight; the one at 1300 sees 200 and clears it.
						if (time - lastVisited >= unsetDelay) {
							view.setDropTarget(null);
						}
					}
				});

			}
		};

		unsetTimer.schedule(tt, unsetDelay);
	}

	/**
	 * Fetches the data for the flavor and returns null if it is not an instance of the flavor's
	 * representation class. Read errors are logged at SEVERE and also yield null. The other two
	 * overloads do the same for a symbol or a model target.
	 */
	private Future<Boolean> doImport(TransferSupport supp, DataFlavor flavor,
			DropImport reader, MTCompleteVertex vertex) {
		try {
			Object data = supp.getTransferable()
					.getTransferData(flavor);
			if (!flavor.getRepresentationClass()
					.isInstance(data)) {
				return null;
			}
			return reader.importData(data, flavor, vertex);
		} catch (UnsupportedFlavorException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
		}
		return null;
	}

	private Future<Boolean> doImport(TransferSupport supp, DataFlavor flavor,
			DropImport reader, MTCompleteSymbol symbol) {
		try {
			Object data = supp.getTransferable()
					.getTransferData(flavor);
			if (!flavor.getRepresentationClass()
					.isInstance(data)) {
				return null;
			}
			return reader.importData(data, flavor, symbol);
		} catch (UnsupportedFlavorException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
		}
		return null;
	}

	private Future<Boolean> doImport(TransferSupport supp, DataFlavor flavor,
			DropImport reader, MTCompleteModel model) {
		try {
			Object data = supp.getTransferable()
					.getTransferData(flavor);
			if (!flavor.getRepresentationClass()
					.isInstance(data)) {
				return null;
			}
			return reader.importData(data, flavor, model);
		} catch (UnsupportedFlavorException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
		}
		return null;
	}
}
