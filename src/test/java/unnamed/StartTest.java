package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Start-up to the title menu, then new game to the village map and a conversation. */
public class StartTest {

	@Test
	public void firstStartShowsLogosTutorialSoundQuestionAndTitleMenu() throws Exception {
		Game.boot();
		assertSame("startApp shows the canvas", Game.canvas, Display.getDisplay(Game.midlet).getCurrent());
		// the first run of an installation: logos, the touch tutorial, the sound question
		GameCanvas.debugMode = false;
		Game.set(SaveMenuScreen.class, "tutorialShown", Boolean.FALSE);
		Game.set(SaveMenuScreen.class, "gameStarted", Boolean.FALSE);
		GameEngine e = Game.fresh();
		assertEquals(0, e.currentStage);
		assertTrue(Game.stageZero() instanceof LogoScreen);
		Game.until("title after the logos", 20 * DeviceConfig.fontHeight, () -> Game.stageZero() instanceof SaveMenuScreen);
		// the tutorial: a tap on the lower left (OK), then on the lower right (cancel)
		Game.tick(3);
		assertFalse(Boolean.TRUE.equals(Game.get(SaveMenuScreen.class, "tutorialShown")));
		tap(20, 300);
		tap(220, 300);
		assertTrue("tutorial done", (Boolean) Game.get(SaveMenuScreen.class, "tutorialShown"));
		// the sound question: OK on its first row turns sound on
		assertFalse((Boolean) Game.get(SaveMenuScreen.class, "gameStarted"));
		Game.press(Game.FIRE);
		assertTrue("sound answered", (Boolean) Game.get(SaveMenuScreen.class, "gameStarted"));
		assertTrue(GameCanvas.volumeStep >= 1);
		// "press a key", then the menu with every row of cfg.bin
		Game.press(Game.FIRE);
		SaveMenuScreen title = (SaveMenuScreen) Game.stageZero();
		assertTrue((Boolean) Game.get(title, "introDismissed"));
		ListMenu menu = (ListMenu) Game.get(title, "mainMenu");
		assertEquals(0, menu.depth);
		assertEquals(GameConfig.labels.length, menu.lists[0].size());
	}

	private static void tap(int x, int y) throws Exception {
		InputState.onPointer(x, y, true);
		Game.tick(1);
		InputState.onPointer(x, y, false);
		Game.tick(1);
	}

	/** Moves the title menu's cursor to the row of the action code, then presses OK. */
	static void titleRow(int action) throws Exception {
		ListMenu menu = (ListMenu) Game.get(Game.stageZero(), "mainMenu");
		while (GameConfig.labelActions[menu.getState(0, (byte) 1)] != action) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	/** From the title menu's new-game row to the map; returns the engine. */
	static GameEngine newGame() throws Exception {
		// the first-run screens (tutorial, sound question) were answered on an earlier start
		Game.set(SaveMenuScreen.class, "tutorialShown", Boolean.TRUE);
		Game.set(SaveMenuScreen.class, "gameStarted", Boolean.TRUE);
		GameCanvas.debugMode = true;
		Game.fresh();
		Game.until("title", 40, () -> Game.stageZero() instanceof SaveMenuScreen);
		Game.press(Game.FIRE); // press a key
		Game.tick(40);
		titleRow(1);
		Game.until("the map", 200, () -> Game.engine().currentStage == 4 && Game.hero() != null);
		Game.answer(0, 30);
		Game.until("the opening", 2000, () -> {
			Game.answer(0, 5);
			return Game.engine().isIdle() && Game.engine().busyCount == 0 && (Integer) ((RingQueue) Game.get(Game.engine(), "scriptStack")).size == 0;
		});
		return Game.engine();
	}

	@Test
	public void newGameWalksTheVillageAndBumpingIntoACharacterOpensItsConversation() throws Exception {
		GameEngine e = newGame();
		assertEquals(4, e.currentStage);
		assertEquals(1, e.mapStage.mapId);
		Actor hero = Game.hero();
		assertEquals(10, hero.posX);
		assertEquals(21, hero.posY);
		assertEquals(1, e.players.size());
		// the wall on the left edge stops the hero
		InputState.onKey(true, Game.LEFT);
		Game.tick(250);
		InputState.onKey(false, Game.LEFT);
		Game.tick(20);
		assertEquals(1, Game.hero().posX);
		assertEquals(21, Game.hero().posY);
		// back to the path, then up it until someone is bumped into
		InputState.onKey(true, Game.RIGHT);
		Game.until("back on the path", 300, () -> Game.hero().posX == 10);
		InputState.onKey(false, Game.RIGHT);
		InputState.onKey(true, Game.UP);
		Game.until("a conversation", 600, Game::dialogOpen);
		InputState.onKey(false, Game.UP);
		assertTrue(Game.dialogText(), Game.dialogText().startsWith("("));
		assertTrue(Game.hero().posY < 21);
		assertTrue(Game.hero().posY > 7);
	}
}
