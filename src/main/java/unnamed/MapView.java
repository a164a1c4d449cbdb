/*
 * Loads a tile map and its actors from a data stream, keeps a camera over the map, steps the
 * actors on each update and draws the map, markers and actors. load reads a header from the given
 * stream, reads the grid itself from a separate .map resource through readMapData, then builds the
 * actors and the hero and swaps the requested tile sheets to the set the new map lists. update
 * advances tile animation and moves the camera, either towards targetOffsetX/targetOffsetY while
 * scrolling is set or after the player, then runs each enabled actor's behavior and each actor's
 * frame phase. draw reads the offsets and prevOffsetX/prevOffsetY left by clampCamera, and redraws
 * the whole map buffer when dirty or only the exposed edges otherwise. setMap hands collisionLayer
 * to every actor, and update writes actor markers into actor.mapTiles as actors move.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapView extends Screen {
   public int mapId;
   public int width;
   public int height;
   /**
    * Read from the .map data; a value above 2 means an overlay layer follows the base layer.
    */
   private int layerCount;
   /**
    * Base, overlay and collision layers each hold width * height bytes; overlayLayer is allocated
    * only when layerCount is above 2.
    */
   public byte[] baseLayer;
   public byte[] overlayLayer;
   public byte[] collisionLayer;
   public Object[] spawnGroups;
   /**
    * Slot n + 1 holds the current frame byte of animFrames entry n, rewritten on every update;
    * slot 0 is never written here.
    */
   private byte[] tileAnim;
   /**
    * Counts updates; drives tile animation and the marker frame, and is reset by load and when the
    * view becomes visible.
    */
   private int frameTick;
   public int backgroundId = 0;
   /**
    * Each entry is a byte array whose element 0 is the updates per frame and whose remaining
    * elements are the frames.
    */
   public Vector animFrames = new Vector();
   public Vector sprites = new Vector();
   /**
    * Sheet ids this view has requested; load releases any that the next map does not list.
    */
   private Vector loadedSheetIds = new Vector();
   public Object[] objects;
   /**
    * Screen position of the map's top-left pixel: between screen size minus map size and 0 on an
    * axis where the map is larger than the screen, a positive centring margin where it fits.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Distance to the scroll target at the previous scrolling step; an unchanged distance means the
    * last clampCamera could not move the camera.
    */
   private int lastDeltaX;
   private int lastDeltaY;
   /**
    * Offsets before the last clampCamera, overwritten again at the end of a buffered draw; draw
    * uses the difference to shift the buffer.
    */
   private int prevOffsetX;
   private int prevOffsetY;
   public Actor player;
   /**
    * While set, update pans towards the target instead of following the player and decrements
    * owner.pendingCount once when it stops.
    */
   public boolean scrolling;
   /**
    * Pixels moved per update along the longer axis; zero or less jumps to the target in one
    * update.
    */
   public int scrollSpeed;
   /**
    * Map pixel position that the scroll brings to the screen centre.
    */
   public int targetOffsetX;
   public int targetOffsetY;
   private Vector drawOrder;
   /**
    * Forces draw to rebuild the whole map buffer instead of scrolling it.
    */
   public boolean dirty;
   /**
    * Alternates between 0 and 1 on each draw that goes through the tile buffer.
    */
   private int frameParity;
   /**
    * Two shorts per loaded actor, its x and y as read in load.
    */
   public short[] warpPoints;
   public int randomDelay;
   public boolean hasEncounters;
   /**
    * Short array read in load; after its first two elements, groups of four whose last three fill
    * tileSets.
    */
   public short[] tileData;
   /**
    * Three parallel byte arrays, one per copied element of each tileData group.
    */
   public byte[][] tileSets;

   public MapView(GameEngine engine) {
      super(engine);
      this.drawOrder = new Vector();
      this.dirty = true;
      this.frameParity = 0;
   }

   /**
    * Axes are handled independently. Where the map fits the screen it is centred and the delta
    * ignored; otherwise the delta is added and the offset clamped so no area outside the map
    * shows. Example with a 240 px screen: 30 tiles is 480 px, so offsetX stays in -240..0, and dx
    * 50 from -20 gives 30, clamped to 0. With a 320 px screen, 10 rows is 160 px, so offsetY
    * becomes 80 whatever dy is.
    */
   private void clampCamera(int dx, int dy) {
      int screenWidth = DeviceConfig.width;
      int screenHeight = DeviceConfig.height;
      // Saved before any change so draw can measure how far the view moved.
      this.prevOffsetX = this.offsetX;
      this.prevOffsetY = this.offsetY;
      // Tiles are 16 px, so width << 4 is the map width in pixels.
      int mapPixels = this.width << 4;
      if(mapPixels <= screenWidth) {
         this.offsetX = (screenWidth - mapPixels) / 2;
      } else {
         this.offsetX += dx;
         if(this.offsetX > 0) {
            this.offsetX = 0;
         }

         if(this.offsetX + mapPixels < screenWidth) {
            this.offsetX = screenWidth - mapPixels;
         }
      }

      mapPixels = this.height << 4;
      if(mapPixels <= screenHeight) {
         this.offsetY = (screenHeight - mapPixels) / 2;
      } else {
         this.offsetY += dy;
         if(this.offsetY > 0) {
            this.offsetY = 0;
         }

         if(this.offsetY + mapPixels < screenHeight) {
            this.offsetY = screenHeight - mapPixels;
         }
      }

   }

   /**
    * Layout: int width, int height, layer-count byte, base layer, overlay layer only when the
    * count is above 2, collision layer, animation-count byte, then for each animation a length
    * byte L followed by L + 1 bytes. Any exception ends the read silently and leaves the fields
    * read so far; the stream is closed here only when the read completes.
    */
   private void readMapData(DataInputStream stream) {
      try {
         this.width = stream.readInt();
         this.height = stream.readInt();
         this.layerCount = stream.readByte();
         int size = this.width * this.height;
         this.baseLayer = new byte[size];
         stream.readFully(this.baseLayer, 0, size);
         if(this.layerCount > 2) {
            this.overlayLayer = new byte[size];
            stream.readFully(this.overlayLayer, 0, size);
         }

         this.collisionLayer = new byte[size];
         stream.readFully(this.collisionLayer, 0, size);
         int animCount = stream.readByte();
         if(animCount > 0) {
            this.animFrames.removeAllElements();
            // One slot larger than the count so entry n lines up with slot n + 1.
            this.tileAnim = new byte[animCount + 1];

            for(int n = 0; n < animCount; ++n) {
               // Length byte L gives L + 1 bytes: the updates per frame, then L frames. Example L
               // = 3 and bytes 4, a, b, c shows a, b and c for four updates each.
               byte[] frames = new byte[stream.readByte() + 1];

               for(int f = 0; f < frames.length; ++f) {
                  frames[f] = stream.readByte();
               }

               this.animFrames.addElement(frames);
            }
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * The string is split into entries with '$' and '#'; each entry's first field is split with '/'
    * and ',' into x,y pairs stored as short[2], and its second field is split with ';' and ' '
    * into the member list. A null or empty string yields null, and a non-numeric coordinate makes
    * Integer.parseInt throw.
    */
   private static Object[] readSpawnGroups(DataInputStream stream) {
      String text = GameStorage.readString(stream);
      Object[] groups;
      if(text != null && text.length() > 0) {
         Object[] entries = GameStorage.splitNested(text, '$', '#');
         groups = new Object[entries.length];

         for(int n = 0; n < entries.length; ++n) {
            Object[] pairs = GameStorage.splitNested(((String[])entries[n])[0], '/', ',');
            Object[] points = new Object[pairs.length];

            for(int p = 0; p < pairs.length; ++p) {
               String[] pair = (String[])pairs[p];
               points[p] = new short[]{(short)Integer.parseInt(pair[0]), (short)Integer.parseInt(pair[1])};
            }

            Object[] members = GameStorage.splitNested(((String[])entries[n])[1], ';', ' ');
            groups[n] = new SpawnGroup(points, members);
         }
      } else {
         groups = null;
      }

      return groups;
   }

   /**
    * Computes the camera move that brings the player's pixel position, shifted by 11 and 16 px, to
    * the screen centre. Example with a 240 px screen, offsetX 0 and pixelX 100: dx = 120 - 0 - 100
    * - 11 = 9. A zero move skips clampCamera, so prevOffsetX and prevOffsetY keep their values.
    */
   private void centerCamera() {
      int dx = DeviceConfig.width / 2 - this.offsetX - this.player.pixelX - 11;
      int dy = DeviceConfig.height / 2 - this.offsetY - this.player.pixelY - 16;
      if(dx != 0 || dy != 0) {
         this.clampCamera(dx, dy);
      }

   }

   /**
    * Runs once per frame: tile animation, camera, then for each actor its movement and its
    * animation phase, in sprites order.
    */
   @Override
   public final void update() {
      if(this.tileAnim != null) {
         for(int n = 0; n < this.animFrames.size(); ++n) {
            byte[] frames = (byte[])this.animFrames.elementAt(n);
            // Frame = frameTick / duration, mod the frame count, plus 1 to skip the duration byte.
            // Example: duration 4, three frames, frameTick 9 gives 9 / 4 = 2, 2 % 3 = 2, so
            // frames[3].
            this.tileAnim[n + 1] = frames[this.frameTick / frames[0] % (frames.length - 1) + 1];
         }
      }

      ++this.frameTick;
      if(this.scrolling) {
         // Screen distance between the target pixel and the screen centre, the same form
         // centerCamera uses for the player.
         int dx = DeviceConfig.width / 2 - this.offsetX - this.targetOffsetX;
         int dy = DeviceConfig.height / 2 - this.offsetY - this.targetOffsetY;
         boolean done;
         if(this.scrollSpeed > 0) {
            // stop once the target is reached or the camera can no longer move towards it
            if(this.lastDeltaX == dx && this.lastDeltaY == dy || dx == 0 && dy == 0) {
               done = true;
            } else {
               int stepX;
               int stepY;
               // The longer axis moves at most scrollSpeed, and the shorter axis is scaled by the
               // same ratio with integer division. Example: dx 40, dy 10, speed 8 gives stepX 8
               // and stepY 10 * 8 / 40 = 2.
               if(Math.abs(dx) >= Math.abs(dy)) {
                  stepX = Math.abs(dx) > this.scrollSpeed?GameStorage.sign(dx) * this.scrollSpeed:dx;
                  stepY = dy * stepX / dx;
               } else {
                  stepY = Math.abs(dy) > this.scrollSpeed?GameStorage.sign(dy) * this.scrollSpeed:dy;
                  stepX = dx * stepY / dy;
               }

               this.clampCamera(stepX, stepY);
               this.lastDeltaX = dx;
               this.lastDeltaY = dy;
               done = false;
            }
         } else {
            this.clampCamera(dx, dy);
            done = true;
         }

         if(done) {
            this.scrolling = false;
            // Reached once per scroll, because scrolling is cleared on the same step.
            this.owner.pendingCount--;
         }
      } else if(this.player != null) {
         this.centerCamera();
      }

      for(int n = 0; n < this.sprites.size(); ++n) {
         Actor actor = (Actor)this.sprites.elementAt(n);
         // Breaking out of this block skips the rest of movement but still runs the animation step
         // below.
         movement:
         {
            // actor.stepping is true while a step between tiles is in progress, and stepTicksLeft
            // counts down the updates left in it.
            if(actor.enabled && actor.owner != null) {
               TileBehavior behavior = actor.owner;
               if(actor.stepping) {
                  --actor.stepTicksLeft;
                  if(actor.stepTicksLeft < 0) {
                     actor.stepping = false;
                     behavior.onStepEnd(actor);
                  }
               }

               if(!actor.stepping) {
                  // A queued action runs the actor's script instead of a move, turns it by
                  // actionCode and saves action in lastDirection so the next idle update turns it
                  // back.
                  if(actor.hasAction) {
                     actor.lastDirection = actor.action;
                     actor.setFacing(actor.actionCode);
                     behavior.owner.pushScript(actor.args, false);
                     actor.hasAction = false;
                     break movement;
                  }

                  if(actor.lastDirection != -1) {
                     actor.setFacing(actor.lastDirection);
                     actor.lastDirection = -1;
                  }

                  actor.deltaY = 0;
                  actor.deltaX = 0;
                  // Reset every idle update so onBlocked never gets a value left from an earlier
                  // update.
                  behavior.blockerIndex = -1;
                  if(actor.moveSteps <= 0) {
                     // onTick runs only once the queued steps are used up.
                     behavior.onTick(actor);
                     behavior.keyReleased = false;
                  }

                  if(actor.moveSteps > 0) {
                     actor.stepping = true;
                     // moveSpeed must divide 16 for the actor to land on the tile grid. Speed 4
                     // gives stepTicksLeft 3, which is four updates of 4 px. A failed move still
                     // sets stepping, so a blocked attempt waits as long as a step.
                     actor.stepTicksLeft = (short)(16 / actor.moveSpeed - 1);
                     // Actions 0-3 move by -y, +x, +y and -x. deltaX and deltaY are the pixel steps
                     // that pixelX and pixelY add below.
                     switch(actor.action) {
                     case 0:
                        // canMoveTo is asked first; on false the position and deltas stay
                        // unchanged, which the check after the switch treats as a failed move.
                        if(behavior.canMoveTo(actor, actor.posX, actor.posY - 1)) {
                           --actor.posY;
                           actor.deltaY = (short)(-actor.moveSpeed);
                        }
                        break;
                     case 1:
                        if(behavior.canMoveTo(actor, actor.posX + 1, actor.posY)) {
                           ++actor.posX;
                           actor.deltaX = actor.moveSpeed;
                        }
                        break;
                     case 2:
                        if(behavior.canMoveTo(actor, actor.posX, actor.posY + 1)) {
                           ++actor.posY;
                           actor.deltaY = actor.moveSpeed;
                        }
                        break;
                     case 3:
                        if(behavior.canMoveTo(actor, actor.posX - 1, actor.posY)) {
                           --actor.posX;
                           actor.deltaX = (short)(-actor.moveSpeed);
                        }
                        break;
                     default:
                        break;
                     }

                     if(actor.deltaX == 0 && actor.deltaY == 0) {
                        // A failed move uses up a step unless onBlocked returns true for an action
                        // below 4. Actions of 4 or more always use one.
                        if(actor.action >= 4 || !behavior.onBlocked(actor, behavior.blockerIndex)) {
                           --actor.moveSteps;
                        }
                     } else {
                        // move the actor's marker in the collision map to its new tile
                        actor.mapTiles[actor.startY * actor.mapWidth + actor.startX] = (byte)actor.tileValue;
                        actor.tileValue = actor.mapTiles[actor.posY * actor.mapWidth + actor.posX];
                        actor.mapTiles[actor.posY * actor.mapWidth + actor.posX] = (byte)(actor.index + 10);
                        actor.startX = actor.posX;
                        actor.startY = actor.posY;
                        --actor.moveSteps;
                     }
                  }
               }

               // autoWalk is only ever set here, once the key paired with the current action is
               // pressed again. keyReleased becomes true on the first update with no key pressed.
               if(behavior.keyReleased) {
                  if(!actor.autoWalk) {
                     // Keys 2, 5, 3 and 4 pair with actions 0, 1, 2 and 3 in turn.
                     byte key = InputState.firstPressedKey();
                     switch(actor.action) {
                     case 0:
                        if(key == 2) {
                           actor.autoWalk = true;
                        }
                        break;
                     case 1:
                        if(key == 5) {
                           actor.autoWalk = true;
                        }
                        break;
                     case 2:
                        if(key == 3) {
                           actor.autoWalk = true;
                        }
                        break;
                     case 3:
                        if(key == 4) {
                           actor.autoWalk = true;
                        }
                        break;
                     default:
                        break;
                     }
                  }
               } else {
                  behavior.keyReleased = InputState.firstPressedKey() < 0;
               }

               // With speed 4, the update that starts the step and the next three each add 4 px;
               // on the fifth update stepping has ended and the idle branch zeroes the deltas
               // before this add.
               if(actor.deltaX != 0 || actor.deltaY != 0) {
                  actor.pixelX += actor.deltaX;
                  actor.pixelY += actor.deltaY;
               }
            }
         }

         // Runs for every actor with a shape table, including disabled ones and those that left
         // the movement block early.
         if(actor.shapeTable != null) {
            short[] shape = (short[])actor.shapeTable.shapes.get(actor.shapeKey);
            // shape[2] is the frame count. stepCount counts updates up to animSpeed before phase
            // advances.
            if(shape != null && shape[2] > 1) {
               ++actor.stepCount;
               if(actor.stepCount >= actor.animSpeed) {
                  actor.stepCount = 0;
                  actor.phase += actor.phaseStep;
                  // Ping-pong with three frames gives phases 0, 1, 2, 1, 0, 1, 2; a looped shape
                  // gives 0, 1, 2, 0.
                  if(shape[4] != 0) {
                     // ping-pong animation
                     if(actor.phase >= shape[2] - 1) {
                        actor.phase = (byte)(shape[2] - 1);
                        actor.phaseStep = -1;
                     }

                     if(actor.phase > 0) {
                        // Moves on to the next actor, so phaseStep stays -1 while the phase walks
                        // back down.
                        continue;
                     }

                     actor.phase = 0;
                  } else if(actor.phase >= shape[2]) {
                     actor.phase = 0;
                  }

                  actor.phaseStep = 1;
               }
            }
         }
      }

   }

   /**
    * Adds nothing when indexOf already finds the actor.
    */
   public final void addSprite(Actor actor) {
      if(this.sprites.indexOf(actor) < 0) {
         this.sprites.addElement(actor);
      }

   }

   /**
    * Stream layout: background byte (0 for none), .map file number, tileData, encounter flag,
    * spawn groups, objects, actor count and actor records. The hero is then built from owner
    * state. Any exception stops reading, but the stream close, sheet swap and resets below still
    * run.
    */
   public final void load(DataInputStream stream, int mapId, int playerX, int playerY, int playerDirection) {
      this.mapId = mapId;
      Vector sheetIds = new Vector();

      try {
         int background = stream.readUnsignedByte();
         if(background > 0) {
            this.backgroundId = background + 2000;
            sheetIds.addElement(new Integer(this.backgroundId));
         } else {
            this.backgroundId = 0;
         }

         // readMapData has to run before the actors are built, because setMap takes width, height
         // and collisionLayer from it.
         GameStorage.openResource("/mapdata/", new StringBuffer().append(stream.readUnsignedByte()).append(".map").toString());
         this.readMapData(GameStorage.resourceStream);
         GameStorage.closeResource();
         System.gc();
         this.tileData = GameStorage.readShortArray(stream);
         if(this.tileData != null) {
            // (length - 1) / 4 groups, each copying elements 2 to 4 of its block of four. Example
            // length 9: two groups copy elements 2, 3, 4 and 6, 7, 8.
            this.tileSets = new byte[3][(this.tileData.length - 1) / 4];

            for(int n = 0; n < this.tileSets[0].length; ++n) {
               this.tileSets[0][n] = (byte)this.tileData[(n << 2) + 2];
               this.tileSets[1][n] = (byte)this.tileData[(n << 2) + 3];
               this.tileSets[2][n] = (byte)this.tileData[(n << 2) + 4];
            }
         }

         this.hasEncounters = stream.readBoolean();
         this.spawnGroups = readSpawnGroups(stream);
         this.objects = GameStorage.readObjectArray(stream);
         int count = stream.readInt();
         this.warpPoints = new short[count << 1];

         for(int n = 0; n < count; ++n) {
            byte index = stream.readByte();
            String name = GameStorage.readString(stream);
            short x = stream.readShort();
            this.warpPoints[n << 1] = x;
            short y = stream.readShort();
            this.warpPoints[(n << 1) + 1] = y;
            byte direction = stream.readByte();
            byte state = stream.readByte();
            byte speed = stream.readByte();
            byte depth = stream.readByte();
            ShapeTable shapeTable = Resources.getShapeTable(GameStorage.readString(stream));
            // Each actor's sheet id goes into sheetIds so the swap below keeps it loaded.
            int spriteId = 1000 + Integer.parseInt(GameStorage.readString(stream));
            sheetIds.addElement(new Integer(spriteId));
            TileBehavior behavior = Resources.getBehavior(GameStorage.readString(stream));
            RingQueue queue = GameStorage.readParsed(stream);
            byte wanderRange = stream.readByte();
            Object[] params = GameStorage.readObjectArray(stream);
            Actor actor = new Actor(index, name, x, y, direction, state, speed, depth, shapeTable, spriteId, behavior, queue, wanderRange, params);
            actor.setMap(this.width, this.height, this.collisionLayer);
            this.sprites.addElement(actor);
         }

         // With skipFlag set the hero always uses sheet 1099.
         int spriteId = this.owner.skipFlag?1099:this.owner.playerSpriteId;
         Actor hero = new Actor(0, ((Hero)this.owner.players.elementAt(0)).name, playerX, playerY, (byte)playerDirection, (byte)0, this.owner.speedIndex, (byte)2, Resources.getShapeTable(this.owner.animationName), spriteId, Resources.getBehavior("manual"), null, (byte)0, null);
         hero.setMap(this.width, this.height, this.collisionLayer);
         // draw shows the soft keys while the hero is enabled and blocked.
         hero.blocked = true;
         this.sprites.addElement(hero);
         this.player = hero;
         // Needs player to be set; it places the camera before the first update.
         this.centerCamera();
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (IOException e) {
      }

      System.gc();
      this.resetRandomDelay();
      this.frameTick = 0;
      this.dirty = true;

      // release sheets that the new map no longer needs
      for(int n = 0; n < this.loadedSheetIds.size(); ++n) {
         if(sheetIds.indexOf(this.loadedSheetIds.elementAt(n)) == -1) {
            Resources.releaseTileSheet(((Integer)this.loadedSheetIds.elementAt(n)).intValue());
            // n-- keeps the index on the element that shifted into the removed slot.
            this.loadedSheetIds.removeElementAt(n--);
         }
      }

      System.gc();

      for(int n = 0; n < sheetIds.size(); ++n) {
         Integer id = (Integer)sheetIds.elementAt(n);
         // Every listed id is requested, and loadedSheetIds records it once.
         Resources.getTileSheet(id.intValue());
         if(this.loadedSheetIds.indexOf(id) == -1) {
            this.loadedSheetIds.addElement(id);
         }
      }

      // Effects are loaded only for maps with tileData; otherwise clearTileSheets runs instead.
      if(this.tileData != null) {
         GameStorage.openResource("/", "effect.bin");
         Resources.loadEffects(GameStorage.resourceStream);
         GameStorage.closeResource();
      } else {
         Resources.clearTileSheets();
      }

      System.gc();
   }

   /**
    * Two map paths: with owner.imageMapId below 0 the tile buffer is drawn, otherwise a black
    * screen with one image at the camera offset. Markers, sorted sprites, soft keys and a status
    * string are drawn over either.
    */
   @Override
   public final void draw(Graphics g) {
      int screenWidth = DeviceConfig.width;
      int screenHeight = DeviceConfig.height;
      int parity = (this.frameParity + 1) % 2;
      if(this.owner.imageMapId < 0) {
         if(this.backgroundId != 0) {
            TileSheet sheet = Resources.getTileSheet(this.backgroundId);
            if(sheet != null) {
               // visible tile range
               int firstCol = -this.offsetX / 16;
               if(firstCol < 0) {
                  firstCol = 0;
               }

               // Exclusive end column. Example: width 30, firstCol 2, screen 240 gives (448 - 240)
               // / 16 = 13, and 30 - 13 + 1 = 18, covering columns 2 to 17.
               int lastCol = this.width - ((this.width - firstCol << 4) - screenWidth) / 16 + 1;
               if(lastCol > this.width) {
                  lastCol = this.width;
               }

               int firstRow = -this.offsetY / 16;
               if(firstRow < 0) {
                  firstRow = 0;
               }

               int lastRow = this.height - ((this.height - firstRow << 4) - screenHeight) / 16 + 1;
               if(lastRow > this.height) {
                  lastRow = this.height;
               }

               // The edge redraw below covers only two lines per side, so a jump beyond one tile
               // needs a full redraw.
               if(Math.abs(this.prevOffsetX - this.offsetX) > 16 || Math.abs(this.prevOffsetY - this.offsetY) > 16) {
                  this.dirty = true;
               }

               if(this.dirty) {
                  RenderUtil.resetBuffer();
                  RenderUtil.drawMapArea(sheet, this.baseLayer, this.offsetX, this.offsetY, this.width, firstCol, firstRow, lastCol, lastRow);
                  if(this.overlayLayer != null) {
                     RenderUtil.drawMapArea(sheet, this.overlayLayer, this.offsetX, this.offsetY, this.width, firstCol, firstRow, lastCol, lastRow);
                  }

                  this.dirty = false;
               } else {
                  // scroll the buffer and redraw only the exposed edges
                  int shiftX = this.offsetX - this.prevOffsetX;
                  int shiftY = this.offsetY - this.prevOffsetY;
                  RenderUtil.scrollBuffer(shiftX, shiftY);
                  // A negative shift means the camera moved right and exposed the right edge; two
                  // lines are drawn because a shift of up to 16 px can reach into two tiles.
                  if(shiftX < 0) {
                     RenderUtil.drawMapLine(sheet, false, this.baseLayer, this.offsetX, this.offsetY, this.width, firstRow, lastRow, lastCol - 1);
                     RenderUtil.drawMapLine(sheet, false, this.baseLayer, this.offsetX, this.offsetY, this.width, firstRow, lastRow, lastCol - 2);
                  }

                  if(shiftX > 0) {
                     RenderUtil.drawMapLine(sheet, false, this.baseLayer, this.offsetX, this.offsetY, this.width, firstRow, lastRow, firstCol);
                     RenderUtil.drawMapLine(sheet, false, this.baseLayer, this.offsetX, this.offsetY, this.width, firstRow, lastRow, firstCol + 1);
                  }

                  if(shiftY < 0) {
                     RenderUtil.drawMapLine(sheet, true, this.baseLayer, this.offsetX, this.offsetY, this.width, firstCol, lastCol, lastRow - 1);
                     RenderUtil.drawMapLine(sheet, true, this.baseLayer, this.offsetX, this.offsetY, this.width, firstCol, lastCol, lastRow - 2);
                  }

                  if(shiftY > 0) {
                     RenderUtil.drawMapLine(sheet, true, this.baseLayer, this.offsetX, this.offsetY, this.width, firstCol, lastCol, firstRow);
                     RenderUtil.drawMapLine(sheet, true, this.baseLayer, this.offsetX, this.offsetY, this.width, firstCol, lastCol, firstRow + 1);
                  }

                  // the overlay over the same exposed columns and rows
                  if(this.overlayLayer != null && shiftX != 0) {
                     RenderUtil.drawMapArea(sheet, this.overlayLayer, this.offsetX, this.offsetY, this.width, shiftX < 0 ? lastCol - 2 : firstCol, firstRow, shiftX < 0 ? lastCol : firstCol + 2, lastRow);
                  }

                  if(this.overlayLayer != null && shiftY != 0) {
                     RenderUtil.drawMapArea(sheet, this.overlayLayer, this.offsetX, this.offsetY, this.width, firstCol, shiftY < 0 ? lastRow - 2 : firstRow, lastCol, shiftY < 0 ? lastRow : firstRow + 2);
                  }
               }

               // Recorded so the next draw measures its shift from this frame.
               this.prevOffsetX = this.offsetX;
               this.prevOffsetY = this.offsetY;
            }
         } else if(this.dirty) {
            RenderUtil.resetBuffer();
            this.dirty = false;
         }

         RenderUtil.drawScrolledBuffer(g, 0, 0, DeviceConfig.width, DeviceConfig.height);
         this.frameParity = parity;
      } else {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         TileSheet image = Resources.getTileSheet(this.owner.imageMapId);
         if(image != null) {
            image.drawTile(g, this.offsetX, this.offsetY);
         }
      }

      Vector markers = this.owner.markers;
      // Cycles 0, 1, 2, changing every three updates.
      int markerFrame = this.frameTick / 3 % 3;

      // markers below the sprites
      for(int n = 0; n < markers.size(); n += 4) {
         if(((Integer)markers.elementAt(n)).intValue() <= 50) {
            int markerId = ((Integer)markers.elementAt(n + 1)).intValue();
            int tileX = ((Integer)markers.elementAt(n + 2)).intValue();
            int tileY = ((Integer)markers.elementAt(n + 3)).intValue();
            TileSheet sheet = Resources.getTileSheet(markerId + 3000);
            // The marker's sheet is centred on its tile horizontally with its bottom on the tile's
            // bottom edge.
            sheet.drawTileIndexed(g, markerFrame, this.offsetX + (tileX << 4) - (sheet.getTileWidth() - 16) / 2, this.offsetY + (tileY << 4) + 16 - sheet.getTileHeight());
         }
      }

      this.drawOrder.removeAllElements();

      // collect visible sprites, sorted for drawing
      for(int n = 0; n < this.sprites.size(); ++n) {
         Actor actor = (Actor)this.sprites.elementAt(n);
         TileSheet sheet = Resources.getTileSheet(actor.sheetId);
         int spriteWidth = sheet.getTileWidth();
         int spriteHeight = sheet.getTileHeight();
         int drawX = this.offsetX + actor.pixelX + actor.hitboxWidth - (spriteWidth - 16) / 2;
         int drawY = this.offsetY + actor.pixelY + actor.hitboxHeight - spriteHeight + 16;
         // Only sprites whose sheet rectangle overlaps the screen are sorted and drawn.
         if(drawX > -spriteWidth && drawX < screenWidth && drawY > -spriteHeight && drawY < screenHeight) {
            int pos;
            // Insertion sort: non-free actors by ascending pixelY, then free actors by ascending
            // pixelX. Equal keys keep sprites order, since only a strictly larger key stops the
            // search.
            for(pos = 0; pos < this.drawOrder.size(); ++pos) {
               Actor other = (Actor)this.drawOrder.elementAt(pos);
               if(!other.free && !actor.free && other.pixelY > actor.pixelY || other.free && actor.free && other.pixelX > actor.pixelX || other.free && !actor.free) {
                  break;
               }
            }

            this.drawOrder.insertElementAt(actor, pos);
         }
      }

      for(int n = 0; n < this.drawOrder.size(); ++n) {
         Actor actor = (Actor)this.drawOrder.elementAt(n);
         // alive and shapeTable are checked here, so hidden actors still take part in sorting.
         if(actor.alive && actor.shapeTable != null) {
            ShapeTable shapeTable = actor.shapeTable;
            int drawX = this.offsetX + actor.pixelX + actor.hitboxWidth;
            int drawY = this.offsetY + actor.pixelY + actor.hitboxHeight;
            short[] shape = (short[])shapeTable.shapes.get(actor.shapeKey);
            TileSheet sheet = Resources.getTileSheet(actor.sheetId);
            if(shape != null && sheet != null) {
               // The "1*1*1" shape type draws frame animSpeed - 1 and ignores phase.
               int frame = shapeTable.shapeType.equals("1*1*1")?actor.animSpeed - 1:shape[3] + actor.phase;
               sheet.drawTileIndexed(g, frame, drawX - (sheet.getTileWidth() - 16) / 2, drawY - sheet.getTileHeight() + 16);
            }
         }
      }

      // markers above the sprites
      for(int n = 0; n < markers.size(); n += 4) {
         if(((Integer)markers.elementAt(n)).intValue() > 50) {
            int markerId = ((Integer)markers.elementAt(n + 1)).intValue();
            int tileX = ((Integer)markers.elementAt(n + 2)).intValue();
            int tileY = ((Integer)markers.elementAt(n + 3)).intValue();
            TileSheet sheet = Resources.getTileSheet(markerId + 3000);
            sheet.drawTileIndexed(g, markerFrame, this.offsetX + (tileX << 4) - (sheet.getTileWidth() - 16) / 2, this.offsetY + (tileY << 4) + 16 - sheet.getTileHeight());
         }
      }

      Actor hero = this.findSprite(0);
      // findSprite(0) returns the first actor with index 0; load appends the hero with index 0
      // after the map's actors.
      if(hero != null && hero.enabled && hero.blocked) {
         RenderUtil.drawSoftKeys(g);
      }

      if(this.owner.nfOpen) {
         // A fixed status string is drawn at the top-left only while both nfOpen and skipFlag are
         // set.
         if(this.owner.skipFlag) {
            g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
            g.setColor(RenderUtil.highlightColor);
            RenderUtil.drawOutlinedString(g, "\u4e0d\u9047\u654c\u72b6\u6001\u4e2d", 1, 1, false);
         }
      }

   }

   /**
    * Becoming visible restarts animation timing and forces a full buffer rebuild instead of an
    * edge scroll.
    */
   @Override
   public final void onVisibilityChanged(boolean visible) {
      if(visible) {
         this.frameTick = 0;
         this.dirty = true;
      }

   }

   /**
    * Linear search in sprites order; returns null when no actor has that index.
    */
   public final Actor findSprite(int index) {
      for(int n = 0; n < this.sprites.size(); ++n) {
         Actor actor = (Actor)this.sprites.elementAt(n);
         if(actor.index == index) {
            return actor;
         }
      }

      return null;
   }

   public final void resetRandomDelay() {
      // Called from load, so each map starts with a fresh value of 16 plus nextRandom(6).
      this.randomDelay = GameStorage.nextRandom(6) + 16;
   }

   /**
    * enabled gates movement in update and the hero's bottom bar in draw. Drawing sprites does
    * not check it.
    */
   public final void setAllSpritesEnabled(boolean enabled) {
      for(int n = 0; n < this.sprites.size(); ++n) {
         ((Actor)this.sprites.elementAt(n)).enabled = enabled;
      }

   }
}
