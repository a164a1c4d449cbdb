/*
 * Runs a turn-based battle on a MIDP Graphics canvas: units are added with addUnit, then
 * onVisibilityChanged(true) lays them out, loads images and effect data, fills turn gauges and
 * starts music. Each update first drains banners and queued texts, then either lets nextActor pick
 * whoever has the highest gauge or advances the current phase. In phase 0 enemies choose from
 * knownIds while heroes use the four-column battleMenu. selectTargets fills targetList and
 * targetResults and starts phase 1, 2 or 3, runAction plays the effect frames and applies them,
 * and phase 4 marks the dead before returning to phase 0. When a side's count reaches zero, update
 * queues the outcome, rewards and level-ups into infoQueue and finally decrements
 * owner.pendingCount, the counterpart of the increment made on show.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
	/**
	 * Item type codes that collectItems and filterItems use to gather battle items into actionList
	 * and into the item column.
	 */
	private static final short[] battleItemTypes = { 0, 1, 2, 3, 4, 5 };

	// background offsets (x, y pairs) used while the screen shakes
	private static byte[] shakeOffsets = { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };
	/**
	 * Labels for the four root menu rows, assigned in the constructor; rows 0 to 3 lead to the
	 * attack, skill, item and flee branches of update.
	 */
	private static String[] actionNames = null;

	/**
	 * Unit whose action is being played; set by nextActor and cleared when the battle ends.
	 * drawUnits reads it whenever hideMode is above zero.
	 */
	private Hero currentActor;
	/**
	 * Set by a successful flee, which also zeroes enemyCount so the end-of-battle branch runs with
	 * choiceResult 0.
	 */
	private boolean escaped;
	/**
	 * Once true and infoQueue is empty, every idle update decrements owner.pendingCount.
	 */
	private boolean actionsDone;
	/**
	 * 0 chooses an action, 1 plays an attack, 2 a skill, 3 an item, 4 resolves deaths once sprites
	 * settle, and 5 waits for the effect-14 HP-loss animation.
	 */
	private int phase;
	/**
	 * Skill or item id used by phases 2 and 3; selectTargets passes it through startPhase.
	 */
	private int actionIndex;

	private String banner;
	private String savedMusic;

	/**
	 * Rows [party index][menu column], created as 4 by 5 on each show.
	 */
	private int[][] lastMenuRows;

	/**
	 * Current effect frame, five bytes per drawn image: image id, tile index, x, y and layer.
	 */
	private byte[] effectData;
	/**
	 * 0 draws effects relative to the first target; any other value uses a fixed point on that
	 * target's side.
	 */
	private int effectTarget;
	/**
	 * 0 anchors effects at the target sprite's pos plus base, raised by half its image height;
	 * other kinds use base or pos directly.
	 */
	private int effectKind;

	/**
	 * Counts down the 10 updates that each banner is shown; while it runs, update does nothing
	 * else.
	 */
	private int bannerTimer;
	/**
	 * Animation clock for cursors, pointers and the low-HP blink, reset by every startPhase.
	 */
	private int frameCounter;
	/**
	 * Frame index into the running effect; set back to 0 on any update that runs no effect, so the
	 * next effect starts at its first frame.
	 */
	private int stepIndex;
	/**
	 * Updates since a hero's turn began; menu input is ignored until it reaches
	 * RenderUtil.revealLength(), and it also drives the menu portrait.
	 */
	private int waitCounter;

	/**
	 * True when 1.mid was started on show without enemyX being 1; update starts it again once
	 * pendingTexts is empty.
	 */
	private boolean musicPending;
	/**
	 * Flipped by screen modes 7 to 10; while true the background is not drawn and only the fill
	 * colour chosen by flashColorIndex shows.
	 */
	private boolean flashToggle;
	private int flashColorIndex;
	/**
	 * Parsed as an int to build the background tile sheet id 2000 + stageId; it must be set before
	 * each show, because hiding clears it.
	 */
	public String stageId;
	/**
	 * 0 draws every unit, 1 hides currentActor, 2 hides currentActor's whole side; modes 11 and 12
	 * toggle it.
	 */
	private int hideMode;
	/**
	 * 0 is manual, 1 makes heroes attack the first living enemy, 2 makes them try to flee; keys 8
	 * and 9 toggle these.
	 */
	private int autoMode;
	/**
	 * Progress of the end-of-battle owner call when the heroes are down: 0 not started, 1 waiting
	 * for owner.isReady().
	 */
	private int autoStep;

	/**
	 * FlagStore entry index that set a level cap during the reward pass, or -1; the level-up pass
	 * checks its sub-flag.
	 */
	private int selectedIndex = -1;
	/**
	 * Side sizes captured after layout; selectTargets uses them to index the position tables even
	 * after units die.
	 */
	private int allyCountAtStart;
	private int enemyCountAtStart;
	/**
	 * Ticks spent in phase 1 before its effect starts; 0 marks the phase's first tick.
	 */
	private int waitSteps;
	/**
	 * Set by positive effect commands: 2 shakes the background, 3 to 6 flash one full-screen
	 * colour for a frame, 7 to 10 toggle flashToggle, 11 and 12 toggle hideMode.
	 */
	private int screenMode;
	private int modeFrame;
	/**
	 * Experience awarded by the last victory; a nonzero value makes the next idle update run the
	 * level-up pass.
	 */
	private int expGained;
	/**
	 * Ticker state for the description bar: scrollChar is the first character drawn and scrollX
	 * the left edge of the text.
	 */
	private int scrollChar;
	private int scrollX;

	/**
	 * Updates since the description ticker was last paused; it also sets the ticker's 5-tick
	 * cadence.
	 */
	private int pauseTicks;
	/**
	 * Top of the info log panel, placed no lower than barTop.
	 */
	private int logY;

	/**
	 * The background is rendered into the shared buffer once per show, then only copied.
	 */
	private boolean backgroundPending = true;
	/**
	 * Queues filled by other code; update shows one entry per idle update through
	 * owner.showMessage.
	 */
	public RingQueue pendingTexts = new RingQueue(20);
	public RingQueue pendingDialogs = new RingQueue(20);
	/**
	 * All combatants in the order addUnit received them; each unit's index equals its position
	 * here, and MenuSlot.cursor values point into it.
	 */
	private RingQueue units = new RingQueue(10);

	private Vector actionSlots = new Vector();
	private Vector skillSlots = new Vector();
	private Vector itemSlots = new Vector();
	private Vector targetSlots = new Vector();

	private ListMenu battleMenu = null;

	private int bottomBarHeight = 83;

	private int delayCounter = 0;

	private int barTop = DeviceConfig.height - bottomBarHeight;
	private int statusPanelWidth = 60;
	/**
	 * Position pairs for one, two or three units. For n units the pairs start at n * n - n: n = 1
	 * uses index 0, n = 2 uses 2 and 4, n = 3 uses 6, 8 and 10. allyPositions places units whose
	 * isEnemy is true, enemyPositions places the others.
	 */
	private int[] allyPositions = null;
	private int[] enemyPositions = null;

	private RingQueue messageQueue = new RingQueue(30);

	private RingQueue infoQueue = new RingQueue(20);

	/**
	 * targetResults[i] belongs to targetList[i]: 0 is a miss, 1 a hit, 2 a hero's critical and 3
	 * an enemy's critical.
	 */
	private Vector targetList = new Vector(4);
	private int[] targetResults = new int[4];

	private boolean effectsLoaded = false;

	/**
	 * Ids plus 4000 of effect images that runAction loaded; cleared on hide.
	 */
	private RingQueue preloadedIds = new RingQueue(20);

	/**
	 * Skill types left out when skills are collected into actionList.
	 */
	private short[] excludedSkillTypes;

	private boolean menuVisible;

	/**
	 * allyCount counts enabled units whose isEnemy is true and enemyCount the others; update keeps
	 * both in step with deaths, flights and revivals.
	 */
	private int allyCount;
	private int enemyCount;

	private boolean scrollPaused;

	private final short panelHeight;

	/**
	 * Items and skills usable this battle; a menu slot's cursor indexes into it.
	 */
	private Vector actionList;

	/**
	 * Unit choosing an action in phase 0; startPhase clears it, and a null value in phase 0 makes
	 * update call nextActor.
	 */
	private Hero decidingUnit;

	public BattleScreen(GameEngine engine) {
		super(engine);
		this.excludedSkillTypes = new short[] { 26 };
		this.menuVisible = true;
		this.expGained = 0;
		this.scrollChar = 0;
		this.scrollX = 0;
		this.scrollPaused = false;
		this.pauseTicks = 0;
		// Panel height leaves room for three text lines plus a small margin.
		this.panelHeight = (short) (DeviceConfig.height - 3 * DeviceConfig.lineHeight - 16 + 2);
		// logY is the smaller of panelHeight - 4 and barTop, so the log panel never starts below
		// the status bar.
		this.logY = this.panelHeight - 4 <= this.barTop ? this.panelHeight - 4 : this.barTop;
		actionNames = new String[] { "\u653b\u51fb", "\u62db\u5f0f", "\u7269\u54c1", "\u9003\u8dd1" };
		this.battleMenu = new ListMenu(new Vector[] { this.actionSlots, this.skillSlots, this.itemSlots,
				this.targetSlots }, new int[][] {
						{ 34, 4, 0, 1, 1, 8, this.panelHeight, 0 },
						{ DeviceConfig.width - 16 - 10, 3, 0, 1, 0, 13, this.panelHeight, 31 },
						{ DeviceConfig.width - 16 - 10, 3, 0, 1, 0, 13, this.panelHeight, 31 },
						{ 127, 3, 0, 1, 0, 45, this.panelHeight, 0 } });
		// The last array becomes each root slot's level, the column that confirming it opens: 3
		// targets, 1 skills, 2 items, and -1 for flee.
		GameStorage.buildMenu(this.actionSlots, actionNames, null, new int[] { 3, 1, 2, -1 });
		this.battleMenu.padY = 4;
		this.battleMenu.padX = 8;
		// Steps scale from a 240-wide reference: at width 240 allyStepX is 32 and at width 176 it
		// is 23 by integer division. Vertical steps scale 46 by the battle area height over 220.
		int allyStepX = 32 * DeviceConfig.width / 240;
		int allyStepY = 46 * (DeviceConfig.height - this.bottomBarHeight) / 220;
		int enemyStepX = 28 * DeviceConfig.width / 240;
		int enemyStepY = 46 * (DeviceConfig.height - this.bottomBarHeight) / 220;
		this.allyPositions = new int[] {
				allyStepX + 35 - 23, 195 - allyStepY - 11,
				35 + allyStepX * 2, 195 - allyStepY * 2,
				35, 195,
				35 + allyStepX * 2, 195 - allyStepY * 2,
				allyStepX + 35 - 23, 195 - allyStepY - 11,
				35, 195 };
		this.enemyPositions = new int[] {
				DeviceConfig.width - 27 - enemyStepX + 23, enemyStepY + 123 + 10,
				DeviceConfig.width - 27, 123,
				DeviceConfig.width - 27 - enemyStepX * 2, 123 + (enemyStepY << 1),
				DeviceConfig.width - 27, 123,
				DeviceConfig.width - 27 - enemyStepX + 23, enemyStepY + 123 + 10,
				DeviceConfig.width - 27 - enemyStepX * 2, 123 + (enemyStepY << 1) };
	}

	/**
	 * Clears decidingUnit, so a later phase 0 with no unit deciding makes update pick the next
	 * actor.
	 */
	private void startPhase(int phase, int actionIndex) {
		this.phase = phase;
		this.actionIndex = actionIndex;
		this.decidingUnit = null;
		this.frameCounter = 0;
	}

	/**
	 * Needs decidingUnit set to the acting unit. action is 1 attack, 2 skill, 3 item. dead picks
	 * living or dead targets, and fled units never match.
	 */
	private void selectTargets(int action, int target, boolean dead, int itemId, boolean sameSide) {
		this.hideMode = 0;
		this.targetList.removeAllElements();
		Item item = Resources.getItem(itemId);
		switch (action) {
		case 2:
		case 3:
			// Skill and item names become the next banner.
			this.messageQueue.push(item.name);
			break;
		default:
			break;
		}

		// A target of -1 selects every unit on the actor's side, -2 selects every unit on the
		// opposing side, and any other value selects the unit with that index. decidingUnit is
		// the acting unit here. targetResults has room for only four matches.
		for (int i = 0; i < this.units.size; ++i) {
			Hero unit = (Hero) this.units.peek(i);
			if ((target == -1 && this.decidingUnit.isEnemy == unit.isEnemy
					|| target == -2 && this.decidingUnit.isEnemy != unit.isEnemy || target == unit.index
					|| target == unit.index && sameSide && this.decidingUnit.isEnemy == unit.isEnemy)
					&& unit.dead == dead && !unit.fled) {
				this.targetList.addElement(unit);
				int slot = this.targetList.size() - 1;
				if (action == 1 || action == 2) {
					// An attack hits when its roll exceeds the target's stat 12 and is critical
					// when a second roll is below the actor's stat 11. Skills of type 24 and up
					// miss on a roll at or below stat 12, lower types always land, and items
					// always land.
					int evade = unit.getBuffedStat(12);
					if (action == 1) {
						if (GameStorage.nextRandom(100) > evade) {
							if (GameStorage.nextRandom(100) < this.decidingUnit.getBuffedStat(11)) {
								this.targetResults[slot] = this.decidingUnit.isEnemy ? 3 : 2;
							} else {
								this.targetResults[slot] = 1;
							}
						} else {
							this.targetResults[slot] = 0;
							unit.sprite.setState(3);
						}
					} else if (item.type >= 24 && GameStorage.nextRandom(100) <= evade) {
						this.targetResults[slot] = 0;
					} else {
						this.targetResults[slot] = 1;
					}
				} else {
					this.targetResults[slot] = 1;
				}
			}
		}

		// The sprite mode mirrors the action, and runAction later resets it.
		this.decidingUnit.sprite.mode = action;
		if (action == 1) {
			// An attacking enemy moves next to its first target's table position, so targetList
			// must not be empty. An attacking hero keeps its own place. Other actions move the
			// actor to its own slot, offset by 12 for enemies and by -8 for heroes.
			int enemyShift = this.decidingUnit.isEnemy ? -22 : 22;
			int allyShift = this.decidingUnit.isEnemy ? 22 : -22;
			Hero first = (Hero) this.targetList.elementAt(0);
			if (this.decidingUnit.isEnemy) {
				if (sameSide) {
					int pos = this.allyCountAtStart * this.allyCountAtStart - this.allyCountAtStart
							+ 2 * first.sprite.slot;
					this.decidingUnit.sprite.baseX = this.allyPositions[pos] - 20;
					this.decidingUnit.sprite.baseY = this.allyPositions[pos + 1] + allyShift;
				} else {
					int pos = this.enemyCountAtStart * this.enemyCountAtStart - this.enemyCountAtStart
							+ 2 * first.sprite.slot;
					this.decidingUnit.sprite.baseX = this.enemyPositions[pos] - 50;
					this.decidingUnit.sprite.baseY = this.enemyPositions[pos + 1] + enemyShift;
				}
			} else {
				this.decidingUnit.sprite.baseX = this.decidingUnit.sprite.posX;
				this.decidingUnit.sprite.baseY = this.decidingUnit.sprite.posY;
			}
		} else {
			int shiftX = this.decidingUnit.isEnemy ? 12 : 8;
			int shiftY = this.decidingUnit.isEnemy ? 12 : 8;
			if (this.decidingUnit.isEnemy) {
				int pos = this.allyCountAtStart * this.allyCountAtStart - this.allyCountAtStart
						+ 2 * this.decidingUnit.sprite.slot;
				this.decidingUnit.sprite.baseX = this.allyPositions[pos] + shiftX;
				this.decidingUnit.sprite.baseY = this.allyPositions[pos + 1] + shiftY;
			} else {
				int pos = this.enemyCountAtStart * this.enemyCountAtStart - this.enemyCountAtStart
						+ 2 * this.decidingUnit.sprite.slot;
				this.decidingUnit.sprite.baseX = this.enemyPositions[pos] - shiftX;
				this.decidingUnit.sprite.baseY = this.enemyPositions[pos + 1] - shiftY;
			}
		}

		// The phase becomes the action and actionIndex the item or skill id, which also clears
		// decidingUnit.
		this.startPhase(action, itemId);
	}

	/**
	 * Each slot's cursor holds the unit's position in units, which the menu code passes back to
	 * units.peek.
	 */
	private void fillUnitList(Vector list, boolean enemies, boolean dead) {
		list.removeAllElements();

		for (int i = 0; i < this.units.size; ++i) {
			Hero unit = (Hero) this.units.peek(i);
			if (unit.isEnemy == enemies && unit.dead == dead && !unit.fled) {
				MenuSlot slot = new MenuSlot(unit.name, "", 0);
				slot.cursor = i;
				list.addElement(slot);
			}
		}

	}

	/**
	 * The offsets only matter on the render that fills the buffer; the tile sheet is released
	 * right after drawing, and every later frame copies the buffer.
	 */
	private void drawBackground(Graphics g, int offsetX, int offsetY) {
		if (this.backgroundPending) {
			TileSheet background = Resources.getTileSheet(2000 + Integer.parseInt(this.stageId));
			if (background != null) {
				RenderUtil.resetBuffer();
				background.drawTile(RenderUtil.bufferGraphics, offsetX, offsetY);
				Resources.releaseTileSheet(2000 + Integer.parseInt(this.stageId));
				System.gc();
			}

			this.backgroundPending = false;
		}

		g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
		RenderUtil.drawScrolledBuffer(g, 0, 0, DeviceConfig.width, DeviceConfig.height);
	}

	/**
	 * filled is the filled width in pixels, computed by callers as hp * width / maxHp, so full
	 * health fills the whole track.
	 */
	private static void drawBar(Graphics g, int filled, int width, int x, int y) {
		g.setColor(3606022);
		g.drawRect(1, y - 1, width + 1, 3);
		g.setColor(10032652);
		g.fillRect(2, y, width, 2);
		g.setColor(15255650);
		g.fillRect(2, y, filled, 2);
	}

	/**
	 * Units are walked from last to first, so earlier units paint over later ones. The cursor
	 * above the deciding hero in phase 0 cycles four tiles, one every 4 frames.
	 */
	private void drawUnits(Graphics g, int layer, boolean drawBodies) {
		for (int i = this.units.size - 1; i >= 0; --i) {
			Hero unit = (Hero) this.units.peek(i);
			if (unit.sprite.layer == layer && (this.hideMode < 2 || this.currentActor.isEnemy != unit.isEnemy)
					&& (this.hideMode != 1 || unit != this.currentActor)) {
				if (unit.isEnemy && drawBodies) {
					unit.sprite.paint(g);
				} else if (!unit.isEnemy && drawBodies) {
					unit.sprite.paint(g);
					if (unit == this.decidingUnit && this.phase == 0) {
						TileSheet cursor = Resources.getTileSheet(Resources.CURSOR_IMAGE);
						int halfWidth = cursor.getTileWidth() / 2;
						cursor.drawTileIndexed(g, this.frameCounter / 4 % 4, unit.sprite.posX + unit.sprite.offsetX - halfWidth,
								unit.sprite.posY - unit.sprite.spriteHeight - cursor.getTileHeight() + 2);
					}
				}
			}
		}

		// Effect overlays of every visible unit are painted on each call, whatever layer or
		// drawBodies is.
		for (int i = this.units.size - 1; i >= 0; --i) {
			Hero unit = (Hero) this.units.peek(i);
			if ((this.hideMode < 2 || this.currentActor.isEnemy != unit.isEnemy)
					&& (this.hideMode != 1 || unit != this.currentActor)) {
				unit.sprite.paintEffects(g);
			}
		}

	}

	/**
	 * Returns the unit's place in owner.players, used as the lastMenuRows row, or -1 for
	 * non-members.
	 */
	private int indexOfUnit(Hero unit) {
		for (int i = 0; i < this.owner.players.size(); i++) {
			if (this.owner.players.elementAt(i) == unit) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the pick-th living, unfled unit on the asked side; allyCount and
	 * enemyCount must match those units, or the loop runs out and throws.
	 */
	private int pickRandomUnitId(boolean enemies) {
		int pick = GameStorage.nextRandom(enemies ? this.allyCount : this.enemyCount);

		for (int i = 0; i < this.units.size; ++i) {
			Hero unit = (Hero) this.units.peek(i);
			if (unit.isEnemy == enemies && !unit.fled && !unit.dead) {
				if (pick == 0) {
					return unit.index;
				}

				--pick;
			}
		}

		throw new RuntimeException();
	}

	/**
	 * Picks the living, unfled unit with the highest gauge (value 10, 4); ties keep the earlier
	 * unit. When the best gauge is 0, every gauge is refilled by stat 10 and effects tick. With
	 * speeds 8 and 5 and empty gauges, the 8 acts, then the 5, then both refill, so each unit acts
	 * once per refill.
	 */
	private void nextActor() {
		Hero next;
		while (true) {
			next = (Hero) this.units.peek(0);

			for (int i = 1; i < this.units.size; ++i) {
				Hero unit = (Hero) this.units.peek(i);
				if (!unit.dead && !unit.fled
						&& (unit.getValue(10, 4) > next.getValue(10, 4) || next.dead || next.fled)) {
					next = unit;
				}
			}

			if (next.getValue(10, 4) != 0) {
				break;
			}

			// nobody is ready: refill every unit's turn gauge
			for (int i = 0; i < this.units.size; ++i) {
				Hero unit = (Hero) this.units.peek(i);
				unit.setOrAddValue(10, 4, unit.getBuffedStat(10), true);
				unit.tickEffects(false);
			}
		}

		// Emptying the gauge makes this unit wait for the next refill.
		next.setOrAddValue(10, 4, 0, true);
		if (next.isEnemy) {
			try {
				// Pauses the game thread before an enemy's turn.
				Thread.sleep(300L);
			} catch (Exception e) {
			}

			this.decidingUnit = next;
			// Effect 14 costs HP at turn start and sends the turn to phase 5 until the animation
			// ends.
			if (this.decidingUnit.hasEffect(14) && !this.decidingUnit.sprite.isBusy()) {
				this.decidingUnit.applyHpLossEffect(14);
				this.phase = 5;
			}
		} else {
			this.decidingUnit = next;
			this.battleMenu.reset();
			// Restores the root cursor to the row this member last used; the unit must be in
			// owner.players.
			this.battleMenu.setCursorFor(0, this.lastMenuRows[this.indexOfUnit(this.decidingUnit)][0]);
			if (this.decidingUnit.hasEffect(14) && !this.decidingUnit.sprite.isBusy()) {
				this.decidingUnit.applyHpLossEffect(14);
				this.phase = 5;
			}
		}

		this.waitCounter = 0;
		this.currentActor = next;
	}

	/**
	 * Resetting modeFrame makes the shake start from its first offset pair.
	 */
	private void setMode(int mode) {
		this.screenMode = mode;
		this.modeFrame = 0;
	}

	private void drawEffects(Graphics g, int layer) {
		if (this.effectData != null) {
			for (int i = this.effectData.length / 5 - 1; i >= 0; --i) {
				if (this.effectData[i * 5 + 4] == layer) {
					// Positions come from the first target, so targetList must not be empty while
					// frames are drawn.
					Hero target = (Hero) this.targetList.elementAt(0);
					int base = i * 5;
					int x = this.effectData[base + 2];
					int y = this.effectData[base + 3] + 6;
					if (this.effectKind == 0) {
						TileSheet targetImage = Resources.getTileSheet(target.spriteId);
						if (this.effectTarget == 0) {
							x += target.sprite.posX + target.sprite.baseX;
							y += target.sprite.posY + target.sprite.baseY - targetImage.getTileHeight() / 2;
						}
					} else if (this.effectTarget == 0) {
						if (target.sprite.baseX == 0 && target.sprite.baseY == 0) {
							x += target.sprite.posX;
							y += target.sprite.posY;
						} else {
							x += target.sprite.baseX;
							y += target.sprite.baseY;
						}
					} else if (target.isEnemy) {
						x += 120;
						y += 112;
					} else {
						x += DeviceConfig.width - 120;
						y += 120;
					}

					TileSheet effectImage = Resources.loadEffectImage(this.effectData[base]);
					if (effectImage != null) {
						effectImage.drawTileIndexed(g, this.effectData[base + 1], x, y);
					}
				}
			}

		}
	}

	/**
	 * On the first step, every effect image not yet in memory is loaded, and its id plus 4000 is
	 * recorded in preloadedIds. The method returns finished while an attack is still waiting
	 * for its first step, and false otherwise.
	 */
	private boolean runAction(boolean finished, int effectId) {
		// Loads every image the effect uses before its first frame, so the frames draw without
		// loading in between.
		if (this.stepIndex == 0 && !this.effectsLoaded) {
			this.preloadedIds.clear();
			int frameCount = Resources.getEffectLength(effectId);

			for (int frame = 0; frame < frameCount; ++frame) {
				byte[] frameData = Resources.getEffectFrame(effectId, frame);
				if (frameData != null) {
					for (int i = 0; i < frameData.length; i += 5) {
						byte imageId = frameData[i];
						if (!Resources.isLoaded(imageId + 4000)) {
							Resources.loadEffectImage(imageId);
							this.preloadedIds.push(new Integer(imageId + 4000));
						}
					}
				}
			}

			this.effectsLoaded = true;
		}

		// An enemy's attack waits 7 ticks of phase 1 before its effect starts; a hero's starts on
		// the next tick.
		int delay = this.currentActor.isEnemy ? 7 : 1;
		if (this.phase == 1) {
			++this.waitSteps;
			if (this.waitSteps < delay) {
				return finished;
			}
		}

		// Past the last frame the result is applied: attacks rank the first target, skills apply
		// to every hit target and pay their cost, items are used up. Then phase 4 waits for the
		// sprites to settle.
		if (this.stepIndex >= Resources.getEffectLength(effectId)) {
			switch (this.phase) {
			case 1:
				if (this.targetResults[0] > 0) {
					Hero target = (Hero) this.targetList.elementAt(0);
					target.applyRankBonus(this.currentActor, this.targetResults[0]);
					target.sprite.setState(5);
				}

				this.currentActor.sprite.mode = 0;
				break;
			case 2:
				this.applyAttack();
				this.currentActor.sprite.mode = 7;
				break;
			case 3:
				this.consumeItem();
				this.currentActor.sprite.mode = 7;
				break;
			default:
				break;
			}

			this.startPhase(4, 0);
			this.effectsLoaded = false;
		} else {
			this.effectTarget = Resources.getEffectTarget(effectId);
			this.effectKind = Resources.getEffectKind(effectId);
			this.effectData = Resources.getEffectFrame(effectId, this.stepIndex);
			int command = Resources.getEffectCommand(effectId, this.stepIndex);
			// Positive commands set the screen mode; a negative one sets each hit target's sprite
			// state to its negation, so -5 gives state 5, and misses get state 4.
			if (command > 0) {
				this.setMode(command);
			}

			if (command < 0) {
				for (int i = 0; i < this.targetList.size(); ++i) {
					Hero target = (Hero) this.targetList.elementAt(i);
					if (this.targetResults[i] > 0) {
						target.sprite.setState(-command);
					} else {
						target.sprite.setState(4);
					}
				}
			}
		}

		++this.stepIndex;
		return false;
	}

	/**
	 * Only hit targets are affected; the actor then pays skill.stats[2] from value (5, 0), the
	 * value the status bar draws as MP.
	 */
	private void applyAttack() {
		Item skill = Resources.getItem(this.actionIndex);

		for (int i = 0; i < this.targetList.size(); ++i) {
			Hero target = (Hero) this.targetList.elementAt(i);
			if (this.targetResults[i] > 0) {
				target.applyEquipmentDelta(this.currentActor, skill);
				target.sprite.setState(5);
			}
		}

		this.currentActor.setOrAddValue(5, 0, -skill.stats[2], false);
	}

	/**
	 * Every target gets the item, whatever its result, and one unit of it is removed from the
	 * inventory.
	 */
	private void consumeItem() {
		Item item = Resources.getItem(this.actionIndex);

		for (int i = 0; i < this.targetList.size(); ++i) {
			Hero target = (Hero) this.targetList.elementAt(i);
			target.applyEquipment(item);
			target.sprite.setState(5);
		}

		Resources.addItem(item.id, -1);
	}

	@Override
	public final void update() {
		++this.frameCounter;
		++this.pauseTicks;
		// Auto modes toggle only when no log or text is waiting; pressing the same key again
		// returns to manual.
		if (this.infoQueue.size == 0 && this.pendingTexts.size == 0) {
			if (InputState.isKeyDown(8)) {
				InputState.clearKeys();
				this.autoMode = this.autoMode == 0 ? 1 : 0;
				this.banner = null;
			}

			if (InputState.isKeyDown(9)) {
				InputState.clearKeys();
				this.autoMode = this.autoMode == 0 ? 2 : 0;
				this.banner = null;
			}
		}

		// While a banner shows, the else-if below keeps all battle logic paused until bannerTimer
		// reaches 0.
		if (this.messageQueue.size > 0 && this.bannerTimer == 0) {
			this.bannerTimer = 10;
			this.banner = (String) this.messageQueue.poll();
		}

		if (this.bannerTimer > 0) {
			--this.bannerTimer;
			if (this.bannerTimer == 0) {
				this.banner = null;
			}
		} else if (this.owner.isIdle()) {
			if (this.infoQueue.size == 0 && this.pendingTexts.size > 0) {
				this.owner.showMessage(-1, 0, (String) this.pendingTexts.poll(), null, false);
			} else {
				if (this.musicPending && this.pendingTexts.size == 0) {
					this.musicPending = false;
					MusicPlayer.play("1.mid", -1);
				}

				if (this.infoQueue.size > 0) {
					// Key 6 drops one page of three log lines, matching the three that draw shows.
					if (InputState.isKeyDown(6)) {
						InputState.clearKeys();

						for (int i = 0; i < 3 && this.infoQueue.size > 0; ++i) {
							this.infoQueue.poll();
						}
					}
				} else if (this.actionsDone && this.infoQueue.size == 0) {
					this.owner.pendingCount--;
				} else if (this.decidingUnit == null && this.phase == 0) {
					for (int i = 0; i < this.units.size; ++i) {
						Hero unit = (Hero) this.units.peek(i);
						if (unit.enabled && (unit.dead || unit.fled)) {
							unit.enabled = false;
							if (unit.isEnemy) {
								unit.sprite.enabled = false;
								--this.allyCount;
							} else {
								--this.enemyCount;
							}
						}

						if (!unit.dead && !unit.enabled && !unit.fled) {
							unit.enabled = true;
							if (unit.isEnemy) {
								unit.sprite.enabled = true;
								++this.allyCount;
							} else {
								++this.enemyCount;
							}
						}
					}

					// Both counts are positive, so pickRandomUnitId and the auto attack later find
					// a unit.
					if (this.enemyCount > 0 && this.allyCount > 0) {
						this.nextActor();
					} else {
						// With every hero down, not escaped, enemyY at 1 and flag 3 enabled, the
						// owner call starts once and update waits for owner.isReady(). If
						// fightRequested or the sub-flag is set, the first party member adds the
						// listed items and uses item 5 on every dead unit of its side.
						boolean waiting;
						if (this.enemyCount == 0 && !this.escaped && this.owner.enemyY == 1
								&& FlagStore.isFlagSet((byte) 3) && FlagStore.isEnabled((byte) 3, 0)) {
							if (this.autoStep == 0) {
								this.autoStep = 1;
								if (!FlagStore.isSubFlagSet((byte) 3, 0)) {
									this.owner.startPaymentCall(3, new int[] { 0 });
								}

								waiting = true;
							} else if (this.autoStep == 1) {
								if (this.owner.isReady()) {
									this.autoStep = 0;
									if (!this.owner.fightRequested && !FlagStore.isSubFlagSet((byte) 3, 0)) {
										waiting = false;
									} else {
										this.decidingUnit = (Hero) this.owner.players.elementAt(0);
										this.autoMode = 0;
										this.banner = null;

										for (int i = 0; i < NetworkConstants.intsA.length; ++i) {
											Resources.addItem(NetworkConstants.intsA[i], NetworkConstants.intsB[i]);
										}

										Resources.collectItems(battleItemTypes, this.actionList);

										for (int i = 0; i < this.owner.players.size(); ++i) {
											Resources.collectSkills(((Hero) this.owner.players.elementAt(i)).knownIds,
													this.actionList, this.excludedSkillTypes);
										}

										// Target -1 with dead true selects the dead heroes,
										// because the acting member is a hero.
										this.selectTargets(3, -1, true, 5, false);
										waiting = true;
									}
								} else {
									waiting = true;
								}
							} else {
								waiting = false;
							}
						} else {
							waiting = false;
						}

						if (waiting) {
							return;
						}

						// Results are shown in order over several updates: one queued dialog per
						// update, then the level-up pass, then the outcome.
						if (!this.actionsDone) {
							boolean pending;
							if (this.pendingDialogs.size > 0) {
								this.owner.showMessage(-1, 0, (String) this.pendingDialogs.poll(), null, false);
								pending = true;
							} else if (this.expGained > 0) {
								// The level-up pass runs only when no flag entry set a cap, or
								// that entry's sub-flag is set; otherwise the experience is
								// dropped.
								if (this.selectedIndex < 0 || FlagStore.isSubFlagSet((byte) 0, this.selectedIndex)) {
									Vector learned = new Vector();

									for (int i = 0; i < this.units.size; ++i) {
										learned.removeAllElements();
										Hero unit = (Hero) this.units.peek(i);
										if (unit.isEnemy) {
											// Heroes must come before enemies in units, because
											// the pass stops at the first enemy.
											break;
										}

										int[] table = GameConfig.intTables[unit.heroClass - 1];
										// With table[0] = 1 and a table length of 81, maxLevel is
										// 1 + 10 - 1 = 10. A unit gains at most one level per
										// battle because levelUpTo is called once.
										int maxLevel = table[0] + (table.length - 1) / 8 - 1;
										int level = unit.getValue(0, 0);
										if (level < maxLevel) {
											unit.setOrAddValue(1, 4, this.expGained, false);
											if (unit.getValue(1, 4) >= unit.getValue(1, 0) && unit.levelUpTo(level + 1, learned)) {
												this.infoQueue.push(unit.name + "(\u7b49\u7ea7\u63d0\u5347");

												for (int j = 0; j < learned.size(); ++j) {
													int skillId = ((Integer) learned.elementAt(j)).intValue();
													Item skill = Resources.getItem(skillId);
													this.owner.togglePlayerItem(unit.heroClass, true, skillId);
													this.infoQueue.push("\u9886\u609f(" + skill.name);
												}
											}
										}
									}

									this.actionsDone = true;
									this.expGained = 0;
									pending = true;
								} else {
									this.actionsDone = true;
									this.expGained = 0;
									pending = !this.actionsDone;
								}
							} else {
								// Heroes down while enemyY is not 0 push stage 0 with argument 2;
								// every other outcome pushes stage 4.
								if (!this.escaped && this.enemyCount <= 0 && this.owner.enemyY != 0) {
									if (!this.escaped && this.enemyCount == 0) {
										this.owner.clearScriptStack();
										this.owner.pushScript(new String[] { "stage", String.valueOf(0),
												String.valueOf(2) }, true);
										this.actionsDone = true;
									}
								} else {
									this.owner.pushScript(new String[] { "stage", String.valueOf(4), "0" }, true);
								}

								if (this.escaped) {
									this.owner.choiceResult = 0;
									this.infoQueue.push("\u9003\u79bb\u6218\u6597");
									this.actionsDone = true;
								} else if (this.enemyCount > 0) {
									this.owner.choiceResult = 1;
									this.infoQueue.push(Resources.getText(Resources.VICTORY_TEXT));
									MusicPlayer.play("3.mid", 1);
									int exp = 0;
									int gold = 0;
									IntStack drops = new IntStack(20);
									this.selectedIndex = 0;

									for (int i = 0; i < this.units.size; ++i) {
										Hero unit = (Hero) this.units.peek(i);
										if (unit.isEnemy && !unit.fled) {
											int unitExp = unit.getValue(1, 0);
											// Flag 2 or 7 scales experience by a percentage per
											// enemy: 50 experience at a value of 150 adds 75,
											// rounded down for each enemy.
											if (FlagStore.isSubFlagSet((byte) 2, 0)) {
												exp += unitExp * FlagStore.getValue(2, 0) / 100;
											} else if (FlagStore.isSubFlagSet((byte) 7, 0)) {
												exp += unitExp * FlagStore.getValue(7, 0) / 100;
											} else {
												exp += unitExp;
											}

											gold += unit.getValue(18, 0);

											// drop table holds (item id, chance) pairs
											for (int j = 0; unit.drops != null && j < unit.drops.length; j += 2) {
												if (GameStorage.nextRandom(100) < unit.drops[j + 1]) {
													drops.push(unit.drops[j]);
												}
											}
										}
									}

									this.infoQueue.push("\u83b7\u5f97\u7ecf\u9a8c" + exp);
									this.expGained = exp;
									if (FlagStore.isSubFlagSet((byte) 2, 0)) {
										gold <<= 1;
									}

									boolean levelCapReached = false;
									Vector learned = new Vector();

									// Checks heroes for a level cap, which a FlagStore entry can
									// override. The first hero at or above its cap ends the loop,
									// and if a flag entry set that cap the owner call 0 starts
									// with that entry.
									for (int i = 0; i < this.units.size; ++i) {
										learned.removeAllElements();
										Hero unit = (Hero) this.units.peek(i);
										if (!unit.isEnemy) {
											int level = unit.getValue(0, 0);
											int[] table = GameConfig.intTables[unit.heroClass - 1];
											int maxLevel = table[0] + (table.length - 1) / 8 - 1;
											boolean flagged = false;
											int entry = FlagStore.findAvailable(0, -1, level, 2);
											if (entry != -1) {
												maxLevel = FlagStore.getValue(0, entry);
												flagged = true;
												this.selectedIndex = entry;
											}

											if (level >= maxLevel) {
												if (flagged) {
													levelCapReached = true;
												}
												break;
											}

											this.selectedIndex = -1;
										}
									}

									this.infoQueue.push("\u83b7\u5f97\u91d1\u94b1" + gold);
									int moneyResult = this.owner.spendMoney(gold, true, false);

									// Items already at a count of 99 or more only add a log line
									// and are not given.
									for (int i = 0; i < drops.size; ++i) {
										Item item = Resources.getItem(drops.get(i));
										this.infoQueue.push("\u83b7\u5f97(" + item.name);
										if (item.count >= 99) {
											this.infoQueue.push("\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650");
										} else {
											Resources.addItem(item.id, 1);
										}
									}

									if (levelCapReached) {
										this.owner.startPaymentCall(0, new int[] { this.selectedIndex });
									} else if (moneyResult != -1) {
										this.owner.startPaymentCall(1, new int[] { 0, gold });
									}

									// With no experience the battle ends now; otherwise the next
									// idle update runs the level-up pass before ending.
									if (this.expGained == 0) {
										this.actionsDone = true;
									}
								} else {
									this.owner.choiceResult = 0;
									this.infoQueue.push(Resources.getText(Resources.DEFEAT_TEXT));
									this.actionsDone = true;
								}

								this.currentActor = null;
								pending = !this.actionsDone;
							}

							if (pending) {
								return;
							}
						}
					}
				} else {
					boolean finished = true;
					int effectId = 0;
					this.menuVisible = false;
					actionSwitch: switch (this.phase) {
					case 0:
						// Effect 15 makes the unit attack a random other living unit on either
						// side; the pick range leaves the actor out.
						if (this.decidingUnit != null && this.decidingUnit.hasEffect(15)) {
							Hero actor = this.decidingUnit;
							int pick = GameStorage.nextRandom(this.allyCount + this.enemyCount - 1);

							for (int i = 0; i < this.units.size; ++i) {
								Hero unit = (Hero) this.units.peek(i);
								if (unit.index != actor.index && !unit.fled && !unit.dead) {
									if (pick == 0) {
										this.selectTargets(1, unit.index, false, 0, unit.isEnemy == this.decidingUnit.isEnemy);
										break actionSwitch;
									}

									--pick;
								}
							}

							throw new RuntimeException();
						}

						if (this.decidingUnit != null && this.decidingUnit.isEnemy) {
							Hero actor = this.decidingUnit;
							// When owner.enemyX is 1, an enemy flees if a roll is below its stat
							// 13, which uses up its turn.
							if (this.owner.enemyX == 1 && GameStorage.nextRandom(100) < actor.getBuffedStat(13)) {
								actor.fled = true;
								this.messageQueue.push(actor.name + "\u9003\u8d70\u4e86");
								this.decidingUnit = null;
								break;
							}

							// knownIds is cycled through with skillCursor. An entry of 0 is a
							// plain attack, and -1 makes the enemy flee.
							short skillId = actor.knownIds[actor.skillCursor];
							// a negative entry picks one of the next -skillId entries at random; -1 means flee
							if (skillId < 0) {
								if (skillId == -1) {
									actor.fled = true;
									this.messageQueue.push(actor.name + "\u9003\u8d70\u4e86");
									this.decidingUnit = null;
									break;
								}

								// For example, with knownIds {0, -2, 7, 8} and the cursor at 1,
								// skill 7 or 8 is used. The cursor jumps by the span to 3, and the
								// wrap below brings it back to 0.
								int span = -skillId;
								int pickIndex = actor.skillCursor + GameStorage.nextRandom(span) + 1;
								actor.skillCursor += span;
								skillId = actor.knownIds[pickIndex];
							}

							// The default target is a random living hero. A skill whose cost
							// stats[2] is affordable targets by its type: 21 is odd and below 22,
							// so it hits the enemy's whole own side; 24 is even and 22 or above,
							// so it hits one random hero.
							int action = skillId == 0 ? 1 : 2;
							int target = this.pickRandomUnitId(false);
							if (action == 2) {
								Item skill = Resources.getItem(skillId);
								// If stat (5, 0) cannot pay stats[2], the enemy falls back to a
								// plain attack. Kinds below 22 act on the enemy's own side and
								// kinds from 22 up act on the heroes. Even kinds hit one random
								// unit and odd kinds hit the whole side.
								if (skill.stats[2] <= actor.getValue(5, 0)) {
									if (skill.type < 22) {
										target = skill.type % 2 == 0 ? this.pickRandomUnitId(true) : -1;
									} else {
										target = skill.type % 2 == 0 ? this.pickRandomUnitId(false) : -2;
									}
								} else {
									action = 1;
								}
							}

							// Advances to the entry after the one used; when a negative entry
							// added its span first, this skips past the whole group.
							actor.skillCursor = (actor.skillCursor + 1) % actor.knownIds.length;
							this.decidingUnit = actor;
							this.selectTargets(action, target, false, skillId, false);
							break;
						}

						if (this.decidingUnit != null && !this.decidingUnit.isEnemy) {
							this.menuVisible = true;
							// Menu input is ignored until waitCounter reaches revealLength().
							if (this.waitCounter >= RenderUtil.revealLength()) {
								if (this.owner.isIdle()) {
									if (this.autoMode == 0) {
										// Side keys move the cursor only at the root column.
										this.battleMenu.sideKeysMove = this.battleMenu.depth == 0;

										// input 2 confirms a row, 1 restarts the description
										// ticker and 3 records the current row; column is the list
										// shown at this depth: 0 root, 1 skills, 2 items, 3
										// targets.
										int input = this.battleMenu.handleInput();
										int depth = this.battleMenu.depth;
										int column = this.battleMenu.getState(depth, (byte) 0);
										int row = this.battleMenu.getState(depth, (byte) 1);
										MenuSlot selected = this.battleMenu.getSelectedItem(depth);
										Hero actor = this.decidingUnit;
										switch (column) {
										case 0:
											if (input == 2) {
												switch (row) {
												case 0:
													// An attack lists living units whose isEnemy is
													// true.
													this.fillUnitList(this.targetSlots, true, false);
													break;
												case 1:
													if (this.decidingUnit.knownIds.length < 1) {
														this.battleMenu.moveCount = 1;
														break;
													}

													GameStorage.filterByIds(this.decidingUnit.knownIds, this.actionList,
															this.skillSlots, 3);

													// A skill whose stats[2] exceeds stat (5, 0) is
													// greyed out and tagged -1, so selecting it only
													// shows a message.
													for (int i = 0; i < this.skillSlots.size(); ++i) {
														MenuSlot slot = (MenuSlot) this.skillSlots.elementAt(i);
														if (((Item) this.actionList.elementAt(slot.cursor)).stats[2] > this.decidingUnit
																.getValue(5, 0)) {
															slot.level = -1;
															slot.slotValues[4] = 5693665;
														}
													}
													break;
												case 2:
													GameStorage.filterItems(battleItemTypes, this.actionList, this.itemSlots, 3);
													break;
												case 3:
													// A successful flee zeroes enemyCount, and it stays
													// 0 because the round refresh only changes counts
													// when a unit's enabled flag flips; without enemyX
													// at 1 nothing happens.
													if (this.owner.enemyX == 1) {
														if (GameStorage.nextRandom(100) < this.decidingUnit.getBuffedStat(13)) {
															this.escaped = true;
															this.enemyCount = 0;
														} else {
															this.messageQueue.push("\u9003\u8dd1\u5931\u8d25");
														}

														this.decidingUnit = null;
													}
													break;
												default:
													break;
												}
											}
											break;
										case 1:
										case 2:
											if (input == 2) {
												if (selected != null) {
													if (selected.level != -1) {
														Item entry = (Item) this.actionList.elementAt(selected.cursor);
														// Skill types start at 20, so kind is the type minus
														// 20 for skills. Kinds above 3 list units whose
														// isEnemy is true, kinds 2 and 3 list dead units,
														// and odd types mark the target step as a whole
														// group. Skill type 25 gives kind 5: living enemies,
														// whole group.
														int kind = column == 1 ? entry.type - 20 : entry.type;
														this.fillUnitList(this.targetSlots, kind > 3, kind == 2 || kind == 3);
														this.battleMenu.wholeGroup[this.battleMenu.depth + 1] = entry.type % 2 > 0;
														if (this.targetSlots.size() < 1) {
															this.battleMenu.moveCount = 1;
														}
													} else {
														this.owner.showMessage(-1, 0,
																Resources.getText(Resources.textNoTarget), null, true);
													}
												}
											} else if (input == 1) {
												this.scrollX = 10;
												this.scrollChar = 0;
												this.scrollPaused = true;
												this.pauseTicks = 0;
											}
											break;
										case 3:
											if (input == 2) {
												// The root row picks the action: 0 attack, 1 skill,
												// 2 item. Odd kinds act on a whole side, -2 for
												// kinds above 3 and -1 otherwise, and even kinds act
												// on the chosen unit.
												int mode = this.battleMenu.getState(0, (byte) 1);
												if (mode == 0) {
													this.selectTargets(1, ((Hero) this.units.peek(selected.cursor)).index,
															false, 0, false);
												} else if (mode > 0) {
													MenuSlot parent = this.battleMenu.getSelectedItem(depth - 1);
													if (parent != null) {
														Item entry = (Item) this.actionList.elementAt(parent.cursor);
														int kind = mode == 1 ? entry.type - 20 : entry.type;
														int targetIndex = ((Hero) this.units.peek(selected.cursor)).index;
														this.selectTargets(mode == 2 ? 3 : 2,
																kind % 2 == 1 ? (kind > 3 ? -2 : -1) : targetIndex,
																kind == 2 || kind == 3, entry.id, false);
													}
												}
											}
											break;
										default:
											break;
										}

										if (input != 0) {
											int unitIndex = this.indexOfUnit(actor);
											if (input == 2) {
												// For root slots, level is the column opened next,
												// with flee's -1 clamped to 0. A changed row is
												// stored and opens the next column at row 0; an
												// unchanged row reopens it at the remembered row.
												int cursor = selected.level;
												if (cursor < 0) {
													cursor = 0;
												}

												// lastMenuRows remembers, for each party member, the
												// row last used in each menu column. This restores
												// the cursor on that member's next turn and supports
												// at most four members.
												if (this.lastMenuRows[unitIndex][column] != row) {
													this.lastMenuRows[unitIndex][column] = row;
													this.battleMenu.setCursorFor(cursor, 0);
												} else {
													this.battleMenu.setCursorFor(cursor, this.lastMenuRows[unitIndex][cursor]);
												}
											}

											if (input == 3) {
												this.lastMenuRows[unitIndex][column] = row;
											}
										}
									} else if (this.autoMode == 1) {
										// Auto attack hits the first living enemy in units order;
										// the counts guarantee one exists.
										for (int i = 0; i < this.units.size; ++i) {
											Hero unit = (Hero) this.units.peek(i);
											if (unit.isEnemy && !unit.fled && !unit.dead) {
												this.selectTargets(1, unit.index, false, 0, false);
												break actionSwitch;
											}
										}

										throw new RuntimeException();
									} else if (this.owner.enemyX == 1) {
										if (GameStorage.nextRandom(100) < this.decidingUnit.getBuffedStat(13)) {
											this.escaped = true;
											this.enemyCount = 0;
										} else {
											this.messageQueue.push("\u9003\u8dd1\u5931\u8d25");
										}

										this.decidingUnit = null;
									}
								}
								break;
							}

							// Counting stops once the menu is revealed, because the branch above
							// breaks first.
							++this.waitCounter;
						}
						break;
					case 1:
						// The first tick of phase 1 restarts the actor's animation.
						if (this.waitSteps == 0) {
							this.waitSteps = 1;
							this.currentActor.sprite.frameIndex = 0;
						}

						// Enemies use effect 10 for a normal hit and 11 for a critical; a hero of
						// heroClass 3 uses 6 or 7.
						boolean normalHit = this.targetResults[0] < 2;
						if (this.currentActor.isEnemy) {
							effectId = normalHit ? 10 : 11;
						} else {
							effectId = normalHit ? this.currentActor.heroClass << 1 : (this.currentActor.heroClass << 1) + 1;
						}
						break;
					case 2:
					case 3:
						// Skills and items name their effect in stats[1].
						effectId = Resources.getItem(this.actionIndex).stats[1];
						break;
					case 5:
						this.decidingUnit.sprite.update();
						// After the HP-loss animation, a unit at 0 HP or less goes straight to
						// phase 4 resolution; otherwise its turn resumes with the menu delay
						// restarted.
						if (!this.decidingUnit.sprite.isBusy()) {
							if (this.decidingUnit.getValue(3, 0) <= 0) {
								this.phase = 4;
								break;
							}

							this.phase = 0;
							this.waitCounter = 0;
							this.menuVisible = true;
						}
						break;
					default:
						break;
					}

					if (effectId != 0) {
						finished = this.runAction(true, effectId);
					} else {
						this.stepIndex = 0;
					}

					// A target whose sprite still animates keeps the phase from finishing.
					for (int i = 0; i < this.targetList.size(); ++i) {
						if (!((Hero) this.targetList.elementAt(i)).sprite.update()) {
							finished = false;
						}
					}

					// Resolution clears the shown HP and MP deltas, marks units at 0 HP as dead
					// and hides them, queues a message for each, then starts the next decision
					// with the screen mode reset.
					if (this.phase == 4 && finished) {
						for (int i = 0; i < this.units.size; ++i) {
							Hero unit = (Hero) this.units.peek(i);
							unit.hpDelta = 0;
							unit.mpDelta = 0;
							if (unit.getValue(3, 0) <= 0 && !unit.dead) {
								unit.dead = true;
								unit.sprite.enabled = false;
								if (unit.isEnemy) {
									this.messageQueue.push(unit.name + "\u88ab\u6d88\u706d");
								} else {
									unit.sprite.frameIndex = 0;
									unit.sprite.mode = 6;
									this.messageQueue.push(unit.name + "\u65e0\u6cd5\u6218\u6597");
								}
							}
						}

						this.setMode(0);
						this.startPhase(0, 0);
						this.waitSteps = 0;
					}
				}
			}
		}
	}

	public final void addUnit(Hero unit) {
		// Units must be added before the screen is shown, so layout and counts include them.
		unit.index = this.units.size;
		if (unit.isEnemy) {
			++this.allyCount;
		} else {
			++this.enemyCount;
		}

		unit.enabled = true;
		unit.fled = false;
		this.units.push(unit);
	}

	@Override
	public final void draw(Graphics g) {
		// Modes 7 to 10 toggle flashToggle, so the same command again brings the background back;
		// the colour is kept in flashColorIndex.
		if (this.screenMode == 7 || this.screenMode == 10 || this.screenMode == 8 || this.screenMode == 9) {
			this.flashToggle = !this.flashToggle;
			this.flashColorIndex = this.screenMode;
			this.setMode(0);
		}

		if (this.screenMode == 11 || this.screenMode == 12) {
			this.hideMode = this.hideMode > 0 ? 0 : (this.screenMode == 11 ? 1 : 2);
			this.setMode(0);
		}

		g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
		switch (this.flashColorIndex) {
		case 7:
			g.setColor(0);
			break;
		case 8:
			g.setColor(16777215);
			break;
		case 9:
			g.setColor(16711680);
			break;
		case 10:
			g.setColor(255);
			break;
		default:
			break;
		}

		g.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
		if (!this.flashToggle) {
			if (this.screenMode == 2) {
				// Shake advances one offset pair per draw: modeFrame 2 reads indices 4 and 5, and
				// after five pairs the mode returns to 0.
				if (this.modeFrame << 1 >= shakeOffsets.length) {
					this.setMode(0);
				} else {
					this.drawBackground(g, shakeOffsets[this.modeFrame << 1],
							shakeOffsets[(this.modeFrame << 1) + 1]);
				}
			}

			if (this.screenMode != 2) {
				this.drawBackground(g, 0, 0);
			}
		}

		// Layers -1 to 2 are drawn in order. With effectTarget 0, effect layers count from the
		// first target's layer: a target on layer 1 gets effect layer 1 drawn on loop layer 2.
		for (int layer = 0; layer < 4; ++layer) {
			this.drawUnits(g, layer - 1, true);
			this.drawUnits(g, layer - 1, false);
			if (this.phase != 0) {
				Hero target = (Hero) this.targetList.elementAt(0);
				if (this.effectTarget == 0) {
					this.drawEffects(g, layer - target.sprite.layer);
				} else {
					this.drawEffects(g, layer);
				}
			}
		}

		g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
		RenderUtil.drawPanel(g, 0, this.barTop, DeviceConfig.width, this.bottomBarHeight, 0);
		int offsetX = 0;
		// Each party member gets a 65-pixel column in the bottom bar.
		int step = this.statusPanelWidth + 5;
		TileSheet digits = Resources.getTileSheet(Resources.DIGITS_IMAGE);
		TileSheet frame = Resources.getTileSheet(Resources.STATUS_FRAME_IMAGE);
		int hpRowY = DeviceConfig.height - 30;
		int mpRowY = hpRowY + 8;

		for (int i = 0; i < this.owner.players.size(); ++i) {
			Hero member = (Hero) this.owner.players.elementAt(i);
			int hp = member.getValue(3, 0);
			int maxHp = member.getValue(2, 3);
			TileSheet face = Resources.getTileSheet(3000 + member.heroClass + 20);
			face.drawTile(g, offsetX + 20 + (frame.getTileWidth() - face.getTileWidth()) / 2, hpRowY + 2 - face.getTileHeight());
			frame.drawTileIndexed(g, 0, offsetX + 20, hpRowY + 2);
			frame.drawTileIndexed(g, 1, offsetX + 20, mpRowY + 2);
			if (hp > 0) {
				// HP below 30 percent blinks every 4 frames between two bar styles; a member with
				// 0 HP gets no HP bar.
				if (hp * 100 / maxHp < 30 && this.frameCounter / 4 % 2 == 1) {
					RenderUtil.drawSmallBar(member, g, offsetX + 20 + 12, hpRowY + 2 + 2, 50, 4);
				} else {
					RenderUtil.drawStatBar(member, true, g, offsetX + 20 + 12, hpRowY + 2 + 2, 50, 4);
				}
			}

			// The digit count right-aligns the number: 250 has three digits, so the text starts
			// three tile widths left of its right edge.
			int hpDigits = hp / 1000 > 0 ? 4 : (hp / 100 > 0 ? 3 : (hp / 10 > 0 ? 2 : 1));
			RenderUtil.drawStatText(member, true, true, g, digits,
					offsetX + 20 + 9 + 50 - digits.getTileWidth() * hpDigits, hpRowY + 2 - 5);
			int mp = member.getValue(5, 0);
			RenderUtil.drawStatBar(member, false, g, offsetX + 20 + 12, mpRowY + 2 + 2, 50, 4);
			int mpDigits = mp / 1000 > 0 ? 4 : (mp / 100 > 0 ? 3 : (mp / 10 > 0 ? 2 : 1));
			RenderUtil.drawStatText(member, false, true, g, digits,
					offsetX + 20 + 9 + 50 - digits.getTileWidth() * mpDigits, mpRowY + 2 - 3);
			offsetX += step;
		}

		RenderUtil.drawFrame(g, 0, this.barTop, DeviceConfig.width, this.bottomBarHeight, 2);
		g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
		// Auto modes overwrite the banner on every frame while they are on.
		if (this.autoMode == 1) {
			this.banner = "\u81ea\u52a8\u6218\u6597";
		} else if (this.autoMode == 2) {
			this.banner = "\u81ea\u52a8\u64a4\u9000";
		}

		if (this.banner != null) {
			RenderUtil.drawTitleBar(g, 0, 0, DeviceConfig.width, 32);
			RenderUtil.drawText(this.banner, DeviceConfig.width - 8, 0, 1, g,
					(DeviceConfig.width - RenderUtil.stringWidth(this.banner)) / 2,
					3 + (26 - DeviceConfig.padding - 2) / 2, DeviceConfig.customColors);
		}

		if (this.infoQueue.size > 0) {
			RenderUtil.drawPanel(g, -1, this.logY, DeviceConfig.width + 2, DeviceConfig.height, 0);
			g.setColor(RenderUtil.highlightColor);

			for (int i = 0; i < 3 && i < this.infoQueue.size; ++i) {
				RenderUtil.drawText((String) this.infoQueue.peek(i), DeviceConfig.width - 60, 0, 1, g,
						30, this.logY + 12 + i * DeviceConfig.lineHeight, DeviceConfig.customColors);
			}

			RenderUtil.drawFrame(g, 0, this.logY, DeviceConfig.width, DeviceConfig.height - this.logY, 2);
			Resources.getTileSheet(Resources.MORE_IMAGE).drawTile(g, DeviceConfig.width / 2 - 5,
					DeviceConfig.height - 12 + this.frameCounter % 4);
		}

		if (this.decidingUnit != null && !this.decidingUnit.isEnemy && this.autoMode == 0 && this.menuVisible) {
			this.battleMenu.paint(this, g);
		}

		boolean flash = false;
		int flashColor = 0;
		switch (this.screenMode) {
		case 3:
			flash = true;
			flashColor = 0;
			break;
		case 4:
			flash = true;
			flashColor = 16777215;
			break;
		case 5:
			flash = true;
			flashColor = 16711680;
			break;
		case 6:
			flash = true;
			flashColor = 255;
			break;
		default:
			break;
		}

		// Modes 3 to 6 cover the whole frame with one colour, then reset the mode, so the flash
		// lasts one draw.
		if (flash) {
			g.setColor(flashColor);
			g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
			g.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
			this.setMode(0);
		}

		// Mode timing follows draws, not updates.
		++this.modeFrame;
		RenderUtil.drawSoftKeyLabels(g, DeviceConfig.height);
	}

	@Override
	public final void onVisibilityChanged(boolean shown) {
		if (shown) {
			this.savedMusic = MusicPlayer.getTrackName();
			MusicPlayer.release();
		}

		if (shown) {
			Resources.getTileSheet(2000 + Integer.parseInt(this.stageId));
			RenderUtil.createSpriteBuffer();
			// The effect table is loaded once and kept for later battles.
			if (Resources.effectTable == null) {
				GameStorage.openResource("/", "effect.bin");
				Resources.loadEffects(GameStorage.resourceStream);
				GameStorage.closeResource();
			}

			System.gc();
			// Paired with the decrement update makes once the results are done.
			this.owner.pendingCount++;
			this.lastMenuRows = new int[4][5];
			this.startPhase(0, 0);
			this.messageQueue.clear();
			this.infoQueue.clear();
			this.autoStep = 0;
			int allySlot = 0;
			int enemySlot = 0;

			for (int i = 0; i < this.units.size; ++i) {
				Hero unit = (Hero) this.units.peek(i);
				if (unit.isEnemy) {
					// Layout of units by side. With two units the second slot skips a layer,
					// giving layers 0 and 2; a lone unit gets layer 1. For three units the pairs
					// start at index 6.
					int pos = this.allyCount * this.allyCount - this.allyCount + allySlot * 2;
					unit.sprite.slot = allySlot;
					if (this.allyCount == 2 && allySlot == 1) {
						++allySlot;
					}

					unit.sprite.layer = allySlot++;
					if (this.allyCount == 1) {
						unit.sprite.layer = 1;
					}

					unit.sprite.setPosition(this.allyPositions[pos], this.allyPositions[pos + 1]);
					this.infoQueue.push(unit.name + "\u51fa\u73b0");
				} else {
					int pos = this.enemyCount * this.enemyCount - this.enemyCount + enemySlot * 2;
					unit.sprite.slot = enemySlot;
					if (this.enemyCount == 2 && enemySlot == 1) {
						++enemySlot;
					}

					unit.sprite.layer = enemySlot++;
					if (this.enemyCount == 1) {
						unit.sprite.layer = 1;
					}

					unit.sprite.setPosition(this.enemyPositions[pos], this.enemyPositions[pos + 1]);
				}

				unit.tickEffects(true);
				// Every gauge starts full, so the first nextActor picks by stat 10 without a
				// refill.
				unit.setOrAddValue(10, 4, unit.getBuffedStat(10), true);
			}

			this.flashToggle = false;
			// Taken after layout, so selectTargets indexes the same tables the units were placed
			// from.
			this.allyCountAtStart = this.allyCount;
			this.enemyCountAtStart = this.enemyCount;
			this.autoMode = 0;
			this.banner = null;
			this.actionList = new Vector();
			Resources.collectItems(battleItemTypes, this.actionList);

			for (int i = 0; i < this.owner.players.size(); ++i) {
				Hero member = (Hero) this.owner.players.elementAt(i);
				Resources.collectSkills(member.knownIds, this.actionList, this.excludedSkillTypes);
			}
		} else {
			// Hiding releases the images and resets counts and flags, so the next battle starts
			// clean after its units are added again.
			this.preloadedIds.clear();
			Resources.releaseTileSheet(2000 + Integer.parseInt(this.stageId));
			this.stageId = null;
			RenderUtil.releaseSpriteBuffer();
			System.gc();
			this.actionList.removeAllElements();
			this.pendingTexts.clear();
			this.pendingDialogs.clear();
			this.allyCount = 0;
			this.enemyCount = 0;
			this.escaped = false;
			this.actionsDone = false;
			this.banner = null;
		}

		this.backgroundPending = true;

		for (int i = 0; i < this.units.size; ++i) {
			Hero unit = (Hero) this.units.peek(i);
			if (shown) {
				Resources.getTileSheet(unit.spriteId);
			} else {
				Resources.releaseTileSheet(unit.spriteId);
				Resources.releaseTileSheet(3000 + unit.heroClass + 20);
			}

			System.gc();
		}

		if (!shown) {
			// Units are dropped only after their images are released above.
			this.units.clear();
		}

		if (shown) {
			// When enemyX is not 1, musicPending makes update restart 1.mid after the queued
			// texts.
			if (this.owner.enemyX == 1) {
				MusicPlayer.play("2.mid", -1);
				this.musicPending = false;
			} else {
				MusicPlayer.play("1.mid", -1);
				this.musicPending = true;
			}
		} else if (this.savedMusic != null) {
			MusicPlayer.play(this.savedMusic, -1);
		} else {
			MusicPlayer.release();
		}
	}

	@Override
	public final boolean isRowVisible(int row) {
		// Only the menu column at the current depth is drawn.
		return this.battleMenu.depth == row;
	}

	@Override
	public final boolean overrideRowDraw(Graphics g, int row) {
		// Returns true for row 0 and for the target column when a unit is selected, and false
		// otherwise.
		int depth = this.battleMenu.depth;
		int column = this.battleMenu.getState(depth, (byte) 0);
		this.battleMenu.frameStyle = 2;
		this.battleMenu.padY = 8;
		this.battleMenu.padX = 8;
		boolean handled;
		if (row == 0) {
			int choice = this.battleMenu.getState(0, (byte) 1);
			RenderUtil.drawMenuPortrait(g, this.waitCounter, choice, (DeviceConfig.width - 104) / 2,
					(DeviceConfig.height - this.bottomBarHeight - 111) / 2);
			handled = true;
		} else if (column != 2 && column != 1) {
			if (column == 3) {
				MenuSlot selected = this.battleMenu.getSelectedItem(depth);
				Hero chosen = (Hero) this.units.peek(selected.cursor);
				if (chosen != null) {
					int targetRow = this.battleMenu.getState(depth, (byte) 1);

					for (int i = 0; i < this.targetSlots.size(); ++i) {
						TileSheet pointer;
						if (chosen.isEnemy) {
							pointer = Resources.getTileSheet(Resources.ENEMY_POINTER_IMAGE);
						} else {
							pointer = Resources.getTileSheet(Resources.ALLY_POINTER_IMAGE);
						}

						MenuSlot slot = (MenuSlot) this.targetSlots.elementAt(i);
						Hero unit = (Hero) this.units.peek(slot.cursor);
						// The pointer marks every listed target for whole-group actions and only
						// the current row otherwise; enemy pointers animate their tile and hero
						// pointers bob sideways.
						if (this.battleMenu.wholeGroup[depth] || i == targetRow) {
							TileSheet unitImage = Resources.getTileSheet(unit.spriteId);
							int bob = chosen.isEnemy ? 0 : this.frameCounter / 2 % 4;
							pointer.drawTileIndexed(g, chosen.isEnemy ? this.frameCounter / 3 % 4 : 0,
									chosen.isEnemy ? unit.sprite.posX + bob : unit.sprite.posX - 24 - pointer.getTileWidth() - bob,
									unit.sprite.posY - unitImage.getTileHeight() / 2);
						}
					}

					g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
					if (chosen.isEnemy) {
						boolean wholeGroup = this.battleMenu.wholeGroup[row];
						String title = wholeGroup ? "\u5168\u4f53\u6cd5\u672f" : chosen.name;
						Vector group = this.battleMenu.lists[this.battleMenu.stackState[row << 2]];
						int barWidth = RenderUtil.stringWidth("\u4e00\u4e8c\u4e09\u56db\u4e94") + 6;
						int barY = DeviceConfig.lineHeight + 4;
						RenderUtil.drawBar(g, 2, 1, barWidth - 3);
						RenderUtil.drawText(title, 0, 0, 0, g, 5, 2, DeviceConfig.customColors);
						if (wholeGroup) {
							for (int i = 0; i < group.size(); ++i) {
								MenuSlot slot = (MenuSlot) group.elementAt(i);
								Hero unit = (Hero) this.units.peek(slot.cursor);
								int maxHp = unit.getValue(2, 3);
								// Bars scale HP to barWidth - 1 pixels: 30 of 120 HP with a
								// 99-pixel bar fills 24 pixels.
								drawBar(g, unit.getValue(3, 0) * (barWidth - 1) / maxHp, barWidth - 1, 2,
										barY + 1 + i * 5);
							}
						} else {
							int maxHp = chosen.getValue(2, 3);
							drawBar(g, chosen.getValue(3, 0) * (barWidth - 1) / maxHp, barWidth - 1, 2, barY + 1);
						}

						g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
					}

					return true;
				}
			}

			handled = false;
		} else {
			MenuSlot selected = this.battleMenu.getSelectedItem(row);
			if (selected == null) {
				handled = false;
			} else {
				Item entry = (Item) this.actionList.elementAt(selected.cursor);
				if (entry != null) {
					RenderUtil.drawTitleBar(g, 0, 0, DeviceConfig.width - 2, 32);
					// After a pause the description shows from its start for twice the font height
					// in ticks.
					if (this.scrollPaused) {
						RenderUtil.drawText(entry.description, DeviceConfig.width - 16, 0, 1, g, 10,
								3 + (26 - DeviceConfig.padding - 2) / 2, DeviceConfig.customColors);
						if (this.pauseTicks >= DeviceConfig.fontHeight << 1) {
							this.scrollPaused = false;
						}
					} else {
						// scroll the description one character at a time
						if (this.pauseTicks % 5 == 0) {
							// Every 5 ticks the text either slides left by one character cell
							// until its edge reaches 10, or then drops its leading character;
							// after the last character it restarts from the right edge.
							if (this.scrollX == 10) {
								++this.scrollChar;
								if (this.scrollChar >= entry.description.length()) {
									this.scrollChar = 0;
									this.scrollX = DeviceConfig.width - 16 - DeviceConfig.charWidth - 3;
								}
							} else {
								this.scrollX -= DeviceConfig.charWidth + 3;
								if (this.scrollX <= 10) {
									this.scrollX = 10;
								}
							}
						}

						RenderUtil.drawText(entry.description, DeviceConfig.width - 6 - this.scrollX,
								this.scrollChar, 0, 1, g, this.scrollX, 3 + (26 - DeviceConfig.padding - 2) / 2,
								DeviceConfig.customColors);
					}
				}

				handled = false;
			}
		}

		return handled;
	}
}
