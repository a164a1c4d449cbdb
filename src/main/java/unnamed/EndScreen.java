/*
 * A screen that fills the display black and centers either a game-over or a cleared message,
 * depending on whether the first player is dead. onVisibilityChanged releases the music each time
 * and, when shown, picks the result. After fontHeight * 2 update ticks, update pushes a "reset"
 * script to the engine.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndScreen extends Screen {
   private int result;
   private int ticks;

   public EndScreen(GameEngine engine) {
      super(engine);
   }

   @Override
   public final void update() {
      // ticks counts update calls. With fontHeight 12 the reset is pushed when ticks is 24, and
      // only once, since ticks keeps rising.
      if(this.result == 0 && this.ticks == DeviceConfig.fontHeight << 1) {
         this.owner.pushScript(new String[]{"reset"}, true);
      }

      if(this.result == 1 && this.ticks == DeviceConfig.fontHeight << 1) {
         this.owner.pushScript(new String[]{"reset"}, true);
      }

      ++this.ticks;
   }

   @Override
   public final void draw(Graphics graphics) {
      graphics.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
      graphics.setColor(0);
      graphics.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
      if(this.result == 0) {
         graphics.setColor(16777215);
         // x centers the measured string width, and y centers using wideCharWidth as the text
         // height.
         graphics.drawString("游戏结束", (DeviceConfig.width - RenderUtil.stringWidth("游戏结束")) / 2, (DeviceConfig.height - DeviceConfig.wideCharWidth) / 2, 0);
      }

      if(this.result == 1) {
         graphics.setColor(16777215);
         graphics.drawString("游戏通关", (DeviceConfig.width - RenderUtil.stringWidth("游戏通关")) / 2, (DeviceConfig.height - DeviceConfig.wideCharWidth) / 2, 0);
      }

   }

   @Override
   public final void onVisibilityChanged(boolean shown) {
      // Music is released both when the screen is shown and when it is hidden.
      MusicPlayer.release();
      if(shown) {
         // The hero is always element 0 of the engine's player list.
         Hero hero = (Hero)this.owner.players.elementAt(0);
         // A dead hero gives result 0, which shows the game-over text. Otherwise result 1 shows
         // the cleared text.
         if(hero.dead) {
            this.result = 0;
         }

         if(!hero.dead) {
            this.result = 1;
         }
      }

   }
}
