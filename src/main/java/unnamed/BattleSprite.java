/*
 * Animates one combatant in a battle scene. update advances a per-step state machine (idle, jump,
 * walk, lunge, status mark, floating numbers) that sets offsetX and attackOffsetY. paint picks a
 * tile frame and anchor by mode, draws the hero's sheet and stores screenX and screenY.
 * paintEffects reads those stored coordinates, so it must follow paint in the same frame. Enemies
 * mirror horizontal motion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleSprite {

	public BattleSprite(Hero hero) {
		this.hero = hero;
	}

	/**
	 * Restarts the chosen state's step table from index 0 and clears the offset and the
	 * second-pass flag for the numbers.
	 */
	public final void setState(int state) {
		this.state = state;
		stepIndex = 0;
		offsetX = 0;
		tickCount = 0;
		secondPass = false;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		offsetX = 0;
		tickCount = 0;
		attackOffsetY = 0;
	}

	public final void paint(Graphics g) {
		// A disabled enemy blinks for a few frames, then stays hidden
		if (!enabled && hero.isEnemy) {
			if (blinkTimer > 7)
				return;
			else {
				// blinkTimer counts 1 to 8 over successive paints and skips drawing at 3 and 6, so
				// the sprite shows on six of eight frames before vanishing.
				blinkTimer++;
				if (blinkTimer % 3 == 0)
					return;
			}
		}
		frameCounter++;
		// paintEffects uses the same vertical offsets.
		int yOffset = hero.isEnemy ? 3 : 8;
		int shiftX = 0;
		screenX = 0;
		screenY = 0;
		TileSheet image = Resources.getTileSheet(hero.spriteId);
		// Tile size is read from the sheet on the first paint and then cached.
		if (spriteWidth == 0)
			spriteWidth = image.getTileWidth();
		if (spriteHeight == 0)
			spriteHeight = image.getTileHeight();
		int frame = 0;
		int hp, maxHp;
		// Modes 0 and 6 anchor at posX/posY, the others at baseX/baseY, each horizontally centred
		// with the sprite standing on the point.
		switch (mode) {
		default:
			break;

		case 0:
			baseX = 0;
			baseY = 0;
			hp = hero.getValue(3, 0);
			maxHp = hero.getValue(2, 3);
			// A non-enemy below 30% of maximum uses frame 3 unless jumping or walking; with hp 29
			// of 100 the integer percentage is 29.
			if (!hero.isEnemy && hero.dead) {
				frame = 4;
			} else if (state == 1 || state == 2 || hero.isEnemy || ((hp * 100) / maxHp) >= 30) {
				// Recoil shrinks by 2 each painted frame and stops at 0. An enemy shifts right
				// and others shift left.
				recoil = recoil - 2 >= 0 ? recoil - 2 : 0;
				if (hero.isEnemy) {
					frame = 0;
					shiftX = recoil;
				} else {
					shiftX = -recoil;
					frame = state == 1 || state == 2 ? 2 : 0;
				}
			} else {
				frame = 3;
			}
			screenX = (posX + offsetX) - spriteWidth / 2;
			screenY = posY - spriteHeight;
			break;

		case 2:
		case 3:
			screenX = (baseX + offsetX) - spriteWidth / 2;
			screenY = baseY - spriteHeight;
			if (!hero.isEnemy)
				frame = 1;
			break;

		case 1:
			// Past the end of the table the hop stops moving. An enemy's baseX accumulates the
			// negated deltas.
			byte delta = frameIndex < hopDeltas.length ? hopDeltas[frameIndex] : 0;
			// From baseX 0, an enemy's baseX runs 0, 4, 6, 7 and holds, then drops to 3 and 1 at
			// indices 8 and 9.
			frame = frameIndex <= 3 || frameIndex > 7 ? 0 : 1;
			int baseAdd = 0;
			if (hero.isEnemy)
				baseAdd = -delta;
			else
				frame = 0;
			baseX += baseAdd;
			frameIndex++;
			screenX = (baseX + offsetX) - spriteWidth / 2;
			screenY = baseY - spriteHeight;
			break;

		case 4:
			screenX = (baseX + offsetX) - spriteWidth / 2;
			screenY = baseY - spriteHeight;
			break;

		case 6:
			// Once frameIndex reaches 4 the sprite returns to mode 0; a dead non-enemy shows frame
			// 3 up to index 2, then frame 4.
			frameIndex++;
			if (frameIndex >= 4)
				mode = 0;
			baseX = 0;
			baseY = 0;
			if (!hero.isEnemy && hero.dead) {
				frame = frameIndex <= 2 ? 3 : 4;
			} else {
				recoil = recoil - 2 >= 0 ? recoil - 2 : 0;
				if (hero.isEnemy) {
					frame = 0;
					shiftX = recoil;
				} else {
					shiftX = -recoil;
					frame = state == 1 || state == 2 ? 2 : 0;
				}
			}
			screenX = (posX + offsetX) - spriteWidth / 2;
			screenY = posY - spriteHeight;
			break;

		case 7:
			// On the sixth paint in mode 7 it falls back to mode 0; until then update reports the
			// animation as unfinished.
			attackCount++;
			if (attackCount > 5) {
				mode = 0;
				attackCount = 0;
			}
			screenX = (baseX + offsetX) - spriteWidth / 2;
			screenY = baseY - spriteHeight;
			break;
		}
		image.drawTileIndexed(g, frame, screenX + shiftX, screenY + yOffset);
	}

	/**
	 * Returns true only when the state machine is idle and mode 7 is not running.
	 */
	public final boolean update() {
		switch (state) {
		case 0:
			offsetX = 0;
			tickCount = 0;
			break;

		case 1:
			if (stepIndex < jumpDeltas.length) {
				// Each step sets offsetX to the table value rather than adding it, so the sprite
				// shakes about its position.
				offsetX = jumpDeltas[stepIndex];
				// Deltas are mirrored for an enemy.
				offsetX = hero.isEnemy ? -offsetX : offsetX;
				tickCount = 0;
			} else {
				setState(0);
			}
			break;

		case 2:
			if (stepIndex < walkDeltas.length) {
				offsetX = walkDeltas[stepIndex];
				offsetX = hero.isEnemy ? -offsetX : offsetX;
				tickCount = 0;
			} else {
				setState(0);
			}
			break;

		case 3:
			if (stepIndex < 12) {
				// The lunge keeps offsetX at 0 for steps 0 to 3, then 26 pixels (-26 for an enemy)
				// through step 11.
				offsetX = stepIndex > 3 ? hero.isEnemy ? -26 : 26 : 0;
				tickCount = 0;
			} else {
				setState(0);
			}
			break;

		case 4:
			if (stepIndex < idleDeltas.length) {
				offsetX = 0;
				tickCount = 0;
			} else {
				setState(0);
			}
			break;

		case 5:
			// Numbers show hpDelta first, then mpDelta on a second pass over attackDeltas, rising
			// up to 13 pixels. A zero hpDelta at step 0 jumps straight to the second pass; the
			// restart happens only if mpDelta is nonzero.
			if (stepIndex < attackDeltas.length) {
				if (hero.hpDelta == 0 && stepIndex == 0)
					secondPass = true;
				attackOffsetY = attackDeltas[stepIndex];
			} else if (!secondPass && hero.mpDelta != 0) {
				secondPass = true;
				stepIndex = 0;
			} else {
				setState(0);
			}
			break;
		}
		// Because this runs after the switch, a restart or setState(0) inside it leaves stepIndex
		// at 1.
		stepIndex++;
		return state == 0 && mode != 7;
	}

	public final void resetEffectTimer(int index) {
		effectTimers[index] = 0;
	}

	public final void paintEffects(Graphics g) {
		switch (state) {
		case 4:
			TileSheet mark = Resources.getTileSheet(Resources.statusMarkSprite);
			if (mark != null) {
				// Tile 1 shows only once stepIndex has passed idleDeltas, the last step before
				// update returns to state 0.
				int spriteFrame = stepIndex >= idleDeltas.length ? 1 : 0;
				mark.drawTileIndexed(g, spriteFrame, posX - mark.getTileWidth() / 2, (posY + attackOffsetY) - 7
						- mark.getTileHeight());
			}
			break;

		case 5:
			if (hero.hpDelta != 0 || hero.mpDelta != 0) {
				TileSheet damageSprite;
				if (!secondPass) {
					damageSprite = Resources.getTileSheet(hero.hpDelta > 0 ? Resources.attackUpDigits : Resources.attackDownDigits);
					RenderUtil.drawNumber(
							hero.hpDelta,
							1,
							damageSprite,
							g,
							posX,
							(posY + attackOffsetY) - 7
					);
				} else {
					damageSprite = Resources.getTileSheet(hero.mpDelta > 0 ? Resources.defenseUpDigits : Resources.defenseDownDigits);
					RenderUtil.drawNumber(
							hero.mpDelta,
							1,
							damageSprite,
							g,
							posX,
							(posY + attackOffsetY) - 7
					);
				}
			}
			break;
		}
		int yOffset = hero.isEnemy ? 3 : 8;
		// Effect icons need a living hero with positive hp who hasn't fled.
		if (!hero.dead && hero.getValue(3, 0) > 0 && !hero.fled) {
			int dy = hero.isEnemy ? -8 : 10;
			TileSheet effectSprite;
			// Until its timer passes 20, an icon draws only tile 0, on every third frameCounter
			// value, bumping the timer each time. After that it cycles tiles 0 to 2, three counts
			// each. resetEffectTimer restarts this.
			if (hero.hasEffect(14)) {
				effectSprite = Resources.getTileSheet(Resources.effectLeftSprite);
				if (effectTimers[14] > 20) {
					effectSprite.drawTileIndexed(
							g,
							(frameCounter / 3) % 3,
							screenX + spriteWidth / 2 - effectSprite.getTileWidth() - 5,
							(screenY + yOffset) - effectSprite.getTileHeight() + 3
					);
				} else if (frameCounter % 3 == 0) {
					effectTimers[14]++;
					effectSprite.drawTileIndexed(
							g,
							0,
							screenX + spriteWidth / 2 - effectSprite.getTileWidth() - 5,
							(screenY + yOffset) - effectSprite.getTileHeight() + 3
					);
				}
			}
			// Effect 15 sits right of the sprite, shifted 8 up for an enemy or 10 down otherwise;
			// effect 14 sits left.
			if (hero.hasEffect(15)) {
				effectSprite = Resources.getTileSheet(Resources.effectRightSprite);
				if (effectTimers[15] > 20) {
					effectSprite.drawTileIndexed(
							g,
							(frameCounter / 3) % 3,
							screenX + spriteWidth / 2 + 5,
							(screenY + yOffset + dy) - effectSprite.getTileHeight() + 3
					);
				} else if (frameCounter % 3 == 0) {
					effectTimers[15]++;
					effectSprite.drawTileIndexed(
							g,
							0,
							screenX + spriteWidth / 2 + 5,
							(screenY + yOffset + dy) - effectSprite.getTileHeight() + 3
					);
				}
			}
		}
	}

	public final boolean isBusy() {
		return state != 0;
	}

	/**
	 * Only the length of the all-zero idleDeltas is read, timing the status mark.
	 */
	private static byte jumpDeltas[] = {
			3, -2, 2, -1, 1, 0, 0, 0, 0
	};
	private static byte walkDeltas[] = {
			1, -1, 1, -1, 1, -1, 0
	};
	private static byte attackDeltas[] = {
			0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 
			0, 0, 0, 0
	};
	private static byte hopDeltas[] = {
			0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 
			0, 0, 0, 0
	};
	private static byte idleDeltas[] = new byte[5];
	public int posX;
	public int posY;
	public int offsetX;
	public int baseX;
	public int baseY;
	public int pivotX;
	public int pivotY;
	/**
	 * Paint's step counter for modes 1 and 6; it is never reset here.
	 */
	public int frameIndex;
	public int slot;
	public int layer;
	private int tickCount;
	private int attackOffsetY;
	private int state;
	private int stepIndex;
	private boolean secondPass;
	private int recoil;
	private int blinkTimer;
	public boolean enabled = true;
	public int mode = 0;
	private int attackCount = 0;
	public boolean faceLeft = false;
	private int frameCounter = 0;
	private int spriteWidth = 0;
	public int spriteHeight = 0;
	private int screenX;
	private int screenY;
	private int effectTimers[] = new int[19];
	private Hero hero;

}
