/*
 * Checks GameStorage through the game itself. The first test sets state with script commands,
 * saves to slot 2, changes that state, and resets to the title on a new engine. It then continues
 * from the title menu and checks that each saved part came back. The second test saves and loads
 * slot -1 through null streams, then writes a raw record and reads its header back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Saving, then loading from the title menu's continue row after a return to the title. */
public class SaveTest {

	@Test
	public void aLoadBringsBackPartyItemsMoneyMissionsEventsFlagsAndPosition() throws Exception {
		GameEngine e = StartTest.newGame();
		// Every value set here is checked again after the load.
		Game.run("aplayer 2;money 77;item 7 5;amission 4 找狼皮;smission 4 1;ftrigger 6 0;msprite 0 12 20 0;trigger 16;");
		Game.answer(0, 5);
		((Hero) e.players.elementAt(1)).setOrAddValue(3, 0, 33, true);
		// The money is read back rather than assumed to be 77, because "money" adds to the
		// existing amount: a new game starting with m money holds m + 77 here.
		int money = e.money;
		// an actor's starting cell is refused
		Game.run("msprite 0 10 7 0;");
		// saveGame returns a refusal message, or null when the save succeeds. The null cast
		// selects the DataOutputStream overload.
		assertEquals("此位置不能", GameStorage.saveGame(2, (DataOutputStream) null));
		Game.run("msprite 0 12 20 0;");
		assertNull(GameStorage.saveGame(2, (DataOutputStream) null));

		// back to the title (a new engine, data loaded afresh), then continue: slot 2
		Game.run("money 5;ftrigger 6 1;reset;");
		Game.until("title", 40, () -> Game.stageZero() instanceof SaveMenuScreen);
		GameEngine loaded = Game.engine();
		assertNotSame(e, loaded);
		// Event 16 is missing on the fresh engine, so finding it after the load shows that it came
		// from the save.
		assertFalse(Resources.hasEvent(16));
		Game.press(Game.FIRE);
		Game.tick(40);
		StartTest.titleRow(2);
		Game.tick(2);
		Game.press(Game.FIRE); // the cursor stands on the last saved slot
		Game.until("the map", 100, () -> loaded.currentStage == 4 && Game.hero() != null);
		assertEquals(2, GameStorage.getCurrentRecord());
		assertEquals(1, loaded.mapStage.mapId);
		assertEquals(12, Game.hero().posX);
		assertEquals(20, Game.hero().posY);
		assertEquals(money, loaded.money);
		assertEquals(2, loaded.players.size());
		assertEquals(33, ((Hero) loaded.players.elementAt(1)).getValue(3, 0));
		assertEquals(5, Resources.getItem(7).count);
		assertEquals(3, Resources.getItem(1).count);
		assertTrue(Resources.hasEvent(16));
		assertFalse(Resources.hasEvent(14));
		// Flag 6 was saved as off and set on before the reset, so reading it as off proves the
		// load restored it.
		assertFalse(FlagStore.isEnabled((byte) 6, 0));
		boolean found = false;
		for (int i = 0; i < loaded.missions.size(); i++) {
			LevelInfo m = (LevelInfo) loaded.missions.elementAt(i);
			// The whole mission list is searched, because the opening may already have added
			// missions before mission 4.
			found |= m.id == 4 && m.status == 1 && m.detail.equals("找狼皮");
		}
		assertTrue(found);
		// FlagStore is reached through static calls, so flag 6 is switched back on for the tests
		// that follow.
		Game.run("ftrigger 6 1;");
	}

	@Test
	public void theShortRecordAndTheStoreHeaderReadBack() throws Exception {
		GameEngine e = StartTest.newGame();
		Game.run("money 77;");
		int money = e.money;
		assertNull(GameStorage.saveGame(-1, (DataOutputStream) null));
		Game.run("money 5;");
		// The money was set to +5 after the save, so getting the saved amount back shows that slot
		// -1 was really loaded.
		assertNull(GameStorage.loadGame(-1, (DataInputStream) null));
		assertEquals(money, e.money);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("林风");
		// writeUTF stores a two-byte length before the text, and readStoreHeader must return that
		// same string from the "member" store.
		assertTrue(GameStorage.writeRecord(bytes.toByteArray(), "member", true));
		assertEquals("林风", GameStorage.readStoreHeader("member"));
	}
}
