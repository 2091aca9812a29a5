/*
 * Loops an actor forever over tile waypoints, one tile at a time, with routeMode as its state.
 * Mode 3 picks the next tile toward the current waypoint, 1 walks to that tile's pixel target with
 * the inherited tick movement, 2 holds still, and other values do nothing. setSpeed writes
 * routeMode instead of speed. Scripts load waypoints with setCycleRoute and start with
 * beginCycleRoute. setMap must come first, since each step asks map.isPassable.
 */
package game.actor;

import RenroNex.DebugLog;
import app.game.ScriptGameCanvas;
import script.ScriptRunner;

public final class RouteActor
  extends MovingActor
{
  public int[][] waypoints;
  public int routeStep;
  public int routeMode;
  public int savedAction;
  private ScriptGameCanvas map;
  
  private void executeCycleStep()
  {
    // Wraps to the first waypoint, so the route repeats.
    if (routeStep > waypoints.length - 1) {
      routeStep = 0;
    }
    if (getTileX() < waypoints[routeStep][0])
    {
      // A blocked tile leaves routeMode at 3, so the move is retried next update. X is closed
      // before Y.
      if (map.isPassable(getTileX() + 1, getTileY()))
      {
        setTilePos(getTileX() + 1, getTileY());
        // The target is the new tile's bottom centre: tile (2,4) gives (40,80).
        setTargetPos(getTileX() * tileWidth + 8, getTileY() * tileHeight + 16);
        
        setAction(7);
        routeMode = 1;
      }
    }
    else if (getTileX() > waypoints[routeStep][0])
    {
      if (map.isPassable(getTileX() - 1, getTileY()))
      {
        setTilePos(getTileX() - 1, getTileY());
        setTargetPos(getTileX() * tileWidth + 8, getTileY() * tileHeight + 16);
        
        setAction(5);
        routeMode = 1;
      }
    }
    else if (getTileY() < waypoints[routeStep][1])
    {
      if (map.isPassable(getTileX(), getTileY() + 1))
      {
        setTilePos(getTileX(), getTileY() + 1);
        setTargetPos(getTileX() * tileWidth + 8, getTileY() * tileHeight + 16);
        
        setAction(4);
        routeMode = 1;
      }
    }
    else if (getTileY() > waypoints[routeStep][1])
    {
      if (map.isPassable(getTileX(), getTileY() - 1))
      {
        setTilePos(getTileX(), getTileY() - 1);
        setTargetPos(getTileX() * tileWidth + 8, getTileY() * tileHeight + 16);
        
        setAction(6);
        routeMode = 1;
      }
    }
    else
    {
      // Standing on the waypoint moves on to the next one within the same call.
      routeStep += 1;
      executeCycleStep();
    }
  }
  
  @Override
  public final void setSpeed(int value)
  {
    routeMode = value;
  }
  
  public final void setMap(ScriptGameCanvas map)
  {
    this.map = map;
  }
  
  @Override
  public final void handleEvent(ScriptRunner runner, String event)
  {
    DebugLog.log("ROute:" + event);
    super.handleEvent(runner, event);
    if (event.equals("setCycleRoute"))
    {
      int count = runner.popInt();
      if (count < 2)
      {
        DebugLog.log("路线设置长度错误 " + count);
      }
      else
      {
        waypoints = new int[count][2];
        // Pairs are popped last-first, so waypoints[0] holds the first pair pushed, each pushed as
        // x then y. A count under 2 keeps the old waypoints.
        for (int j = count - 1; j > -1; j--)
        {
          waypoints[j][1] = runner.popInt();
          waypoints[j][0] = runner.popInt();
        }
      }
    }
    else if (event.equals("beginCycleRoute"))
    {
      routeStep = 0;
      routeMode = 3;
    }
    else if (event.equals("returnRoute"))
    {
      setAction(savedAction);
      routeMode = 1;
    }
  }
  
  @Override
  public final void update()
  {
    if (isActive())
    {
      sprite.nextFrame();
      switch (routeMode)
      {
      case 3: 
        executeCycleStep();
        break;
      case 1: 
        if (atTarget())
        {
          // A reached tile picks the next step at once, with ticks reset so the new walk starts
          // from zero.
          routeMode = 3;
          resetTicks();
          executeCycleStep();
        }
        else
        {
          advanceTicks();
          stepTowardTarget();
        }
        break;
      case 2: 
        break;
      case 0: 
      default: 
        return;
      }
    }
  }
}
