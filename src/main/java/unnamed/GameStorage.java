/*
 * Saves and restores game state in MIDP record stores, and parses packed text and binary data read
 * from resources. loadGame and saveGame move the party lists, events, items, money, missions and
 * map position of the GameEngine given to setGameState. They use a store named "record" plus the
 * slot number, with a companion "funcr" store for FlagStore, and must read and write fields in the
 * same order. Play time per slot lives in a "time" store: setElapsedBase starts the clock,
 * saveTimes adds the session to the slot's total, and loadTimes restores it. The text helpers
 * split on ';' and ' ' using shared separator stacks and a shared byte buffer, so they are not
 * reentrant.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.util.ContextHolder;

/**
 * Every member is static, so the state below is shared by every caller.
 */
public final class GameStorage {
   /**
    * Stream opened by openResource for callers to read, or null when the last open failed;
    * closeResource closes and clears it.
    */
   public static DataInputStream resourceStream = null;
   /**
    * Wall-clock time of the last setElapsedBase call; saveTimes measures the current session from
    * it.
    */
   private static long startTime;
   /**
    * Play time the loaded slot had before this session, added to the session length by saveTimes.
    */
   private static long baseElapsed;
   /**
    * Scratch space shared by every readString call, so a string longer than its 51200 bytes cannot
    * be read.
    */
   public static byte[] buffer;
   private static StringBuffer pathBuffer;
   /**
    * Seeded from the clock at class load, so sequences differ between runs.
    */
   private static Random random = new Random(System.currentTimeMillis());
   /**
    * Separator positions for the outer split in splitNested; innerSeparators holds those of the
    * field being split. Both are reused on every call.
    */
   private static IntStack outerSeparators;
   private static IntStack innerSeparators;
   /**
    * Engine whose state loadGame and saveGame read and write; set it with setGameState before
    * either runs.
    */
   private static GameEngine gameState;
   /**
    * Index 0 holds the number of the slot saved last; indexes 1 to 3 hold each slot's play time in
    * milliseconds.
    */
   private static long[] playTimes;
   /**
    * Slot of the last successful load or save, 1 until one happens.
    */
   private static int currentRecord;
   /**
    * Display text for each entry of playTimes, built by formatTime.
    */
   private static String[] timeLabels;

   static {
      buffer = new byte[51200];
      pathBuffer = new StringBuffer();
      outerSeparators = new IntStack(256);
      innerSeparators = new IntStack(256);
      gameState = null;
      playTimes = new long[4];
      currentRecord = 1;
      timeLabels = new String[4];
   }

   /**
    * The remainder lies strictly between -bound and bound, so its absolute value is in 0 to
    * bound-1. A bound of 0 throws ArithmeticException.
    */
   public static int nextRandom(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * Pins value into 0..max, so clamp(-3, 99) is 0 and clamp(120, 99) is 99.
    */
   public static int clamp(int value, int max) {
      return value < 0 ? 0 : (value > max ? max : value);
   }

   /**
    * Records the field boundaries of s from start to end in stack: start-1 first, then each
    * separator index, then end, so field k spans get(k)+1 to get(k+1). Returns the field count.
    * Double quotes protect separators only when splitting on spaces. For the text a "b c" d split
    * on spaces, the stack is [-1, 1, 7, 9] and 3 is returned.
    */
   private static int splitFields(String s, char sep, int start, int end, IntStack stack) {
      boolean unquoted = true;
      stack.size = 0;
      stack.push(start - 1);

      for (; start < end; start++) {
         char ch = s.charAt(start);
         if (sep == ' ' && ch == '"') {
            unquoted = !unquoted;
         }

         if (unquoted && ch == sep) {
            stack.push(start);
         }
      }

      stack.push(end);
      return stack.size - 1;
   }

   /**
    * Builds the value from the last digit leftwards, multiplying place by 10 each step, and a
    * leading '-' negates it. For "-42" over the whole string, start moves to 1, then 2*1 + 4*10
    * gives 42, which is returned as -42. Characters are not checked to be digits.
    */
   public static int parseDigits(String s, int start, int end) {
      boolean positive = true;
      if (s.charAt(start) == '-') {
         positive = false;
         start++;
      }

      int result = 0;
      int place = 1;

      while (end-- > start) {
         result += (s.charAt(end) - '0') * place;
         place *= 10;
      }

      return positive ? result : -result;
   }

   /**
    * Restores a slot written by saveGame, reading fields in exactly the order it writes them.
    * Returns null on success, or a message: one for a missing or empty record, another for any
    * exception, including a gameState that was never set. Slot -1 holds only the party lists, item
    * counts and money, with no scene or play time. currentRecord changes only on success.
    */
   public static String loadGame(int record, DataInputStream input) {
      String failed = "读档失败";

      try {
         // The current tile sheet is released before reading, so it stays released even if the
         // load then fails.
         if (gameState.imageMapId > 0) {
            Resources.releaseTileSheet(gameState.imageMapId);
            gameState.imageMapId = -1;
         }

         byte[] data = readRecord("record" + record);
         if (data == null || data.length < 1) {
            return "无效存档";
         }

         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         // Each list is stored as a count followed, per hero, by its class id and its own state.
         Vector[] lists = new Vector[]{gameState.players, gameState.benchedPlayers};

         for (int i = 0; i < lists.length; i++) {
            int count = in.readInt();
            // Nothing is rolled back on error, so a failure part way leaves the lists partly
            // rebuilt.
            lists[i].removeAllElements();

            for (int j = 0; j < count; j++) {
                Hero hero = new Hero(in.readInt(), false);
                hero.readState(in);
                lists[i].addElement(hero);
            }
         }

         if (record != -1) {
           Resources.readEventState(in, false);
           Resources.readItemCounts(in, false);
            gameState.skipFlag = false;
            gameState.money = in.readInt();
            gameState.animationName = in.readUTF();
            gameState.playerSpriteId = in.readInt();
            gameState.speedIndex = in.readByte();
            gameState.missions = new Vector<LevelInfo>();
            int count = in.readInt();

            for (int i = 0; i < count; i++) {
               LevelInfo mission = new LevelInfo(0, null);
               mission.id = in.readInt();
               mission.status = in.readInt();
               mission.detail = in.readUTF();
               gameState.missions.addElement(mission);
            }

            gameState.savedMapId = in.readInt();
            gameState.savedX = in.readInt();
            gameState.savedY = in.readInt();
            gameState.savedDirection = in.readInt();
            gameState.savedRandomDelay = in.readInt();
            // The scene is built from the saved map and position before setStage. The saved
            // randomDelay is assigned after both, so it is the value in place once the stage is
            // set.
            gameState.loadScene(gameState.savedMapId, gameState.savedX, gameState.savedY, gameState.savedDirection);
            gameState.setStage(4, 0);
            gameState.mapStage.randomDelay = gameState.savedRandomDelay;
            // Restores the slot's play-time base so the session clock continues from the saved
            // total.
            loadTimes(record);
         } else {
            Resources.readItemCounts(in, false);
            gameState.money = in.readInt();
         }

         in.close();
         // The flag record is optional; when it is absent, FlagStore is left as it was.
         byte[] flagRecord = readRecord("funcr" + record);
         if (flagRecord != null) {
            DataInputStream flagStream = new DataInputStream(new ByteArrayInputStream(flagRecord));
            FlagStore.loadEnabled(flagStream);
            flagStream.close();
         }
      } catch (Exception e) {
         return failed;
      }

      currentRecord = record;
      return null;
   }

   /**
    * Returns null on success, or a message. Saving is refused when the scene's hasEncounters is
    * false, or when hero 0 stands on one of its warpPoints cells.
    */
   public static String saveGame(int record, DataOutputStream output) {
      Actor hero0 = gameState.mapStage.findSprite(0);
      if (!gameState.mapStage.hasEncounters) {
         return "此场景不能";
      } else {
         // warpPoints holds flattened x,y pairs. For example, [3,5,7,2] is the cells (3,5)
         // and (7,2).
         for (int i = 0; i < gameState.mapStage.warpPoints.length / 2; i++) {
            if (hero0.posX == gameState.mapStage.warpPoints[i << 1] && hero0.posY == gameState.mapStage.warpPoints[(i << 1) + 1]) {
               return "此位置不能";
            }
         }

         // Everything is written to memory first and stored as one record, in the order loadGame
         // reads it back.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(10240);
         DataOutputStream out = new DataOutputStream(bytes);
         String failed = "存档失败";

         try {
            Vector[] lists = new Vector[]{gameState.players, gameState.benchedPlayers};

            for (int i = 0; i < lists.length; i++) {
               out.writeInt(lists[i].size());

               for (int j = 0; j < lists[i].size(); j++) {
                  Hero hero = (Hero)lists[i].elementAt(j);
                  out.writeInt(hero.heroClass);
                  hero.writeState(out);
               }
            }

            if (record != -1) {
              Resources.writeEventState(out, false);
              Resources.writeItemCounts(out);
               out.writeInt(gameState.money);
               out.writeUTF(gameState.animationName);
               out.writeInt(gameState.playerSpriteId);
               out.writeByte(gameState.speedIndex);
               out.writeInt(gameState.missions.size());

               for (int i = 0; i < gameState.missions.size(); i++) {
                  LevelInfo mission = (LevelInfo)gameState.missions.elementAt(i);
                  out.writeInt(mission.id);
                  out.writeInt(mission.status);
                  out.writeUTF(mission.detail);
               }

               // The map id, hero 0's position and its action are saved as the point loadScene
               // restores; action is read back as the direction.
               out.writeInt(gameState.mapStage.mapId);
               out.writeInt(hero0.posX);
               out.writeInt(hero0.posY);
               out.writeInt(hero0.action);
               out.writeInt(gameState.mapStage.randomDelay);
               // Play time is saved even when the record write fails, and the message is returned
               // afterwards.
               boolean ok = writeRecord(bytes.toByteArray(), "record" + record, false);
               saveTimes(record);
               if (!ok) {
                  return "文件错误";
               }

               // After a successful full save, hero 0 is marked blocked.
               Actor actor = gameState.mapStage.findSprite(0);
               if (actor != null) {
                  actor.blocked = true;
               }
            } else {
               // Slot -1 stores only the party lists, items and money, and its play time is not
               // updated.
               Resources.writeItemCounts(out);
               out.writeInt(gameState.money);
               if (!writeRecord(bytes.toByteArray(), "record" + record, false)) {
                  return "文件错误";
               }
            }

            out.close();
            // The flag record is written after the main record, so a failure here returns a
            // message while the main record is already stored.
            ByteArrayOutputStream flagBytes = new ByteArrayOutputStream(400);
            DataOutputStream flagOut = new DataOutputStream(flagBytes);
            FlagStore.save(flagOut);
            if (!writeRecord(flagBytes.toByteArray(), "funcr" + record, false)) {
               return "文件错误";
            }

            flagOut.close();
         } catch (Exception e) {
            return failed;
         }

         // Reached only when every write succeeded.
         currentRecord = record;
         return null;
      }
   }

   /**
    * Reads a length byte, then that many UTF-8 bytes. A length byte of 255 is followed by a
    * two-byte length in low-byte-first order: bytes 0x01 0x02 give 0x0201, which is 513. A zero
    * length, an IO failure or a length beyond the 51200-byte buffer returns null.
    */
   public static String readString(DataInputStream stream) {
      String result = null;

      try {
         int length = stream.readUnsignedByte();
         if (length > 0) {
            if (length == 255) {
               int shortLength = stream.readUnsignedShort();
               length = (shortLength & 255) << 8 | shortLength >> 8;
            }

            stream.readFully(buffer, 0, length);
            if (length < buffer.length) {
               buffer[length] = 0;
            }

            result = new String(buffer, 0, length, "UTF-8");
         } else {
            result = null;
         }
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Opens the named store without creating it and returns the UTF string at the start of record
    * 1, or null when the store, record or string cannot be read.
    */
   public static String readStoreHeader(String name) {
      String result = null;

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         ByteArrayInputStream stream = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(stream);
         result = in.readUTF();
      } catch (Exception e) {
         result = null;
      }

      return result;
   }

   /**
    * resourceStream is cleared only when close succeeds; an IOException leaves it set.
    */
   public static void closeResource() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
            resourceStream = null;
         } catch (IOException e) {
         }
      }
   }

   /**
    * Starts a session clock; saveTimes later stores elapsed plus the time since this call.
    */
   public static void setElapsedBase(long elapsed) {
      baseElapsed = elapsed;
      startTime = System.currentTimeMillis();
   }

   public static void setGameState(GameEngine engine) {
      gameState = engine;
   }

   /**
    * Writes an int length, or -1 for null, then each value; readInts reads this back.
    */
   public static void writeIntArray(DataOutputStream stream, int[] values) {
      try {
         if (values == null) {
            stream.writeInt(-1);
         } else {
            stream.writeInt(values.length);

            for (int i = 0; i < values.length; i++) {
               stream.writeInt(values[i]);
            }
         }
      } catch (IOException e) {
         throw rethrowUnchecked(e);
      }
   }

   /**
    * Same layout as writeIntArray, but each value takes two bytes; readShorts is its reader.
    */
   public static void writeShortArray(DataOutputStream stream, short[] values) {
      try {
         if (values == null) {
            stream.writeInt(-1);
         } else {
            stream.writeInt(values.length);

            for (int i = 0; i < values.length; i++) {
               stream.writeShort(values[i]);
            }
         }
      } catch (IOException e) {
         throw rethrowUnchecked(e);
      }
   }

   /**
    * Refills menu with one slot per title, using an empty description and levels[i], or -1 when
    * levels is null. levels must be at least as long as titles.
    */
   public static void buildMenu(Vector menu, String[] titles, String[] descriptions, int[] levels) {
      menu.removeAllElements();

      for (int i = 0; i < titles.length; i++) {
         menu.addElement(new MenuSlot(titles[i], "", levels == null ? -1 : levels[i]));
      }
   }

   /**
    * slot.cursor keeps the item's index in items. Items with nothing left, where count equals
    * usedCount, are skipped. The break adds each item once even when several types match.
    */
   public static void filterItems(short[] types, Vector items, Vector out, int level) {
      out.removeAllElements();

      for (int i = 0; i < items.size(); i++) {
         Item item = (Item)items.elementAt(i);
         if (item != null && item.name != null && item.count > 0 && item.count != item.usedCount) {
            for (int j = 0; j < types.length; j++) {
               if (item.type == types[j]) {
                  MenuSlot slot = new MenuSlot(item.name, item.description, level);
                  slot.cursor = i;
                  slot.slotValues[0] = Resources.spriteIcon;
                  slot.slotValues[1] = item.stats[0];
                  // Shows how many remain, not the total count.
                  slot.slotValues[2] = item.count - item.usedCount;
                  // Types 10 to 14 also carry a color, taken from panelColors at the index in
                  // stats[2].
                  if (item.type >= 10 && item.type <= 14) {
                     slot.slotValues[4] = RenderUtil.panelColors[item.stats[2]];
                  }

                  out.addElement(slot);
                  break;
               }
            }
         }
      }
   }

   /**
    * Bounds are exclusive, so a point on any edge, such as x equal to left, counts as outside.
    */
   public static boolean isInside(int x, int y, int left, int top, int right, int bottom) {
      return x > left && x < right && y > top && y < bottom;
   }

   /**
    * Stores value as four big-endian bytes in record 1 of the named store; readRecordInt reads it
    * back.
    */
   public static boolean writeIntRecord(int value, String name, boolean replace) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(value);
      } catch (Exception e) {
      }

      return writeRecord(bytes.toByteArray(), name, replace);
   }

   /**
    * Coordinates outside 0..mapWidth-1 or 0..mapHeight-1 are not walkable. Inside, the tile at
    * row-major index y*mapWidth+x is walkable when its value is below 7.
    */
   public static boolean isWalkable(Actor actor, int x, int y) {
      boolean walkable;
      if (x < 0 || x > actor.mapWidth - 1 || y < 0 || y > actor.mapHeight - 1) {
         walkable = false;
      } else {
         int index = y * actor.mapWidth + x;
         walkable = index < 0 && index >= actor.mapTiles.length ? false : actor.mapTiles[index] < 7;
      }

      return walkable;
   }

   /**
    * Opens prefix followed by name as a resource into resourceStream and reports whether it was
    * found. A null prefix counts as empty.
    */
   public static boolean openResource(String prefix, String name) {
      // When free memory is low, the collector is run and the thread pauses 3 seconds before the
      // resource is opened.
      if (isLowMemory()) {
         try {
            System.gc();
            Thread.sleep(3000L);
         } catch (Exception e) {
         }
      }

      // pathBuffer is shared, so it is emptied before the new path is built.
      if (pathBuffer.length() > 0) {
         pathBuffer.delete(0, pathBuffer.length());
      }

      if (prefix != null) {
         pathBuffer.append(prefix);
      }

      pathBuffer.append(name);
      InputStream stream = ContextHolder.getResourceAsStream(pathBuffer.getClass(), pathBuffer.toString());
      boolean ok;
      if (stream != null) {
         resourceStream = new DataInputStream(stream);
         ok = true;
      } else {
         resourceStream = null;
         ok = false;
      }

      return ok;
   }

   /**
    * Stores data as record 1 of the named store, creating the store if needed. An empty store gets
    * data added as its first record; otherwise record 1 is overwritten. With replace, the store is
    * deleted first, so any other records go too. Returns false on any failure.
    */
   public static boolean writeRecord(byte[] data, String name, boolean replace) {
      if (replace) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception e) {
         }
      }

      boolean ok;
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         ok = true;
      } catch (Exception e) {
         ok = false;
      }

      return ok;
   }

   /**
    * Splits s on outer, then each piece on inner, giving one String[] per piece. The piece after
    * the last outer separator is not included, so "1 2;3 4;" gives {{"1","2"},{"3","4"}}, and text
    * with no outer separator gives an empty array. Uses the shared separator stacks, so it must
    * not run inside another split.
    */
   public static Object[] splitNested(String s, char outer, char inner) {
      Object[] result = new Object[splitFields(s, outer, 0, s.length(), outerSeparators) - 1];

      for (int i = 0; i < result.length; i++) {
         String[] parts = new String[splitFields(s, inner, outerSeparators.get(i) + 1, outerSeparators.get(i + 1), innerSeparators)];

         for (int j = 0; j < parts.length; j++) {
            int start = innerSeparators.get(j) + 1;
            // A quote is stripped at each end independently, so a field with only a leading quote
            // loses just that one.
            if (s.charAt(start) == '"') {
               start++;
            }

            int end = innerSeparators.get(j + 1);
            if (s.charAt(end - 1) == '"') {
               end--;
            }

            parts[j] = s.substring(start, end);
         }

         result[i] = parts;
      }

      return result;
   }

   public static int sign(int value) {
      return value > 0 ? 1 : (value < 0 ? -1 : 0);
   }

   /**
    * Returns the int at the start of record 1, or 9999 when the store is missing or cannot be
    * read.
    */
   public static int readRecordInt(String name) {
      int value = 9999;

      try {
        byte[] data = readRecord(name);
         if (data == null) {
            value = 9999;
         } else {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            value = in.readInt();
         }
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Formats as hours:minutes, with minutes taken modulo 60 and not zero-padded, and hours capped
    * at 99. 3,725,000 ms is 3725 s: 1 hour and 62 % 60 = 2 minutes, so "1:2". Anything under a
    * minute shows as "0:1".
    */
   private static String formatTime(long millis) {
      int totalSeconds = (int)(millis / 1000L);
      int minutes = totalSeconds / 60 % 60;
      int hours = totalSeconds / 3600;
      if (minutes == 0 && hours == 0) {
         minutes = 1;
      }

      hours = clamp(hours, 99);
      return new StringBuffer().append(hours).append(":").append(minutes).toString();
   }

   /**
    * Output follows the order of ids. Only the first matching item per id is taken, and ids of
    * zero or below are skipped.
    */
   public static void filterByIds(short[] ids, Vector items, Vector out, int level) {
      out.removeAllElements();

      for (int i = 0; i < ids.length; i++) {
         short id = ids[i];
         if (id > 0) {
            for (int j = 0; j < items.size(); j++) {
               Item item = (Item)items.elementAt(j);
               if (item != null && item.id == id) {
                  MenuSlot slot = new MenuSlot(item.name, item.description, level);
                  slot.slotValues[0] = Resources.spriteIcon;
                  slot.slotValues[1] = item.stats[0];
                  // Unlike filterItems, the third value is stats[2] rather than a remaining count,
                  // and item counts are not checked.
                  slot.slotValues[2] = item.stats[2];
                  slot.cursor = j;
                  out.addElement(slot);
                  break;
               }
            }
         }
      }
   }

   /**
    * True when the runtime reports under 10240 bytes free.
    */
   public static boolean isLowMemory() {
      return Runtime.getRuntime().freeMemory() < 10240L;
   }

   /**
    * Reads one string with readString and splits it on ';' then ' '; a null or empty string gives
    * null.
    */
   public static Object[] readObjectArray(DataInputStream stream) {
      String text = readString(stream);
      return text != null && text.length() > 0 ? splitNested(text, ';', ' ') : null;
   }

   /**
    * Index 0 returns the slot number saved last, not a duration.
    */
   public static long getPlayTime(int index) {
      return playTimes[index];
   }

   /**
    * Same parsing as readObjectArray, wrapped in a RingQueue, or null for a null or empty string.
    */
   public static RingQueue readParsed(DataInputStream stream) {
      String text = readString(stream);
      RingQueue queue;
      if (text != null && text.length() > 0) {
         Object[] values = splitNested(text, ';', ' ');
         queue = new RingQueue(values);
      } else {
         queue = null;
      }

      return queue;
   }

   /**
    * Tries each name in NetworkConstants.labels in order, skipping names that fail to load. The
    * first class that loads is instantiated and true is returned; false is returned when none
    * load.
    */
   public static boolean tryLoadClass() {
      boolean result = true;

      try {
         int i = 0;

         while (true) {
            if (i >= NetworkConstants.labels.length) {
               result = false;
               break;
            }

            Class<?> cls;
            try {
               cls = Class.forName(NetworkConstants.labels[i]);
            } catch (ClassNotFoundException e) {
               i++;
               continue;
            }

            cls.newInstance();
            result = true;
            break;
         }
      } catch (InstantiationException | IllegalAccessException e) {
      }

      return result;
   }

   /**
    * Reads only record 1 and never creates the store; a missing store or any failure gives null.
    */
   public static byte[] readRecord(String name) {
      byte[] record;
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         record = store.getRecord(1);
         store.closeRecordStore();
      } catch (Exception e) {
         record = null;
      }

      return record;
   }

   public static int getCurrentRecord() {
      return currentRecord;
   }

   public static String getTimeLabel(int index) {
      return timeLabels[index];
   }

   /**
    * Uses only the first group of the parsed text, converting each field with Integer.parseInt and
    * narrowing it to 16 bits. The group must be followed by ';', because splitNested drops the
    * last piece: "1 2 3;" gives {1, 2, 3}, while "1 2 3" leaves no group and parts[0] throws. A
    * non-numeric field throws NumberFormatException.
    */
   public static short[] readShortArray(DataInputStream stream) {
      Object[] parts = readObjectArray(stream);
      short[] result;
      if (parts != null) {
         String[] texts = (String[])parts[0];
         result = new short[texts.length];

         for (int i = 0; i < texts.length; i++) {
            result[i] = (short)Integer.parseInt(texts[i]);
         }
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Reads the four longs of the time store into playTimes and refreshes every label. With current
    * above 0, the clock base becomes that slot's saved total, so play time continues from it. A
    * missing store changes nothing; a short read resets the base to 0 before the current slot is
    * applied.
    */
   public static void loadTimes(int current) {
      byte[] data = readRecord("time");
      if (data != null) {
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(stream);

         try {
            for (int i = 0; i < playTimes.length; i++) {
               playTimes[i] = in.readLong();
               timeLabels[i] = formatTime(playTimes[i]);
            }
         } catch (Exception e) {
            setElapsedBase(0L);
         }

         if (current > 0) {
            setElapsedBase(playTimes[current]);
         }
      }
   }

   /**
    * Same rules as readShortArray, keeping full int values.
    */
   public static int[] readIntArray(DataInputStream stream) {
      Object[] parts = readObjectArray(stream);
      int[] result;
      if (parts != null) {
         String[] texts = (String[])parts[0];
         result = new int[texts.length];

         for (int i = 0; i < texts.length; i++) {
            result[i] = Integer.parseInt(texts[i]);
         }
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Adds this session to the slot's saved total and writes all four entries to the time store as
    * longs, with slot 0 recording which slot was saved last. current must be 1 to 3. startTime is
    * not reset, so a later save again measures from the same session start plus baseElapsed.
    */
   private static void saveTimes(int current) {
      playTimes[current] = System.currentTimeMillis() - startTime + baseElapsed;
      playTimes[0] = current;
      timeLabels[current] = formatTime(playTimes[current]);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         for (int i = 0; i < playTimes.length; i++) {
            playTimes[i] = Math.abs(playTimes[i]);
            out.writeLong(playTimes[i]);
         }
      } catch (Exception e) {
      }

      writeRecord(bytes.toByteArray(), "time", false);
   }

   /**
    * Reads the layout writeShortArray writes: an int length, -1 meaning null, then that many
    * shorts. IO errors are rethrown unchecked.
    */
   public static short[] readShorts(DataInputStream stream) {
      try {
         int length = stream.readInt();
         if (length < 0) {
            return null;
         } else {
            short[] result = new short[length];
            for (int i = 0; i < result.length; i++) {
               result[i] = stream.readShort();
            }
            return result;
         }
      } catch (IOException e) {
         throw rethrowUnchecked(e);
      }
   }

   /**
    * Reader for writeIntArray, with the same null and error rules as readShorts.
    */
   public static int[] readInts(DataInputStream stream) {
      try {
         int length = stream.readInt();
         if (length < 0) {
            return null;
         } else {
            int[] result = new int[length];
            for (int i = 0; i < result.length; i++) {
               result[i] = stream.readInt();
            }
            return result;
         }
      } catch (IOException e) {
         throw rethrowUnchecked(e);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the original exception is thrown unchanged.
      // Callers write throw with the result only to satisfy the compiler, since this never
      // returns.
      throw (T) thrown;
   }
}
