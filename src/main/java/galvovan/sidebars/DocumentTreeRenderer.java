/*
 * Renders sidebar tree nodes. Plain strings show as text with no icon, and hierarchy and document
 * nodes show their name and icon through the inherited renderer. Any other value shows a localized
 * message. Non-leaf rows are read as hierarchies and leaf rows as documents, and each falls back
 * to a bundled folder or empty-document icon when the node supplies none. One JLabel field is
 * reused and returned for every row, so the String branch and the fallback branch clear the icon
 * left by an earlier row.
 */
package galvovan.sidebars;

import galvovan.language.Babel;

import java.awt.Component;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

public class DocumentTreeRenderer extends UITreeCellRenderer
{
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public Component getTreeCellRendererComponent(javax.swing.JTree tree,
	    java.lang.Object value, boolean sel, boolean expanded,
	    boolean leaf, int row, boolean hasFocus)
    {


	if(value instanceof String)
	{
	    renderer.setIcon(null);
	    renderer.setText((String) value);
	    return renderer;
	}
	else if(value instanceof DocumentHierarchy || value instanceof Document)
	{
	    try
	    {
		// The label from the parent renderer replaces the shared field here, so later String and
		// fallback rows are drawn on that label.
		renderer = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// The leaf flag decides the cast: a non-leaf row is treated as a DocumentHierarchy and a
		// leaf row as a Document.
		if(!leaf)
		{
		    renderer.setText(((DocumentHierarchy) value).getName());
		    ImageIcon icon;
		    icon = ((DocumentHierarchy) value).getIcon();
		    if(icon == null)
		    {
			renderer.setIcon(new ImageIcon(URLS.createURL("icon:o16/folder.png")));
		    }
		    else
		    {
			renderer.setIcon(icon);
		    }
		}
		else
		{
		    renderer.setText(((Document) value).getName());
		    ImageIcon icon;
		    icon = ((Document) value).getIcon();
		    if(icon == null)
		    {
			renderer.setIcon(new ImageIcon(URLS.createURL("icon:o16/document_empty.png")));
		    }
		    else
		    {
			renderer.setIcon(icon);
		    }
		}
	    }
	    catch(DocumentServiceException ex)
	    {
		// If reading the name or icon fails, the row is rendered again by the parent, shows the
		// fixed text Error, and the exception is logged at SEVERE.
		renderer = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		renderer.setText("Error");
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
	    }
	    return renderer;
	}
	// Reached only for values that are neither a String, a DocumentHierarchy nor a Document.
	renderer.setText(langBundle.getString("This_value_cannot_be_handled_by_this_tree."));
	renderer.setIcon(null);
	return renderer;
    }
    /**
     * Shared label returned for every row. It starts as a plain JLabel and is replaced by the
     * parent renderer's component once a hierarchy or document row is drawn.
     */
    javax.swing.JLabel renderer = new javax.swing.JLabel();
}
