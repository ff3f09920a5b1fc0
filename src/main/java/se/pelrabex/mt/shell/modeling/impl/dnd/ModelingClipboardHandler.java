/*
 * Copies a selection of vertices and edges to the system clipboard and reads it back for pasting,
 * acting as clipboard owner while its selection is there. setClipboardContents renders the
 * selection in the one requested image format, always renders a plain image as well and keeps only
 * edges with both ends selected. It then places a ModelSelectionTransferable on the clipboard.
 * canPaste and getClipboardContents look for the model flavor; the latter splits the transferred
 * list back into vertices and edges and reads the action code. Errors are logged and shown in
 * dialogs, and a failed read yields empty lists.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;

public class ModelingClipboardHandler implements ClipboardOwner 
{ 
	private final static ResourceBundle langBundle =Babel.getInstance().getLanguageBundle();
		
	/**
	 * A separate ModelFlavor instance from the transferable's; lookups depend on the two matching
	 * under DataFlavor.match.
	 */
	private final DataFlavor mFlavor = new ModelFlavor();
	
	private final ImageRendererUtil imageRenderer;
	private final Clipboard clipboard;
	
	public ModelingClipboardHandler(ImageRendererUtil imageRenderer)
	{
		this.imageRenderer =imageRenderer;
		
		clipboard =Toolkit.getDefaultToolkit().getSystemClipboard();
	}	
	
	/**
	 * At most one of the FILE, PNG, BITMAP and EMF branches runs; VANILLA adds no extra format.
	 * The action is passed through unchanged and read back on paste.
	 */
	public void setClipboardContents(final int action, ClipboardImageFormat clipboardImageFormat,
			final List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges)
	{
		File imageFile =null;			
		
		if (clipboardImageFormat ==ClipboardImageFormat.FILE)
		{
			try 
			{
				// deleteOnExit keeps the file until the JVM ends, so other applications can still
				// read it after the copy.
				imageFile =File.createTempFile("cutpaste", ".png");
				imageFile.deleteOnExit();
				BufferedImage image =imageRenderer.renderVerticesAndEdges(vertices, edges, true);
				ImageIO.write(image, "png", imageFile);			
			} 
			catch (IOException ex) 
			{
				// On failure the copy goes on without the file flavor.
				imageFile =null;
				JOptionPane.showMessageDialog(Application.getMainFrame(), langBundle.getString("Failed_to_create_image_for_copy_to_other_application."), langBundle.getString("Copy_failed"), JOptionPane.ERROR_MESSAGE);
				Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.SEVERE, langBundle.getString("Failed_to_create_image_for_cut_&_paste."), ex);
			}
		}
		
		byte[] png =null;
		
		if (clipboardImageFormat ==ClipboardImageFormat.PNG)
		{
			try 
			{
				BufferedImage image =imageRenderer.renderVerticesAndEdges(vertices, edges, true);
				ByteArrayOutputStream baos =new ByteArrayOutputStream();
				ImageIO.write(image, "png", baos);
				// If writing fails, png stays null and no PNG flavor is offered.
				png =baos.toByteArray();
			} 
			catch (IOException ex) 
			{
				imageFile =null;
				JOptionPane.showMessageDialog(Application.getMainFrame(), langBundle.getString("Failed_to_create_image_for_copy_to_other_application."), langBundle.getString("Copy_failed"), JOptionPane.ERROR_MESSAGE);
				Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.SEVERE, langBundle.getString("Failed_to_create_image_for_cut_&_paste."), ex);
			}
		}
		
		byte[] bitmap =null;
		
		if (clipboardImageFormat ==ClipboardImageFormat.BITMAP)
		{
			BufferedImage image =imageRenderer.renderVerticesAndEdges(vertices, edges, false);
			
			// A non TYPE_INT_RGB image aborts the whole copy with this exception, and nothing
			// reaches the clipboard.
			if (image.getType() !=BufferedImage.TYPE_INT_RGB) 
			{
				throw new IllegalArgumentException("The buffered image must be TYPE_INT_RGB");
			}
			
			try 
			{
				ByteArrayOutputStream baos =new ByteArrayOutputStream();
				ImageIO.write(image, "bmp", baos);
				bitmap =baos.toByteArray();
			} 
			catch (IOException ex) 
			{
				// Unlike the file and PNG branches, a write failure here propagates to the caller
				// instead of showing a dialog.
				throw new RuntimeException(ex);
			}
		}
		
		byte[] vector =null;
		
		if (clipboardImageFormat ==ClipboardImageFormat.EMF)
		{
			vector =imageRenderer.renderVerticesAndEdgesToEMF(vertices, edges, true);
		}
		
		// Rendered for every format; the transferable only offers it on macOS.
		BufferedImage image = imageRenderer.renderVerticesAndEdges(vertices, edges, true);
		
		if (vertices.isEmpty()) 
		{
			edges =new ArrayList<MTCompleteEdge>();//without vertices no edge can be copied
		}
		
		//copy only those edges whose both ends are in the selection
		List<MTCompleteEdge> copyableEdges =new ArrayList<MTCompleteEdge>();
		
		// With A and B selected, an edge A-B is kept and an edge B-C is dropped; contains relies
		// on equals of the vertex objects.
		for (MTCompleteEdge edge: edges)
		{
			if (vertices.contains(edge.getFrom()) && vertices.contains(edge.getTo()))
			{
				copyableEdges.add(edge);
			}
		}
		
		ModelSelectionTransferable selection =new ModelSelectionTransferable(action, vertices, copyableEdges, bitmap, png, vector, imageFile, image);
		
		try 
		{
			// Clipboard.setContents throws IllegalStateException when the clipboard is currently
			// unavailable, for example held by another application.
			setContents(selection);
		} 
		catch (IllegalStateException ex)
		{
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			JOptionPane.showMessageDialog(null, langBundle.getString("ModelingClipboardHandler.clipboardErrorMsg"), langBundle.getString("ModelingClipboardHandler.clipboardErrorTitle"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public boolean canPaste() 
	{
		try
		{
			// Checks for the model flavor without fetching the data.
			return isDataFlavorAvailable(mFlavor);
		}
		catch (IllegalStateException ex)
		{
			Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.WARNING, null, ex);
			return false;
		}
	}
	
	public Pair<List<MTCompleteVertex>, List<MTCompleteEdge>> getClipboardContents()
	{
		// Stays 1 when the list holds no Integer, so the clipboard is then left as it is.
		int action =1;
		
		Transferable contents = getContents();
		boolean ok = contents != null && contents.isDataFlavorSupported(mFlavor);

		if (ok) 
		{
			try 
			{
				List<MTCompleteVertex> vertices =Collections.synchronizedList(new ArrayList<MTCompleteVertex>());
				List<MTCompleteEdge> edges =Collections.synchronizedList(new ArrayList<MTCompleteEdge>());
				// The list is empty when the repository changed since the copy, which gives an
				// empty result without a dialog.
				List list = (List) contents.getTransferData(mFlavor);
				
				for (Object o: list)
				{
					if (o instanceof Integer)
					{
						action =(Integer)o;
					}
					
					if (o instanceof MTCompleteVertex)
					{
						vertices.add((MTCompleteVertex) o);
					}
					
					if (o instanceof MTCompleteEdge) 
					{
						edges.add((MTCompleteEdge)o);
					}
				}
				
				//action 2 empties the clipboard after the paste
				if (action ==2)
				{
					// An empty string replaces the selection, so canPaste reports false afterwards
					// and the same nodes can't be pasted twice.
					StringSelection empty =new StringSelection("");
					setContents(empty);
				}
				
				// Returns synchronized lists that the caller may change.
				return new Pair<List<MTCompleteVertex>, List<MTCompleteEdge>>(vertices, edges);
			}
			catch (Exception ex) 
			{
                            // Any failure, including a failed cast of the transfer data, ends here
                            // and then falls through to the empty result.
                            JOptionPane.showMessageDialog(Application.getMainFrame(), langBundle.getString("The_clipboard_content_had_an_unrecognized_content-type"), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
			    Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		// These empty lists are immutable; adding to them throws.
		List<MTCompleteVertex> vertices = Collections.emptyList();
		List<MTCompleteEdge> edges = Collections.emptyList();
		
		return new Pair<List<MTCompleteVertex>, List<MTCompleteEdge>>(vertices, edges);
	}
	
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
		// Called by the clipboard when another owner replaces this selection; it only logs the
		// flavors it had offered, separated by " // ".
		StringBuilder builder =new StringBuilder();
		
		for(DataFlavor df:contents.getTransferDataFlavors())
		{
			builder.append(df.toString()).append(" // ");
		}
		
		Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.INFO, "Lost clipboard for: "+builder.toString());
	}
	
	private void setContents(Transferable selection)
	{
		clipboard.setContents(selection, this);
	}

	private boolean isDataFlavorAvailable(DataFlavor mFlavor)
	{
		return clipboard.isDataFlavorAvailable(mFlavor);
	}

	private Transferable getContents()
	{
		// A null requestor is passed; the AWT Clipboard.getContents API does not use it.
		return clipboard.getContents(null);
	}
}
