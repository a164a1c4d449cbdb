package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas runs its own update and paint loop on a separate thread. State 0 runs the game, 1
 * shows the loading text, and 2 shows the paused message.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static GameCanvas instance = null;
   public static int configValue = 2;
   public static boolean configFlag = true;
   private GameEngine engine;
   private int frameCounter;
   private Image buffer;
   private int[] pixels;
   private int[] scaledPixels;
   private Graphics bufferGraphics;
   private Graphics targetGraphics;
   private boolean paused = false;
   private byte state = -1;
   private int frameRate = 1;
   private GameMIDlet midlet;
   private boolean running;
   public static boolean debugMode;
   private TileSheet overlay;

   public GameCanvas(GameMIDlet midlet) {
      // Only one canvas may exist; a second construction throws.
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
         byte[] config = GameStorage.readRecord("config");
         if(config != null) {
            // The config record holds the volume step in byte 0 and the flag in byte 1. The
            // default step of 2 gives a volume of 80.
            configValue = config[0];
            configFlag = config[1] != 0;
         }

         MusicPlayer.setVolume(configValue * 40);
         GameStorage.tryLoadClass();
         // State and frameRate are set before the thread starts, so its first frame already runs
         // state 0 at the configured rate.
         this.state = 0;
         this.frameRate = GameConfig2.fontHeight;
         (new Thread(this)).start();
         if(GameConfig2.soundEnabled) {
            // The overlay is loaded only under soundEnabled, and paint draws it only under the
            // same flag.
            this.overlay = Resources.getTileSheet(GameConfig2.overlayId + 6000);
         }

      }
   }

   public final void releaseScreen() {
      Resources.releaseAll();
      this.engine = null;
      System.gc();
   }

   public final void setState(byte newState) {
      this.state = newState;
      this.repaint();
      this.serviceRepaints();
   }

   public final void saveConfig() {
      // Clearing running also ends run(), which then destroys the midlet.
      this.running = false;
      byte[] config = new byte[]{(byte)configValue, (byte)(configFlag?1:0)};
      GameStorage.writeRecord(config, "config", true);
   }

   public final void hideNotify() {
      // Pausing blocks key and pointer input and switches updates to the resume check in state 2.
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
      target.setFont(GameConfig2.font);
      if(GameConfig2.featureFlag) {
         // The buffers are created once, on the first buffered paint. The scaled array holds
         // 2*width by 2*height pixels, so 176x208 needs 146432 ints.
         if(this.buffer == null) {
            this.buffer = Image.createImage(GameConfig2.width, GameConfig2.height);
            this.pixels = new int[GameConfig2.width * GameConfig2.height];
            this.scaledPixels = new int[(GameConfig2.width << 1) * GameConfig2.height << 1];
            this.bufferGraphics = this.buffer.getGraphics();
         }

         this.bufferGraphics.setFont(GameConfig2.font);
         this.targetGraphics = target;
         graphics = this.bufferGraphics;
      } else if(GameConfig2.debugMode) {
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
         graphics.fillRect(0, 0, GameConfig2.width, GameConfig2.height);
         graphics.setColor(16777215);
         graphics.drawString("读取中", GameConfig2.width - GameConfig2.wideCharWidth * 3 - 10, GameConfig2.height - GameConfig2.lineHeight + GameConfig2.textOffsetY - 3, 0);
         break;
      case 2:
         graphics.setColor(0);
         graphics.fillRect(0, 0, GameConfig2.width, GameConfig2.height);
         graphics.setColor(RenderUtil.textColor);
         int messageY = (GameConfig2.height - 2 * GameConfig2.lineHeight) / 2 + GameConfig2.textOffsetY;
         int messageWidth = RenderUtil.stringWidth(Resources.getText(Resources.TEXT_ID_B));
         if(this.engine != null) {
            RenderUtil.drawText(Resources.getText(Resources.TEXT_ID_A), 0, 0, 1, graphics, (GameConfig2.width - (GameConfig2.wideCharWidth << 2)) / 2, messageY, GameConfig2.customColors);
            RenderUtil.drawText(Resources.getText(Resources.TEXT_ID_B), 0, 0, 1, graphics, (GameConfig2.width - messageWidth) / 2, messageY + GameConfig2.lineHeight, GameConfig2.customColors);
         }
         break;
      default:
         break;
      }

      if(GameConfig2.featureFlag) {
         this.buffer.getRGB(this.pixels, 0, GameConfig2.width, 0, 0, GameConfig2.width, GameConfig2.height);
         int rowStart = 0;
         int source = 0;

         // Each source pixel is written twice into two consecutive output rows.
         for(int row = 0; row < GameConfig2.height; ++row) {
            int upper = rowStart;
            // lower sits one output row below upper, using an output stride of width*volumeLevel.
            // The array size matches only when volumeLevel is 2.
            int lower = rowStart + GameConfig2.width * GameConfig2.scale;

            for(int column = 0; column < GameConfig2.width; ++column) {
               int pixel = this.pixels[source + column];
               this.scaledPixels[upper++] = pixel;
               this.scaledPixels[upper++] = pixel;
               this.scaledPixels[lower++] = pixel;
               this.scaledPixels[lower++] = pixel;
            }

            // Skips the two output rows just written.
            rowStart += GameConfig2.width * GameConfig2.scale << 1;
            source += GameConfig2.width;
         }

         this.targetGraphics.translate(GameConfig2.left, GameConfig2.top);
         this.targetGraphics.drawRGB(this.scaledPixels, 0, GameConfig2.width * GameConfig2.scale, 0, 0, GameConfig2.width * GameConfig2.scale, GameConfig2.height * GameConfig2.scale, false);
         graphics = this.targetGraphics;
      }

      RenderUtil.endViewport(graphics);
      InputState.drawTouchOverlay(graphics);
      if(GameConfig2.soundEnabled) {
         this.overlay.drawTileIndexed(graphics, 0, 0, 0);
         this.overlay.drawTileIndexed(graphics, 1, 0, GameConfig2.canvasHeight - this.overlay.getTileHeight());
      }

      ++this.frameCounter;
      // frameCounter is incremented both here and in run(), so this interval counts paints and
      // loop passes together. The equality check means a collection runs only when the count is
      // hit exactly.
      if(this.frameCounter == this.frameRate * GameConfig2.animationDelay) {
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
         while(this.running) {
            if(!this.paused) {
               long frameStart = System.currentTimeMillis();
               switch(this.state) {
               case 0:
                  if(this.engine == null) {
                     this.engine = new GameEngine(this);
                  }

                  this.engine.update();
                  break;
               case 2:
                  // While paused, only key slot 6 resumes the game.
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
               if(this.frameCounter == this.frameRate * GameConfig2.animationDelay) {
                  this.frameCounter = 0;
                  System.gc();
               }

               // Sleeps for the rest of the frame budget less 7 ms, and only when more than 7 ms
               // remain. At a frame rate of 20, a 30 ms frame leaves 20 ms, so the thread sleeps
               // 13 ms.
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

      // Reached when running is cleared or any exception escapes the loop.
      this.midlet.notifyDestroyed();
      this.midlet.destroyApp(true);
   }

   public final void showNotify() {
      this.paused = false;
      InputState.clearKeys();
      MusicPlayer.restart();
      if(this.engine != null) {
         this.engine.startTextPaint();
      }

      // The resume path resets state to 0 itself, so it does not depend on the key check in run().
      this.setState((byte)0);
      this.repaint();
      this.serviceRepaints();
   }
}
