/*
 * Tests the script interpreter through Game.run on one engine that all three tests share. holds()
 * wraps each condition in an if that adds 1 to money, starting from zero, so the money left over
 * reports whether the condition held. The command tests run scripts and then read engine fields,
 * Hero values, Resources items and FlagStore flags. State carries from one test to the next, so
 * values a check depends on, such as the fur count, the money and flag 6, are set just before they
 * are checked.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script language: the condition evaluator and the commands that change the game's state. */
public class ScriptTest {
	private static GameEngine e;

	@BeforeClass
	public static void map() throws Exception {
		e = StartTest.newGame();
	}

	/** Runs "if cond;money 1;end;" from no money: 1 when the condition held. */
	private static int holds(String condition) throws Exception {
		// This relies on "money 1" adding to the amount: starting from 0, a true condition leaves
		// 1 and a false one leaves 0.
		e.money = 0;
		Game.run("if " + condition + ";money 1;end;");
		return e.money;
	}

	@Test
	public void conditionsEvaluateOperatorsOperandsAndNesting() throws Exception {
		// item[1,3] holds while item[1,4] fails, so the count test is pinned at that boundary.
		String[] yes = {"1", "2>1", "1<2", "3=3", "1&2", "0|1", "!0", "!(1&0)", "(0|1)&!0", "0<1&2>1", "!event[99]",
				"event[0]", "item[1,3]", "!item[1,4]", "x[0]=10", "y[0]>20", "ml>0", "minl>0", "money=0", "ftrigger[6]", "!cost[4]"};
		Hero h = (Hero) e.players.elementAt(0);
		// ml is compared with the lead hero's getValue(0, 0), the same value that levelup raises.
		assertEquals(1, holds("ml=" + h.getValue(0, 0)));
		// The yes list includes ftrigger[6], so flag 6 has to be on before that list runs.
		Game.run("ftrigger 6 1;");
		for (String c : yes) {
			assertEquals(c, 1, holds(c));
		}
		String[] no = {"0", "1>2", "2<1", "3=4", "1&0", "0|0", "!1", "!(0|1)", "1<1", "item[30,1]"};
		for (String c : no) {
			assertEquals(c, 0, holds(c));
		}
		// a false if skips to its own end, over the ifs nested in it
		e.money = 0;
		// The outer false if must jump to its own matching end, not to the inner if's end, so only
		// "money 4" runs: 4. In the next script the outer if is true and the inner one false, so 2
		// + 4 = 6.
		Game.run("if 0;if 1;money 1;end;money 2;end;money 4;");
		assertEquals(4, e.money);
		e.money = 0;
		Game.run("if 1;if 0;money 1;end;money 2;end;money 4;");
		assertEquals(6, e.money);
		e.money = 0;
		// The test expects random=0 to hold after "random 1", so that draw has only one possible
		// value.
		Game.run("random 1;if random=0;money 8;end;");
		assertEquals(8, e.money);
	}

	@Test
	public void partyCommandsChangeThePartyAndItsHeroes() throws Exception {
		// Adding hero 2 a second time does not duplicate them: the party stays at 2.
		Game.run("aplayer 2;aplayer 2;");
		assertEquals(2, e.players.size());
		// fplayer moves the hero to the bench instead of dropping them: 1 in the party and 1 on
		// the bench.
		Game.run("fplayer 2;");
		assertEquals(1, e.players.size());
		assertEquals(1, e.benchedPlayers.size());
		Game.run("aplayer 2;jplayer 2;");
		assertEquals("a benched hero does not join twice", 2, e.players.size());
		assertEquals(0, e.benchedPlayers.size());
		Game.run("dplayer 2;");
		assertEquals(1, e.players.size());

		Hero h = (Hero) e.players.elementAt(0);
		int level = h.getValue(0, 0), maxHp = h.getValue(2, 3), attack = h.getValue(6, 3);
		Game.run("levelup 0 1 1 0;");
		assertEquals(level + 1, h.getValue(0, 0));
		assertTrue(h.getValue(2, 3) > maxHp);
		// After a level-up, the current value (3, 0) equals the new maximum (2, 3).
		assertEquals("a level-up heals", h.getValue(2, 3), h.getValue(3, 0));
		Game.run("state 1 0;");
		assertEquals(1, h.getValue(3, 0));
		assertEquals(0, h.getValue(5, 0));
		// Using -1 for both arguments refills each value to its maximum, (2, 3) and (4, 3).
		Game.run("state -1 -1;");
		assertEquals(h.getValue(2, 3), h.getValue(3, 0));
		assertEquals(h.getValue(4, 3), h.getValue(5, 0));
		// Attack is read again here because the level-up changed it.
		attack = h.getValue(6, 3);
		Game.run("spro 1 6 5 1;");
		assertEquals(attack + 5, h.getValue(6, 3));
		// a passive art (item 26: attack and defence +5) learned, then forgotten
		Game.run("magic 1 1 26;");
		assertTrue(h.indexOfId(26) >= 0);
		// The +10 counts from the value before spro: 5 from spro and 5 from the art.
		assertEquals(attack + 10, h.getValue(6, 3));
		Game.run("magic 0 1 26;");
		assertEquals(-1, h.indexOfId(26));
		// equipment: the sword adds to attack, taking it off takes it away
		attack = h.getValue(6, 3);
		// Item 10 goes into equippedIds[0] and adds 8, and removing it takes away exactly those 8.
		Game.run("equip 1 10 1;");
		assertEquals(10, h.equippedIds[0]);
		assertEquals(attack + 8, h.getValue(6, 3));
		Game.run("equip 1 10 0;");
		assertEquals(0, h.equippedIds[0]);
		assertEquals(attack, h.getValue(6, 3));
	}

	@Test
	public void worldCommandsChangeItemsMoneyMissionsFlagsAndSprites() throws Exception {
		Item fur = Resources.getItem(7);
		// Resources items outlive each test, so the count is reset before it is checked.
		fur.count = 0;
		Game.run("item 7 2;");
		assertEquals(2, fur.count);
		// 2 + 200 would be 202, and it is cut to 99.
		Game.run("item 7 200;");
		assertEquals("counts stop at 99", 99, fur.count);
		Game.answer(0, 5);
		e.money = 10;
		Game.run("money 50;");
		assertEquals(60, e.money);
		// 60 - 100 would be negative, and the money stops at 0.
		Game.run("money -100;");
		assertEquals(0, e.money);

		Game.run("amission 9 找到狼皮;smission 9 2;");
		LevelInfo m = (LevelInfo) e.missions.elementAt(0);
		// The list is searched for id 9, because missions added earlier may come before it.
		for (int i = 0; m.id != 9; i++) {
			m = (LevelInfo) e.missions.elementAt(i);
		}
		assertEquals(2, m.status);
		assertEquals("找到狼皮", m.detail);

		Game.run("nofight;nfopen 0;ftrigger 6 0;");
		assertTrue(e.noFight);
		assertFalse(e.nfOpen);
		assertFalse(FlagStore.isEnabled((byte) 6, 0));
		Game.run("nfopen 1;ftrigger 6 1;");
		assertTrue(e.nfOpen);
		assertTrue(FlagStore.isEnabled((byte) 6, 0));

		assertFalse(Resources.hasEvent(16));
		Game.run("csprite 30 3 20 4 0 0;trigger 16;");
		assertTrue("a triggered event counts as happened", Resources.hasEvent(16));
		Game.answer(0, 5);
		Actor s = e.mapStage.findSprite(30);
		assertEquals(3, s.posX);
		// "show 30 0" hides the sprite, which is read as alive being false, while findSprite still
		// returns it until dsprite removes it.
		Game.run("msprite 30 5 20 0;show 30 0;");
		assertEquals(5, s.posX);
		assertFalse(s.alive);
		Game.run("dsprite 30;");
		assertNull(e.mapStage.findSprite(30));

		e.money = 0;
		Game.run("halt;money 5;");
		// The ticks give any delayed part of the script a chance to run, so money still at 0 shows
		// that "money 5" was dropped.
		Game.tick(2);
		assertEquals("halt drops the rest of the script", 0, e.money);
	}
}
