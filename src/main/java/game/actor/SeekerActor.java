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
  public final void handleEvent(ScriptRunner paramScriptRunner, String paramString)
  {
    super.handleEvent(paramScriptRunner, paramString);
    if (paramString.equals("doAnimation"))
    {
      setAction(paramScriptRunner.popInt());
      // The animation length is taken right after the frame change so it belongs to the new
      // action.
      animationLength = getSprite().getFrameCount();
      state = 2;
    }
    else if (paramString.equals("setFeelScope"))
    {
      feelScopeX = paramScriptRunner.popInt();
      feelScopeY = paramScriptRunner.popInt();
    }
    else if (paramString.equals("getAction"))
    {
      // The result goes back to the script as an int constant instead of on the stack.
      paramScriptRunner.setIntConstant(getAction());
    }
    else if (paramString.equals("setTarget"))
    {
      int i = paramScriptRunner.popInt();
      // Target Y is popped first, then X.
      setTargetPos(paramScriptRunner.popInt(), i);
      resetTicks();
      state = 3;
    }
    else if (paramString.equals("getSiteX"))
    {
      paramScriptRunner.setIntConstant(getSiteX());
    }
    else if (paramString.equals("getSiteY"))
    {
      paramScriptRunner.setIntConstant(getSiteY());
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
        // Drops back to frame 0 and the idle state once the last frame tick is reached.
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
