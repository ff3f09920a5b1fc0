/*
 * Holds one entry of the tab settings: a tab type with its visibility flag and order position,
 * where each type carries the resource key for its display name.
 */
package galvovan.gui.objectinfo;

public class OrderedObjectTabType {

   /**
    * The fixed set of tab kinds; the key from getResourceBundleKey is looked up in the language
    * bundle to show the tab's name.
    */
   public enum TabType {

      Title("InfoPanel.title"),
      Category("InfoPanel.category"),
      Documents("InfoPanel.documents"),
      Relationships("InfoPanel.relations"),
      Participates("InfoPanel.participatesIn"),
      Permissions("InfoPanel.permissions"),
      Properties("InfoPanel.properties"),
      Revision("InfoPanel.revision"),
      Status("InfoPanel.status"),
      ResponsibleFor("InfoPanel.responsibleFor"),
      Descriptions("InfoPanel.descriptions"),
      Lists("InfoPanel.customRelations");

      private String name;

      TabType(String name) {
         this.name = name;
      }

      public String getResourceBundleKey() {
         return name;
      }
   };
   private boolean visible;
   /**
    * Position of the tab; ObjectInfoSettings sets it to the new row index when a row is moved.
    */
   private int order;
   private TabType type;

   public OrderedObjectTabType(TabType type,
      boolean visible, int order) {
      this.visible = visible;
      this.order = order;
      this.type = type;
   }

   public int getOrder() {
      return order;
   }

   public TabType getType() {
      return type;
   }

   public boolean isVisible() {
      return visible;
   }

   public void setOrder(int order) {
      this.order = order;
   }

   public void setType(TabType type) {
      this.type = type;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

}
