/*
 * Carries one copied selection on the clipboard, in two forms. For pasting inside the application
 * it holds the model nodes and an action code; for other applications it holds optional renderings
 * (a PNG temp file, BMP bytes, PNG bytes, EMF bytes and, on macOS, an in-memory image). The
 * constructor offers only the flavors whose data was supplied. getTransferData checks support
 * first, then returns the payload of the first flavor that matches. The static block registers
 * native clipboard names for the image flavors. Model nodes are handed out only while the
 * repository current at copy time is still current.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import galvovan.Application;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

public class ModelSelectionTransferable implements Transferable 
{
	/**
	 * The in-application flavor; the clipboard handler looks it up with its own ModelFlavor
	 * instance.
	 */
	private static final DataFlavor chartFlavor =new ModelFlavor();

	private static final DataFlavor vectorFlavor = new DataFlavor("image/x-emf", "Enhanced Meta File");
	private static final DataFlavor filesFlavor = DataFlavor.javaFileListFlavor;
	private static final DataFlavor pngFlavor = new DataFlavor("image/png", "PNG");
	/**
	 * Five MIME aliases for the same bitmap, all mapped to native DIB below, so a receiver asking
	 * for any alias finds the data.
	 */
	private static final DataFlavor bitmapFlavor = new DataFlavor("image/bmp", "DIB");
	private static final DataFlavor xbitmapFlavor = new DataFlavor("image/x-bmp", "DIB");
	private static final DataFlavor winbitmapFlavor = new DataFlavor("image/x-win-bmp", "DIB");
	private static final DataFlavor winbitmapFlavor2 = new DataFlavor("image/x-win-bitmap", "DIB");
	private static final DataFlavor msbitmapFlavor = new DataFlavor("image/x-ms-bmp", "DIB");
	
	/**
	 * Runs once at class load, before any instance reaches the clipboard; it adds native names to
	 * the default SystemFlavorMap so the system clipboard can export these flavors.
	 */
	static 
	{
		((SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(vectorFlavor, "ENHMETAFILE");
		((SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(pngFlavor, "PNG");
		((SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(bitmapFlavor, "DIB");
		((SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(xbitmapFlavor, "DIB");
		((SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(winbitmapFlavor, "DIB");
		((SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(winbitmapFlavor2, "DIB");
		((SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(msbitmapFlavor, "DIB");
	}
	
	private List<DataFlavor> flavors;
	
	private String repoUUID;//nodes are only handed out while the same repository is current
	
	/**
	 * Holds the vertices, then the edges, then the action as an Integer at the end; the reader
	 * separates them by type.
	 */
	private List nodes =Collections.synchronizedList(new ArrayList());
	
	private byte[] bitmapData;
	
	private byte[] pngData;
	
	private byte[] mVectorData;
	
	private List imageFiles;
	
	private BufferedImage image;
	
	public ModelSelectionTransferable(int aAction, List<MTCompleteVertex> aVertices, List<MTCompleteEdge> aEdges, 
			byte[] bitmap, byte[] png, byte[] aVector, File imageFile, BufferedImage image)
	{
		// Needs the store to be available when the copy is made; the UUID is compared again on
		// every model read.
		repoUUID =ExtensionFramework.getStore().getCurrentRepository().getUUID();
		
	    nodes.addAll(aVertices);
	    nodes.addAll(aEdges);
	    nodes.add(Integer.valueOf(aAction));
	    
	    mVectorData =aVector;
	    
	    // Gives a one-element list even when imageFile is null, but the file flavor is only
	    // offered when it isn't null.
	    imageFiles =Arrays.asList(imageFile);
	    
	    bitmapData =bitmap;
	    pngData =png;
	    
	    this.image =image;
	    
	    flavors =new ArrayList<DataFlavor>();
		
		// The model flavor needs at least one vertex; edges alone never make the selection
		// pasteable.
		if (!aVertices.isEmpty())
		{
			flavors.add(chartFlavor);
		}
		
		if (imageFile !=null) 
		{
			flavors.add(filesFlavor);
		}
		
		if (bitmap !=null)
		{
			flavors.add(bitmapFlavor);
			flavors.add(xbitmapFlavor);
			flavors.add(winbitmapFlavor);
			flavors.add(winbitmapFlavor2);
			flavors.add(msbitmapFlavor);
		}
		
		if (png !=null)
		{
			flavors.add(pngFlavor);
		}
		
		if (aVector !=null)
		{
			flavors.add(vectorFlavor);
		}
		
		// The plain image flavor is offered only on macOS and only when an image was given.
		if (Application.MAC_OS_X)
		{
		    if (image !=null)
		    {
				flavors.add(DataFlavor.imageFlavor);
		    }
		}
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors() 
	{
	    // Transferable treats array order as preference, so the model flavor, when present, comes
	    // first.
	    return flavors.toArray(new DataFlavor[0]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor df) 
	{
		for (DataFlavor f: flavors)
		{
			// DataFlavor.match compares MIME type and representation class, so a separately
			// created equal flavor also matches.
			if (df.match(f))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor df)
			throws UnsupportedFlavorException, IOException 
	{
	    // Rejecting unoffered flavors up front means the branches below only meet flavors whose
	    // data was supplied.
	    if (!isDataFlavorSupported(df)) 
	    {
	      throw new UnsupportedFlavorException(df);
	    }
	    
	    if (df.match(chartFlavor)) 
	    { 
	    	if (ExtensionFramework.getStore().getCurrentRepository().getUUID().equals(repoUUID))
	    	{
	    		// Returns the live shared list, not a copy.
	    		return nodes;
	    		
	    	}
	    	else 
	    	{
	    		// After a repository switch the old nodes are withheld, and the paste sees an
	    		// empty list.
	    		return new ArrayList();
	    	}
	    }
	    
	    if (df.match(filesFlavor))
	    {
	    	return imageFiles;
	    }
	    
	    if (df.match(bitmapFlavor) || df.match(xbitmapFlavor) || df.match(winbitmapFlavor) || df.match(winbitmapFlavor2) || df.match(msbitmapFlavor))
	    {
	    	if (bitmapData !=null) 
	    	{
	    		if (Application.WINDOWS)
	    		{
		    		// For example, a 1000-byte BMP becomes a 986-byte stream starting at offset 14
		    		// on Windows; other platforms get the whole file.
		    		return new ByteArrayInputStream(bitmapData, 14, bitmapData.length-14);//skip the 14 byte BMP file header, a DIB starts without it
	    		}
	    		else 
	    		{
		    		return new ByteArrayInputStream(bitmapData);
	    		}	    		
	   		} 
	    }
	    
	    if (df.match(pngFlavor)) 
	    {
	       return new ByteArrayInputStream(pngData);
	    }
	    
	    if (df.match(vectorFlavor)) 
	    {
		   return new ByteArrayInputStream(mVectorData);
		}
	    
	    if (df.match(DataFlavor.imageFlavor))
	    {
	    	return image;
	    }
	    
	    throw new UnsupportedFlavorException(df);
	}
}
