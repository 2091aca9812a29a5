/*
 * Runs a map monster as a small state machine kept in the inherited speed field: 0 chooses a move,
 * 2 walks the pixel site toward the chosen target, 3 waits to respawn, and any other value only
 * advances the sprite. In state 0 it steps one tile toward the player when the player is within
 * three of gridX/gridY and the map reports it is not flying. Otherwise it sometimes wanders inside
 * a three-by-three box around its patrol point. Each accepted step updates gridX/gridY first, then
 * sets a pixel target and switches to state 2. Without setMap, state 0 does nothing.
 */
package game.actor;

import app.game.ScriptGameCanvas;
import script.ScriptRunner;

import RenroNex.GameUtils;

public final class MonsterActor
  extends MovingActor
{
  /**
   * Move step used while chasing. State 2 reads the move steps as whole pixels per tick, unlike
   * the thousandths used by MovingActor.stepTowardTarget.
   */
  private int moveDelay = 4;
  private String name;
  private ScriptGameCanvas map;
  public int gridX;
  public int gridY;
  public int returnX;
  public int returnY;
  public int patrolX;
  public int patrolY;
  private int idleTicks;
  /**
   * Ticks spent in state 3 before respawning. The check is strict, so the monster returns on the
   * 401st tick.
   */
  private int idleLimit = 400;
  /**
   * Bound compared against GameUtils.randomRange(0, 100); only a draw at or below it lets an idle
   * monster take a wander step that tick.
   */
  private int chaseChance = 10;
  public int xFlag = 1;
  public int yFlag = 1;
  public int xStep = 1;
  public int yStep = 1;
  
  private boolean canEnter(int x, int y)
  {
    return map.isOpen(x, y);
  }
  
  public final void setMap(ScriptGameCanvas map)
  {
    this.map = map;
  }
  
  @Override
  public final void handleEvent(ScriptRunner runner, String event)
  {
    super.handleEvent(runner, event);
    if (event.equals("setMoveRect"))
    {
      // The four values are read off the script and discarded.
      runner.popInt();
      runner.popInt();
      runner.popInt();
      runner.popInt();
    }
    else if (event.equals("toDead"))
    {
      // 22 matches no case in update, so a dead monster only animates and stays still until
      // something such as beginRespawn changes the state.
      setSpeed(22);
    }
  }
  
  public final void setName(String name)
  {
    this.name = name;
  }
  
  @Override
  public final void update()
  {
    if (getSpriteRef() != null) {
      getSpriteRef().nextFrame();
    }
    switch (speed)
    {
    case 0: 
      if ((!isActive()) || (map == null)) {
        break;
      }
      // Horizontal distance is closed first, so vertical steps happen only once gridX matches the
      // player's X.
      if ((map.isNotFlying()) && 
        (map.playerSiteX() >= gridX - 3) && (map.playerSiteX() <= gridX + 3) && 
        (map.playerSiteY() >= gridY - 3) && (map.playerSiteY() <= gridY + 3))
      {
        if (map.playerSiteX() > gridX)
        {
          if (canEnter(gridX + 1, gridY))
          {
            setAction(7);
            gridX += 1;
            // The target is the bottom centre of the new tile: gridX 5 and gridY 2 give pixel (88,
            // 48).
            setTargetPos(gridX * tileWidth + 8, gridY * tileHeight + 16);
            setMoveStep(moveDelay, moveDelay);
            setSpeed(2);
          }
        }
        else if (map.playerSiteX() < gridX)
        {
          if (canEnter(gridX - 1, gridY))
          {
            setAction(5);
            gridX -= 1;
            setTargetPos(gridX * tileWidth + 8, gridY * tileHeight + 16);
            setMoveStep(moveDelay, moveDelay);
            setSpeed(2);
          }
        }
        else
        {
          if (map.playerSiteY() > gridY)
          {
            if (canEnter(gridX, gridY + 1))
            {
              setAction(4);
              gridY += 1;
              setTargetPos(gridX * tileWidth + 8, gridY * tileHeight + 16);
              setMoveStep(moveDelay, moveDelay);
              setSpeed(2);
            }
            break;
          }
          if ((map.playerSiteY() < gridY) && 
            (canEnter(gridX, gridY - 1)))
          {
            setAction(6);
            gridY -= 1;
            setTargetPos(gridX * tileWidth + 8, gridY * tileHeight + 16);
            setMoveStep(moveDelay, moveDelay);
            setSpeed(2);
            break;
          }
          break;
        }
      }
      else if ((gridX < patrolX + 2) && (gridX > patrolX - 2) && 
        (gridY > patrolY - 2) && (gridY < patrolY + 2) && 
        (GameUtils.randomRange(0, 100) <= chaseChance)) {
        // Wandering only happens while gridX/gridY are within one tile of the patrol point. A
        // monster that chased further out stays put until the player comes near again or it
        // respawns. Wander steps move one pixel per tick.
        switch (GameUtils.randomRange(0, 3))
        {
        case 0: 
          if (canEnter(gridX, gridY + 1))
          {
            // Facing changes even when the box bound then refuses the step.
            setAction(4);
            if (gridY + 1 < patrolY + 2)
            {
              gridY += 1;
              setTargetPos(gridX * tileWidth + 8, gridY * tileHeight + 16);
              setMoveStep(1, 1);
              setSpeed(2);
            }
          }
          break;
        case 1: 
          if (canEnter(gridX - 1, gridY))
          {
            setAction(5);
            if (gridX - 1 > patrolX - 2)
            {
              gridX -= 1;
              setTargetPos(gridX * tileWidth + 8, gridY * tileHeight + 16);
              setMoveStep(1, 1);
              setSpeed(2);
            }
          }
          break;
        case 2: 
          if (canEnter(gridX, gridY - 1))
          {
            setAction(6);
            if (gridY - 1 > patrolY - 2)
            {
              gridY -= 1;
              setTargetPos(gridX * tileWidth + 8, gridY * tileHeight + 16);
              setMoveStep(1, 1);
              setSpeed(2);
            }
          }
          break;
        case 3: 
          if (canEnter(gridX + 1, gridY))
          {
            setAction(7);
            if (gridX + 1 < patrolX + 2)
            {
              gridX += 1;
              setTargetPos(gridX * tileWidth + 8, gridY * tileHeight + 16);
              setMoveStep(1, 1);
              setSpeed(2);
            }
          }
          break;
        }
      }
      break;
    case 3: 
      idleTicks += 1;
      if (idleTicks > idleLimit)
      {
        setActive(true);
        gridX = patrolX;
        gridY = patrolY;
        // The site comes from returnX/returnY, independently of the patrol tile just copied into
        // gridX/gridY.
        setSitePos(returnX, returnY);
        setSpeed(0);
      }
      break;
    case 2: 
      if (!isActive()) {
        break;
      }
      // Finishing a step returns to state 0, so a new decision is made on the next tick.
      if ((getSiteX() == getTargetX()) && (getSiteY() == getTargetY()))
      {
        setSpeed(0);
      }
      else
      {
        if (getSiteX() > getTargetX())
        {
          // Each axis moves by the raw move step and is clamped so it never overshoots. With step
          // 4, a 16-pixel tile takes four ticks.
          setSitePos(Math.max(getSiteX() - getMoveStepX(), getTargetX()), getSiteY());
        }
        else if (getSiteX() < getTargetX())
        {
          setSitePos(Math.min(getSiteX() + getMoveStepX(), getTargetX()), getSiteY());
        }
        if (getSiteY() < getTargetY())
        {
          setSitePos(getSiteX(), Math.min(getSiteY() + getMoveStepY(), getTargetY()));
        }
        else if (getSiteY() > getTargetY())
        {
          setSitePos(getSiteX(), Math.max(getSiteY() - getMoveStepY(), getTargetY()));
          return;
        }
      }
      break;
    case 1: 
    default: 
      return;
    }
  }
  
  /**
   * Puts the monster into the waiting state; after idleLimit ticks it is
   * reactivated at its patrol point.
   */
  public final void beginRespawn()
  {
    setSpeed(3);
    idleTicks = 0;
  }
  
  public final String getName()
  {
    return name;
  }
}
