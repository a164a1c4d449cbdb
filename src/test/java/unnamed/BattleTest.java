/*
 * Fight tests share one engine e, which StartTest.newGame makes once for the class. Tests that
 * leave the hero changed for good (the level cap, a defeat that ends the game) replace e with a
 * new game at their end. Fights are started by scripts through Game.run: a "fight" command moves
 * the engine to stage 3, and fightOut presses OK until stage 4 is idle again. The script's "if
 * result=" branches then run on the engine's choiceResult. The damage test works directly on Hero
 * objects, without the engine.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fights: victory rewards, defeat in a scripted and in a random fight, and the damage rule. */
public class BattleTest {
	private static GameEngine e;

	@BeforeClass
	public static void map() throws Exception {
		e = StartTest.newGame();
	}

	/** Presses OK through the fight and its messages until the map is back and idle. */
	private static void fightOut(int stage) throws Exception {
		Game.until("stage " + stage + " after the fight", 4000, () -> {
			// The loop also stops when the engine has been replaced, as after a game-ending
			// defeat. It waits for an empty script stack so that the branches after "fight" have
			// run before any assertion.
			if (e != Game.engine() || Game.engine().currentStage == stage && Game.engine().isIdle()
					&& ((RingQueue) Game.get(Game.engine(), "scriptStack")).size == 0) {
				return true;
			}
			Game.press(Game.FIRE);
			Game.tick(2);
			return false;
		});
	}

	private static Hero hero() {
		return (Hero) e.players.elementAt(0);
	}

	@Test
	public void aWonFightPaysGoldExperienceAndDropsLevelsUpAndTakesTheWonBranch() throws Exception {
		Game.run("state -1 -1;");
		Hero h = hero();
		// The counts are taken before the fight so each assertion compares against a delta rather
		// than absolute values.
		int money = e.money, level = h.getValue(0, 0), fang = Resources.getItem(6).count, fur = Resources.getItem(7).count;
		CharTemplate snake = Resources.getCharTemplate(13);
		// the hero is made fast and strong: he wins with one blow
		Game.run("spro 1 6 3000 0;spro 1 10 500 0;fight 0 0 3 1 13;if result=1;item 7 1;end;if result=0;money 1;end;");
		assertEquals(3, e.currentStage);
		fightOut(4);
		assertEquals(1, e.choiceResult);
		// The gold paid is stat 20 of the snake's template (id 13).
		assertEquals("its gold", money + snake.stats[2 + 18], e.money);
		assertEquals("its sure drop", fang + 1, Resources.getItem(6).count);
		assertEquals("the won branch", fur + 1, Resources.getItem(7).count);
		assertEquals(level + 1, h.getValue(0, 0));
		assertTrue("the skill of level 2", h.indexOfId(GameConfig.shortTables[1][1]) >= 0);
		// Once the fight is over, the sprite resource at 5000 plus the template's stat 0 is no
		// longer loaded.
		assertFalse("the fight's sprites are released", Resources.isLoaded(5000 + snake.stats[0]));
		// Puts the hero's stats 6 and 10 back to 20 and 12 so the following tests fight with a
		// normal hero.
		Game.run("spro 1 6 20 0;spro 1 10 12 0;");
	}

	@Test
	public void theSnakesDefeatRaisesTheHeroOnlyBelowTheLevelCap() throws Exception {
		Hero h = hero();
		// The hero is first brought to level 2, so one defeat raises him to 3; the second defeat
		// leaves him at the cap.
		Game.run("levelup 1 2 1 0;trigger 24;");
		fightOut(4);
		assertEquals("below the cap", 3, h.getValue(0, 0));
		Game.run("trigger 24;");
		fightOut(4);
		assertEquals("the cap (level 3) is a purchase", 3, h.getValue(0, 0));
		// A new game replaces e because this hero stays at the cap.
		e = StartTest.newGame();
	}

	@Test
	public void aScriptedFightLostReturnsToTheMapWithResultZero() throws Exception {
		int money = e.money;
		// Zeroing stat 12 and setting stat 10 to 1 makes the hero lose the scripted fight.
		Game.run("state 1 0;spro 1 12 0 0;spro 1 10 1 0;fight 0 0 3 1 13;if result=0;money 7;end;");
		assertEquals(3, e.currentStage);
		fightOut(4);
		assertEquals(0, e.choiceResult);
		assertTrue(hero().dead);
		assertEquals(money + 7, e.money);
		// Resets the state and stat 10, and the hero is no longer dead afterwards.
		Game.run("state -1 -1;spro 1 10 12 0;");
		assertFalse(hero().dead);
	}

	@Test
	public void aRandomFightLostEndsTheGameAfterTheReviveOfferIsDeclined() throws Exception {
		Game.run("state 1 0;spro 1 12 0 0;spro 1 10 1 0;fight 1 1 1 1 13;");
		assertEquals(3, e.currentStage);
		// the revive offer (FlagStore group 3): its explanation, then "no" in its confirmation
		Game.until("the revive offer", 3000, () -> {
			if (Game.dialogOpen() && ((DialogBox) Game.get(e, "textWindow")).options != null) {
				return true;
			}
			Game.press(Game.FIRE);
			return false;
		});
		// Chooses the second option, declining the revive.
		Game.answer(1, 1);
		Game.until("the end screen", 3000, () -> {
			Game.press(Game.FIRE);
			return Game.engine().currentStage == 0 && Game.stageZero() instanceof EndScreen;
		});
		// Declining leaves sub-flag 0 of group 3 unset.
		assertFalse(FlagStore.isSubFlagSet((byte) 3, 0));
		// The frame limit scales with the font height.
		Game.until("the title", 20 * DeviceConfig.fontHeight, () -> Game.stageZero() instanceof SaveMenuScreen);
		assertNotSame("the end makes a new game", e, Game.engine());
		// The game has ended, so the class gets a fresh engine.
		e = StartTest.newGame();
	}

	@Test
	public void aBlowTakesTheAttackAgainstDefencePlusARandomPartDownToZero() throws Exception {
		Hero hero = new Hero(1, false);
		Hero wolf = new Hero(11, true);
		// Fifty rounds, because each blow adds a random part and the bounds must hold on every
		// roll.
		for (int i = 0; i < 50; i++) {
			// a hero is hit by an enemy: -((attack*12/10 - defence)*12/10) - 5..9
			hero.setOrAddValue(3, 0, hero.getValue(2, 3), true);
			hero.applyRankBonus(wolf, 0);
			int scaled = (wolf.getBuffedStat(6) * 12 / 10 - hero.getBuffedStat(8)) * 12 / 10;
			int lost = hero.getValue(2, 3) - hero.getValue(3, 0);
			assertTrue(lost + " lost", lost >= scaled + 5 && lost <= scaled + 9);
			assertEquals(-lost, hero.hpDelta);
			// an enemy is hit by a hero: -((2*attack - defence)*12/10) - 10..14
			wolf.setOrAddValue(3, 0, wolf.getValue(2, 3), true);
			wolf.applyRankBonus(hero, 0);
			scaled = (hero.getBuffedStat(6) * 2 - wolf.getBuffedStat(8)) * 12 / 10;
			lost = wolf.getValue(2, 3) - wolf.getValue(3, 0);
			assertTrue(lost + " lost", lost >= scaled + 10 && lost <= scaled + 14);
		}
		// a defence above the attack leaves only the random part; HP stops at 0
		hero.setOrAddValue(8, 3, 999, true);
		hero.setOrAddValue(3, 0, 100, true);
		hero.applyRankBonus(wolf, 0);
		assertTrue(hero.getValue(3, 0) >= 91 && hero.getValue(3, 0) <= 95);
		// The wolf is left at 1 HP, so this blow would take it below 0, and HP stops at 0 instead.
		wolf.setOrAddValue(3, 0, 1, true);
		wolf.applyRankBonus(hero, 0);
		assertEquals(0, wolf.getValue(3, 0));
	}
}
