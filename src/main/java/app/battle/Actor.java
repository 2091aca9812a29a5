/*
 * Models a battle participant as a set of integer stats, a target list and a sprite. Stat adders
 * clamp their results: hp and mp go to 0..max, and the rest are floored at 0. Plain setters store
 * values as given. Targets live in three parallel arrays that addTarget and removeTargetAt rebuild
 * at exact size on every change, and clearTargets wipes them together with the damage and bonus
 * modifiers. Several mutators, and hasMultipleFrames, skip their work while
 * ScriptGameCanvas.checkTamper0() or checkTamper1() returns true. Subclasses supply painting,
 * updating and event handling, and may override the hooks onHpZero, onHpDrop and onLayerChanged
 * that setHpLevel and setFacing call.
 */
package app.battle;

import RenroNex.GraphicsWrapper;
import RenroNex.SpriteSheet;

import app.game.ScriptGameCanvas;

import battle.Level;

public abstract class Actor
{
  protected String name;
  protected int level;
  protected int roleId;
  protected int currentHp;
  protected int currentMp;
  protected int maxHp;
  protected int maxMp;
  protected int spLimit;
  protected int stamina;
  protected int mana;
  protected int rage;
  protected int focus;
  protected int shield;
  protected int guard;
  protected int attack;
  protected int speed;
  private boolean active;
  /**
   * Entry i of targetIds, targetTypes and targetData together describe one target. Each array has
   * length targetCount, or is null when the count is 0, as kept by addTarget, removeTargetAt and
   * clearTargets.
   */
  private int[] targetIds;
  private int[] targetTypes;
  private int[] targetData;
  private int targetCount;
  private int facing;
  /**
   * Their setters floor minDamage and defense at 0. maxDamage, bonusX and bonusZ hold negated
   * inputs capped at 0, so they can only lower the sums in getCombinedX, getCombinedY and
   * getTotalHeight.
   */
  private int minDamage;
  private int maxDamage;
  private int defense;
  private int bonusX;
  private int bonusY;
  private int bonusZ;
  private int hpLevel;
  private int mpLevel;
  private int anchorX;
  private int anchorY;
  private int frameWidth;
  private int frameHeight;
  private int hitWidth;
  private int hitHeight;
  private boolean visible;
  /**
   * Needed by every method that delegates to it, such as moveTo, setX and getLayerId; none of them
   * checks it for null.
   */
  protected SpriteSheet sprite;
  int layer;
  
  protected int actionKind;


  /**
   * Removes only the first entry whose id matches; an unknown id leaves the list unchanged.
   */
  public final void removeTarget(int id)
  {
    for (int i = 0; i < this.targetCount; i++) {
      if (id == this.targetIds[i]) {
        removeTargetAt(i);
        break;
      }
    }
  }


  public int getStatus()
  {
    return 0;
  }


  public final void setMinDamage(int value)
  {
    this.minDamage = value;
    if (this.minDamage < 0) this.minDamage = 0;
  }


  public void reset() {}


  /**
   * Stores the negated value in maxDamage and caps it at 0: 5 gives -5, while -3 gives 3, which is
   * cut to 0.
   */
  public final void setDefenseBonus(int value)
  {
    this.maxDamage = (-value);
    if (this.maxDamage > 0) this.maxDamage = 0;
  }


  public final void setBonusYValue(int value)
  {
    this.bonusY = value;
    if (this.bonusY < 0) this.bonusY = 0;
  }


  public final void setBonusZValue(int value)
  {
    this.bonusZ = (-value);
    if (this.bonusZ > 0) this.bonusZ = 0;
  }


  /**
   * Skipped entirely while checkTamper0() is true, so the previous defense stays.
   */
  public final void setDefense(int value)
  {
    if (!ScriptGameCanvas.checkTamper0()) {
      this.defense = value;
      if (this.defense < 0) this.defense = 0;
    }
  }


  public final int getRoleId()
  {
    return this.roleId;
  }


  public final void setBonusXValue(int value)
  {
    this.bonusX = (-value);
    if (this.bonusX > 0) this.bonusX = 0;
  }


  public final int getLayerId()
  {
    return this.sprite.getAnimation();
  }


  /**
   * Does nothing while checkTamper0() is true. The result lies between 0 and maxHp, the value
   * getMaxHp returns. For example, 90 + 20 with a limit of 100 gives 100, and 10 - 30 gives 0.
   */
  public final void addHp(int value)
  {
    if (!ScriptGameCanvas.checkTamper0()) {
      this.currentHp += value;
      if (this.currentHp > this.maxHp) this.currentHp = this.maxHp;
      if (this.currentHp < 0) this.currentHp = 0;
    }
  }


  public final int getGroupId()
  {
    return this.sprite.getWidth();
  }


  /**
   * The result lies between 0 and maxMp. For example, 5 - 8 gives 0.
   */
  public final void addMp(int value)
  {
    this.currentMp += value;
    if (this.currentMp > this.maxMp) this.currentMp = this.maxMp;
    if (this.currentMp < 0) this.currentMp = 0;
  }


  public final int getFrameWidth()
  {
    return this.frameWidth;
  }


  /**
   * Raises maxHp without re-clamping currentHp. Lowering it leaves currentHp above the new
   * limit until the next set or add.
   */
  public final void addMaxHp(int value)
  {
    this.maxHp += value;
  }


  public final int getFrameHeight()
  {
    return this.frameHeight;
  }


  public final void addMaxMp(int value)
  {
    this.maxMp += value;
  }


  public final int getHitWidth()
  {
    return this.hitWidth;
  }


  /**
   * Adds to the shield field and floors it at 0; getGuard is the getter that returns shield.
   */
  public final void addStamina(int value)
  {
    this.shield += value;
    if (this.shield < 0) this.shield = 0;
  }


  public final int getHitHeight()
  {
    return this.hitHeight;
  }


  /**
   * Adds to attack and floors it at 0; getHpLevel and getCombinedX read attack.
   */
  public final void addRage(int value)
  {
    this.attack += value;
    if (this.attack < 0) this.attack = 0;
  }


  public final int getTargetCount()
  {
    return this.targetCount;
  }


  /**
   * Adds to stamina and floors it at 0; getCombinedY and getTotalWidth include stamina.
   */
  public final void addFocus(int value)
  {
    this.stamina += value;
    if (this.stamina < 0) this.stamina = 0;
  }


  /**
   * Empties the target list and passes 0 to each modifier setter, so each modifier ends at what
   * its clamp yields for 0. setDefense(0) is skipped while checkTamper0() is true, which leaves
   * defense as it was.
   */
  public final void clearTargets()
  {
    this.targetCount = 0;
    this.targetIds = null;
    this.targetTypes = null;
    this.targetData = null;
    this.active = false;
    setMinDamage(0);
    setDefenseBonus(0);
    setDefense(0);
    setBonusXValue(0);
    setBonusYValue(0);
    setBonusZValue(0);
  }


  /**
   * Adds to mana and floors it at 0; mana feeds getTotalHeight and getTotalHp.
   */
  public final void addShield(int value)
  {
    this.mana += value;
    if (this.mana < 0) this.mana = 0;
  }


  public final void activate()
  {
    this.active = true;
  }


  /**
   * Adds to rage and floors it at 0.
   */
  public final void addGuard(int value)
  {
    this.rage += value;
    if (this.rage < 0) this.rage = 0;
  }


  public final void deactivate()
  {
    this.active = false;
  }


  /**
   * Adds to focus and floors it at 0; of the sums, only getTotalHp includes focus.
   */
  public final void addMana(int value)
  {
    this.focus += value;
    if (this.focus < 0) this.focus = 0;
  }


  public final void addGuardAmount(int value)
  {
    this.guard += value;
    if (this.guard < 0) this.guard = 0;
  }


  public final boolean isActive()
  {
    return this.active;
  }


  public final String getName()
  {
    return this.name;
  }


  /**
   * Writes level, which getGroup returns.
   */
  public final void setGroup(int value)
  {
    this.level = value;
  }


  public final int getCurrentHp()
  {
    return this.currentHp;
  }


  /**
   * Only capped above, at maxHp. Unlike addHp, negative values are kept.
   */
  public final void setCurrentHp(int value)
  {
    this.currentHp = value;
    if (this.currentHp > this.maxHp) this.currentHp = this.maxHp;
  }


  public final int getCurrentMp()
  {
    return this.currentMp;
  }


  /**
   * Only capped above, at maxMp. Negative values are kept.
   */
  public final void setCurrentMp(int value)
  {
    this.currentMp = value;
    if (this.currentMp > this.maxMp) this.currentMp = this.maxMp;
  }


  public final int getMaxHp()
  {
    return this.maxHp;
  }


  public final void setMaxHp(int value)
  {
    this.maxHp = value;
  }


  public final int getMaxMp()
  {
    return this.maxMp;
  }


  public final void setMaxMp(int value)
  {
    this.maxMp = value;
  }


  public final int getSpLimit()
  {
    return this.spLimit;
  }


  /**
   * Ignored while checkTamper1() is true. There is no floor, unlike the adders, so negative values
   * are kept.
   */
  public final void setStamina(int value)
  {
    if (!ScriptGameCanvas.checkTamper1()) {
      this.stamina = value;
    }
  }


  public final int getGroup()
  {
    return this.level;
  }


  public final void setMana(int value)
  {
    this.mana = value;
  }


  public final int getStamina()
  {
    return this.stamina;
  }


  public final void setRage(int value)
  {
    this.rage = value;
  }


  /**
   * Rebuilds the arrays one slot larger, copies the surviving entries in order and appends the new
   * entry last. Example: with ids [4, 7], addTarget(4, ...) first drops index 0 to give [7], then
   * appends to give [7, 4]. From an empty list the copy loop runs zero times, so the null arrays
   * are never read.
   */
  public final void addTarget(int id, int type, int data)
  {
    // an existing entry with the same id is replaced
    int i;
    for (i = 0; i < this.targetCount; i++) {
      if (id == this.targetIds[i]) {
        removeTargetAt(i);
        break;
      }
    }

    int[] oldIds = this.targetIds;
    int[] oldTypes = this.targetTypes;
    int[] oldData = this.targetData;

    // The count is raised before allocation so the new arrays hold the old entries plus one slot
    // at index targetCount - 1.
    this.targetCount += 1;

    this.targetIds = null;
    this.targetTypes = null;
    this.targetData = null;

    this.targetIds = new int[this.targetCount];
    this.targetTypes = new int[this.targetCount];
    this.targetData = new int[this.targetCount];

    for (i = 0; i < this.targetCount - 1; i++) {
      this.targetIds[i] = oldIds[i];
      this.targetTypes[i] = oldTypes[i];
      this.targetData[i] = oldData[i];
    }

    this.targetIds[(this.targetCount - 1)] = id;
    this.targetTypes[(this.targetCount - 1)] = type;
    this.targetData[(this.targetCount - 1)] = data;
  }


  public abstract void paint(GraphicsWrapper canvas);


  public int getFrameCount()
  {
    return this.sprite.getX();
  }


  public final int getMana()
  {
    return this.mana;
  }


  public final void setFocus(int value)
  {
    this.focus = value;
  }


  public final int getRage()
  {
    return this.rage;
  }


  public final void setAdjZ(int value)
  {
    this.guard = value;
  }


  public final int getFocus()
  {
    return this.focus;
  }


  public final void setAdjY(int value)
  {
    this.shield = value;
  }


  /**
   * Returns guard, the field that setAdjZ and addGuardAmount write.
   */
  public final int getShield()
  {
    return this.guard;
  }


  public final void setHpLimit(int value)
  {
    this.attack = value;
  }


  /**
   * Returns shield, the field that setAdjY and addStamina write.
   */
  public final int getGuard()
  {
    return this.shield;
  }


  public final void setLayer(int value)
  {
    this.mpLevel = value;
  }


  public final int getHpLevel()
  {
    return this.attack;
  }


  /**
   * Stores the level, then calls onHpZero when it is exactly 0 or onHpDrop when it is negative; a
   * positive value is only stored. Both hooks are empty here, so any reaction comes from
   * subclasses. Nothing happens while checkTamper0() is true.
   */
  public final void setHpLevel(int value)
  {
    if (!ScriptGameCanvas.checkTamper0()) {
      this.hpLevel = value;
      if (this.hpLevel == 0) {
        onHpZero();
      } else if (this.hpLevel < 0) {
        onHpDrop();
      }
    }
  }

  public void onHpDrop() {}

  public void onHpZero() {}

  /**
   * Example: attack 10, defense 4 and setBonusXValue(3), which makes bonusX -3, give 11.
   */
  public final int getCombinedX()
  {
    return this.attack + this.defense + this.bonusX;
  }


  public final void setAnchorX(int value)
  {
    this.anchorX = value;
  }


  public final int getCombinedY()
  {
    return this.stamina + this.bonusY + this.bonusZ;
  }


  public final void setAnchorY(int value)
  {
    this.anchorY = value;
  }


  /**
   * Sums mana, minDamage and maxDamage. With mana 8, setMinDamage(2) and setDefenseBonus(3), this
   * gives 8 + 2 - 3 = 7.
   */
  public final int getTotalHeight()
  {
    return this.mana + this.minDamage + this.maxDamage;
  }


  /**
   * The hook runs after the field is written, so an override already sees the new value through
   * getFacing.
   */
  public final void setFacing(int value)
  {
    this.facing = value;
    onLayerChanged();
  }


  public final int getTotalWidth()
  {
    return this.stamina + this.bonusY + this.bonusZ;
  }


  public final int getTotalHp()
  {
    return this.mana + this.minDamage + this.maxDamage + this.focus;
  }


  public final int getHpLevelValue()
  {
    return this.hpLevel;
  }


  public final int getMpLevelValue()
  {
    return this.mpLevel;
  }


  public final int getAnchorX()
  {
    return this.anchorX;
  }


  public final int getAnchorY()
  {
    return this.anchorY;
  }


  public final int getFacing()
  {
    return this.facing;
  }


  /**
   * Returns false while checkTamper0() is true, whatever the sprite holds.
   */
  public final boolean hasMultipleFrames()
  {
    return ScriptGameCanvas.checkTamper0() ? false : this.sprite.getFrameCount() > 1;
  }


  public final boolean isVisible()
  {
    return this.visible;
  }


  public final void moveTo(int x, int y)
  {
    this.sprite.setPosition(x, y);
  }


  public int getFrameIndex()
  {
    return this.sprite.getY();
  }


  /**
   * Moves the sprite by frame along x only. sound is not read, and nothing moves while
   * checkTamper0() is true.
   */
  public final void drawFrame(int frame, int sound)
  {
    if (!ScriptGameCanvas.checkTamper0()) {
      this.sprite.moveBy(frame, 0);
    }
  }


  public int getSequenceLength()
  {
    return this.sprite.getHeight();
  }


  public final void setBounds(int w, int h)
  {
    this.frameWidth = w;
    this.frameHeight = h;
  }


  public final void setVisible(boolean visible)
  {
    this.visible = visible;
  }


  public abstract void update();


  public final void setHitBounds(int w, int h)
  {
    this.hitWidth = w;
    this.hitHeight = h;
  }


  /**
   * Lowers targetTypes[index] by one; amount is not read. index must be below targetCount or the
   * array access throws.
   */
  public final void decrementTarget(int index, int amount)
  {
    int[] types; (types = this.targetTypes)[index] = (types[index] - 1);
  }


  public abstract void onEvent(int event);

  public void onTick() {}


  public void onLayerChanged() {}


  public abstract Level getAnimator();


  public final void setLayerIndex(int value)
  {
    this.layer = value;
  }


  public abstract int getType();


  public abstract void onReset();


  public final void setX(int x)
  {
    this.sprite.setX(x);
  }


  public final void setY(int y)
  {
    this.sprite.setY(y);
  }


  public final int getTargetId(int index)
  {
    return this.targetIds[index];
  }


  public final int getTargetType(int index)
  {
    return this.targetTypes[index];
  }


  /**
   * Copies the entries before index unchanged and shifts the later ones down one slot. Example:
   * ids [3, 5, 9] with index 1 give [3, 9]. index must lie in 0..targetCount-1. When the last
   * entry goes, the arrays stay null and the count ends at 0. A call on an empty list also ends at
   * 0, after the count briefly drops to -1.
   */
  public final void removeTargetAt(int index)
  {
    if (!ScriptGameCanvas.checkTamper0()) {
      int[] oldIds = this.targetIds;
      int[] oldTypes = this.targetTypes;
      int[] oldData = this.targetData;

      this.targetCount -= 1;

      this.targetIds = null;
      this.targetTypes = null;
      this.targetData = null;

      if (this.targetCount > 0) {
        this.targetIds = new int[this.targetCount];
        this.targetTypes = new int[this.targetCount];
        this.targetData = new int[this.targetCount];

        for (int i = 0; i < index; i++) {
          this.targetIds[i] = oldIds[i];
          this.targetTypes[i] = oldTypes[i];
          this.targetData[i] = oldData[i];
        }
        for (; index < this.targetCount; index++) {
          this.targetIds[index] = oldIds[(index + 1)];
          this.targetTypes[index] = oldTypes[(index + 1)];
          this.targetData[index] = oldData[(index + 1)];
        }
      } else {
        this.targetCount = 0;
      }
    }
  }
}
