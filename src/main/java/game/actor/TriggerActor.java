/*
 * While active, moves as a MovingActor and then passes itself to the target canvas's updateTrigger
 * each tick.
 */
package game.actor;

import app.game.ScriptGameCanvas;

public final class TriggerActor extends MovingActor
{
	private ScriptGameCanvas target;

	public final void setTarget(ScriptGameCanvas target)
	{
		this.target = target;
	}

	@Override public final void update()
	{
		if(active){
			super.update();
			target.updateTrigger(this);
		}
	}
}
