package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.util.ContextHolder;

/**
 * The game's data store: one cache of tile sheets keyed by image id, the interface texts, the
 * event scripts of event.bin, the character templates of property.bin, the items of item.bin and
 * the battle effects of effect.bin. An image id n is the file /image/n.bin: a byte of tiles across,
 * a byte of tiles down, then the PNG.
 */
public final class Resources {

	// Texts, indices into TEXTS.
	public static final int TEXT_COST_FAILED = 0;
	public static final int TEXT_COST_OK = 1;
	public static final int TEXT_ITEM_FULL = 2;
	public static final int TEXT_UNLOCK_PREFIX = 3;
	public static final int TEXT_UNLOCK_SUFFIX = 4;
	public static final int TEXT_UNLOCKED_PREFIX = 5;
	public static final int TEXT_UNLOCKED_SUFFIX = 6;
	public static final int TEXT_CONFIRM_UNLOCK = 7;
	public static final int TEXT_CONFIRM_MONEY = 8;
	public static final int TEXT_CONFIRM_SPECIAL = 9;
	public static final int TEXT_CONFIRM_OPTIONS = 10;
	public static final int TEXT_PAUSED = 11;
	public static final int TEXT_RESUME = 12;
	public static final int textNone = 13;
	public static final int textHeader = 14;
	public static final int textAny = 15;
	public static final int textNoTarget = 16;
	public static final int landscapeTextId = 17;
	public static final int portraitTextId = 18;
	public static final int buyLabel = 19;
	public static final int sellLabel = 20;
	public static final int goldLabel = 21;
	public static final int STR_BLANK = 22;
	public static final int STR_SOUND_PROMPT = 23;
	public static final int VICTORY_TEXT = 24;
	public static final int DEFEAT_TEXT = 25;

	private static final String[] TEXTS = {
		"开启失败!",
		"开启成功!",
		"已达该物品上限",
		"等级已达上限",
		"级,开启后可继续升级.",
		"等级上限已开启至",
		"级以上.",
		"是否开启等级上限?",
		"是否确认购买?",
		"是否原地复活?",
		"是|否",
		"游戏暂停",
		"按(确定)键继续游戏",
		"无",
		"卸下",
		"???",
		"法力不足",
		"左软键确认",
		"右软键确认",
		"价格",
		"卖价",
		"金钱",
		"",
		"是否开启声音?",
		"战斗胜利",
		"战斗失败"
	};

	// Images of the interface; the ranges 1000-6999 are computed by the callers.
	public static final int FONT = 100;
	public static final int BAR_FILL = 101;
	public static final int BAR_ENDS = 102;
	public static final int SOFT_KEY_LABELS = 103;
	public static final int SOFT_KEYS = 104;
	public static final int PORTRAIT_FRAME = 105;
	public static final int PORTRAIT_LEFT = 106;
	public static final int PORTRAIT_RIGHT = 107;
	public static final int PORTRAIT_BOTTOM = 108;
	public static final int DARK_CORNERS = 109;
	public static final int BAR_CORNERS = 110;
	public static final int BUTTON_CORNERS = 111;
	public static final int TITLE_CORNERS = 112;
	public static final int MENU_TILES = 113;
	public static final int zoomMaskId = 114;
	public static final int CURSOR_IMAGE = 115;
	public static final int DIGITS_IMAGE = 116;
	public static final int STATUS_FRAME_IMAGE = 117;
	public static final int MORE_IMAGE = 118;
	public static final int ENEMY_POINTER_IMAGE = 119;
	public static final int ALLY_POINTER_IMAGE = 120;
	public static final int IMG_BACKGROUND = 121;
	public static final int IMG_TITLE_BACK = 122;
	public static final int IMG_TITLE = 123;
	public static final int IMG_PRESS_KEY = 124;
	public static final int IMG_MOVING = 125;
	public static final int IMG_WALKER_A = 126;
	public static final int IMG_WALKER_B = 127;
	public static final int IMG_ICONS = 128;
	public static final int IMAGE_CURSOR = 129;
	public static final int IMAGE_PROMPT = 130;
	public static final int statusMarkSprite = 131;
	public static final int attackUpDigits = 132;
	public static final int attackDownDigits = 133;
	public static final int defenseUpDigits = 134;
	public static final int defenseDownDigits = 135;
	public static final int effectLeftSprite = 136;
	public static final int effectRightSprite = 137;
	public static final int spriteIcon = 138;
	public static final int defaultHeader = 139;
	public static final int spriteAttrIcons = 140;
	public static final int spriteAttrLabels = 141;
	public static final int spriteStatNumbers = 142;
	public static final int spriteNumbers = 143;
	public static final int spriteCoin = 144;
	public static final int spriteMarker = 145;
	public static final int spritePanel = 146;
	public static final int spriteBar = 147;
	public static final int spriteFlag = 148;
	public static final int spriteFooter = 149;
	public static final int spriteTabBar = 150;
	public static final int spriteTabIcons = 151;
	public static final int spriteRows = 152;
	public static final int spriteMenuIcons = 153;
	public static final int LOGO_A = 154;
	public static final int LOGO_B = 155;
	public static final int LOGO_C = 156;
	public static final int iconImageId = 157;

	private static Hashtable sheets;
	private static Hashtable shapeTables;
	private static Hashtable behaviors;
	private static Hashtable events;
	private static Hashtable templates;
	private static Hashtable items;
	private static Vector itemList;
	private static IntKey lookup = new IntKey();
	/** Effect id to {byte[]{target, kind}, commands, frames}; null until effect.bin is read. */
	public static Hashtable effectTable;

	public static void init() {
		sheets = new Hashtable();
		shapeTables = new Hashtable();
		behaviors = new Hashtable();
		events = new Hashtable();
		templates = new Hashtable();
		items = new Hashtable();
		itemList = new Vector();
		effectTable = null;
	}

	private static Object find(Hashtable table, int id) {
		lookup.value = id;
		return table.get(lookup);
	}

	// ---- tile sheets

	public static TileSheet getTileSheet(int id) {
		TileSheet sheet = (TileSheet) find(sheets, id);
		if (sheet == null) {
			InputStream in = ContextHolder.getResourceAsStream(Resources.class, "/image/" + id + ".bin");
			if (in != null) {
				try {
					int across = in.read();
					int down = in.read();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					for (int n; (n = in.read(GameStorage.buffer)) > 0;) {
						bytes.write(GameStorage.buffer, 0, n);
					}
					in.close();
					sheet = new TileSheet(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), id, across, down);
					sheets.put(new IntKey(id), sheet);
				} catch (IOException e) {
				}
			}
		}
		return sheet;
	}

	/** Battle effect image n, cached under n + 4000. */
	public static TileSheet loadEffectImage(int n) {
		return getTileSheet(n + 4000);
	}

	public static boolean isLoaded(int id) {
		return find(sheets, id) != null;
	}

	public static void releaseTileSheet(int id) {
		lookup.value = id;
		sheets.remove(lookup);
	}

	/** Drops the battle effects and their images, for a map without fights. */
	public static void clearTileSheets() {
		effectTable = null;
		for (int n = 4000; n < 5000; n++) {
			releaseTileSheet(n);
		}
	}

	/** Frees memory: every cached sheet is dropped and loads again when it is next drawn. */
	public static void purge(boolean all) {
		if (all) {
			sheets.clear();
		}
	}

	/** Drops everything that init and the init script load again; the texts stay. */
	public static void releaseAll() {
		init();
		System.gc();
	}

	// ---- texts

	public static String getText(int id) {
		return TEXTS[id];
	}

	// ---- event scripts: u16 count, then per event u16 id and its script text

	public static void loadEvents(DataInputStream in) {
		try {
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				int id = in.readUnsignedShort();
				events.put(new IntKey(id), new Slot(id, false, false, GameStorage.readObjectArray(in)));
			}
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	/** The script of event id, which counts from then on as happened; null for no such event. */
	public static Object[] getScript(int id) {
		Slot event = (Slot) find(events, id);
		if (event == null) {
			return null;
		}
		event.active = true;
		return event.payload;
	}

	/** Whether event id has run in this game. */
	public static boolean hasEvent(int id) {
		Slot event = (Slot) find(events, id);
		return event != null && event.active;
	}

	// ---- shapes and behaviours

	public static void putShapeTable(String name, ShapeTable table) {
		shapeTables.put(name, table);
	}

	public static ShapeTable getShapeTable(String name) {
		return (ShapeTable) shapeTables.get(name);
	}

	public static void putBehavior(String name, TileBehavior behavior) {
		behaviors.put(name, behavior);
	}

	public static TileBehavior getBehavior(String name) {
		return (TileBehavior) behaviors.get(name);
	}

	// ---- character templates of property.bin: u16 count, then per template u16 id, name, stats,
	// knownIds and drop pairs

	public static void loadCharTemplates(DataInputStream in) {
		try {
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				int id = in.readUnsignedShort();
				CharTemplate template = new CharTemplate();
				template.name = GameStorage.readString(in);
				template.stats = GameStorage.readShorts(in);
				template.knownIds = GameStorage.readShorts(in);
				template.drops = GameStorage.readShorts(in);
				templates.put(new IntKey(id), template);
			}
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	public static CharTemplate getCharTemplate(int id) {
		return (CharTemplate) find(templates, id);
	}

	// ---- items of item.bin: u16 count, then per item u16 id, byte type, name, description, int
	// price, stats and extra

	public static void loadItems(DataInputStream in) {
		try {
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				Item item = new Item();
				item.id = in.readUnsignedShort();
				item.type = in.readByte();
				item.name = GameStorage.readString(in);
				item.description = GameStorage.readString(in);
				item.price = in.readInt();
				item.stats = GameStorage.readShorts(in);
				item.extra = GameStorage.readShorts(in);
				items.put(new IntKey(item.id), item);
				itemList.addElement(item);
			}
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	/** The shared item id; null for 0 or an unknown id. */
	public static Item getItem(int id) {
		return (Item) find(items, id);
	}

	public static void addItem(int id, int delta) {
		getItem(id).count += delta;
	}

	public static boolean hasItem(int id, int count) {
		Item item = getItem(id);
		return item != null && item.count >= count;
	}

	/** Appends each item whose type is one of types (every item for null) that out lacks. */
	public static void collectItems(short[] types, Vector out) {
		for (int i = 0; i < itemList.size(); i++) {
			Item item = (Item) itemList.elementAt(i);
			if ((types == null || listed(types, item.type)) && !out.contains(item)) {
				out.addElement(item);
			}
		}
	}

	/** Appends the items of ids (0 is an empty slot) that out lacks, leaving out excluded types. */
	public static void collectSkills(short[] ids, Vector out, short[] excludeTypes) {
		for (int i = 0; i < ids.length; i++) {
			Item item = getItem(ids[i]);
			if (item != null && !listed(excludeTypes, item.type) && !out.contains(item)) {
				out.addElement(item);
			}
		}
	}

	private static boolean listed(short[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	// ---- battle effects of effect.bin: u16 count, then per effect u16 id, byte target, byte kind,
	// byte steps, and per step a byte command and a u8-counted frame of 5-byte records

	public static void loadEffects(DataInputStream in) {
		try {
			effectTable = new Hashtable();
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				int id = in.readUnsignedShort();
				byte target = in.readByte();
				byte kind = in.readByte();
				byte[] commands = new byte[in.readUnsignedByte()];
				byte[][] frames = new byte[commands.length][];
				for (int step = 0; step < commands.length; step++) {
					commands[step] = in.readByte();
					int length = in.readUnsignedByte();
					if (length > 0) {
						frames[step] = new byte[length];
						in.readFully(frames[step]);
					}
				}
				effectTable.put(new IntKey(id), new Object[] {new byte[] {target, kind}, commands, frames});
			}
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	private static Object[] getEffect(int id) {
		return (Object[]) find(effectTable, id);
	}

	public static int getEffectLength(int id) {
		return ((byte[]) getEffect(id)[1]).length;
	}

	public static byte[] getEffectFrame(int id, int step) {
		return ((byte[][]) getEffect(id)[2])[step];
	}

	public static int getEffectCommand(int id, int step) {
		return ((byte[]) getEffect(id)[1])[step];
	}

	public static int getEffectTarget(int id) {
		return ((byte[]) getEffect(id)[0])[0];
	}

	public static int getEffectKind(int id) {
		return ((byte[]) getEffect(id)[0])[1];
	}

	// ---- the game's own state in a save: the event state holds the events that have run, the
	// item counts the items held. Every caller passes false for the flag.

	public static void writeEventState(DataOutputStream out, boolean replace) throws IOException {
		Vector done = new Vector();
		for (Enumeration e = events.elements(); e.hasMoreElements();) {
			Slot event = (Slot) e.nextElement();
			if (event.active) {
				done.addElement(event);
			}
		}
		out.writeShort(done.size());
		for (int i = 0; i < done.size(); i++) {
			out.writeShort(((Slot) done.elementAt(i)).hashCode());
		}
	}

	public static void readEventState(DataInputStream in, boolean replace) throws IOException {
		for (Enumeration e = events.elements(); e.hasMoreElements();) {
			((Slot) e.nextElement()).active = false;
		}
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			Slot event = (Slot) find(events, in.readUnsignedShort());
			if (event != null) {
				event.active = true;
			}
		}
	}

	public static void writeItemCounts(DataOutputStream out) throws IOException {
		out.writeShort(itemList.size());
		for (int i = 0; i < itemList.size(); i++) {
			Item item = (Item) itemList.elementAt(i);
			out.writeShort(item.id);
			out.writeByte(item.count);
			out.writeByte(item.usedCount);
		}
	}

	public static void readItemCounts(DataInputStream in, boolean replace) throws IOException {
		for (int i = 0; i < itemList.size(); i++) {
			Item item = (Item) itemList.elementAt(i);
			item.count = 0;
			item.usedCount = 0;
		}
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			Item item = getItem(in.readUnsignedShort());
			int count = in.readByte();
			int usedCount = in.readByte();
			if (item != null) {
				item.count = count;
				item.usedCount = usedCount;
			}
		}
	}
}
