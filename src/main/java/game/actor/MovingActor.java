/*
 * Walks an actor toward a pixel target using fixed-point tick accumulators, one target at a time
 * or along a scripted route string, and drags a linked chain of followers with it. Each update
 * adds the move steps to the tick counters. stepTowardTarget then turns whole thousandths into
 * pixels, and on arrival the next route pair is taken. resetTicks, advanceTicks, stepTowardTarget
 * and finishRoute all recurse into the follower, so the chain moves in lockstep. A script passing
 * the wait flag to setRoute is paused until the route ends.
 */
package game.actor;

import RenroNex.DebugLog;
import RenroNex.GraphicsWrapper;
import script.ScriptRunner;

public class MovingActor
      extends NpcActor
{
	public boolean      moving;
	public MovingActor  follower;
	private int         routeIndex;
	private char[]      routeCode;
	private int         targetX;
	private int         targetY;
	/**
	 * Accumulators in thousandths of a pixel. advanceTicks adds the move step, and
	 * stepTowardTarget spends whole pixels from them.
	 */
	private int         tickX;
	private int         tickY;
	private boolean     waitForRoute;
	private ScriptRunner routeSender;
	/**
	 * The default of 4000 thousandths moves four pixels per tick.
	 */
	private int         moveStepX      = 4000;
	private int         moveStepY      = 4000;

	/**
	 * The route code is a sequence of pairs: a direction letter ('L', 'R', 'U', 'D')
	 * followed by a single digit giving the number of tiles to walk.
	 */
	private void executeRouteStep()
	{
		// The count is read at routeIndex + 1, so route strings need even length. It is one digit,
		// 0 to 9 tiles.
		int tiles = routeCode[routeIndex + 1] - '0';
		switch(routeCode[routeIndex]){
			case 76:
				setAction(5);
				// Snaps the site to the bottom centre of the current tile before each step. For
				// example, tile (3,5) with "R2" gives site (56,96), tile (5,5) and target (88,96).
				setSitePos(tileWidth * getTileX() + tileWidth / 2, tileHeight * getTileY() + tileHeight);
				setTilePos(getTileX() - tiles, getTileY());
				setTargetPos(getSiteX() - tiles * tileWidth, getSiteY());
				break;
			case 82:
				setAction(7);
				setSitePos(tileWidth * getTileX() + tileWidth / 2, tileHeight * getTileY() + tileHeight);
				setTilePos(getTileX() + tiles, getTileY());
				setTargetPos(getSiteX() + tiles * tileWidth, getSiteY());
				break;
			case 85:
				setAction(6);
				setSitePos(tileWidth * getTileX() + tileWidth / 2, tileHeight * getTileY() + tileHeight);
				setTilePos(getTileX(), getTileY() - tiles);
				setTargetPos(getSiteX(), getSiteY() - tiles * tileHeight);
				break;
			case 68:
				setAction(4);
				setSitePos(tileWidth * getTileX() + tileWidth / 2, tileHeight * getTileY() + tileHeight);
				setTilePos(getTileX(), getTileY() + tiles);
				setTargetPos(getSiteX(), getSiteY() + tiles * tileHeight);
				break;
			default:
				// An unknown letter is only logged. The target is unchanged, and the index still
				// skips the pair.
				DebugLog.log("toSetTarget() \u51fa\u73b0\u4e86 \u65e0\u6cd5\u89e3\u91ca\u7684 \u65b9\u5411 " + routeCode[routeIndex]);
		}
		routeIndex = (routeIndex + 2);
		resetTicks();
	}

	public void followTo(int x, int y)
	{
		if(follower != null){
			// Moves the follower's own follower into the follower's current spot first, so each
			// member takes the place of the one ahead before it is overwritten.
			follower.followTo(follower.getSiteX(), follower.getSiteY());
			// Horizontal difference decides the facing before vertical, using the same 5/7/6/4
			// codes as route steps.
			if(x < follower.getSiteX()){follower.setAction(5);}
			else if(x > follower.getSiteX()){follower.setAction(7);}
			else if(y < follower.getSiteY()){follower.setAction(6);}
			else if(y > follower.getSiteY()){follower.setAction(4);}
			follower.resetTicks();
			follower.setTargetPos(x, y);
			follower.setTilePos(getTileX(), getTileY());
		}
	}

	@Override
	public void draw(GraphicsWrapper g, int x, int y)
	{
		super.draw(g, x, y);
	}

	public final void setSender(ScriptRunner runner)
	{
		routeSender = runner;
	}

	@Override
	public void handleEvent(ScriptRunner runner, String event)
	{
		super.handleEvent(runner, event);
		if(event.equals("setMoveSpeed")){
			// Values come off the stack in reverse, so the script pushes X before Y.
			int stepY = runner.popInt();
			setMoveStep(runner.popInt(), stepY);
		}else if(event.equals("setRoute")){
			boolean wait = runner.popBoolean();
			setRoute(runner.popString());
			waitForRoute = wait;
			// The calling script stops here, and update resumes it once the last pair has been
			// walked.
			if(wait){
				routeSender = runner;
				runner.setRunning(false);
			}
		}
	}

	public final void setMoveStep(int x, int y)
	{
		moveStepX = x;
		moveStepY = y;
	}

	public final void setRoute(String route)
	{
		routeCode = route.toCharArray();
		routeIndex = 0;
		moving = true;
		executeRouteStep();
	}

	public final void setWaitForRoute(boolean wait)
	{
		waitForRoute = wait;
	}

	public final void setFollowerSite(int x, int y)
	{
		if(follower != null){
			// Recurses to the tail first, so each follower takes its leader's old tile before that
			// value is replaced.
			follower.setFollowerSite(follower.getTileX(), follower.getTileY());
			follower.setTilePos(x, y);
		}
	}

	public void update()
	{
		super.update();
		if(moving){
			if(atTarget()){
				// routeIndex moves two per pair, so passing length - 1 means every pair has been
				// started.
				if(routeIndex > routeCode.length - 1){
					moving = false;
					finishRoute();
					if(waitForRoute){
						routeSender.setRunning(true);
						waitForRoute = false;
					}
				}else{
					executeRouteStep();
					// Moves in the same tick the new step starts, so no tick is idle between
					// pairs.
					advanceTicks();
					stepTowardTarget();
				}
			}else{
				advanceTicks();
				stepTowardTarget();
			}
		}
		if(follower != null){follower.update();}
	}

	public final void setTargetPos(int x, int y)
	{
		targetX = x;
		targetY = y;
	}

	public final void finishRoute()
	{
		// Maps the codes set by moves (4 down, 5 left, 6 up, 7 right) to 0, 1, 2 and 3
		// respectively.
		if(getAction() == 4){
			setAction(0);
		}else if(getAction() == 6){
			setAction(2);
		}
		if(getAction() == 5){
			setAction(1);
		}
		if(getAction() == 7){
			setAction(3);
		}
		if(follower != null){follower.finishRoute();}
	}

	public final void resetTicks()
	{
		tickX = 0;
		tickY = 0;
		if(follower != null){follower.resetTicks();}
	}

	public final int getMoveStepX()
	{
		return moveStepX;
	}

	public final int getMoveStepY()
	{
		return moveStepY;
	}

	public final void syncFollower()
	{
		if(follower != null){
			follower.setTilePos(getTileX(), getTileY());
			follower.setSitePos(getSiteX(), getSiteY());
			follower.setTargetPos(getSiteX(), getSiteY());
			follower.syncFollower();
		}
	}

	public final int getTargetX()
	{
		return targetX;
	}

	public final int getTargetY()
	{
		return targetY;
	}

	public final void advanceTicks()
	{
		tickX += moveStepX;
		tickY += moveStepY;
		if(follower != null){follower.advanceTicks();}
	}

	public final boolean atTarget()
	{
		return (getSiteX() == targetX) && (getSiteY() == targetY);
	}

	public final void stepTowardTarget()
	{
		// Moves only once more than one pixel's worth has built up. With step 500 the counter goes
		// 500, 1000, 1500, so one pixel is moved every other tick and 500 carries over.
		if((getSiteX() != targetX) && (tickX > 1000)){
			if(getSiteX() > targetX){
				siteX -= tickX / 1000;
				tickX %= 1000;
				// Clamping stops a large step from overshooting. The leftover in tickX is kept
				// even when clamped.
				siteX = Math.max(targetX, siteX);
			}else{
				siteX += tickX / 1000;
				tickX %= 1000;
				siteX = Math.min(targetX, siteX);
			}
		}
		if((getSiteY() != targetY) && (tickY > 1000)){
			if(getSiteY() > targetY){
				siteY -= tickY / 1000;
				tickY %= 1000;
				siteY = Math.max(targetY, siteY);
			}else{
				siteY += tickY / 1000;
				tickY %= 1000;
				siteY = Math.min(targetY, siteY);
			}
		}
		if(follower != null){follower.stepTowardTarget();}
	}
}
