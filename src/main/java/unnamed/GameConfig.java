/*
 * Loads static game settings from two XOR-masked resources. load reads cfg.bin into the stage,
 * name, label, text and number tables, hands the rest of that stream to FlagStore, and then calls
 * loadExtra for exdata.bin. Each resource is an int length followed by that many masked bytes,
 * which xorDecode unmasks in place with the same key. Fields are read strictly in file order, and
 * the tables stay null until load has run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameConfig {
	
	private static String[] stageNames;
	private static String[] stageTexts;
	private static int[] stageIds;
	private static boolean[] stageFlags;
	private static byte stageCount;
	
	public static boolean hasFlag;
	public static int level;
	public static String gameName;
	public static String extraText;
	public static boolean enabled;
	
	public static String titleText;
	public static String versionText;
	public static String[] labels;
	public static int[] labelIds;
	public static int[] labelActions;
	public static int[] codes;
	public static String[] textTable;
	public static int[][] intTables;
	public static short[][] shortTables;
	public static String[] messageTable;
	public static String[] nameTable;

	public static void load() {
		try {
			byte[] key = "XianLv".getBytes("ISO-8859-1");
			
			GameStorage.openResource("/", "cfg.bin");
			// The resource starts with an int giving the size of the masked block. readFully
			// throws EOFException if fewer bytes follow.
			byte[] bytes = new byte[GameStorage.resourceStream.readInt()];
			GameStorage.resourceStream.readFully(bytes);
			GameStorage.closeResource();
			
			xorDecode(bytes, key);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);			
			DataInputStream in = new DataInputStream(bais);
			
			// readByte is signed, so a stored count of zero or one above 127 reads as zero or
			// negative. In that case the four stage arrays are left null.
			stageCount = in.readByte();
			if (stageCount > 0) {
				stageNames = new String[stageCount];
				stageTexts = new String[stageCount];
				stageIds = new int[stageCount];
				stageFlags = new boolean[stageCount];
				
				for (int i = 0; i < stageCount; i++) {
					stageNames[i] = in.readUTF();
					stageTexts[i] = in.readUTF();
					stageIds[i] = in.readInt();
					stageFlags[i] = in.readBoolean();
				}
			}
			
			hasFlag = in.readBoolean();
			level = in.readInt();
			gameName = in.readUTF();
			// These reads, and the ones before nameTable, only advance the stream. Dropping any of
			// them would shift every later field.
			in.readUTF();
			in.readUTF();
			
			enabled = in.readBoolean();
			
			in.readUTF();
			
			in.readBoolean();
			in.readInt();
			in.readInt();
			in.readInt();
			
			int j;
			int i;
			int n = i = in.readInt();
			nameTable = new String[i];
			for (j = 0; j < n; j++)
				nameTable[j] = in.readUTF();			
			
			n = j = in.readInt();
			labels = new String[j];
			labelIds = new int[n];
			labelActions = new int[n];
			for (i = 0; i < n; i++) {
				labels[i] = in.readUTF();
				labelIds[i] = in.readInt();
				labelActions[i] = in.readInt();
			}
			
			titleText = in.readUTF();
			versionText = in.readUTF();
			
			n = j = in.readInt();
			textTable = new String[j];
			for (i = 0; i < n; i++) {
				textTable[i] = in.readUTF();
			}
			
			// The stored count is raised by one and filling starts at 1, so shortTables[0] stays
			// null. A stored count of 3 fills indexes 1 to 3.
			n = j = in.readInt() + 1;
			shortTables = new short[j][];
			for (i = 1; i < n; i++) {
				j = in.readInt();
				short[] sa = new short[j];
				for (j = 0; j < sa.length; j++)
					sa[j] = in.readShort();
				shortTables[i] = sa;
			}
			
			// 0-based, as the purchase offers read it (index 0 is the revive offer).
			n = i = in.readInt();
			messageTable = new String[i];
			for (i = 0; i < n; i++) {
				messageTable[i] = in.readUTF();
			}
			
			j = in.readInt();
			intTables = new int[j][];
			for (n = 0; n < j; n++) {
				i = in.readInt();
				int[] ia = new int[i];
				for (i = 0; i < ia.length; i++)
					ia[i] = in.readInt();
				intTables[n] = ia;
			}
			
			// FlagStore continues from the current position of the same stream. It must therefore
			// come after the last table and before close.
			FlagStore.load(in);
			
			in.close();
			
			loadExtra();
			
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	private static void xorDecode(byte[] buf, byte[] key) {
		int len = buf.length;
		int kl = key.length;
		int ki = 0;
		// The key repeats cyclically. With the six-byte key, buffer byte 7 is XORed with key[1],
		// and running the same pass twice restores the input.
		for (int i = 0; i < len; ++i) {
			buf[i] = (byte) (buf[i] ^ key[ki]);
			if (++ki == kl) ki = 0;
		}
	}
	
	private static void loadExtra() throws IOException {
		byte[] key = "XianLv".getBytes("ISO-8859-1");
		
		GameStorage.openResource("/", "exdata.bin");
		byte[] bytes = new byte[GameStorage.resourceStream.readInt()];
		GameStorage.resourceStream.readFully(bytes);
		GameStorage.resourceStream.close();
		
		xorDecode(bytes, key);
		
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);		
		DataInputStream in = new DataInputStream(bais);
				
		extraText = in.readUTF();
		
		// The count is a signed byte, but each code is read unsigned, giving values from 0 to 255.
		// The byte after the codes is read and discarded.
		int i = in.readByte();
		codes = new int[i];
		for (int j = 0; j < i; j++)
			codes[j] = in.readUnsignedByte();
		
		in.readUnsignedByte();
	}

	/* rethrows any throwable without declaring it */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
