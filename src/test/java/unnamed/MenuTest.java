package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The field menu's use rules, played with the keys: equipment, items, the book, a field skill. */
public class MenuTest {
	private static GameEngine e;
	private static Hero lin, su;

	@BeforeClass
	public static void party() throws Exception {
		e = StartTest.newGame();
		Game.run("aplayer 2;item 11 1;item 12 1;item 6 1;item 101 1;");
		lin = (Hero) e.players.elementAt(0);
		su = (Hero) e.players.elementAt(1);
	}

	private static ListMenu menu() {
		return (ListMenu) Game.get(Game.get(e, "inventoryScreen"), "stack");
	}

	/** Down to the first row titled title (or row number title), then OK. */
	private static void pick(String title) throws Exception {
		for (int i = 0; !title.equals(menu().getSelectedItem(menu().depth).title)
				&& !title.equals("" + menu().getState(menu().depth, (byte) 1)); i++) {
			assertTrue(title + " listed", i < 12);
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	/** Back on the map opens the menu; then the entries picked in turn. */
	private static void open(String... path) throws Exception {
		Game.press(Game.BACK);
		assertEquals(1, e.currentStage);
		for (String p : path) {
			pick(p);
		}
	}

	private static void close() throws Exception {
		for (int i = 0; i < 6 && e.currentStage == 1; i++) {
			Game.press(Game.BACK);
		}
		assertEquals(4, e.currentStage);
	}

	/** The menu's message, waited out (a centred box closes itself, a bottom one on OK). */
	private static String message() throws Exception {
		DialogBox box = (DialogBox) Game.get(e, "textWindow");
		assertTrue("a message", box.active);
		String text = box.text;
		for (int i = 0; box.active; i++) {
			assertTrue(text, i < 300);
			if (box.showOption) {
				Game.tick(1);
			} else {
				Game.press(Game.FIRE);
			}
		}
		return text;
	}

	@Test
	public void equipmentBelowItsLevelIsRefusedAndWearingChangesDefenceUntilTakenOff() throws Exception {
		Item jade = Resources.getItem(12), cloth = Resources.getItem(11);
		open("装备", "2", "玉佩");
		assertEquals("未达到装备等级", message());
		assertEquals(0, lin.equippedIds[2]);
		assertEquals(0, jade.usedCount);
		int defence = lin.getValue(8, 3);
		Game.press(Game.BACK);
		pick("1");
		pick("布衣");
		assertEquals(11, lin.equippedIds[1]);
		assertEquals(1, cloth.usedCount);
		assertEquals(defence + 5, lin.getValue(8, 3));
		pick("1");
		pick("0"); // the header row takes it off
		assertEquals(0, lin.equippedIds[1]);
		assertEquals(0, cloth.usedCount);
		assertEquals(defence, lin.getValue(8, 3));
		close();
	}

	@Test
	public void itemsHealCountDownStopEncountersAndTheBookTeachesFromItsLevel() throws Exception {
		Item salve = Resources.getItem(1), incense = Resources.getItem(101), book = Resources.getItem(6);
		int salves = salve.count;
		lin.setOrAddValue(3, 0, 10, true);
		open("道具", "金创药", "林风", "确定");
		assertEquals(60, lin.getValue(3, 0));
		assertEquals(salves - 1, salve.count);
		assertFalse(e.noFight);
		pick("驱魔香");
		pick("林风");
		pick("确定");
		assertTrue(e.noFight);
		assertEquals(0, incense.count);
		// the book (third tab) needs level 3
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		pick("剑谱");
		assertEquals("没有达到等级要求", message());
		assertEquals(-1, lin.indexOfId(22));
		assertEquals(1, book.count);
		lin.setOrAddValue(0, 0, 3, true);
		pick("剑谱");
		pick("林风");
		pick("确定");
		assertTrue(message().contains("领悟"));
		assertTrue(lin.indexOfId(22) >= 0);
		assertEquals(-1, su.indexOfId(22));
		assertEquals(0, book.count);
		close();
	}

	@Test
	public void aFieldSkillHealsATargetWithTheCastersMp() throws Exception {
		lin.setOrAddValue(3, 0, 10, true);
		int mp = su.getValue(5, 0);
		open("招式");
		Game.press(Game.RIGHT); // Su Yu's skills
		pick("疗伤术");
		pick("林风");
		assertEquals(50, lin.getValue(3, 0));
		assertEquals(mp - 5, su.getValue(5, 0));
		close();
	}
}
