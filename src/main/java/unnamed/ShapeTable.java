/*
 * Builds, for a named shape type, a Hashtable of eight five-short entries, one for each facing 0
 * to 3 and state 0 or 1. Each entry is keyed by a Handle whose id is facing * 100 + state, the
 * same id Actor.resetFrame stores in shapeKey. The last three shorts depend on the type name. A
 * type not listed leaves the table empty.
 */
package unnamed;

import java.util.Hashtable;

public final class ShapeTable {
   /**
    * Each value is a short[5]: facing, state, then three values that depend on the type.
    */
   public Hashtable shapes = new Hashtable();
   public String shapeType;

   public ShapeTable(String shapeType) {
      this.shapeType = shapeType;
      // "1*1*1" and "1*1*2" differ only in the third value, 1 or 2.
      if(shapeType.equals("1*1*1")) {
         this.add(new short[]{0, 0, 1, 0, 0});
         this.add(new short[]{1, 0, 1, 0, 0});
         this.add(new short[]{2, 0, 1, 0, 0});
         this.add(new short[]{3, 0, 1, 0, 0});
         this.add(new short[]{0, 1, 1, 0, 0});
         this.add(new short[]{1, 1, 1, 0, 0});
         this.add(new short[]{2, 1, 1, 0, 0});
         this.add(new short[]{3, 1, 1, 0, 0});
      } else if(shapeType.equals("1*1*2")) {
         this.add(new short[]{0, 0, 2, 0, 0});
         this.add(new short[]{1, 0, 2, 0, 0});
         this.add(new short[]{2, 0, 2, 0, 0});
         this.add(new short[]{3, 0, 2, 0, 0});
         this.add(new short[]{0, 1, 2, 0, 0});
         this.add(new short[]{1, 1, 2, 0, 0});
         this.add(new short[]{2, 1, 2, 0, 0});
         this.add(new short[]{3, 1, 2, 0, 0});
      } else if(shapeType.equals("4*1*1")) {
         this.add(new short[]{0, 0, 1, 0, 0});
         this.add(new short[]{1, 0, 1, 1, 0});
         this.add(new short[]{2, 0, 1, 2, 0});
         this.add(new short[]{3, 0, 1, 3, 0});
         this.add(new short[]{0, 1, 1, 0, 0});
         this.add(new short[]{1, 1, 1, 1, 0});
         this.add(new short[]{2, 1, 1, 2, 0});
         this.add(new short[]{3, 1, 1, 3, 0});
      } else if(shapeType.equals("4*2*2")) {
         this.add(new short[]{0, 0, 2, 0, 0});
         this.add(new short[]{1, 0, 2, 2, 0});
         this.add(new short[]{2, 0, 2, 4, 0});
         this.add(new short[]{3, 0, 2, 6, 0});
         this.add(new short[]{0, 1, 2, 0, 0});
         this.add(new short[]{1, 1, 2, 2, 0});
         this.add(new short[]{2, 1, 2, 4, 0});
         this.add(new short[]{3, 1, 2, 6, 0});
      } else if(shapeType.equals("4*2*3")) {
         // State 0 has third value 1 with fourth values 1, 4, 7, 10. State 1 has third value 3,
         // fourth values 0, 3, 6, 9 and fifth value 1.
         this.add(new short[]{0, 0, 1, 1, 0});
         this.add(new short[]{1, 0, 1, 4, 0});
         this.add(new short[]{2, 0, 1, 7, 0});
         this.add(new short[]{3, 0, 1, 10, 0});
         this.add(new short[]{0, 1, 3, 0, 1});
         this.add(new short[]{1, 1, 3, 3, 1});
         this.add(new short[]{2, 1, 3, 6, 1});
         this.add(new short[]{3, 1, 3, 9, 1});
      } else if(shapeType.equals("1*2*3")) {
         // Every facing shares one entry shape. Only the state changes the third value, from 1 to
         // 3.
         this.add(new short[]{0, 0, 1, 1, 0});
         this.add(new short[]{1, 0, 1, 1, 0});
         this.add(new short[]{2, 0, 1, 1, 0});
         this.add(new short[]{3, 0, 1, 1, 0});
         this.add(new short[]{0, 1, 3, 0, 0});
         this.add(new short[]{1, 1, 3, 0, 0});
         this.add(new short[]{2, 1, 3, 0, 0});
         this.add(new short[]{3, 1, 3, 0, 0});
      } else if(shapeType.equals("1*1*3")) {
         this.add(new short[]{0, 0, 3, 0, 0});
         this.add(new short[]{1, 0, 3, 0, 0});
         this.add(new short[]{2, 0, 3, 0, 0});
         this.add(new short[]{3, 0, 3, 0, 0});
         // The fifth value is 1 only for state 1 here, as in "4*2*3" and "2*2*3".
         this.add(new short[]{0, 1, 3, 0, 1});
         this.add(new short[]{1, 1, 3, 0, 1});
         this.add(new short[]{2, 1, 3, 0, 1});
         this.add(new short[]{3, 1, 3, 0, 1});
      } else if(shapeType.equals("2*2*3")) {
         // Facings 0 and 1 share a fourth value, and so do facings 2 and 3.
         this.add(new short[]{0, 0, 1, 1, 0});
         this.add(new short[]{1, 0, 1, 1, 0});
         this.add(new short[]{2, 0, 1, 4, 0});
         this.add(new short[]{3, 0, 1, 4, 0});
         this.add(new short[]{0, 1, 3, 0, 1});
         this.add(new short[]{1, 1, 3, 0, 1});
         this.add(new short[]{2, 1, 3, 3, 1});
         this.add(new short[]{3, 1, 3, 3, 1});
      }

   }

   // Keyed by facing * 100 + state.
   private void add(short[] shape) {
      // The entry {2, 1, ...} gets key 201. A later entry with an equal key replaces the earlier
      // one through put.
      Handle key = new Handle(shape[0] * 100 + shape[1]);
      this.shapes.put(key, shape);
   }
}
