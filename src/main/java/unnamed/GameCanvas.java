/*
 * A full-screen canvas that exists only once and runs the game loop on its own thread. A state
 * byte picks the behavior: 0 updates and paints GameEngine, 1 draws loading text, and 2 draws the
 * pause text until input slot 6 resumes. The constructor loads resources, game config and the
 * stored volume and connection settings, then starts the thread. paint can draw into an offscreen
 * buffer and pixel-double it onto the screen. hideNotify and showNotify pause and resume play, and
 * saveConfig stops the loop, after which the thread destroys the MIDlet.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static GameCanvas instance = null;
   /**
    * The player volume is volumeStep * 40, so the default 2 gives 80.
    */
   public static int volumeStep = 2;
   public static boolean connectionFlag = true;
   private GameEngine engine;
   private int frameCounter;
   private Image buffer;
   private int[] pixels;
   private int[] scaledPixels;
   private Graphics bufferGraphics;
   private Graphics targetGraphics;
   private boolean paused = false;
   /**
    * -1 matches no case in paint or run, so nothing is drawn or updated until the constructor sets
    * 0.
    */
   private byte state = -1;
   /**
    * Frames per second. run derives its frame budget as 1000 / frameRate milliseconds.
    */
   private int frameRate = 1;
   private GameMIDlet midlet;
   private boolean running;
   public static boolean debugMode;
   private TileSheet overlay;

   public GameCanvas(GameMIDlet midlet) {
      // A second construction throws, which keeps instance unique.
      if(instance != null) {
         throw new RuntimeException();
      } else {
         instance = this;
         this.midlet = midlet;
         this.setFullScreenMode(true);
         this.running = true;
         Resources.init();
         GameConfig.load();
         PaymentHelper.init(midlet);
         // Record layout: byte 0 is the volume step, and byte 1 is the connection flag, where any
         // nonzero value means true. saveConfig writes the same layout.
         byte[] config = GameStorage.readRecord("config");
         if(config != null) {
            volumeStep = config[0];
            connectionFlag = config[1] != 0;
         }

         MusicPlayer.setVolume(volumeStep * 40);
         GameStorage.tryLoadClass();
         // State 0 is set before the thread starts, so its first pass creates the engine.
         this.state = 0;
         this.frameRate = DeviceConfig.fontHeight;
         (new Thread(this)).start();
         if(DeviceConfig.soundEnabled) {
            // The overlay is loaded only when soundEnabled is set, and paint reads it under the
            // same condition.
            this.overlay = Resources.getTileSheet(DeviceConfig.overlayId + 6000);
         }

      }
   }

   public final void releaseScreen() {
      Resources.releaseAll();
      // With engine null, the next state-0 pass of run builds a fresh GameEngine.
      this.engine = null;
      System.gc();
   }

   public final void setState(byte newState) {
      this.state = newState;
      this.repaint();
      // serviceRepaints waits for the pending paint, so the new state is on screen before this
      // returns.
      this.serviceRepaints();
   }

   public final void saveConfig() {
      // Clearing running ends the run loop after its current frame, and the thread then destroys
      // the MIDlet.
      this.running = false;
      byte[] config = new byte[]{(byte)volumeStep, (byte)(connectionFlag?1:0)};
      GameStorage.writeRecord(config, "config", true);
   }

   public final void hideNotify() {
      // paused stops run from updating and stops key and pointer input from being recorded. State
      // 2 draws the pause screen.
      this.paused = true;
      InputState.clearKeys();
      MusicPlayer.stop();
      this.setState((byte)2);
   }

   public final void keyPressed(int keyCode) {
      if(!this.paused) {
         InputState.onKey(true, keyCode);
      }

   }

   public final void keyReleased(int keyCode) {
      if(!this.paused) {
         InputState.onKey(false, keyCode);
      }

   }

   protected final void paint(Graphics target) {
      Graphics graphics = target;
      target.setFont(DeviceConfig.font);
      // The buffers are allocated on first use. scaledPixels holds four output pixels per source
      // pixel, for example 176 by 208 source gives 352 by 416.
      if(DeviceConfig.scaledOutput) {
         if(this.buffer == null) {
            this.buffer = Image.createImage(DeviceConfig.width, DeviceConfig.height);
            this.pixels = new int[DeviceConfig.width * DeviceConfig.height];
            this.scaledPixels = new int[(DeviceConfig.width << 1) * DeviceConfig.height << 1];
            this.bufferGraphics = this.buffer.getGraphics();
         }

         this.bufferGraphics.setFont(DeviceConfig.font);
         this.targetGraphics = target;
         // The screens draw into the offscreen image, and the real target is kept for the final
         // blit.
         graphics = this.bufferGraphics;
      } else if(DeviceConfig.debugMode) {
         RenderUtil.beginViewport(target);
      }

      switch(this.state) {
      case 0:
         if(this.engine != null) {
            this.engine.paint(graphics);
         }
         break;
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
         graphics.setColor(16777215);
         // The loading text is right-aligned: three wide characters plus a 10-pixel margin from
         // the right edge.
         graphics.drawString("读取中", DeviceConfig.width - DeviceConfig.wideCharWidth * 3 - 10, DeviceConfig.height - DeviceConfig.lineHeight + DeviceConfig.textOffsetY - 3, 0);
         break;
      case 2:
         graphics.setColor(0);
         graphics.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
         graphics.setColor(RenderUtil.textColor);
         // Two text lines are centered vertically: the paused line, then the resume line one
         // lineHeight below.
         int messageY = (DeviceConfig.height - 2 * DeviceConfig.lineHeight) / 2 + DeviceConfig.textOffsetY;
         int messageWidth = RenderUtil.stringWidth(Resources.getText(Resources.TEXT_RESUME));
         if(this.engine != null) {
            // The first line is centered as if it were four wide characters wide, and the second
            // by its measured width.
            RenderUtil.drawText(Resources.getText(Resources.TEXT_PAUSED), 0, 0, 1, graphics, (DeviceConfig.width - (DeviceConfig.wideCharWidth << 2)) / 2, messageY, DeviceConfig.customColors);
            RenderUtil.drawText(Resources.getText(Resources.TEXT_RESUME), 0, 0, 1, graphics, (DeviceConfig.width - messageWidth) / 2, messageY + DeviceConfig.lineHeight, DeviceConfig.customColors);
         }
         break;
      default:
         break;
      }

      if(DeviceConfig.scaledOutput) {
         // The buffer is copied row-major into pixels, width entries per row.
         this.buffer.getRGB(this.pixels, 0, DeviceConfig.width, 0, 0, DeviceConfig.width, DeviceConfig.height);
         int rowStart = 0;
         int source = 0;

         // Each source pixel is written twice into two consecutive output rows.
         for(int row = 0; row < DeviceConfig.height; ++row) {
            int upper = rowStart;
            // lower starts one output row below upper. With scale 2 and width 176, that is 352
            // entries later.
            int lower = rowStart + DeviceConfig.width * DeviceConfig.scale;

            for(int column = 0; column < DeviceConfig.width; ++column) {
               int pixel = this.pixels[source + column];
               this.scaledPixels[upper++] = pixel;
               this.scaledPixels[upper++] = pixel;
               this.scaledPixels[lower++] = pixel;
               this.scaledPixels[lower++] = pixel;
            }

            // Each source row fills two output rows, so with width 176 and scale 2, rowStart
            // advances 704.
            rowStart += DeviceConfig.width * DeviceConfig.scale << 1;
            source += DeviceConfig.width;
         }

         // The origin moves to the left and top offsets, so the scaled image is placed inside the
         // screen.
         this.targetGraphics.translate(DeviceConfig.left, DeviceConfig.top);
         this.targetGraphics.drawRGB(this.scaledPixels, 0, DeviceConfig.width * DeviceConfig.scale, 0, 0, DeviceConfig.width * DeviceConfig.scale, DeviceConfig.height * DeviceConfig.scale, false);
         graphics = this.targetGraphics;
      }

      RenderUtil.endViewport(graphics);
      InputState.drawTouchOverlay(graphics);
      if(DeviceConfig.soundEnabled) {
         this.overlay.drawTileIndexed(graphics, 0, 0, 0);
         this.overlay.drawTileIndexed(graphics, 1, 0, DeviceConfig.canvasHeight - this.overlay.getTileHeight());
      }

      ++this.frameCounter;
      // Both paint and run advance frameCounter. With frameRate 20 and animationDelay 5, a
      // collection runs when it reaches 100.
      if(this.frameCounter == this.frameRate * DeviceConfig.animationDelay) {
         this.frameCounter = 0;
         System.gc();
      }

   }

   protected final void pointerPressed(int x, int y) {
      if(!this.paused) {
         InputState.onPointer(x, y, true);
      }

   }

   protected final void pointerReleased(int x, int y) {
      if(!this.paused) {
         InputState.onPointer(x, y, false);
      }

   }

   @Override
   public final void run() {
      try {
         // The loop ends when running is cleared or an exception escapes, and both paths lead to
         // destroying the MIDlet.
         while(this.running) {
            if(!this.paused) {
               long frameStart = System.currentTimeMillis();
               switch(this.state) {
               case 0:
                  // The engine is created on this thread, including after releaseScreen has
                  // cleared it.
                  if(this.engine == null) {
                     this.engine = new GameEngine(this);
                  }

                  this.engine.update();
                  break;
               case 2:
                  // In InputState, slot 6 is set by confirmKey, the confirmRow codes, keyTable row
                  // 5 and fireKey.
                  if(InputState.isKeyDown(6)) {
                     InputState.clearKeys();
                     MusicPlayer.restart();
                     if(this.engine != null) {
                        this.engine.startTextPaint();
                     }

                     this.setState((byte)0);
                  }
                  break;
               default:
                  break;
               }

               System.currentTimeMillis();
               this.repaint();
               this.serviceRepaints();
               System.currentTimeMillis();
               ++this.frameCounter;
               if(this.frameCounter == this.frameRate * DeviceConfig.animationDelay) {
                  this.frameCounter = 0;
                  System.gc();
               }

               // The delay is the frame budget minus the time spent. With frameRate 20 and a 30 ms
               // frame, the delay is 20 and the sleep is 13 ms, since 7 ms is held back.
               long delay = 1000 / this.frameRate - System.currentTimeMillis() + frameStart;
               if(delay - 7L > 0L) {
                  try {
                     Thread.sleep(delay - 7L);
                  } catch (Exception ignored) {
                  }
               }
               continue;
            }

            try {
               // While paused, the loop only polls every 100 ms.
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }
         }
      } catch (Exception ignored) {
      }

      this.midlet.notifyDestroyed();
      this.midlet.destroyApp(true);
   }

   public final void showNotify() {
      // Keys pressed before the hide are cleared, so none stay stuck down. The canvas then returns
      // to state 0.
      this.paused = false;
      InputState.clearKeys();
      MusicPlayer.restart();
      if(this.engine != null) {
         this.engine.startTextPaint();
      }

      this.setState((byte)0);
      this.repaint();
      this.serviceRepaints();
   }
}
