/*
 * Shows one document service's hierarchy as a tree in a sidebar panel, and uses the service's name
 * and its 16- and 24-pixel icons as the sidebar's title and icons. The constructor first builds
 * the scroll pane and tree. Only when a preloaded hierarchy is given does it install the tree
 * model, the renderer, drag support and a double-click handler that passes a Document to the shell
 * for editing. Without a hierarchy the tree is hidden.
 */
package galvovan.sidebars;

import galvovan.language.Babel;
import galvovan.sidebars.dnd.DocumentExtensionTransferHandler;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.ui.tree.UIThreadedTree;

public class DocumentExtensionSidebar extends JPanel implements Sidebar
{
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * May be null, in which case the constructor leaves the tree hidden and without a model.
     */
    private final DocumentHierarchy hierarchy;
    private final String serviceName;
    private final DocumentService service;
    private JTree docTree;
    private JScrollPane jScrollPane1;

    public DocumentExtensionSidebar(DocumentService service, DocumentHierarchy preLoadedHierarchy)
    {
	// Must run first, because the steps below configure docTree, which initComponents creates.
	initComponents();
	this.hierarchy = preLoadedHierarchy;
	// service is dereferenced here, so a null service throws before any other field is set.
	this.serviceName = service.getServiceName();

	if(preLoadedHierarchy != null)
	{
	    docTree.setModel(new DocumentTreeModel(hierarchy));
	    docTree.setCellRenderer(new DocumentTreeRenderer());
	    docTree.setDragEnabled(true);
	    // The transfer handler gets the service name and its 16-pixel icon, the same values that
	    // getTitle and getSmallIcon return.
	    docTree.setTransferHandler(new DocumentExtensionTransferHandler(docTree, serviceName, service.getIcon(16)));
	    // A double-clicked document is opened by the editor that supports it.
	    docTree.addMouseListener(new MouseAdapter()
	    {
		@Override
		public void mouseClicked(MouseEvent e)
		{
		    TreePath path = docTree.getPathForLocation(e.getX(), e.getY());
		    // Acts only on a double click on a row whose last node is a Document. A click on empty
		    // space gives a null path, and clicks on hierarchy nodes are ignored.
		    if(e.getClickCount() == 2 && path != null && path.getLastPathComponent() instanceof Document)
		    {
			// The shell is looked up again on every double click, and the second argument is
			// passed as null.
			ExtensionFramework.getService(Shell.class).edit(path.getLastPathComponent(), null);
		    }
		}
	    });
	}
	else
	{
	    docTree.setVisible(false);
	}

	// Assigned only after the tree is set up; the mouse listener above does not read this field.
	this.service = service;


    }

    public DocumentService getDocumentService()
    {
	return service;
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {

	jScrollPane1 = new JScrollPane();
	// Created here so that both constructor branches have a tree to configure or hide.
	docTree = new UIThreadedTree();

	jScrollPane1.setViewportView(docTree);

	GroupLayout layout = new GroupLayout(this);
	this.setLayout(layout);
	// Both groups place the scroll pane between container gaps, with a preferred size of 254 by
	// 313 and no maximum, so it grows with the panel.
	layout.setHorizontalGroup(
		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
		.addContainerGap()
		.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
		.addContainerGap())
		);
	layout.setVerticalGroup(
		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
		.addContainerGap()
		.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 313, Short.MAX_VALUE)
		.addContainerGap())
		);

    }

    @Override
    public String getTitle()
    {
	return serviceName;
    }

    @Override
    public Icon getSmallIcon()
    {
	return service.getIcon(16);
    }

    @Override
    public Icon getIcon()
    {
	return service.getIcon(24);
    }

    @Override
    public JPanel getContent()
    {
	return this;
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public SidebarSettings getSettings()
    {
	// No settings are offered; callers receive null.
	return null;
    }
}
