/*
 * A battle hero actor that loads its stats and sprite from /role.db, runs a per-frame state
 * machine that picks sprite animations, and draws floating damage, heal and miss numbers plus its
 * HUD panel. A battle runs prepareBattle first, which builds the effect and item queues. Each
 * frame, tickGauge fills the action gauge, update advances the sprite and the state chosen through
 * onEvent, and paint draws the sprite and the number animations. releaseBattle nulls the queues
 * again. Equipment, items and passive skills change the inherited stats through EquipData,
 * PhysicData and Level. The field level holds experience and spLimit the level counter, which
 * levelUp and growOneLevel raise.
 */
package battle;

import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import RenroNex.SpriteSheet;
import app.battle.Actor;
import app.battle.BattleScene;
import app.game.DrawUtil;
import app.game.GameCanvas;
import app.game.ScriptGameCanvas;
import app.game.TableReader;

import java.util.Vector;

public final class BattleHero extends Actor {
	/**
	 * Shared by every hero; loadImages must run before drawHud or drawActionBar draws these.
	 */
	private static RenroNex.Actor numImage;
	private static RenroNex.Actor bloodBarImage;
	private static RenroNex.Actor progressImage;
	private static RenroNex.Actor progressFrameImage;
	public static int instanceCount = 0;
	/**
	 * levelUp stops at levelStep unless it is 0, and always stops at maxLevel; addExp caps
	 * experience only once spLimit reaches maxLevel.
	 */
	public static int levelStep = 15;
	public static int maxLevel = 50;
	public static void loadImages () {
		numImage = GameUtils.loadImage("/fightUI/num.png");
		progressImage = GameUtils.loadImage("/fightUI/jindu.png");
		progressFrameImage = GameUtils.loadImage("/fightUI/jindukuang.png");
		bloodBarImage = GameUtils.loadImage("/fightUI/xuelan.png");
	}
	/**
	 * Set directly by onEvent and read by getType; update handles 0 idle, 1 attack chain, 2 queued
	 * effect, 3 hit stun, 4 and 7 held poses, and 6 item effect.
	 */
	private int state;
	/**
	 * Works as a queue: addSkill appends, reset drops the head and getStatus reads the head.
	 */
	private int[] skillIds;
	private boolean enabled;
	private boolean stolen;
	private int specialPoints;
	/**
	 * Runs from 0 to 40 under tickGauge; drawActionBar scales it so that 40 fills 56 pixels.
	 */
	private int actionGauge = 0;
	private boolean actionReady;
	private int gaugeTick;
	/**
	 * Holds Level animators; only the head is played (getAnimator) and released (onReset).
	 */
	private Vector effectQueue;
	private int statusEffect;
	private Vector itemQueue;
	private Level currentItemEffect;
	/**
	 * If PackedResources.loadEntries returns null, both data entries stay null and are still
	 * handed to SpriteSheet. animRepeat is set to 1 so that isDialogFinished reports after one
	 * pass.
	 */
	private void startDialog (String fileName,String imageName) {
		byte[][] data = new byte[2][];
		String[] resourceNames = new String[2];
		resourceNames[0] = fileName;
		resourceNames[1] = imageName;
		byte[][] loaded = PackedResources.loadEntries(resourceNames);
		if (loaded != null) {
			data = loaded;
		}
		sprite = new SpriteSheet(fileName,imageName,data[0],data[1]);
		sprite.setLoop(true);
		sprite.setAnimation(0);
		animRepeat = 1;
	}
	/**
	 * Detects one full pass of a looping animation in two steps: it marks animDone on the last
	 * frame, then counts the pass when the frame wraps to 0. With 6 frames and animRepeat 1, frame
	 * 5 sets animDone, the next frame 0 drops animRepeat to 0, and the method returns true and
	 * restores the count to 1. It must run every frame, or the last frame can be missed.
	 */
	private boolean isDialogFinished () {
		if (animRepeat > 0 && sprite.getFrame() + 1 >= sprite.getFrameCount()) {
			animDone = true;
		}
		if (animDone && sprite.getFrame() == 0) {
			animDone = false;
			animRepeat -= 1;
			if (animRepeat <= 0) {
				animRepeat = 1;
				return true;
			}
		}
		return false;
	}
	private int[] hitOffsetY; // 攻击数字初始坐标
	private int[] hitAge; // 数字图片已经下降的帧数
	private int hitCount; // 输出数字的个数
	private boolean animDone; // 当前是否完成一次动画
	/**
	 * Number of passes still to finish before isDialogFinished reports; startAnim and startDialog
	 * reset it to 1.
	 */
	private int animRepeat;
	/**
	 * Portrait loaded by prepareBattle from /fightUI/<roleId>.png, drawn above the gauge.
	 */
	private RenroNex.Actor roleImage;
	private int centerX; // 被攻击时X坐标
	private int baseY; // 被攻击时Y坐标
	private int damageSlot; // 暂不显示的输出槽位(-1表示没有)
	/**
	 * Plays each of the five damage slots on its own. damageCount starts at 2, which a negative
	 * value always has room for, since its text has a minus sign and at least one digit. The
	 * newest character rises 1 px per frame for 3 frames, then falls back toward damageBaseY while
	 * the next character appears. For -25 the text "-25" is fully shown after about 4 frames. It
	 * is cleared once its last character is older than 18 frames, unless the hero is still in
	 * state 3.
	 */
	private void drawDamageNumbers (GraphicsWrapper g) {
		// Once the stun countdown ends, the hidden slot is released so that every slot draws.
		if (stunTimer <= 0) {
			damageSlot = -1;
		}
		for (int i = 0; i < damageValue.length; i += 1) {
			if (damageValue[i] != 0 && i != damageSlot) {
				char[] cs = String.valueOf(damageValue[i]).toCharArray();
				int length = cs.length;
				for (int j = 0; j < damageCount[i]; j += 1) {
					DrawUtil.drawSymbol(BattleScene.bigImage,g,cs[j] - '0',damageX[i] + j * 10,damageOffsetY[i][j],12,14);
				}
				for (int j = 1; j < damageCount[i]; j += 1) {
					damageAge[i][j] += 1;
					if (damageAge[i][j] > 3) {
						damageOffsetY[i][j] += 1;
						if (damageOffsetY[i][j] >= damageBaseY[i]) {
							damageOffsetY[i][j] = damageBaseY[i];
						}
					}
				}
				if (damageAge[i][damageCount[i] - 1] > 3) { // 根据输出产生的帧数控制输出伤害数字的个数
					if (damageCount[i] >= length) {
						if (damageAge[i][damageCount[i] - 1] > 18 && state != 3) {
							damageValue[i] = 0;
							setHpLevel(0);
						}
					} else {
						damageCount[i] += 1;
					}
				} else {
					damageOffsetY[i][damageCount[i] - 1] -= 1;
				}
			}
		}
	}
	private int[] damageX = new int[5]; // 显示数字的X坐标
	private int[] damageValue = new int[5]; // 输出值
	private int[][] damageOffsetY = new int[5][]; // 数字当前的Y坐标
	private int[] damageBaseY = new int[5]; // 初始坐标
	private int[][] damageAge = new int[5][]; // 输出产生的帧数
	private int[] damageCount = new int[5]; // 控制数字的输出个数
	private int actionCount = 10; // 行动次数
	/**
	 * Each hero's HUD panel is shifted right by hudSpacing times its slot (stored in speed); hudY
	 * is fixed from the screen height at construction.
	 */
	private int hudX = 8;
	private int hudSpacing = 76;
	private int hudY = GameLoopCanvas.getScreenHeight() - 45;
	/**
	 * Position in the attack chain of state 1; at 5 the chain ends and the value returns to 0.
	 */
	public int attackStep;
	public BattleHero () {
		setLayerIndex(1);
	}
	/**
	 * Only role IDs 56, 57 and 58 are looked up; any other ID, or a missing table entry, gives "".
	 */
	public static String roleName (int RoleID) {
		String value;
		if (RoleID == 56 || RoleID == 57 || RoleID == 58) {
			value = TableReader.lookup("/role.db",String.valueOf(RoleID),1);
			value = value != null ? value : "";
		} else {
			value = "";
		}
		return value;
	}
	/**
	 * The flag changes only when ScriptGameCanvas.checkTamper0() returns false; otherwise the old
	 * value stays.
	 */
	public final void setEnabled (boolean setting) {
		if (!ScriptGameCanvas.checkTamper0()) {
			enabled = setting;
		}
	}
	public final boolean isEnabled () {
		return enabled;
	}
	/**
	 * Reads every column of the role row, fills current HP and MP to their maximums, and loads the
	 * sprite from columns 14 and 15. A missing or non-numeric numeric column makes
	 * Integer.parseInt throw.
	 */
	public final void loadRole (int RoleID) {
		int integer;
		roleId = RoleID;
		String key = String.valueOf(RoleID);
		name = TableReader.lookup("/role.db",key,1);
		maxHp = Integer.parseInt(TableReader.lookup("/role.db",key,5));
		maxMp = Integer.parseInt(TableReader.lookup("/role.db",key,6));
		currentHp = maxHp;
		currentMp = maxMp;
		integer = Integer.parseInt(TableReader.lookup("/role.db",key,2));
		spLimit = integer;
		integer = Integer.parseInt(TableReader.lookup("/role.db",key,3));
		level = integer;
		stamina = Integer.parseInt(TableReader.lookup("/role.db",key,7));
		mana = Integer.parseInt(TableReader.lookup("/role.db",key,8));
		rage = Integer.parseInt(TableReader.lookup("/role.db",key,9));
		focus = Integer.parseInt(TableReader.lookup("/role.db",key,10));
		shield = Integer.parseInt(TableReader.lookup("/role.db",key,11));
		attack = Integer.parseInt(TableReader.lookup("/role.db",key,12));
		guard = Integer.parseInt(TableReader.lookup("/role.db",key,13));
		startDialog(TableReader.lookup("/role.db",key,14),TableReader.lookup("/role.db",key,15));
		TableReader.close();
	}
	public final boolean hasStolen () {
		return stolen;
	}
	/**
	 * Returns ten display strings. Entry 3 pairs getGroup() with the experience that levelUp
	 * requires at the current level: at spLimit 20, (20-1)/15 is 1, shifted left gives 2, and
	 * (3+2)*20*20+10 is 2010.
	 */
	public final String[] getStatTexts () {
		String[] value = new String[10];
		value[0] = String.valueOf(getRoleId());
		value[1] = new StringBuffer().append(String.valueOf(getCurrentHp())).append("/").append(String.valueOf(getMaxHp())).toString();
		value[2] = new StringBuffer().append(String.valueOf(getCurrentMp())).append("/").append(String.valueOf(getMaxMp())).toString();
		value[3] = new StringBuffer().append(String.valueOf(getGroup()))
		.append("/").append(String.valueOf((3 + ((getSpLimit() - 1) / 15 << 1)) * getSpLimit() * getSpLimit() + 10))
		.toString();
		value[4] = String.valueOf(getSpLimit());
		value[5] = String.valueOf(getStamina());
		value[6] = String.valueOf(getMana());
		value[7] = String.valueOf(getGuard());
		value[8] = String.valueOf(getHpLevel());
		value[9] = String.valueOf(getShield());
		return value;
	}
	/**
	 * Left x of the heal digits, set by onLayerChanged from centerX and barWidth.
	 */
	private int hpBarX;
	private int barWidth;
	private int maxHp2;
	/**
	 * Slots 0 to 2 move the sprite to fixed battle spots; any other slot keeps the current
	 * position but still sets the HUD column. The geometry must be cached first, because the three
	 * reset calls after it place the heal, damage and miss numbers from centerX, baseY, barWidth
	 * and maxHp2.
	 */
	public final void setStage (int slot) {
		speed = slot;
		if (speed == 0) {
			sprite.setPosition(195,158);
		} else if (speed == 1) {
			sprite.setPosition(210,207);
		} else if (speed == 2) {
			sprite.setPosition(210,116);
		}
		centerX = getFrameCount();
		baseY = getFrameIndex();
		barWidth = getGroupId();
		maxHp2 = getSequenceLength();
		onLayerChanged();
		onHpDrop();
		onHpZero();
	}
	/**
	 * Stores the item ID without applying its stats, unlike equipItem; slot must be 0 to 4.
	 */
	public final void setEquipSlot (int slot,int itemId) {
		if (!ScriptGameCanvas.checkTamper1()) {
			equipSlots[slot] = itemId;
		}
	}
	/**
	 * Draws the sprite first so that the numbers appear on top; paint also advances the number
	 * animations, so each call moves them one frame.
	 */
	@Override
	public final void paint (GraphicsWrapper g) {
		sprite.paint(g);
		switch (state) {
			case 3:
				// The miss animation shows only after the stun ends and while the hp-level value
				// is 0. Each glyph is clipped to a 13x13 window shifted 13 px per index, so glyph
				// i shows the i-th 13 px cell of loseImage.
				if (stunTimer <= 0 && getHpLevelValue() == 0) {
					for (int i = 0; i < hitCount; i += 1) {
						g.setClip(centerX - getGroupId() / 3 + i * 13,hitOffsetY[i] - getSequenceLength(),13,13);
						g.drawImage(BattleScene.loseImage,centerX - getGroupId() / 3,hitOffsetY[i] - getSequenceLength(),20);
						g.setClip(0,0,GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
					}
					for (int i = 0; i < hitCount; i += 1) { // 根据输出值的产生帧数控制攻击数字向下降落的数量
						hitAge[i] += 1;
						if (hitAge[i] > 5) {
							hitOffsetY[i] += 1;
							if (hitOffsetY[i] >= baseY) {
								hitOffsetY[i] = baseY;
							}
						}
					}
					// The second glyph appears once the first is older than 5 frames. When the
					// second passes 15 frames, the arrays reset to one glyph and the animation
					// repeats for as long as the condition above holds.
					if (hitAge[hitCount - 1] > 5) {
						if (hitCount == 2) {
							if (hitAge[hitCount - 1] > 15) {
								hitOffsetY = new int[2];
								hitAge = new int[2];
								for (int i = 0; i < hitOffsetY.length; i += 1) {
									hitOffsetY[i] = baseY;
									hitAge[i] = 0;
								}
								hitCount = 1;
							}
						} else {
							hitCount += 1;
						}
					} else {
						hitOffsetY[hitCount - 1] -= 1;
					}
				}
				break;
		}
		// getFacing() holds the healed amount shown as "+N"; healCount starts at 2, which the "+"
		// and one digit always fill.
		if (getFacing() > 0) {
			String text = new StringBuffer().append("+").append(String.valueOf(getFacing())).toString();
			char[] cs = text.toCharArray();
			int length = cs.length;
			for (int i = 0; i < healCount; i += 1) {
				DrawUtil.drawSymbol(BattleScene.bigImage,g,cs[i] - '0',hpBarX + i * 10,healOffsetY[i],12,14);
			}
			for (int i = 1; i < healCount; i += 1) {
				healAge[i] += 1;
				if (healAge[i] > 3) {
					healOffsetY[i] += 1;
					if (healOffsetY[i] >= baseY - maxHp2) {
						healOffsetY[i] = baseY - maxHp2;
					}
				}
			}
			if (healAge[healCount - 1] > 3) {
				if (healCount == length) {
					// After the last character has aged past 18 frames, the cells are reset and
					// setFacing(0) stops the display.
					if (healAge[healCount - 1] > 18) {
						onLayerChanged();
						setFacing(0);
					}
				} else {
					healCount += 1;
				}
			} else {
				healOffsetY[healCount - 1] -= 1;
			}
		}
		if (damageValue.length > 0) {
			drawDamageNumbers(g);
		}
	}
	private int[] healOffsetY; // 恢复HP初始坐标
	private int[] healAge; // 数字图片年龄
	private int healCount; // 恢复HP数字的个数
	/**
	 * Sets actionReady; onTick clears it and isActionReady reads it.
	 */
	public final void markReady (boolean state) {
		actionReady = true;
	}
	/**
	 * Must run before any use of the queues, which releaseBattle nulls. onTick zeroes the gauge
	 * before the random 0 to 30 start replaces it, so heroes begin their turns staggered. A hero
	 * at 0 HP or less comes back with 1.
	 */
	public final void prepareBattle () {
		roleImage = GameUtils.loadImage(new StringBuffer().append("/fightUI/").append(roleId).append(".png").toString());
		effectQueue = new Vector();
		itemQueue = new Vector();
		for (int i = 0; i < damageValue.length; i += 1) {
			damageValue[i] = 0;
		}
		skillIds = new int[0];
		clearTargets();
		onTick();
		actionGauge = GameUtils.randomRange(0,30);
		state = 0;
		sprite.setAnimation(0);
		attackStep = 0;
		if (getCurrentHp() <= 0) {
			setCurrentHp(1);
		}
	}
	/**
	 * Loads only the name and sprite; the stats from an earlier loadRole, or the defaults, stay as
	 * they are.
	 */
	public final void loadRoleBase (int RoleID) {
		roleId = RoleID;
		String key = String.valueOf(RoleID);
		startDialog(TableReader.lookup("/role.db",key,14),TableReader.lookup("/role.db",key,15));
		name = TableReader.lookup("/role.db",key,1);
		TableReader.close();
	}
	/**
	 * Shows current/max HP and MP in 6x7 digits; for slot 1 the text starts at x = 8 + 10 + 76 =
	 * 94.
	 */
	public final void drawHud (GraphicsWrapper g) {
		g.setClip(0,0,GameLoopCanvas.getScreenWidth(),GameLoopCanvas.getScreenHeight());
		g.drawImage(bloodBarImage,7,GameLoopCanvas.getScreenHeight() - 31,0);
		int x = hudX + 10 + hudSpacing * speed;
		int i = hudY + 16;
		DrawUtil.drawText(numImage,g,
		new StringBuffer().append(String.valueOf(getCurrentHp())).append("/").append(getMaxHp()).toString(),x,i,6,7);
		DrawUtil.drawText(numImage,g,
		new StringBuffer().append(String.valueOf(getCurrentMp())).append("/").append(getMaxMp()).toString(),x,i + 10,6,7);
	}
	/**
	 * Like prepareBattle, but the gauge restarts at 0, and the portrait, damage slots, animation
	 * and HP are kept.
	 */
	public final void clearBattle () {
		effectQueue = new Vector();
		itemQueue = new Vector();
		skillIds = new int[0];
		clearTargets();
		onTick();
		actionGauge = 0;
		state = 0;
		attackStep = 0;
	}
	/**
	 * Clears the static SpriteSheet cache and drops the sprite, so update and paint throw until a
	 * role is loaded again.
	 */
	public final void release () {
		SpriteSheet.clearCache();
		sprite = null;
	}
	public final void setStolen (boolean state) {
		if (!ScriptGameCanvas.checkTamper1()) {
			stolen = state;
		}
	}
	/**
	 * The clip width actionGauge*56/40 reveals the bar: a gauge of 20 shows 28 px and a gauge of
	 * 40 shows 56 px. The full-screen clip is restored afterwards for later drawing.
	 */
	public final void drawActionBar (GraphicsWrapper g) {
		if (roleImage != null) {
			g.drawImage(roleImage,hudX + 18 + hudSpacing * speed - 5,hudY - 27,0);
		}
		g.drawImage(progressFrameImage,hudX + hudSpacing * speed,hudY,0);
		g.setClip(hudX + 8 + hudSpacing * speed,hudY + 4,actionGauge * 56 / 40,3);
		g.drawImage(progressImage,hudX + 8 + hudSpacing * speed,hudY + 4,0);
		g.setClip(0,0,GameLoopCanvas.getScreenWidth(),GameLoopCanvas.getScreenHeight());
	}
	public final int getActionCount () {
		return actionCount;
	}
	public final void setActionCount (int count) {
		actionCount = count;
	}
	/**
	 * Reads the head skill; the caller must be sure one is queued, because an empty array throws.
	 */
	@Override
	public final int getStatus () {
		return skillIds[0];
	}
	/**
	 * Drops the head skill: [4,7,9] becomes [7,9], [4] becomes [], and an empty array stays
	 * unchanged.
	 */
	@Override
	public final void reset () {
		int[] oldSkill = skillIds;
		if (oldSkill.length > 0) {
			skillIds = new int[oldSkill.length - 1];
			if (oldSkill.length > 1) {
				System.arraycopy(oldSkill,1,skillIds,0,skillIds.length);
			}
		}
	}
	private int stunTimer;
	/**
	 * The sprite advances every call; a state without a case here, such as 5, only advances
	 * frames.
	 */
	@Override
	public final void update () {
		sprite.nextFrame();
		switch (state) {
			case 0:
				// The hero switches to action 5 below 30% of getMaxHp(). For example, with a
				// maximum of 100, a current value of 29 or less switches it.
				if (getCurrentHp() < 3 * getMaxHp() / 10) {
					if (sprite.getAnimation() != 5) {
						startAnim(5);
					}
				} else {
					if (sprite.getAnimation() != 0) {
						startAnim(0);
					}
				}
				break;
			case 1:
				if (attackStep == 0) {
					// Only a hero whose getRoleId() is 93 uses the single action-1 swing. Every
					// other hero runs the sequence 7, 8, 1, 7, 8.
					if (getRoleId() != 93) {
						if (sprite.getAnimation() != 7) {
							startAnim(7);
						}
					} else {
						if (sprite.getAnimation() != 1) {
							startAnim(1);
						}
					}
				}
				// Each finished pass moves one step along the chain; for role 93 the step jumps
				// straight to 5, so one pass ends the attack. At 5 the hero returns to idle, and
				// since no branch below matches step 0, the idle animation stays.
				if (isDialogFinished()) {
					attackStep += 1;
					if (getRoleId() == 93) {
						attackStep = 5;
					}
					if (attackStep == 5) {
						attackStep = 0;
						state = 0;
						if (sprite.getAnimation() != 0) {
							startAnim(0);
						}
					}
					if (attackStep == 1) {
						if (sprite.getAnimation() != 8) {
							startAnim(8);
						}
					} else if (attackStep == 2) {
						if (sprite.getAnimation() != 1) {
							startAnim(1);
						}
					} else if (attackStep == 3) {
						if (sprite.getAnimation() != 7) {
							startAnim(7);
						}
					} else if (attackStep == 4) {
						if (sprite.getAnimation() != 8) {
							startAnim(8);
						}
					}
				}
				break;
			// Plays animation 2 while the head of effectQueue runs; starting marks the effect
			// state 2, and when the effect reports state 1 the hero goes idle. An empty queue
			// makes getAnimator throw.
			case 2:
				if (animRepeat > 0) {
					if (sprite.getAnimation() != 2) {
						startAnim(2);
						getAnimator().state = 2;
					}
				}
				if (getAnimator().state == 1) {
					startAnim(0);
					state = 0;
				}
				getAnimator().update();
				break;
			// Waits out the stun countdown, then plays animation 4 once and returns to idle.
			case 3:
				stunTimer -= 1;
				if (stunTimer <= 0) {
					damageSlot = -1;
					if (sprite.getAnimation() != 4) {
						startAnim(4);
					}
					if (isDialogFinished()) {
						state = 0;
						stunTimer = 0;
						startAnim(0);
					}
				}
				break;
			// States 4 and 7 hold a pose with no exit of their own; only onEvent leaves them.
			case 4:
				if (sprite.getAnimation() != 3) {
					startAnim(3);
				}
				break;
			// Works like state 2, but with the animator that queueItem chose.
			case 6:
				if (sprite.getAnimation() != 2) {
					startAnim(2);
					currentItemEffect.state = 2;
				}
				if (currentItemEffect.state == 1) {
					state = 0;
				}
				currentItemEffect.update();
				break;
			case 7:
				if (sprite.getAnimation() != 6) {
					startAnim(6);
				}
				break;
		}
	}
	/**
	 * Starts the stun countdown at 13 ticks; update counts it down once per call in state 3.
	 */
	public final void setStunTimer (int timer) {
		stunTimer = 13;
	}
	/**
	 * Resets the heal display: all 5 cells rest at baseY - maxHp2 with age 0, and two characters
	 * are visible.
	 */
	@Override
	public final void onLayerChanged () {
		hpBarX = centerX - barWidth / 2;
		healOffsetY = new int[5];
		healAge = new int[5];
		for (int i = 0; i < healOffsetY.length; i += 1) {
			healOffsetY[i] = baseY - maxHp2;
			healAge[i] = 0;
		}
		healCount = 2;
	}
	/**
	 * Calls growOneLevel once for each level from the current spLimit up to GroupID - 1; with
	 * spLimit 3 and a target of 7, four calls leave spLimit at 7. A target at or below spLimit
	 * does nothing.
	 */
	public final void advanceTo (int GroupID) {
		for (int i = spLimit; i < GroupID; i += 1) {
			growOneLevel();
		}
	}
	/**
	 * Acts only on a negative hp-level value. It takes the first empty slot, or slot 0 when all
	 * five are busy, and sizes the per-character arrays to the text, minus sign included. Each
	 * slot is staggered 4 px right and 10 px up: slot 2 starts at x = centerX - barWidth/2 + 8 and
	 * y = baseY - maxHp2 - 20. damageSlot keeps this slot hidden while the stun lasts.
	 */
	@Override
	public final void onHpDrop () {
		if (getHpLevelValue() < 0) {
			damageSlot = 0;
			for (int i = 0; i < damageValue.length; i += 1) {
				if (damageValue[i] == 0) {
					damageSlot = i;
					break;
				}
			}
			damageValue[damageSlot] = getHpLevelValue();
			damageOffsetY[damageSlot] = new int[String.valueOf(getHpLevelValue()).length()];
			damageAge[damageSlot] = new int[damageOffsetY[damageSlot].length];
			for (int i = 0; i < damageOffsetY[damageSlot].length; i += 1) {
				damageX[damageSlot] = centerX - barWidth / 2 + 4 * damageSlot;
				damageBaseY[damageSlot] = baseY - maxHp2 - 10 * damageSlot;
				damageOffsetY[damageSlot][i] = damageBaseY[damageSlot];
				damageAge[damageSlot][i] = 0;
			}
			damageCount[damageSlot] = 2;
		}
	}
	public final void setTargetTick (int targetTick) {
		if (!ScriptGameCanvas.checkTamper1()) {
			spLimit = targetTick;
		}
	}
	/**
	 * Restarts the miss animation with one glyph at baseY.
	 */
	@Override
	public final void onHpZero () {
		hitOffsetY = new int[2];
		hitAge = new int[2];
		for (int i = 0; i < hitOffsetY.length; i += 1) {
			hitOffsetY[i] = baseY;
			hitAge[i] = 0;
		}
		hitCount = 1;
	}
	/**
	 * Every 100 points grant one extra action; any excess is dropped, so 70 plus 40 gives one
	 * action and 0 points.
	 */
	public final void addSpecialPoints (int value) {
		if ((specialPoints += value) >= 100) {
			actionCount += 1;
			specialPoints = 0;
		}
	}
	/**
	 * The cap applies only at maxLevel: with maxLevel 50, (50-1)/15 is 3, shifted left gives 6,
	 * and (3+6)*50*50+10 is 22510.
	 */
	public final void addExp (int value) {
		level += value;
		if (spLimit >= maxLevel) {
			int limit = (3 + ((maxLevel - 1) / 15 << 1)) * maxLevel * maxLevel + 10;
			if (level > limit) {
				level = limit;
			}
		}
	}
	/**
	 * The step getCombinedX()+50 builds up in gaugeTick; each time it passes 100, the gauge gains
	 * at most one point. With a step of 80, the totals 80, 160→60, 140→40 give two points in three
	 * calls. The method returns true only on the call where the gauge reaches 40, and then moves
	 * it to 41 so that it cannot fire again before onTick.
	 */
	public final boolean tickGauge () {
		gaugeTick += getCombinedX() + 50;
		if (gaugeTick > 100) {
			gaugeTick -= 100;
			actionGauge += 1;
		}
		boolean value;
		if (actionGauge == 40) {
			actionGauge = 41;
			value = true;
		} else {
			value = false;
		}
		return value;
	}
	@Override
	public final void onTick () {
		actionGauge = 0;
		actionReady = false;
	}
	/**
	 * The argument becomes the state that update and paint switch on.
	 */
	@Override
	public final void onEvent (int level) {
		state = level;
	}
	public final boolean isActionReady () {
		return actionReady;
	}
	public final void setStatusEffect (int rage) {
		statusEffect = rage;
	}
	/**
	 * EquipData.typeOf gives the slot; -1 means the item can't be equipped, and nothing happens.
	 * An occupied slot is emptied first, so the old item's stats come off before the new ones go
	 * on. The getPrice() value joins the same list that applySkill fills, and one copy leaves
	 * GameCanvas.equipment.
	 */
	public final void equipItem (int itemId) {
		int Categ = EquipData.typeOf(itemId);
		if (Categ != -1) {
			if (equipSlots[Categ] != -1) {
				unequipItem(equipSlots[Categ]);
			}
			equipSlots[Categ] = itemId;
			EquipData SGEquipment = new EquipData();
			SGEquipment.load(itemId);
			maxHp += SGEquipment.getStrength();
			currentHp += SGEquipment.getStrength();
			maxMp += SGEquipment.getAgility();
			currentMp += SGEquipment.getAgility();
			equipment.add(SGEquipment.getPrice());
			addFocus(SGEquipment.getSpirit());
			addShield(SGEquipment.getAccuracy());
			addGuard(SGEquipment.getEvasion());
			addMana(SGEquipment.getMagicDefense());
			addGuardAmount(SGEquipment.getWeight());
			addRage(SGEquipment.getVitality());
			addStamina(SGEquipment.getIntellect());
			GameCanvas.equipment.remove(itemId,1);
		}
	}
	/**
	 * Only the first slot holding the ID is emptied. The item goes back to GameCanvas.equipment,
	 * every bonus is reversed, and current HP and MP are clamped to the lowered maximums. An ID
	 * that is not equipped changes nothing.
	 */
	public final void unequipItem (int itemId) {
		if (itemId != -1) {
			for (int i = 0; i < equipSlots.length; i += 1) {
				if (equipSlots[i] == itemId) {
					GameCanvas.equipment.add(itemId,1);
					EquipData SGEquipment = new EquipData();
					SGEquipment.load(itemId);
					maxHp -= SGEquipment.getStrength();
					if (currentHp > maxHp) {
						currentHp = maxHp;
					}
					maxMp -= SGEquipment.getAgility();
					if (currentMp > maxMp) {
						currentMp = maxMp;
					}
					equipment.remove(SGEquipment.getPrice());
					addFocus(-SGEquipment.getSpirit());
					addShield(-SGEquipment.getAccuracy());
					addGuard(-SGEquipment.getEvasion());
					addMana(-SGEquipment.getMagicDefense());
					addGuardAmount(-SGEquipment.getWeight());
					addRage(-SGEquipment.getVitality());
					addStamina(-SGEquipment.getIntellect());
					equipSlots[i] = -1;
					break;
				}
			}
		}
	}
	public final boolean canAct () {
		return getRoleId() != 93 && actionCount > 0;
	}
	private SortedIntList equipment = new SortedIntList();
	/**
	 * Five equipment slots indexed by EquipData.typeOf; -1 marks an empty slot.
	 */
	private int[] equipSlots = { -1,-1,-1,-1,-1 };
	public final void decrementActionCount () {
		actionCount -= 1;
	}
	/**
	 * The effect kind comes from PhysicData.levelOf. For kind 0, with maxHp 200, power 25 and
	 * speed 10, the heal is 200*25/100 + 10 = 60. Kind 3 treats power and speed as HP and MP
	 * percentages; kinds 5 to 8 remove status targets; kind 10 grants an action. Any other kind
	 * has no effect, but one item is still removed from inventory.
	 */
	public final void applyItemEffect (int itemId) {
		int Level;
		int value;
		int value2;
		Level = PhysicData.levelOf(itemId);
		PhysicData SGPhysic = new PhysicData();
		SGPhysic.load(itemId);
		switch (Level) {
			case 0:
				value = getMaxHp() * SGPhysic.getPower() / 100;
				addHp(value + SGPhysic.getSpeed());
				break;
			case 2:
				value = getMaxMp() * SGPhysic.getPower() / 100;
				addMp(value + SGPhysic.getSpeed());
				break;
			case 3:
				value = getMaxHp() * SGPhysic.getPower() / 100;
				value2 = getMaxMp() * SGPhysic.getSpeed() / 100;
				addHp(value);
				addMp(value2);
				break;
			case 4:
				value = getMaxHp() * SGPhysic.getPower() / 100 + SGPhysic.getSpeed();
				value2 = getMaxMp() * SGPhysic.getPower() / 100 + SGPhysic.getSpeed();
				addHp(value);
				addMp(value2);
				break;
			case 5:
				removeTarget(2);
				break;
			case 6:
				removeTarget(3);
				break;
			case 7:
				removeTarget(9);
				break;
			case 8:
				clearTargets();
				break;
			case 9:
				value = getMaxHp() * SGPhysic.getPower() / 100;
				addHp(value + SGPhysic.getSpeed());
				break;
			case 10:
				actionCount += 1;
				break;
		}
		GameCanvas.inventory.subtractPrimaryCount(itemId,1);
	}
	/**
	 * Spends experience one level at a time through recursion, and only when it strictly exceeds
	 * the requirement. At spLimit 1 with 30 experience, 13 is spent and spLimit becomes 2; the
	 * next level needs 3*2*2+10 = 22, which 17 does not exceed, so it stops.
	 */
	public final void levelUp () {
		if (spLimit < maxLevel) {
			if (spLimit < levelStep || levelStep == 0) {
				int value;
				// 升到下一级所需的经验
				value = (3 + ((getSpLimit() - 1) / 15 << 1)) * getSpLimit() * getSpLimit() + 10;
				if (level > value) {
					level -= value;
					growOneLevel();
					levelUp();
				}
			}
		}
	}
	public final void applySkill (int skillId) {
		// Skill ids 77 to 79 are applied only for the hero whose getRoleId() is 93.
		if (getRoleId() == 93 || skillId != 77 && skillId != 78 && skillId != 79) {
			equipment.add(skillId);
			// Passive skills (loadSpeed 6) work from a fresh hero at the same role and level, so
			// the percentage uses base stats without equipment. Each case subtracts its previously
			// applied bonus before adding the new one, so reapplying replaces the bonus instead of
			// stacking: base maxHp 300 at power 10 gives 30, a net +10 over an earlier 20.
			if (Level.loadSpeed(skillId) == 6) {
				int value;
				BattleHero spriteObj;
				spriteObj = new BattleHero();
				spriteObj.loadRole(getRoleId());
				spriteObj.advanceTo(getSpLimit());
				switch (Level.loadEffect(skillId)) {
					case 12:
						value = spriteObj.getMaxHp() * Level.loadPower(skillId) / 100;
						addMaxHp(-bonusAtk);
						addMaxHp(value);
						bonusAtk = value;
						break;
					case 13:
						value = spriteObj.getMaxMp() * Level.loadPower(skillId) / 100;
						addMaxMp(-bonusDef);
						addMaxMp(value);
						bonusDef = value;
						break;
					case 14:
						value = spriteObj.getStamina() * Level.loadPower(skillId) / 100;
						addFocus(-bonusHp);
						addFocus(value);
						bonusHp = value;
						break;
					case 15:
						value = spriteObj.getMana() * Level.loadPower(skillId) / 100;
						addShield(-bonusSpeed);
						addShield(value);
						bonusSpeed = value;
						break;
					case 16:
						value = spriteObj.getGuard() * Level.loadPower(skillId) / 100;
						addStamina(-bonusCrit);
						addStamina(value);
						bonusCrit = value;
						break;
					case 17:
						value = spriteObj.getHpLevel() * Level.loadPower(skillId) / 100;
						addRage(-bonusMagic);
						addRage(value);
						bonusMagic = value;
						break;
					case 18:
						value = spriteObj.getShield() * Level.loadPower(skillId) / 100;
						addGuardAmount(-bonusDodge);
						addGuardAmount(value);
						bonusDodge = value;
						break;
					case 19:
						setBounds(Level.loadChance(skillId),Level.loadPower(skillId));
						break;
					case 20:
						setHitBounds(Level.loadChance(skillId),Level.loadPower(skillId));
						break;
				}
			}
		}
	}
	/**
	 * Gains depend on the band spLimit/20: 0-19, 20-39, 40-59 and 60-79. At 80 or more, or for
	 * roles other than 56 to 58, only spLimit rises. Every gain refills HP and MP; for example,
	 * role 57 at spLimit 25 gains 9 maxHp.
	 */
	public final void growOneLevel () {
		switch (spLimit / 20) {
			case 0:
				if (getRoleId() == 56) {
					maxHp += 6;
					maxMp += 5;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 4;
					mana += 2;
					focus += 1;
				} else if (getRoleId() == 57) {
					maxHp += 5;
					maxMp += 4;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 5;
					mana += 1;
					focus += 1;
				} else if (getRoleId() == 58) {
					maxHp += 5;
					maxMp += 4;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 6;
					mana += 2;
					focus += 1;
				}
				break;
			case 1:
				if (getRoleId() == 56) {
					maxHp += 8;
					maxMp += 5;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 7;
					mana += 3;
					focus += 2;
				} else if (getRoleId() == 57) {
					maxHp += 9;
					maxMp += 6;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 6;
					mana += 4;
					focus += 2;
				} else if (getRoleId() == 58) {
					maxHp += 10;
					maxMp += 7;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 5;
					mana += 2;
					focus += 2;
				}
				break;
			case 2:
				if (getRoleId() == 56) {
					maxHp += 14;
					maxMp += 7;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 7;
					mana += 4;
					focus += 3;
					shield += 1;
				} else if (getRoleId() == 57) {
					maxHp += 12;
					maxMp += 8;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 6;
					mana += 3;
					focus += 3;
					shield += 1;
				} else if (getRoleId() == 58) {
					maxHp += 13;
					maxMp += 9;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 8;
					mana += 5;
					focus += 3;
					shield += 1;
				}
				break;
			case 3:
				if (getRoleId() == 56) {
					maxHp += 16;
					maxMp += 13;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 7;
					mana += 5;
					focus += 3;
				} else if (getRoleId() == 57) {
					maxHp += 18;
					maxMp += 15;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 6;
					mana += 6;
					focus += 3;
				} else if (getRoleId() == 58) {
					maxHp += 17;
					maxMp += 14;
					currentHp = maxHp;
					currentMp = maxMp;
					stamina += 5;
					mana += 4;
					focus += 3;
				}
				break;
		}
		spLimit += 1;
	}
	/**
	 * Appends a prepared animator; state 2 of update plays the head, and onReset releases it.
	 */
	public final void queueEffect (int animIndex) {
		Level SGAnimator = new Level();
		SGAnimator.loadLevel(animIndex);
		SGAnimator.setupLevel(BattleScene.sprites);
		effectQueue.addElement(SGAnimator);
	}
	@Override
	public final int getType () {
		return state;
	}
	/**
	 * Appends the item data and picks the state-6 animator: animation 3 for kind 3, animation 0
	 * for kinds 0, 2 and 4 to 9. Other kinds leave currentItemEffect unchanged.
	 */
	public final void queueItem (int itemId) {
		if (!ScriptGameCanvas.checkTamper0()) {
			int Level;
			PhysicData SGPhysic = new PhysicData();
			SGPhysic.load(itemId);
			Level = PhysicData.levelOf(itemId);
			itemQueue.addElement(SGPhysic);
			switch (Level) {
				case 0:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(0);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
				case 2:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(0);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
				case 3:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(3);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
				case 4:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(0);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
				case 5:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(0);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
				case 6:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(0);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
				case 7:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(0);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
				case 8:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(0);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
				case 9:
					currentItemEffect = new Level();
					currentItemEffect.loadLevel(0);
					currentItemEffect.setupLevel(BattleScene.sprites);
					break;
			}
		}
	}
	/**
	 * Returns the array field itself, so writes through it change the hero's slots directly.
	 */
	public final int[] getEquipSlots () {
		return equipSlots;
	}
	public final SortedIntList getEquipment () {
		return equipment;
	}
	/**
	 * Resetting animRepeat makes isDialogFinished count one pass of the new animation.
	 */
	public final void startAnim (int anim) {
		sprite.setAnimation(anim);
		animRepeat = 1;
	}
	public final void addSkill (int skillId) {
		int[] oldSkill = skillIds;
		skillIds = new int[oldSkill.length + 1];
		System.arraycopy(oldSkill,0,skillIds,0,oldSkill.length);
		skillIds[oldSkill.length] = skillId;
	}
	/**
	 * Returns the listed entries that are not passive skills (loadSpeed 6), in list order, growing
	 * the result by one element for each match.
	 */
	public final int[] getSkillItems () {
		int[] allItems = equipment.getValues();
		int[] skillItems = new int[0];
		for (int j = 0; j < allItems.length; j += 1) {
			if (Level.loadSpeed(allItems[j]) != 6) {
				skillItems = DrawUtil.extend(skillItems,1);
				skillItems[skillItems.length - 1] = allItems[j];
			}
		}
		return skillItems;
	}
	public final int getStatusEffect () {
		return statusEffect;
	}
	/**
	 * Throws if effectQueue is empty.
	 */
	@Override
	public final Level getAnimator () {
		return (Level) effectQueue.elementAt(0);
	}
	@Override
	public final void onReset () {
		if (effectQueue.size() > 0) {
			((Level) effectQueue.elementAt(0)).release();
			effectQueue.removeElementAt(0);
		}
	}
	/**
	 * Reads the oldest queued item; finishItem removes it afterwards.
	 */
	public final PhysicData currentItem () {
		return (PhysicData) itemQueue.elementAt(0);
	}
	public final void finishItem () {
		if (itemQueue.size() > 0) {
			itemQueue.removeElementAt(0);
		}
	}
	public final Level currentItemEffectField () {
		return currentItemEffect;
	}
	public final void releaseBattle () {
		// Shared sprite caches are cleared only for the hero whose getRoleId() is 93.
		if (getRoleId() == 93) {
			SpriteSheet.clearCache();
			sprite = null;
		}
		roleImage = null;
		// Both queues become null here, so prepareBattle() must run before any method that uses them.
		effectQueue = null;
		itemQueue = null;
		skillIds = new int[0];
		clearTargets();
		// Zeroing the hp-level value stops onHpDrop and the miss animation from acting on a
		// leftover value.
		setHpLevel(0);
	}
	/**
	 * These fields store the last passive bonus that applySkill applied for each effect, so that
	 * it can be subtracted before a new value is applied.
	 */
	public int bonusAtk;
	public int bonusDef;
	public int bonusHp;
	public int bonusSpeed;
	public int bonusCrit;
	public int bonusDodge;
	public int bonusMagic;
}
