package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * One section of the object info panel. Subclasses fill it in from updateInfo.
 */
public abstract class ObjectInfoTab extends javax.swing.JComponent {
   private static final ResourceBundle langBundle = 
      Babel.getInstance().getLanguageBundle();
   private ObjectInfoModel model;
   private OrderedObjectTabType.TabType tabType;

   public ObjectInfoTab(OrderedObjectTabType.TabType tabType, ObjectInfoModel model) {
      this.tabType = tabType;
      this.model = model;
   }
   
   /**
    * No-op by default. Override to release resources.
    */
   public void dispose() {
   }

   public OrderedObjectTabType.TabType getTabType() {
      return tabType;
   }
   
   public ObjectInfoModel getModel() {
      return model;
   }
   
   public abstract String getTitle();
   
   public abstract Icon getIcon();

   /**
    * The type of data depends on the subclass, and resultSize is the total count, which may exceed
    * what data holds. The shown subclasses return whether the tab has something to show.
    */
   public abstract boolean updateInfo(Object data, int resultSize);
   
   /**
    * method called to disable user interactivity on this panel (called after
    * a window has been close and "dispose" is called but in cases where a 
    * request has linger we will not get any unwanted exceptions or behaviour
    * anyway therefore it will "silently" ignore any such requests on this
    * form.
    * <P>
    * Nothing is stored in this object with respect to the lifecycle and we
    * are therefore not required to do anything except make sure that no 
    * interaction leads to e.g. new application windows opened etc.
    */
   public abstract void disableUserInteraction();
   
   /**
    * overwrite to make dudemeister always preload certain forms
    * @return true if preload is wanted.
    */
   public abstract boolean isPreLoaded();
   
   /**
    * Creates a label for an object specifying that there are more items in db
    * which will be added to the view if you click "this"
    * @return created JLabel
    */
   protected JLabel createMoreItemsLabel(final int resultCount,
      final int totalCount) {

      // Example: totalCount 25 and resultCount 10 give 15 in the formatted text.
      int more = totalCount - resultCount;
      String text = String.format(langBundle.getString(
         "plus_x_more_results"), more);
      JLabel label = new JLabel(text);
      label.setForeground(Color.BLUE);
      label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      label.addMouseListener(new MouseAdapter() {

         @Override
         public void mousePressed(MouseEvent e) {
            //reload the whole tab so that the remaining items are shown.
            getModel().reloadTab(getTabType(), false);
         }
      });
      return label;
   }

}
