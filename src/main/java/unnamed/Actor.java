/*
 * Holds the state of one map actor: pixel and tile position, facing, sub-state, speeds, script and
 * the map grid it writes into. Facing (0 to 3) and sub-state (0 or 1) combine in resetFrame into
 * shapeKey.id as facing * 100 + subState, the same key ShapeTable uses, and each real change
 * restarts the animation phase. Position is kept in pixels as tile * 16, and setOwner derives
 * tileX and tileY from it. setMap must run before writeTile or moveTo, since both index mapTiles.
 */
package unnamed;

public final class Actor {
   public boolean alive;
   public boolean blocked;
   public boolean autoMode;
   public boolean enabled;
   public byte phaseStep;
   public Handle shapeKey;
   public int index;
   public String name;
   public int pixelX;
   public int pixelY;
   public short hitboxWidth;
   public short hitboxHeight;
   public boolean stepping;
   public byte action;
   public boolean autoWalk;
   public byte resumeAction;
   public short stepTicksLeft;
   public short tileValue;
   public byte moveSteps;
   public boolean hasAction;
   public byte actionCode;
   public byte lastDirection;
   public boolean tileChecked;
   public byte moveSpeed;
   public byte animSpeed;
   public ShapeTable shapeTable;
   public byte phase;
   public int sheetId;
   public byte wanderRange;
   public Object[] args;
   public TileBehavior owner;
   public RingQueue script;
   public int mapWidth;
   public int mapHeight;
   public byte[] mapTiles;
   public boolean free;
   public byte stepCount;
   public boolean finished;
   public boolean paused;
   public short tileX;
   public short tileY;
   public short startX;
   public short startY;
   public short posX;
   public short posY;
   public short deltaX;
   public short deltaY;
   byte facing;
   private byte subState;

   public Actor(int index, String name, int column, int row, byte initialAction, byte initialState, byte moveSpeed, byte animSpeed, ShapeTable shapeTable, int sheetId, TileBehavior owner, RingQueue script, byte wanderRange, Object[] args) {
      this.alive = true;
      this.blocked = false;
      this.autoMode = true;
      this.enabled = true;
      this.phaseStep = 1;
      this.shapeKey = new Handle();
      this.index = index;
      this.name = name;
      // Tiles are 16 pixels wide, so column 3 gives pixelX 48.
      this.pixelX = column << 4;
      this.pixelY = row << 4;
      this.action = initialAction;
      // setFacing and setState ignore out-of-range values and values equal to the current ones.
      // That is why setShapeTable comes next: it always rebuilds shapeKey.
      this.setFacing(initialAction);
      this.setState(initialState);
      this.setShapeTable(shapeTable);
      // Only the "1*1*1" shape takes the speeds as given. Other shapes treat the two bytes as
      // indexes into the NetworkConstants speed tables.
      if(shapeTable.shapeType.equals("1*1*1")) {
         this.moveSpeed = moveSpeed;
         this.animSpeed = animSpeed;
      } else {
         this.moveSpeed = NetworkConstants.moveSpeeds[moveSpeed];
         this.animSpeed = NetworkConstants.animSpeeds[animSpeed];
      }

      this.sheetId = sheetId;
      // setOwner reads pixelX and pixelY, so the position must be set above first: pixelX 48 gives
      // tileX 3.
      this.setOwner(owner);
      this.setScript(script);
      this.wanderRange = wanderRange;
      this.args = args;
      this.owner = owner;
   }

   private final void resetFrame() {
      // Facing 2 with subState 1 gives id 201, which matches the ShapeTable entry that starts {2,
      // 1, ...}.
      this.shapeKey.id = this.facing * 100 + this.subState;
      this.phase = 0;
      this.phaseStep = 1;
   }

   public final void writeTile() {
      // The map is row-major. With mapWidth 10, posY 2 and posX 3, this writes index 23. Only the
      // low byte of tileValue is stored.
      this.mapTiles[this.posY * this.mapWidth + this.posX] = (byte)this.tileValue;
   }

   public final void setFacing(byte newFacing) {
      // Only facings 0 to 3 are taken. Repeating the current facing keeps the animation phase
      // running.
      if(newFacing != this.facing && newFacing >= 0 && newFacing < 4) {
         this.facing = newFacing;
         this.resetFrame();
      }

   }

   public final void setAction(int code) {
      this.hasAction = true;
      this.actionCode = (byte)code;
      // The current action is kept in lastDirection alongside the action code.
      this.lastDirection = this.action;
   }

   public final void moveTo(int column, int row, byte newAction) {
      // The tile is written at the old posX and posY before the pixel position changes.
      this.writeTile();
      this.pixelX = column << 4;
      this.pixelY = row << 4;
      this.owner.markCurrentTile(this);
      this.action = newAction;
      // An action outside 0 to 3, such as the 4 used for waiting, updates action but leaves facing
      // as it was.
      this.setFacing(newAction);
   }

   public final void setMap(int width, int height, byte[] tiles) {
      this.mapWidth = width;
      this.mapHeight = height;
      this.mapTiles = tiles;
      this.owner.markCurrentTile(this);
   }

   public final void setScript(RingQueue newScript) {
      this.script = newScript;
      // Clearing finished lets ScriptController's loop run the new script.
      this.finished = false;
   }

   public final void setShapeTable(ShapeTable table) {
      this.shapeTable = table;
      this.resetFrame();
   }

   public final void setOwner(TileBehavior newOwner) {
      this.owner = newOwner;
      this.tileX = (short)(this.pixelX / 16);
      this.tileY = (short)(this.pixelY / 16);
      this.moveSteps = 0;
   }

   public final void setState(byte newState) {
      // Only sub-states 0 and 1 are taken.
      if(newState != this.subState && newState >= 0 && newState < 2) {
         this.subState = newState;
         this.resetFrame();
      }

   }
}
