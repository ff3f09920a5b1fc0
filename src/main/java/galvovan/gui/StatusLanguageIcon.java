/*
 * Keeps a status-bar flag icon in step with the store's current language and opens a popup for
 * switching it. The constructor loads the flag from the current language's locale and registers
 * listeners on the store. These listeners recompute the icon or the clickable flag and fire "icon"
 * or "clickable" changes, which StatusBar applies to its label. The constructor also registers a
 * Ctrl+L shell action as a framework service. A click runs that action only in the modeling state,
 * and the popup is anchored at the component and location that setPopupUtil supplied. dispose
 * undoes the service registration and both store listeners.
 */
package galvovan.gui;

import galvovan.Application;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.osgi.ShellImpl;

// the icon used for showing/switching languages
public class StatusLanguageIcon implements StatusBar.StatusIcon
{
	// our state
	private final MTStore             store;
	private final ShellImpl            shell;
	private final PropertyChangeSupport pcs;
	private boolean clickable;
	private Icon               icon;
	private MTRepositoryStateListener repoListener;
	private MTLanguageListener langListener;
	private ShellAction       switchAction;
	private StatusBar.PopupUtil popupUtil;
	private ServiceRegistration serviceReg;

	public StatusLanguageIcon(MTStore store, ShellImpl shell)
	{
		this.store = store;
		this.shell = shell;

		pcs = new PropertyChangeSupport(this);

		icon = new ImageIcon(store.getCurrentLanguage().getLocale().getIconURL());
		// Clickable only with more than one language, since with one or none there is nothing to
		// switch to.
		clickable = store.getCurrentLanguages().size() > 1;

		store.addRepositoryStateListener(repoListener = new MTRepositoryStateListener()
		{
			public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace)
			{
			}

			public void workspaceOpened(MTWorkspaceHeader workspace)
			{
				// Reloads the flag on every workspace opening, so it shows the store's current
				// language at that point.
				updateIcon();
			}

			public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace)
			{
			}
		});

		store.addLanguageListener(langListener = new MTLanguageListener()
		{
			public void languageAdded(MTLanguage language)
			{
				updateClickable();
			}

			public void languageEdited(MTLanguage language)
			{
				// Only an edit to the current language can change the shown flag, so edits to
				// other languages are ignored.
				if (language.equals(store.getCurrentLanguage()))
					updateIcon();
			}

			public void languageRemoved(MTLanguage language)
			{
				updateClickable();
			}

			public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage)
			{
				updateIcon();
			}
		});

		switchAction = new ShellAction()
		{
			@Override
			public String getID()
			{
				return "set-current-language";
			}

			@Override
			public boolean isRunnable()
			{
				return shell.getState() == Shell.ShellState.MODELING;
			}

			@Override
			public void run()
			{
				// Does nothing with one language or fewer, which is the same rule that sets
				// clickable.
				if (store.getCurrentLanguages().size() > 1)
				{
					SwitchLanguagePopup popup = new SwitchLanguagePopup(Application.getMainFrame(), store);
					popup.show(popupUtil.getComponent(), popupUtil.getLocation().x, popupUtil.getLocation().y);
				}
			}

			@Override
			public void setEnabled(boolean enabled)
			{
			}

			@Override
			public void setSelected(boolean selected)
			{
			}

			@Override
			public KeyStroke getKeyStroke()
			{
				return KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK);
			}
		};
		// The returned registration is kept so that dispose can unregister the action.
		serviceReg = ExtensionFramework.registerService(ShellAction.class.getName(), switchAction, null);
	}

	public void dispose()
	{
		if (serviceReg != null) serviceReg.unregister();
		store.removeLanguageListener(langListener);
		store.removeRepositoryStateListener(repoListener);
	}

	@Override
	public void setPopupUtil(StatusBar.PopupUtil popupUtil)
	{
		this.popupUtil = popupUtil;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		pcs.addPropertyChangeListener(l);
	}

	@Override
	public void clicked()
	{
		// Clicks outside the modeling state are ignored.
		if (switchAction.isRunnable())
			switchAction.run();
	}

	@Override
	public Icon getIcon()
	{
		return icon;
	}

	@Override
	public boolean isClickable()
	{
		return clickable;
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		pcs.removePropertyChangeListener(l);
	}

	// updates the icon
	private void updateIcon()
	{
		Icon oldIcon = icon;
		// A fresh ImageIcon is never equal to the old one, so the change always fires and
		// StatusBar swaps the label's icon.
		icon = new ImageIcon(store.getCurrentLanguage().getLocale().getIconURL());
		pcs.firePropertyChange("icon", oldIcon, icon);
	}

	// updates the clickable state
	private void updateClickable()
	{
		boolean old = clickable;
		clickable = store.getCurrentLanguages().size() > 1;
		// Fires only on a real flip, for example from one to two languages, after which StatusBar
		// reattaches the hand cursor and click listener.
		if (old != clickable)
			pcs.firePropertyChange("clickable", old, clickable);
	}
}
