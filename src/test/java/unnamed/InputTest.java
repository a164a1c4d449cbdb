package unnamed;

import static org.junit.Assert.*;

import org.junit.Assume;
import org.junit.Test;

/** Keys and touch zones to the game's key slots, and the "config" record. */
public class InputTest {

	/** The slots held after pressing code alone. */
	private static String slots(int code) {
		InputState.clearKeys();
		InputState.onKey(true, code);
		StringBuilder held = new StringBuilder();
		for (int slot = 0; slot < 12; slot++) {
			if (InputState.isKeyDown(slot)) {
				held.append(slot).append(' ');
			}
		}
		InputState.onKey(false, code);
		for (int slot = 0; slot < 12; slot++) {
			assertFalse("released " + code, InputState.isKeyDown(slot) && slot != 0 && slot != 1);
		}
		InputState.clearKeys();
		return held.toString().trim();
	}

	@Test
	public void keysAndTouchZonesMapToTheirSlots() throws Exception {
		Game.boot();
		// arrows and 2/8/4/6 walk, fire and 5 are OK, the left soft key is OK and soft key A,
		// the right soft key back and soft key B, 7 auto-fight, 9 retreat/cloak, 0 the spare slot
		int[][] map = {{Game.UP, 2}, {'2', 2}, {Game.DOWN, 3}, {'8', 3}, {Game.LEFT, 4}, {'4', 4}, {Game.RIGHT, 5},
				{'6', 5}, {Game.FIRE, 6}, {'5', 6}, {'7', 8}, {'9', 9}, {'0', 10}};
		for (int[] m : map) {
			assertEquals("key " + m[0], String.valueOf(m[1]), slots(m[0]));
		}
		assertEquals("0 6", slots(Game.SOFT_OK));
		assertEquals("1 7", slots(Game.BACK));
		assertEquals("6", slots('3'));
		assertEquals("7", slots('1'));
		assertEquals("unmapped", "", slots('A'));
		InputState.onKey(true, '9');
		InputState.onKey(true, Game.DOWN);
		assertEquals("the lowest slot held", 3, InputState.firstPressedKey());
		InputState.clearKeys();
		assertEquals(-1, InputState.firstPressedKey());

		// touch: lower left acts as the left soft key, lower right as the right one, elsewhere nothing
		InputState.onPointer(20, 300, true);
		assertTrue(InputState.isKeyDown(0) && InputState.isKeyDown(6));
		InputState.onPointer(20, 300, false);
		assertFalse(InputState.isKeyDown(6));
		InputState.onPointer(220, 300, true);
		assertTrue(InputState.isKeyDown(1) && InputState.isKeyDown(7));
		InputState.clearKeys();
		InputState.onPointer(120, 100, true);
		assertEquals(-1, InputState.firstPressedKey());
	}

	@Test
	public void theConfigRecordGivesTheVolumeAndConnectionAtStartAndExitWritesThem() throws Exception {
		Game.boot();
		assertEquals("volume step of the record seeded before the start", Game.SEEDED_CONFIG[0], Game.startVolumeStep);
		assertFalse(Game.startConnectionFlag);
		Game.hold();
		Assume.assumeTrue("exit ends the canvas loop unless it is suspended", Game.suspended);
		int volume = GameCanvas.volumeStep;
		boolean flag = GameCanvas.connectionFlag;
		GameCanvas.volumeStep = 2;
		GameCanvas.connectionFlag = true;
		Game.canvas.saveConfig();
		Game.set(Game.canvas, "running", Boolean.TRUE);
		assertArrayEquals(new byte[] {2, 1}, GameStorage.readRecord("config"));
		GameCanvas.volumeStep = volume;
		GameCanvas.connectionFlag = flag;
	}
}
