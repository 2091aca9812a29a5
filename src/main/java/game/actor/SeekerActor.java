/*
 * Runs a scripted actor whose state field picks what update does while active: 1 idles, 2 plays
 * one action until its last frame and then returns to action 0, and 3 walks toward a target with
 * the inherited tick movement. Getter events write their result back to the script through
 * setIntConstant.
 */
package game.actor;

import script.ScriptRunner;

public final class SeekerActor
  extends MovingActor
{
  public int feelScopeY;
  public int feelScopeX;
  public int animationLength;
  public int state = 1;
  
  @Override
  public final void handleEvent(ScriptRunner runner, String event)
  {
    super.handleEvent(runner, event);
    if (event.equals("doAnimation"))
    {
      setAction(runner.popInt());
      // The frame count is read after the switch, so it belongs to the new animation.
      animationLength = getSprite().getFrameCount();
      state = 2;
    }
    else if (event.equals("setFeelScope"))
    {
      // X is popped first, so the script pushes Y then X.
      feelScopeX = runner.popInt();
      feelScopeY = runner.popInt();
    }
    else if (event.equals("getAction"))
    {
      runner.setIntConstant(getAction());
    }
    else if (event.equals("setTarget"))
    {
      int targetY = runner.popInt();
      setTargetPos(runner.popInt(), targetY);
      resetTicks();
      state = 3;
    }
    else if (event.equals("getSiteX"))
    {
      runner.setIntConstant(getSiteX());
    }
    else if (event.equals("getSiteY"))
    {
      runner.setIntConstant(getSiteY());
    }
  }
  
  @Override
  public final void update()
  {
    if (isActive())
    {
      getSprite().nextFrame();
      switch (state)
      {
      case 2: 
        // Ends on the last frame: with 6 frames, frame 5 triggers the switch.
        if (getSprite().getFrame() + 1 >= animationLength)
        {
          setAction(0);
          state = 1;
        }
        break;
      case 3: 
        advanceTicks();
        stepTowardTarget();
        break;
      case 1: 
      default: 
        return;
      }
    }
  }
}
