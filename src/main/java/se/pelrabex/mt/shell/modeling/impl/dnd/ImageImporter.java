/*
 * Lets a single image file dropped onto a vertex become that vertex's image. The file arrives
 * either as a Java file list or as text/uri-list text. importData turns either flavor into a file
 * list and accepts exactly one file. importImage then runs on a background thread, where it
 * decodes the file, shrinks it to fit 2000 by 2000 pixels, stores it as a new image in the current
 * repository and points the vertex's image URL at it. Every other target, and the call without a
 * target, is refused at once with a DropResult of false.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import galvovan.language.Babel;

import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.datatransfer.DropResult;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;

public class ImageImporter implements DropImport 
{	
	protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	/**
	 * Largest width or height, in pixels, kept as is; rescaleImage hands anything bigger to
	 * GraphicsUtil.fit.
	 */
	private static final int MAX_SIZE = 2000;
		
	/**
	 * Drop data in this flavor is a String of URI lines, parsed by importFilesFromURIList.
	 */
	private DataFlavor uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String", "text/uri-list");
	
	/**
	 * A single thread, so imports run one at a time in submission order and never on the caller's
	 * thread.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * The store is looked up when an image is imported, so that the importer can be registered
	 * before the store is there.
	 */
	public ImageImporter() 
	{
	}
	
	@Override
	public boolean canImport(DataFlavor df, MTCompleteModel target) 
	{	
		return false;
	}
	
	public boolean canImport(DataFlavor df, MTCompleteEdge target) 
	{	
		return false;
	}
	
	@Override
	public boolean canImport(DataFlavor df, MTCompleteVertex target) 
	{
		// Only vertices accept drops, and only in the two flavors that importData knows how to
		// turn into files.
		return df.equals(DataFlavor.javaFileListFlavor) || df.equals(uriListFlavor);
	}
	
	@Override
	public boolean canImport(DataFlavor df, MTCompleteSymbol target) 
	{
		return false;
	}
	
	public boolean canImportContextless(DataFlavor df) 
	{
		return false;
	}

	@Override
	public Future<Boolean> importData(Object data, DataFlavor df, MTCompleteVertex target)
	{
		List<File> files = null;

		if (df.equals(DataFlavor.javaFileListFlavor))
		{
			// Relies on the javaFileListFlavor contract that the data is a List of File.
			files = (List<File>) data;
		}
		else if (df.equals(uriListFlavor)) 
		{
			files = importFilesFromURIList((String)data);
		}

		// Zero files, several files or an unknown flavor (files still null) all end in an
		// immediate false result.
		if (files != null && files.size() == 1) 
		{
			return importImage(files.get(0), target);
		}
		else 
		{
			return new DropResult(false);
		}		
	}

	@Override
	public Future<Boolean> importData(Object data, DataFlavor df, MTCompleteModel target)
	{	
		return new DropResult(false);
	}
	
	public Future<Boolean> importData(Object data, DataFlavor df, MTCompleteEdge target)
	{	
		return new DropResult(false);
	}
	
	public Future<Boolean> importData(Object data, DataFlavor df)
	{	
		return new DropResult(false);
	}
	
	@Override
	public Future<Boolean> importData(Object data, DataFlavor df, MTCompleteSymbol target)
	{	
		return new DropResult(false);
	}
	
	public Future<Boolean> importImage(final File imageFile, final MTCompleteVertex target) 
	{
		return executor.submit(new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception 
			{
				try 
				{
					// ImageIO.read returns null when no installed reader understands the file,
					// which falls through to the final return false without a log entry.
					BufferedImage img = ImageIO.read(imageFile);	
					
					if (img != null) 
					{
						img = rescaleImage(img);
						
						// The store is fetched here rather than held, so it only has to exist once
						// a drop actually happens.
						MTStore store = ExtensionFramework.getStore();
						// The image gets a fresh random UUID; the vertex URL below uses the UUID
						// the image reports, mt:image/ followed by that UUID.
						final MTImage mtImage = store.getCurrentRepository().createImage(UUID.randomUUID().toString());
						mtImage.setName(getFileName(imageFile));
						mtImage.setImageData(img);
						// The image is saved before the vertex refers to it, so the URL never
						// points at an unsaved image.
						mtImage.save();	
						
						target.setImageURL(URLS.createURL("mt:image/" + mtImage.getUUID()));
						target.save();
						return true;
					}					
				}
				catch (Exception e) 
				{
					Logger.getLogger(ImageImporter.class.getName()).log(Level.WARNING, "Image not imported: " + imageFile, e);
					return false;
				}
				
				return false;
			}
		});
	}
	
	private String getFileName(File file)
	{
		// Strips the last extension only: "photo.big.png" gives "photo.big", "README" stays
		// "README" and ".png" gives an empty name.
		int idx = file.getName().lastIndexOf(".");
		return (idx < 0) ? file.getName() : file.getName().substring(0, idx);			
	}
	
	private BufferedImage rescaleImage(BufferedImage img) 
	{
		// An image of 2000 by 2000 passes unchanged, while 2001 by 10 goes to GraphicsUtil.fit
		// with a 2000 by 2000 bound.
		if (img.getWidth() <= MAX_SIZE && img.getHeight() <= MAX_SIZE) 
		{
			return img;
		}
		else 
		{
			return GraphicsUtil.fit(img, MAX_SIZE, MAX_SIZE);
		}
	}
	
	private List<File> importFilesFromURIList(String str) 
	{
		List<File> result = new ArrayList<File>();
		
	    // URI lines are separated by CRLF; a line that isn't a valid URI, or that File(URI)
	    // rejects (for example a non-file scheme), is logged and dropped, so the result can be
	    // shorter than the number of lines.
	    for (String s: str.split("\\r\\n"))
	    {
	        if (!s.isEmpty()) 
	        {
	            try 
	            {
	                URI uri = new URI(s);

	                File file =new File(uri);
	                result.add(file);
	            } 
	            catch (Exception ex) 
	            {
	            	Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
	            }
	        }
	    }
	    
	    return result;
	}
}
