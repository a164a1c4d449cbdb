/*
 * Movement rules for walking actors. onTick turns key presses into a facing and a one-tile step,
 * onBlocked tries to sidestep terrain or pushes a blocking sprite, and onStepEnd runs the scene
 * trigger check once per step. They share per-actor state: tileChecked marks whether a tile check
 * is still due, resumeAction holds a facing to restore after a sidestep, and autoWalk keeps steps
 * going without a key.
 */
package unnamed;

public final class WalkRule extends TileBehavior {
	
	public WalkRule(GameEngine scene) {
		super(scene);
	}
	
	@Override
	public final boolean markCurrentTile(Actor sprite) {
		sprite.paused = false;
		sprite.tileChecked = true;
		this.owner.clearSprites();
		sprite.autoWalk = false;
		sprite.resumeAction = -1;
		return super.markCurrentTile(sprite);
	}
	
	@Override
	public final boolean onBlocked(Actor sprite, int blockerIndex) {
		// Direction numbers follow the checks below: 0 steps toward y-1, 1 toward x+1, 2 toward
		// y+1 and 3 toward x-1. When terrain blocks the way, a side is open only if both its
		// neighbour tile and the tile diagonally ahead are walkable.
		byte dir = -1;
		if (blockerIndex < 0) {
			short x = sprite.posX;
			short y = sprite.posY;
			int left = -1;
			int right = -1;
			switch (sprite.action) {
			case 0:
				if (GameStorage.isWalkable(sprite, x - 1, y) && GameStorage.isWalkable(sprite, x - 1, y - 1)) {
					left = 3;
				}
				if (GameStorage.isWalkable(sprite, x + 1, y) && GameStorage.isWalkable(sprite, x + 1, y - 1)) {
					right = 1;
				}
				break;
			case 1:
				if (GameStorage.isWalkable(sprite, x, y - 1) && GameStorage.isWalkable(sprite, x + 1, y - 1)) {
					left = 0;
				}
				if (GameStorage.isWalkable(sprite, x, y + 1) && GameStorage.isWalkable(sprite, x + 1, y + 1)) {
					right = 2;
				}
				break;
			case 2:
				if (GameStorage.isWalkable(sprite, x + 1, y) && GameStorage.isWalkable(sprite, x + 1, y + 1)) {
					left = 1;
				}
				if (GameStorage.isWalkable(sprite, x - 1, y) && GameStorage.isWalkable(sprite, x - 1, y + 1)) {
					right = 3;
				}
				break;
			case 3:
				if (GameStorage.isWalkable(sprite, x, y + 1) && GameStorage.isWalkable(sprite, x - 1, y + 1)) {
					left = 2;
				}
				if (GameStorage.isWalkable(sprite, x, y - 1) && GameStorage.isWalkable(sprite, x - 1, y - 1)) {
					right = 0;
				}
				break;
			}
			// When both sides are open, the larger number wins. Facing 0 with both sides free
			// turns to 3, and facing 1 turns to 2.
			dir = left < 0 && right < 0 ? (byte) -1 : (byte) (left > right ? left : right);
			if (dir >= 0) {
				// The old facing is kept in resumeAction so the next onTick restores it and
				// forces one step.
				sprite.resumeAction = sprite.action;
				sprite.action = dir;
				sprite.stepping = false;
				sprite.setFacing(dir);
				return true;
			}
		}
		if (blockerIndex >= 0 || dir < 0) {
			sprite.autoWalk = false;
			sprite.tileChecked = true;
			sprite.setState((byte) 0);
		}
		// A blocking sprite that has args is moved in the reverse of the walker's facing,
		// (action+2)%4. For example, a walker facing 1 moves it toward 3.
		if (blockerIndex >= 0 && this.owner.mapStage.findSprite(blockerIndex).args != null) {
			this.owner.startSpriteMove(blockerIndex, (sprite.action + 2) % 4);
		}
		return false;
	}
	
	@Override
	public final void onTick(Actor sprite) {
		// A paused actor turns to the reverse facing and takes one step.
		if (sprite.paused) {
			sprite.moveSteps = 1;
			sprite.action = (byte) ((sprite.action + 2) % 4);
			sprite.setFacing(sprite.action);
			sprite.setState((byte) 1);
			sprite.paused = false;
		} else {
			byte key = InputState.firstPressedKey();
			byte frontFacing = sprite.action;
			sprite.moveSteps = 1;
			// Keys 7, 1 and 0 are handled only for actor 0. Those keys and key 9 consume the input
			// and cancel the step.
			if ((key == 7 || key == 1) && sprite.index == 0) {
				this.owner.setStage(1, 0);
				sprite.moveSteps = 0;
				InputState.clearKeys();
			} else if (sprite.index == 0 && key == 0
					&& FlagStore.isFlagSet((byte) 6)) {
				GameEngine scene = this.owner;
				String[] args = new String[2];
				args[0] = "trigger";
				args[1] = String.valueOf(1);
				scene.pushScript(args, false);
				sprite.moveSteps = 0;
				InputState.clearKeys();
			} else if (key == 9 && FlagStore.isFlagSet((byte) 4)
					&& FlagStore.isEnabled((byte) 4, 0)) {
				// Key 9 toggles sheetId between 1099 and playerSpriteId through skipFlag when
				// nfOpen is set. Without the sub flag, it shows a message if GameConfig.enabled is
				// set and otherwise starts payment call 4.
				if (!FlagStore.isSubFlagSet((byte) 4, 0)) {
					if (GameConfig.enabled) {
						this.owner.showMessage(-1, 0, "隐身斗篷没有开启!", null, true);
					} else {
						GameEngine scene = this.owner;
						int[] costArr = new int[1];
						costArr[0] = 0;
						scene.startPaymentCall(4, costArr);
					}
				} else if (!this.owner.nfOpen) {
					this.owner.showMessage(-1, 0, "本场景不能隐身", null, true);
				} else if (this.owner.nfOpen && !this.owner.skipFlag) {
					sprite.sheetId = 1099;
					this.owner.skipFlag = true;
				} else if (this.owner.skipFlag) {
					sprite.sheetId = this.owner.playerSpriteId;
					this.owner.skipFlag = false;
				}
				sprite.moveSteps = 0;
				InputState.clearKeys();
			} else if (key == 2) {
				sprite.action = 0;
			} else if (key == 5) {
				sprite.action = 1;
			} else if (key == 3) {
				sprite.action = 2;
			} else if (key == 4) {
				sprite.action = 3;
			} else if (!sprite.autoWalk) {
				sprite.moveSteps = 0;
			}
			
			// While autoWalk, choosing the reverse direction cancels the move and keeps the old
			// facing.
			if (sprite.autoWalk && sprite.action == (frontFacing + 2) % 4) {
				sprite.autoWalk = false;
				sprite.action = frontFacing;
				sprite.moveSteps = 0;
				InputState.clearKeys();
			}
			// Runs after all input handling, so a pending sidestep resume overrides any key
			// direction.
			if (sprite.resumeAction >= 0) {
				sprite.action = sprite.resumeAction;
				sprite.moveSteps = 1;
				sprite.resumeAction = -1;
			}
			if (sprite.moveSteps == 0) {
				sprite.setState((byte) 0);
			} else {
				sprite.setState((byte) 1);
				sprite.setFacing(sprite.action);
				// tileChecked false marks a step in progress; onStepEnd sees it and runs the tile
				// check once.
				sprite.tileChecked = false;
			}
		}
	}
	
	@Override
	public final void onStepEnd(Actor sprite) {
		
		if (!sprite.tileChecked) {
			sprite.tileChecked = true;
			// A fired trigger stops auto-walk and any pending resume, so the actor halts on the
			// trigger tile.
			if (this.owner.checkSceneTrigger(sprite.posX, sprite.posY)) {
				sprite.autoWalk = false;
				sprite.resumeAction = -1;
				InputState.clearKeys();
			} else {
				this.owner.maybeRandomFight();
			}
		}
	}
}
