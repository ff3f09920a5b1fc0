/*
 * Lists the models the current object takes part in, one clickable label each, with the title and
 * icon taken from the model header; a click opens the model unless interaction has been disabled.
 * When the total count is larger than the number of items given, a link that loads the rest is
 * added at the end.
 */
package galvovan.gui.objectinfo;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;

public class ParticipatesTab extends ObjectInfoTab {

   private static final ResourceBundle langBundle
      = Babel.getInstance().getLanguageBundle();
   /**
    * Checked when a label is clicked, since labels built later by updateInfo would otherwise still
    * respond after disabling.
    */
   private boolean userInteractionEnabled = true;

   public ParticipatesTab(ObjectInfoModel model) {
      super(OrderedObjectTabType.TabType.Participates, model);
      setLayout(new VerticalLayout());
   }

   @Override
   public void disableUserInteraction() {
      userInteractionEnabled = false;
      // Only the labels present now get the default cursor; labels from a later updateInfo still
      // show the hand, but the flag makes them ignore clicks.
      for (Component c : getComponents()) {
         if (c instanceof JLabel) {
            ((JLabel) c).setCursor(Cursor.getDefaultCursor());
         }
      }
   }

   @Override
   public String getTitle() {
      return langBundle.getString("Participates_in");
   }

   @Override
   public Icon getIcon() {
      return new ImageIcon(URLS.createURL("icon:o16/element_selection.png"));
   }

   @Override
   public boolean isPreLoaded() {
      return false;
   }

   @Override
   public boolean updateInfo(Object data, int resultSize) {
      // Each update replaces all previous labels.
      removeAll();
      // data must be a List of MTModelHeader.
      List<MTModelHeader> modelList = (List<MTModelHeader>) data;
      //add labels to each of the objects (maybe we should use a jlist instead
      //if we have to add many labels...)
      for (final MTModelHeader model : modelList) {
         JLabel label = new JLabel(model.getTitle());
         label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         label.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
               if (userInteractionEnabled) {
                  Application.open(model);
               }
            }
         });
         label.setIcon(new _DrawableIcon(model.getType(), 16));
         add(label);
      }

      // resultSize is the total count; e.g. 20 headers with resultSize 35 add a link offering 15
      // more.
      if (resultSize > modelList.size()) {
         add(Box.createVerticalStrut(5));
         add(createMoreItemsLabel(modelList.size(), resultSize));
      }
      revalidate();
      // True only when at least one item was shown.
      return !modelList.isEmpty();
   }

}
