/*
 * Shows three logo images one after another, each centered on a white background, with the third
 * held twice as long. When the last one's time is up, update pushes a "stage" script with
 * arguments 0 and 1. When shown, the screen fetches all three images and restarts from the first,
 * and when hidden it releases them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LogoScreen extends Screen {
   private int timer;
   private int index;
   private int[] images = new int[]{Resources.LOGO_A, Resources.LOGO_B, Resources.LOGO_C};

   public LogoScreen(GameEngine engine) {
      super(engine);
   }

   @Override
   public final void update() {
      // The limit is fontHeight * 2 ticks for the first two images and fontHeight * 4 for index 2.
      // With fontHeight 12, the first image switches when timer reaches 25.
      if(this.timer > DeviceConfig.fontHeight * (this.index == 2?4:2)) {
         if(this.index < this.images.length - 1) {
            ++this.index;
            this.timer = 0;
         } else {
            // This runs on every update after the last image's time is up, since the timer is not
            // reset here.
            this.owner.pushScript(new String[]{"stage", String.valueOf(0), String.valueOf(1)}, false);
         }
      }

      ++this.timer;
   }

   @Override
   public final void draw(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
      TileSheet sheet = Resources.getTileSheet(this.images[this.index]);
      // A missing sheet only leaves the white background.
      if(sheet != null) {
         sheet.drawTile(graphics, (DeviceConfig.width - sheet.getTileWidth()) / 2, (DeviceConfig.height - sheet.getTileHeight()) / 2);
      }

   }

   @Override
   public final void onVisibilityChanged(boolean shown) {
      if(shown) {
         for(int i = 0; i < this.images.length; ++i) {
            // The results are discarded. The same ids are released with releaseTileSheet when the
            // screen is hidden.
            Resources.getTileSheet(this.images[i]);
         }

         this.index = 0;
         this.timer = 0;
      } else {
         for(int i = 0; i < this.images.length; ++i) {
            Resources.releaseTileSheet(this.images[i]);
         }

         System.gc();
      }

   }
}
