/*
 * Snaps an actor onto a 16-pixel tile map, claims its tile, and tests whether a target tile is
 * inside the map and unoccupied. The hooks do nothing here.
 */
package unnamed;

public class TileBehavior {

	public TileBehavior(GameEngine game)
	{
		this.owner = game;
	}

	public boolean markCurrentTile(Actor actor)
	{
		actor.tileX = (short)(actor.pixelX / 16);
		actor.tileY = (short)(actor.pixelY / 16);
		actor.posX = actor.tileX;
		actor.posY = actor.tileY;
		actor.startX = actor.tileX;
		actor.startY = actor.tileY;
		actor.stepping = false;
		actor.lastDirection = -1;
		actor.tileValue = actor.mapTiles[actor.posY * actor.mapWidth + actor.posX];
		// Writes index+10 over the tile's value, kept in tileValue: actor 2 writes 12, which
		// canMoveTo decodes back to blocker 2.
		actor.mapTiles[actor.posY * actor.mapWidth + actor.posX] = (byte)(actor.index + 10);
		return false;
	}

	public void onTick(Actor actor)
	{
	}

	public void onStepEnd(Actor actor)
	{
	}

	public boolean onBlocked(Actor actor, int blockerIndex)
	{
		return false;
	}

	public final boolean canMoveTo(Actor actor, int x, int y)
	{
		if(x < 0 || x >= actor.mapWidth || y < 0 || y >= actor.mapHeight)
			return false;
		// A free actor ignores occupancy but not map bounds.
		if(actor.free)
		{
			return true;
		} else
		{
			int tileIdx = y * actor.mapWidth + x;
			// Values of 7 and above mark a tile occupied by another actor
			if(actor.mapTiles[tileIdx] >= 7)
			{
				blockerIndex = actor.mapTiles[tileIdx] - 10;
				return false;
			} else
			{
				return true;
			}
		}
	}

	public int blockerIndex;
	public boolean keyReleased;
	public GameEngine owner;
}
