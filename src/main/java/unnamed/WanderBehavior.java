package unnamed;

public final class WanderBehavior extends TileBehavior
{

	public WanderBehavior(GameEngine game)
	{
		super(game);
	}

	@Override
	public final void onTick(Actor actor)
	{
		// A pause (4) always alternates with a random pick.
		actor.action = (byte)(actor.action != 4 ? 4 : GameStorage.nextRandom(4));
		actor.stepping = true;
		actor.moveSteps = (byte)(GameStorage.nextRandom(4) + 1);
		if(actor.action == 4)
		{
			// A pause lasts twice as long.
			actor.moveSteps <<= 1;
			actor.setState((byte)0);
			return;
		}
		actor.setFacing(actor.action);
		int room = 0;
		if(actor.action == 1 || actor.action == 3)
		{
			int factor = actor.action == 1 ? 1 : -1;
			room = actor.wanderRange - Math.abs((actor.posX + factor * actor.moveSteps) - actor.tileX);
		} else
		{
			int factor = actor.action == 0 ? -1 : 1;
			room = actor.wanderRange - Math.abs((actor.posY + factor * actor.moveSteps) - actor.tileY);
		}
		// Shortens the move so the actor stays within wanderRange tiles of its home tile. With
		// wanderRange 3, posX 5, tileX 4 and three steps right, the distance is 4, so steps drop
		// to 2.
		if(room < 0)
			actor.moveSteps += room;
		actor.setState((byte)1);
	}
}
