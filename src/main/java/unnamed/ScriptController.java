/*
 * A TileBehavior that drives an actor from its RingQueue script of string-array commands. Each
 * onTick runs commands in order until one sets a move or wait count or repositions the actor.
 * Instant commands such as speed, turn, state, trigger and the pause counter run within the same
 * tick. "over" marks the actor finished, which ends the loop until setScript gives it a new
 * script.
 */
package unnamed;

public final class ScriptController extends TileBehavior {
   public ScriptController(GameEngine engine) {
      super(engine);
   }

   @Override
   public final boolean onBlocked(Actor actor, int blockerIndex) {
      // A blocked scripted actor keeps its step and tries again.
      return true;
   }

   @Override
   public final void onTick(Actor actor) {
      // Runs script commands until one that takes time (move, wait, set position) or the script ends.
      while(actor.script != null && !actor.finished) {
         RingQueue queue = actor.script;
         Object entry = queue.buffer[queue.head + queue.cursor];
         queue.cursor = (queue.cursor + 1) % queue.buffer.length;
         // The cursor wraps past the last queued entry, so the script repeats. With size 3 the
         // cursor goes 0, 1, 2, then back to 0.
         if(queue.cursor > queue.size - 1) {
            queue.cursor = 0;
         }

         String[] command = (String[])entry;
         if(command[0].equals("wait")) {
            int steps = Integer.parseInt(command[1]);
            // Action 4 is not a direction. moveSteps then counts the wait.
            actor.action = 4;
            if(actor.autoMode) {
               actor.setState((byte)0);
            }

            actor.moveSteps = (byte)steps;
            break;
         }

         if(command[0].equals("xmove") || command[0].equals("xmoveto")) {
            int distance = Integer.parseInt(command[1]);
            if(command[0].equals("xmoveto")) {
               // xmoveto turns an absolute column into a relative distance. With posX 5 and a
               // target of 2, the distance is -3, giving action 3 and 3 steps.
               distance -= actor.posX;
            }

            // A positive distance gives action 1, anything else gives 3, so a distance of 0 gives
            // action 3 with 0 steps.
            actor.action = distance > 0?(byte)1:(byte)3;
            actor.setState((byte)1);
            if(actor.autoMode) {
               actor.setFacing(actor.action);
            }

            // moveSteps is a byte, so distances above 127 wrap.
            actor.moveSteps = (byte)Math.abs(distance);
            break;
         }

         if(command[0].equals("ymove") || command[0].equals("ymoveto")) {
            int distance = Integer.parseInt(command[1]);
            if(command[0].equals("ymoveto")) {
               distance -= actor.posY;
            }

            // Positive y gives action 2, and zero or negative gives action 0.
            actor.action = distance > 0?(byte)2:(byte)0;
            actor.setState((byte)1);
            if(actor.autoMode) {
               actor.setFacing(actor.action);
            }

            actor.moveSteps = (byte)Math.abs(distance);
            break;
         }

         if(command[0].equals("setx") || command[0].equals("sety")) {
            int position = Integer.parseInt(command[1]);
            if(command[0].equals("setx")) {
               // moveTo keeps the actor's current action and facing.
               actor.moveTo(position, actor.posY, actor.action);
            } else {
               actor.moveTo(actor.posX, position, actor.action);
            }
            break;
         }

         if(command[0].equals("trigger")) {
            // The triggered script is pushed to the engine, and this actor's loop goes on to its
            // next command.
            this.owner.pushScript(Resources.getScript(Integer.parseInt(command[1])), false);
         } else if(command[0].equals("cspeed")) {
            int speedIndex = Integer.parseInt(command[1]);
            actor.moveSpeed = NetworkConstants.moveSpeeds[speedIndex];
         } else if(command[0].equals("aspeed")) {
            int speedIndex = Integer.parseInt(command[1]);
            actor.animSpeed = NetworkConstants.animSpeeds[speedIndex];
         } else if(command[0].equals("turn")) {
            actor.setFacing((byte)Integer.parseInt(command[1]));
         } else if(command[0].equals("state")) {
            actor.setState((byte)Integer.parseInt(command[1]));
         } else if(command[0].equals("auto")) {
            actor.autoMode = (byte)Integer.parseInt(command[1]) == 1;
         } else if(command[0].equals("free")) {
            // Any value other than "0" sets free.
            actor.free = !command[1].equals("0");
         } else if(command[0].equals("pause")) {
            // pause and continue only adjust the engine's pendingCount, one up or one down.
            this.owner.pendingCount++;
         } else if(command[0].equals("continue")) {
            this.owner.pendingCount--;
         } else if(command[0].equals("action")) {
            actor.setAction(actor.action);
         } else if(command[0].equals("over")) {
            // The action falls back to the current facing.
            actor.action = actor.facing;
            if(actor.autoMode) {
               actor.setState((byte)0);
            }

            actor.finished = true;
         }
      }

   }
}
