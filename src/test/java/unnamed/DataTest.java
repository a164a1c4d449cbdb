/*
 * Drives the text and binary parsers of GameStorage and the table loaders of Resources with byte
 * arrays built in the test. The helper str writes the length-prefixed strings that readString
 * expects, and writeShortArray writes the short arrays. The loaders fill global tables that later
 * code reads by id. The effect table is therefore reloaded from effect.bin in a finally block, and
 * items added during the test are taken back out. The last test feeds a tile sheet through a
 * stream that returns at most 16 bytes per read.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The text and binary parsers that every data file goes through, on data given as bytes. */
public class DataTest {

	private static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	/** A readString field: a length byte (255, then the length low byte first, past 254), UTF-8. */
	private static void str(DataOutputStream o, String s) throws Exception {
		// The prefix length is counted in UTF-8 bytes, not characters. Example: 300 bytes are
		// written as 255, 44, 1, because 300 = 1 * 256 + 44.
		byte[] b = s.getBytes("UTF-8");
		if (b.length < 255) {
			o.writeByte(b.length);
		} else {
			o.writeByte(255);
			o.writeByte(b.length & 255);
			o.writeByte(b.length >> 8);
		}
		o.write(b);
	}

	@Test
	public void textFieldsSplitNumbersParseAndStringsRead() throws Exception {
		// The outer separator ends each command; a quoted "a b" stays one word, and "tail" has no
		// closing ';', so it is dropped.
		Object[] s = GameStorage.splitNested("say 1 \"a b\";money 5;tail", ';', ' ');
		assertEquals("the text after the last ';' is dropped", 2, s.length);
		assertArrayEquals(new String[] {"say", "1", "a b"}, (String[]) s[0]);
		assertArrayEquals(new String[] {"money", "5"}, (String[]) s[1]);
		// Here '$' splits the outer level and '#' the inner one.
		s = GameStorage.splitNested("9,25/10,25/#scene 2 10 1 2;$", '$', '#');
		assertArrayEquals(new String[] {"9,25/10,25/", "scene 2 10 1 2;"}, (String[]) s[0]);
		assertEquals(0, GameStorage.splitNested("", ';', ' ').length);

		// The end index is exclusive: positions 1 to 4 of "12345" give 234, and positions 2 to 5
		// of "x[-42]" give -42.
		assertEquals(234, GameStorage.parseDigits("12345", 1, 4));
		assertEquals(-42, GameStorage.parseDigits("x[-42]", 2, 5));
		assertEquals(0, GameStorage.parseDigits("0", 0, 1));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			longText.append((char) ('a' + i % 26));
		}
		str(o, "青石村");
		// A zero length reads back as null rather than as an empty string.
		o.writeByte(0);
		str(o, longText.toString());
		// The prefix promises 5 bytes but only 1 follows, and readString returns null.
		o.writeByte(5); // cut short
		o.writeByte('x');
		DataInputStream d = in(bytes.toByteArray());
		assertEquals("青石村", GameStorage.readString(d));
		assertNull(GameStorage.readString(d));
		assertEquals(longText.toString(), GameStorage.readString(d));
		assertNull(GameStorage.readString(d));
	}

	@Test
	public void resourceLoadersReadEventsTemplatesItemsAndEffects() throws Exception {
		Game.boot();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// The event table holds a count, then an id and its script text for each event.
		o.writeShort(1);
		o.writeShort(900);
		str(o, "money 5;say -1 0 \"a b\";");
		Resources.loadEvents(in(bytes.toByteArray()));
		// An event counts as run only after getScript fetches it.
		assertFalse(Resources.hasEvent(900));
		Object[] script = Resources.getScript(900);
		assertTrue("a fetched script counts as run", Resources.hasEvent(900));
		assertEquals(2, script.length);
		assertEquals("a b", ((String[]) script[1])[3]);
		assertNull(Resources.getScript(901));

		bytes.reset();
		// Each template holds an id, a name, the stats, the known ids, and drops written as a null
		// array.
		o.writeShort(1);
		o.writeShort(900);
		str(o, "石怪");
		GameStorage.writeShortArray(o, new short[] {7, 2, 3});
		GameStorage.writeShortArray(o, new short[] {0, 21});
		GameStorage.writeShortArray(o, null); // no drops
		Resources.loadCharTemplates(in(bytes.toByteArray()));
		CharTemplate t = Resources.getCharTemplate(900);
		assertEquals("石怪", t.name);
		assertArrayEquals(new short[] {7, 2, 3}, t.stats);
		assertArrayEquals(new short[] {0, 21}, t.knownIds);
		assertNull(t.drops);

		bytes.reset();
		// Each item holds an id, a type byte, a name, a description, an int price (id - 800, so
		// 101 for id 901), the stats and an extra array.
		o.writeShort(2);
		for (int id = 900; id <= 901; id++) {
			o.writeShort(id);
			o.writeByte(10);
			str(o, "剑" + id);
			str(o, "说明");
			o.writeInt(id - 800);
			GameStorage.writeShortArray(o, new short[] {15, 0, 0, 1, 6, 1, 8});
			GameStorage.writeShortArray(o, null);
		}
		Resources.loadItems(in(bytes.toByteArray()));
		Item sword = Resources.getItem(901);
		assertEquals("剑901", sword.name);
		assertEquals(10, sword.type);
		assertEquals(101, sword.price);
		// Index 6 of the stats array {15, 0, 0, 1, 6, 1, 8}.
		assertEquals(8, sword.stats[6]);
		assertNull(sword.extra);
		// Counts start at 0, and hasItem needs at least the asked count; an unknown id is false
		// even when the asked count is 0.
		assertFalse(Resources.hasItem(901, 1));
		Resources.addItem(901, 2);
		assertTrue(Resources.hasItem(901, 2));
		assertFalse(Resources.hasItem(901, 3));
		assertFalse(Resources.hasItem(999, 0));
		// the item counts go through a save's body and come back
		bytes.reset();
		// The two counted items are written out, five more are added (7 in all), and reading the
		// counts back restores 2.
		Resources.writeItemCounts(o);
		Resources.addItem(901, 5);
		Resources.readItemCounts(in(bytes.toByteArray()), false);
		assertEquals(2, sword.count);
		// Takes the two items back out, leaving the global count at 0 for later tests.
		Resources.addItem(901, -2);

		bytes.reset();
		o.writeShort(1);
		o.writeShort(77);
		o.writeByte(1); // target
		o.writeByte(0); // kind
		// Each step has a command byte and then a frame length; step 0 carries a 5-byte frame, and
		// step 1's length of 0 leaves its frame null.
		o.writeByte(2); // steps
		o.writeByte(-2);
		o.writeByte(5);
		o.write(new byte[] {1, 2, 0, 0, 1});
		o.writeByte(4);
		o.writeByte(0);
		try {
			Resources.loadEffects(in(bytes.toByteArray()));
			assertEquals(1, Resources.getEffectTarget(77));
			assertEquals(2, Resources.getEffectLength(77));
			assertEquals(-2, Resources.getEffectCommand(77, 0));
			assertArrayEquals(new byte[] {1, 2, 0, 0, 1}, Resources.getEffectFrame(77, 0));
			assertEquals(4, Resources.getEffectCommand(77, 1));
			assertNull(Resources.getEffectFrame(77, 1));
		} finally {
			// The effect table is global, so the real one is reloaded whether or not the
			// assertions pass.
			GameStorage.openResource("/", "effect.bin");
			Resources.loadEffects(GameStorage.resourceStream);
			GameStorage.closeResource();
		}
		try {
			// The count of 1 is followed by one byte of a two-byte id, and the loader fails with a
			// RuntimeException.
			Resources.loadItems(in(new byte[] {0, 1, 3}));
			fail("a cut item table is an error");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void aSheetImageThatArrivesInPiecesIsReadWhole() throws Exception {
		Game.boot();
		// The file's first two bytes go to the constructor as arguments, and the stream starts
		// after them.
		byte[] file = Files.readAllBytes(Paths.get("src/main/resources/image/1000.bin"));
		// a stream may hand out fewer bytes than asked for: here at most 16 a read
		InputStream pieces = new ByteArrayInputStream(file, 2, file.length - 2) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 16));
			}
		};
		TileSheet sheet = new TileSheet(new DataInputStream(pieces), 1000, file[0], file[1]);
		// The tile height must match the one the resource loader read from the same file.
		assertEquals(Resources.getTileSheet(1000).getTileHeight(), sheet.getTileHeight());
	}
}
