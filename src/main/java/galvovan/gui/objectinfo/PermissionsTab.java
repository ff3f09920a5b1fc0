/*
 * Shows the read and write permissions of the model's current object for owner, group and
 * everyone, in a three-row grid of captions and values. The whole tab is clickable and opens the
 * shell editor on the object's permissions page. updateInfo ignores its arguments and reads the
 * current object straight from the model. Any object that is not a complete model or symbol,
 * including no object at all, shows N/A in all three rows.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;

public class PermissionsTab extends ObjectInfoTab {

   private static final ResourceBundle langBundle =
      Babel.getInstance().getLanguageBundle();
   /**
    * Value labels that update rewrites; the caption labels beside them never change.
    */
   private final JLabel owner;
   private final JLabel group;
   private final JLabel all;
   /**
    * Kept so that disableUserInteraction can remove exactly this listener.
    */
   private final MouseListener ml;

   public PermissionsTab(ObjectInfoModel model) {
      super(OrderedObjectTabType.TabType.Permissions, model);

      setLayout(new GridBagLayout());

      JLabel l;
      add(l = new JLabel(langBundle.getString("Owner:_")),
         new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
      // The value column gets weight 1.0 and fills horizontally, so it takes any extra width while
      // the captions keep their natural size.
      add(owner = new JLabel("N/A"),
         new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

      add(l = new JLabel(langBundle.getString("Group:_")),
         new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
      add(group = new JLabel("N/A"),
         new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

      add(l = new JLabel(langBundle.getString("All:_")),
         new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
      add(all = new JLabel("N/A"),
         new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));


      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(ml = new MouseAdapter() {

         @Override
         public void mouseReleased(MouseEvent e) {
            // With no current object a click does nothing.
            if (getModel().getCurrentObject() != null) {
               Shell shell = ExtensionFramework.getService(Shell.class);
               shell.edit(getModel().getCurrentObject(), 0, 0, "permissions");
            }
         }
      });
   }

   @Override
   public void disableUserInteraction() {
      setCursor(Cursor.getDefaultCursor());
      // Removing the listener stops clicks from opening the editor, and the cursor reset drops the
      // link look.
      removeMouseListener(ml);
   }

   @Override
   public boolean isPreLoaded() {
      // Asks to be preloaded; updateInfo needs nothing but the current object.
      return true;
   }

   /**
    * Maps the two flags to one of four localized texts: read and write, read only, write only, or
    * none.
    */
   private String perm(boolean read, boolean write) {
      if (read && write) {
         return langBundle.getString("Read_and_write");
      } else if (read) {
         return langBundle.getString("Read");
      } else if (write) {
         return langBundle.getString("Write");
      }
      return langBundle.getString("None");
   }

   @Override
   public String getTitle() {
      return langBundle.getString("Permissions");
   }

   @Override
   public Icon getIcon() {
      return new ImageIcon(URLS.createURL("icon:o16/lock_options.png"));
   }

   @Override
   public boolean updateInfo(Object data, int resultSize) {
      update(getModel().getCurrentObject());
      // Always reports content, even when every row shows N/A.
      return true;
   }

   private void update(MTDataObject object) {
      MTPermissions p = getPermissions(object);
      // With no permissions all three rows fall back to N/A, replacing any earlier values.
      if (p == null) {
         owner.setText("N/A");
         group.setText("N/A");
         all.setText("N/A");
         return;
      }
      owner.setText(perm(p.isOwnerRead(), p.isOwnerWrite()));
      group.setText(perm(p.isGroupRead(), p.isGroupWrite()));
      all.setText(perm(p.isAllRead(), p.isAllWrite()));
   }

   private MTPermissions getPermissions(MTDataObject currentObject) {
      // instanceof is false for null, so a missing current object also yields null.
      if (currentObject instanceof MTCompleteModel) {
         return ((MTCompleteModel) currentObject).getPermissions();
      } else if (currentObject instanceof MTCompleteSymbol) {
         return ((MTCompleteSymbol) currentObject).getPermissions();
      }
      return null;
   }
}
