/*
 * Adapts a Sidebar, or a loose title, icons and component, into a navigation-bar panel. The
 * content fills the center, and a NavigationContentHeader built from the title, icon and settings
 * sits at the top. Each wrapper gets an ID from SidebarIDGenerator, taken from the sidebar in one
 * constructor and from the title in the other. Equality and hashing use only that ID, so two
 * wrappers with the same ID count as the same panel. dispose is passed on to the wrapped sidebar
 * when there is one.
 */
package galvovan.sidebars;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.ui.navibar.UINaviPanel;

public class NaviWrapper extends javax.swing.JPanel implements UINaviPanel
{
    private String title;
    private Icon small;
    private Icon large;
    private JComponent content;
    /**
     * Set only by the Sidebar constructor and null for the other two.
     */
    private Sidebar wrapped;
    private String id;

    /** Creates new form NaviWrapper */
    public NaviWrapper()
    {
	// Leaves the title, icons, content and id null.
	initComponents();
    }

    public NaviWrapper(Sidebar sidebar)
    {
	initComponents();
	title = sidebar.getTitle();
	large = sidebar.getIcon();
	small = sidebar.getSmallIcon();
	content = sidebar.getContent();
	wrapped = sidebar;
	// Relies on the BorderLayout set in initComponents for the CENTER and PAGE_START regions.
	add(content, BorderLayout.CENTER);
	add(new NavigationContentHeader(title, sidebar.getIcon(), sidebar.getSettings()), BorderLayout.PAGE_START);
	id = SidebarIDGenerator.getID(sidebar);
    }

    public NaviWrapper(String title, Icon small, Icon large, JComponent content, SidebarSettings settings)
    {
	initComponents();
	this.title = title;
	this.small = small;
	this.large = large;
	this.content = content;
	add(content, BorderLayout.CENTER);
	add(new NavigationContentHeader(title, large, settings), BorderLayout.PAGE_START);
	id = SidebarIDGenerator.getID(title);
    }

    @Override
    public String getTitle()
    {
	return title;
    }

    public Icon getIcon()
    {
	return large;
    }

    @Override
    public Icon getSmallIcon()
    {
	return small;
    }

    public JComponent getContent()
    {
	// Returns the wrapper itself, header included, rather than the wrapped content.
	return this;
    }

    public void dispose()
    {
	if(wrapped != null)
	{
	    wrapped.dispose();
	}
    }

    public String getID()
    {
	return id;
    }

    /**
     * Returns the wrapped Sidebar.
     *
     * @return can be <code>null</code>
     */
    public Sidebar getSidebar()
    {
	return wrapped;
    }

    @Override
    public boolean equals(Object obj)
    {
	if(obj instanceof NaviWrapper)
	{
	    return ((NaviWrapper) obj).id.equals(id);
	}
	return false;
    }

    @Override
    public int hashCode()
    {
	int hash = 3;
	// Mixes in only id, matching equals; a null id hashes as 0.
	hash = 13 * hash + (this.id != null ? this.id.hashCode() : 0);
	return hash;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {

	setLayout(new java.awt.BorderLayout());
    }
}
