package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputState {
   /**
    * One flag per logical key slot, 0 to 11.
    */
   private static boolean[] keysDown = new boolean[12];
   private static Image touchImage = null;
   private static boolean touchImageOk = true;

   public static byte firstPressedKey() {
      // Returns the lowest held slot, or -1 when none is held.
      for(byte key = 0; key < keysDown.length; ++key) {
         if(keysDown[key]) {
            return key;
         }
      }

      return -1;
   }

   public static void onPointer(int x, int y, boolean pressed) {
      if(DeviceConfig.touchEnabled) {
         // Entries are groups of five: x, y, width, height, key code.
         short[] areas = DeviceConfig.touchAreas;
         // The first area containing the point wins. A key code of 0 means no area matched, and
         // nothing is sent.
         int length = areas.length;
         short keyCode = 0;

         for(int i = 0; i < length; i += 5) {
            if(GameStorage.isInside(x, y, areas[i], areas[i + 1], areas[i + 2], areas[i + 3])) {
               keyCode = areas[i + 4];
               break;
            }
         }

         if(keyCode != 0) {
            onKey(pressed, keyCode);
         }

      }
   }

   public static void drawTouchOverlay(Graphics graphics) {
      if(DeviceConfig.touchOverlayShown && touchImageOk) {
         // After one failed load touchImageOk stays false, so the load is never retried.
         if(touchImage == null && touchImageOk) {
            try {
               touchImage = Image.createImage("/touch.png");
            } catch (Exception e) {
               touchImageOk = false;
               return;
            }
         }

         graphics.drawImage(touchImage, DeviceConfig.touchOverlayX, DeviceConfig.touchOverlayY, 0);
      }
   }

   public static void onKey(boolean pressed, int keyCode) {
      int slot = -1;
      // Checks run in this order, so a code listed in several keyTable rows maps to the first slot
      // reached. Slots 2 to 5 and 8 to 10 each come from one row, and slots 2 to 5 also come from
      // a DeviceConfig code.
      if(!containsKey(2, keyCode) && keyCode != DeviceConfig.upKey) {
         if(keyCode != DeviceConfig.downKey && !containsKey(8, keyCode)) {
            if(keyCode != DeviceConfig.leftKey && !containsKey(4, keyCode)) {
               if(keyCode != DeviceConfig.rightKey && !containsKey(6, keyCode)) {
                  if(keyCode != DeviceConfig.confirmKey && !containsKey(DeviceConfig.confirmRow, keyCode) && !containsKey(5, keyCode) && keyCode != DeviceConfig.fireKey) {
                     if(keyCode != DeviceConfig.backKey && !containsKey(DeviceConfig.backRow, keyCode)) {
                        if(containsKey(7, keyCode)) {
                           slot = 8;
                        } else if(containsKey(9, keyCode)) {
                           slot = 9;
                        } else if(containsKey(0, keyCode)) {
                           slot = 10;
                        }
                     } else {
                        if(keyCode == DeviceConfig.backKey) {
                           // backKey sets slot 1 as well as slot 7, and confirmKey likewise
                           // sets slot 0 as well as slot 6.
                           keysDown[1] = pressed;
                        }

                        slot = 7;
                     }
                  } else {
                     if(keyCode == DeviceConfig.confirmKey) {
                        keysDown[0] = pressed;
                     }

                     slot = 6;
                  }
               } else {
                  slot = 5;
               }
            } else {
               slot = 4;
            }
         } else {
            slot = 3;
         }
      } else {
         slot = 2;
      }

      // Unmapped key codes leave every slot unchanged.
      if(slot >= 0) {
         keysDown[slot] = pressed;
      }

   }

   public static boolean isKeyDown(int slot) {
      // There is no bounds check, so slot must be 0 to 11.
      return keysDown[slot];
   }

   private static boolean containsKey(int row, int keyCode) {
      for(int i = 0; i < DeviceConfig.codesPerRow; ++i) {
         // keyTable is row-major with codesPerRow codes per row. With 3 codes per row, row 2 is
         // entries 6 to 8.
         if(keyCode == DeviceConfig.keyTable[row * DeviceConfig.codesPerRow + i]) {
            return true;
         }
      }

      return false;
   }

   public static void clearKeys() {
      for(int i = 0; i < 12; ++i) {
         keysDown[i] = false;
      }

   }
}
