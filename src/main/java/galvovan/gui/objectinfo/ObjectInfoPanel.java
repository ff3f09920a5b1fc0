/*
 * Shows the information tabs for the model's current object as one vertical column, in the order
 * and selection given to reset. The constructor builds one decorated tab per fixed tab type and
 * records it in allTabs, but nothing is laid out until reset runs. reset fetches the repository's
 * attribute type headers on a background thread. Then, on the event thread, it lays out the chosen
 * tabs and expands the Descriptions slot into one description tab per header, drawn from a pool
 * kept across calls. dispose reaches every tab in allTabs, pooled description tabs included, while
 * disableUserInteraction reaches only the tabs currently laid out.
 */
package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.listtab.ListTab;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ObjectInfoPanel extends javax.swing.JComponent {

   private ObjectInfoModel model;
   private DecoratorTab titleTab;
   private DecoratorTab propertiesTab;
   private DecoratorTab permissionsTab;
   private DecoratorTab revisionTab;
   private DecoratorTab participatesTab;
   private DecoratorTab categoryTab;
   private DecoratorTab statusTab;
   private DecoratorTab responsibleForTab;
   private DecoratorTab relationsTab;
   private DecoratorTab documentsTab;
   private DecoratorTab listTab;
   /**
    * Every tab the panel owns, laid out or not; it is used only to dispose them, so the set's lack
    * of order does not matter. Description tabs are added and removed here as the pool grows and
    * shrinks.
    */
   private Collection<ObjectInfoTab> allTabs = new HashSet<>();
   /**
    * Pool of description tabs reused across resets; after a reset, position i shows the i-th
    * attribute type header that reset fetched.
    */
   private List<DecoratorTab> descriptionTabs = new ArrayList<>();

   public ObjectInfoPanel(ObjectInfoModel model) {
      this.model = model;
      setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
      setOpaque(false);
      setLayout(new VerticalLayout(10));
      // A one-pixel strut is the only child before the first reset; removeAll in reset drops it.
      add(Box.createHorizontalStrut(1));

      allTabs.add(titleTab=new DecoratorTab(new TitleTab(model)));
      allTabs.add(propertiesTab=new DecoratorTab(new PropertiesTab(model)));
      allTabs.add(permissionsTab=new DecoratorTab(new PermissionsTab(model)));
      allTabs.add(revisionTab=new DecoratorTab(new RevisionTab(model)));
      allTabs.add(participatesTab=new DecoratorTab(new ParticipatesTab(model)));
      allTabs.add(categoryTab=new DecoratorTab(new CategoryTab(model)));
      allTabs.add(statusTab=new DecoratorTab(new StatusTab(model)));
      allTabs.add(responsibleForTab=new DecoratorTab(new ResponsibleForDocTab(model)));
      allTabs.add(relationsTab=new DecoratorTab(new RelationshipsTab(model)));
      allTabs.add(documentsTab=new DecoratorTab(new DocumentsTab(model)));
      allTabs.add(listTab=new DecoratorTab(new ListTab(model)));
      // A small starting size; getPreferredSize below raises the height to fit the visible tabs.
      setPreferredSize(new java.awt.Dimension(10, 10));
   }

   public ObjectInfoModel getModel() {
      return model;
   }

   /**
    * visibleTabs gives the tabs to show, top to bottom; the call returns at once and the layout
    * changes later on the event thread.
    */
   public void reset(List<OrderedObjectTabType.TabType> visibleTabs) {

      try {
         //get all attributetypeheaders
         var sw = new SwingWorker<List<MTAttributeTypeHeader>, Object> () {
            @Override
            protected List<MTAttributeTypeHeader> doInBackground() throws Exception {
               // Runs off the event thread; the result reaches done through get, and an exception
               // thrown here arrives there wrapped in ExecutionException.
               return ExtensionFramework.getStore().getCurrentRepository().findAttributeTypeHeaders();
            }

            @Override
            protected void done() {
               try {
                  // get comes before removeAll, so if the fetch failed the catch blocks log it and
                  // the tabs already laid out stay as they were.
                  var types = get();
                  //we cannot assume that the tabs are sorted according
                  //to the order specified in the global settings so we
                  //instead loop this list and get the component for
                  //the type in the list
                  removeAll();
                  // Descriptions has no single component, so its position is remembered and filled
                  // in after the loop.
                  int descriptionsIndex = -1;
                  for(int i=0;i < visibleTabs.size();i++) {
                     var type = visibleTabs.get(i);
                     // getTab returns an Object because Descriptions maps to the pool list; every
                     // other type maps to a DecoratorTab, which is what lets the cast below hold.
                     var obj = getTab(type);
                     if(type == OrderedObjectTabType.TabType.Descriptions) {
                        descriptionsIndex = i;
                     } else {
                        add((DecoratorTab) obj);
                     }
                  }

                  // Example: for Title, Descriptions, Status the loop adds Title at 0 and Status
                  // at 1 and records 1, so the description tabs go in at 1, 2 and on, pushing
                  // Status after them. Without Descriptions the pool is left untouched.
                  if (descriptionsIndex >= 0) {
                     addDescriptionTabs(types, descriptionsIndex);
                  }
                  // The panel is shown already: the tabs taken off and put on are laid out anew.
                  revalidate();
                  repaint();
               } catch (InterruptedException ex) {
                  Logger.getLogger(ObjectInfoPanel.class.getName()).log(Level.SEVERE, null, ex);
               } catch (ExecutionException ex) {
                  Logger.getLogger(ObjectInfoPanel.class.getName()).log(Level.SEVERE, null, ex);
               }
            }
         };
         sw.execute();
      } catch (MTAccessException ex) {
         Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
      }
   }

   /**
    * Disposes every tab in allTabs, including those not laid out now.
    */
   public void dispose() {
      for (ObjectInfoTab tab : allTabs) {
         tab.dispose();
      }
   }

   /**
    * Only components laid out now are reached; tabs the panel owns but did not show in the last
    * reset are skipped.
    */
   public void disableUserInteraction() {
      for (Component c : getComponents()) {
         if(c instanceof ObjectInfoTab) {
            var tab = (ObjectInfoTab) c;
            tab.disableUserInteraction();
         }
      }
   }

   @Override
   public Dimension getPreferredSize() {
      Dimension dim = super.getPreferredSize();
      //ensure that a column of this object is as tall as it needs
      //to be.
      int height = 10; //border
      for (Component c : getComponents()) {
         if(c.isVisible()) {
            // Each visible child counts with a 10-pixel gap, the same as the VerticalLayout gap;
            // e.g. children 40 and 60 high give 10 + 50 + 70 = 130.
            height += c.getPreferredSize().height + 10;
         }
      }
      // Never smaller than the size the layout itself asks for.
      dim.height = Math.max(height, dim.height);
      return dim;
   }

   @Override
   protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      // With no current object, a localized placeholder is drawn in the default label font,
      // centred horizontally with its baseline at half the height.
      if (model.getCurrentObject() == null) {
         g.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT);
         g.setFont(new JLabel().getFont());
         FontMetrics fm = g.getFontMetrics();
         String text = Babel.getInstance().getLanguageBundle().getString("ObjectInfoPanel.noSelection");
         int x = (getWidth() - fm.stringWidth(text)) / 2;
         int y = getHeight() / 2;
         g.drawString(text, x, y);
      }
   }

   /**
    * Resizes the pool to one tab per header, gives each tab its header and inserts the tabs as
    * consecutive children starting at firstIndex.
    */
   private void addDescriptionTabs(List<MTAttributeTypeHeader> descriptionTypes, int firstIndex) {
      //remove tabs, if needed
      while (descriptionTabs.size() > descriptionTypes.size()) {
         // Surplus tabs are taken from the front, disposed, dropped from allTabs and detached from
         // the model's listeners; e.g. with 5 pooled tabs and 3 headers, the first two go.
         var tab = descriptionTabs.remove(0);
         tab.dispose();
         allTabs.remove(tab);
         getModel().removeObjectInfoListener(tab);
      }

      //add new tabs if required
      while (descriptionTabs.size() < descriptionTypes.size()) {
         var tab = new DecoratorTab(new DescriptionTab(model));
         // New tabs start hidden.
         tab.setVisible(false);
         descriptionTabs.add(tab);
         allTabs.add(tab);
      }

      //update all the tabs to the current types
      for (int i = 0; i < descriptionTypes.size(); i++) {
         ((DescriptionTab) descriptionTabs.get(i).getDelegate()).setDescriptionType(descriptionTypes.get(i));
         // firstIndex + i keeps the description tabs together and in header order.
         add(descriptionTabs.get(i), firstIndex+i);
      }
   }

   /**
    * Maps a type to the field holding its tab; Descriptions yields the pool list instead, and a
    * type not listed yields null.
    */
   private Object getTab(OrderedObjectTabType.TabType type) {
      switch (type) {
         case Category:
            return categoryTab;
         case Descriptions:
            return descriptionTabs;
         case Documents:
            return documentsTab;
         case Participates:
            return participatesTab;
         case Permissions:
            return permissionsTab;
         case Properties:
            return propertiesTab;
         case Relationships:
            return relationsTab;
         case ResponsibleFor:
            return responsibleForTab;
         case Revision:
            return revisionTab;
         case Status:
            return statusTab;
         case Title:
            return titleTab;
         case Lists:
            return listTab;
      }
      return null;
   }

}
