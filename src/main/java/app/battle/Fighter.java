/*
 * Drives one computer-controlled combatant: it loads stats, skill lists and sprite data for a role
 * from "/role.db", decides each turn which skill or target to queue, and animates its own movement
 * and floating numbers. chooseTargets is the decision entry point: it rebuilds the target lists,
 * lets the AI pick an action into actionQueue and targets through the BattleScene, and records a
 * status code in stateQueue. Callers then read getStatus and drop it with reset, and consume
 * queued actions through getAnimator and onReset. The per-frame update and paint share state,
 * stateTicks, waitTicks and the positions cached by setAnimation, so setAnimation must run before
 * the first paint.
 */
package app.battle;

import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import RenroNex.SpriteSheet;
import app.game.DrawUtil;
import app.game.ScriptGameCanvas;
import app.game.TableReader;
import battle.BattleHero;
import battle.Level;

import java.util.Vector;

/**
 * Battle state is driven through onEvent: 0 idle, 1 and 2 attack moves, 3 hit reaction, 8 death,
 * matching the codes that update and paint switch on.
 */
public final class Fighter extends Actor {
	private BattleScene battle;

	/** 普通技能列表：{技能Id,技能Id,技能Id} */
	private int[] skillIdsNormal;

	/** 威武技能 */
	private int[] skillIdsHigh;

	/** 瑟楞技能 */
	private int[] skillIdsLow;

	private int specialSkill;

	/** 飘字数字开始的横坐标 */
	private int barLeft;

	/** 敌方可攻击的人 */
	private BattleHero[] cards;

	/** 我方可攻击的人 */
	private Fighter[] players;

	/**
	 * Frames spent in the current state; onEvent zeroes it and stepMotion counts it.
	 */
	private int stateTicks;

	/**
	 * Countdown before a hit reaction plays, set through setDelay; it also gates when the floating
	 * numbers animate.
	 */
	private int waitTicks;

	/**
	 * Sub-mode of the hit reaction in state 3: 0 waits then recoils, 1 recoils without counting
	 * down, 2 is knocked back and walks home.
	 */
	private int phase;

	/**
	 * Horizontal centre cached by setAnimation; state 0 snaps the sprite back to it.
	 */
	private int centerX;

	/**
	 * Sprite Y cached by setAnimation, used as the base line for every floating number and effect.
	 */
	private int groundY;

	/** 是否死翘翘 */
	public boolean defeated;

	/** 战斗AI等级 0：不会使用道具；1：使用合击技；2：使用破招技；3：使用反击技 */
	private int aiLevel;

	/** 技能动画状态：0，开打 1开始3小碎步，2潇洒的返回的位置3碎步4搂草5发招6蓄势中，7合体攻击，8死亡 */
	private int state;

	/**
	 * FIFO of status codes (1 or 2) appended by pushState and read from the head by getStatus.
	 */
	private int[] stateQueue;

	private static SpriteSheet xiaoshiSprite;

	private static RenroNex.Actor frenzyImage;

	/**
	 * X of each of the five damage-number slots, shifted 4 px right per slot index so stacked
	 * numbers do not overlap.
	 */
	private int[] damageX;

	/**
	 * Per-slot digit Y positions for up to five concurrent damage numbers; each row is allocated
	 * in onHpDrop with one cell for each character of the number.
	 */
	private int[] damageY[];

	/**
	 * Per-slot Y that falling digits settle on, 10 px higher for each higher slot index.
	 */
	private int damageLimit[];

	/**
	 * How many characters of each slot's number are revealed so far; digits appear one by one from
	 * 2 upward.
	 */
	private int[] damageDigits;

	/**
	 * Frames since each revealed digit appeared; after 3 a digit stops rising and starts falling.
	 */
	private int[][] damageTicks;

	/**
	 * Value shown in each slot; 0 marks the slot free.
	 */
	private int[] damageValues;

	/**
	 * Slot filled by the latest onHpDrop, hidden from drawing while the wait countdown still runs;
	 * -1 means none hidden.
	 */
	private int bubbleIndex;

	private int[] bubbleY;

	private int[] bubbleTicks;

	/**
	 * Characters of the "+N" bubble revealed so far, reset to 2 by onLayerChanged.
	 */
	private int bubbleDigits;

	private int[] effectY;

	private int[] effectTicks;

	/**
	 * Number of effect images in play, 1 or 2; onHpZero restarts it at 1.
	 */
	private int effectCount;

	/**
	 * Set when an animation reaches its last frame, so the transition fires once it wraps back to
	 * frame 0 (one full play).
	 */
	private boolean animDone;

	/**
	 * Combos used since the last reset; after two, trySpecialCombo returns false once and clears
	 * it.
	 */
	private int specialCount;

	/** 气血陷门 */
	private int lowHpRatio;

	/** 几率 */
	private int lowHpChance;

	/** 使用道具概率 */
	private int itemChance;

	/**
	 * Both halves are unpacked by loadRole from one table field: 1520 gives a base of 15 and a
	 * bonus of 20.
	 */
	private int attackBase;

	private int attackBonus;

	private int defenseBase;

	private int defenseBonus;

	/** 最大level */
	private int maxLevel;

	/**
	 * Whole charge steps earned by advanceCharge; 41 marks the 40-step trigger as spent.
	 */
	private int chargeSteps;
	/**
	 * Leftover charge below 100 carried into the next advanceCharge call.
	 */
	private int chargeRemainder;

	/**
	 * Queued Level actions: addAction appends and executeAction reads the newest, while
	 * getAnimator and onReset work on the oldest.
	 */
	private Vector actionQueue;

	/**
	 * Sprite width cached from getGroupId in setAnimation, used to centre the numbers.
	 */
	public int width;

	private String spritePath;

	private String imagePath;

	/**
	 * Five damage slots are allocated up front; the digit rows stay null until onHpDrop fills a
	 * slot.
	 */
	public Fighter(BattleScene bs) {
		this.damageX = new int[5];
		this.damageValues = new int[5];
		this.damageY = new int[5][];
		this.damageLimit = new int[5];
		this.damageTicks = new int[5][];
		this.damageDigits = new int[5];
		this.battle = bs;
		this.stateQueue = new int[0];
		this.actionQueue = new Vector();
		this.layer = 2;
	}

	/** 反击技 */
	private boolean tryCounterSkill() {
		// Cards are scanned in order and a failed roll moves on to the next card, so several cards
		// with kind 1, 2 or 3 each give a fresh chance.
		for (int i = 0; i < this.cards.length; i++) {
			if (this.cards[i].actionKind != 1) {
				if ((this.cards[i].actionKind == 2 || this.cards[i].actionKind == 3) && GameUtils.randomInt(100) < 70) {
					this.addAction(86);
					return true;
				}
			} else if (GameUtils.randomInt(100) < 80) {
				this.addAction(82);
				return true;
			}
		}
		return false;
	}

	private void pickRandomSkill() {
		// A roll of 0-49 uses the low list, 71-99 the high list and 50-70 the normal list: 50, 29
		// and 21 percent.
		int perSkill = GameUtils.randomInt(100);
		if (perSkill < 50) {
			int actionId = GameUtils.randomInt(this.skillIdsLow.length);
			// An empty slot (0) falls back to the first non-zero id in the list; if all three are
			// 0, id 0 is still queued.
			if (this.skillIdsLow[actionId] == 0) {
				for (int j = 0; j < this.skillIdsLow.length; j++) {
					if (this.skillIdsLow[j] != 0) {
						actionId = j;
						break;
					}
				}
			}

			this.addAction(this.skillIdsLow[actionId]);
		} else if (perSkill > 70) {
			int actionId = GameUtils.randomInt(this.skillIdsHigh.length);
			if (this.skillIdsHigh[actionId] == 0) {
				for (int j = 0; j < this.skillIdsHigh.length; j++) {
					if (this.skillIdsHigh[j] != 0) {
						actionId = j;
						break;
					}
				}
			}

			this.addAction(this.skillIdsHigh[actionId]);
		} else {
			int actionId = GameUtils.randomInt(this.skillIdsNormal.length);
			if (this.skillIdsNormal[actionId] == 0) {
				for (int j = 0; j < this.skillIdsNormal.length; j++) {
					if (this.skillIdsNormal[j] != 0) {
						actionId = j;
						break;
					}
				}
			}

			this.addAction(this.skillIdsNormal[actionId]);
		}
		// The action has just been appended, so executeAction picks targets for it as the newest
		// queue entry.
		this.executeAction();
	}

	/** 搂草技 */
	private boolean tryRescueTarget() {
		// Returns false without rolling when checkTamper1 reports true.
		if (ScriptGameCanvas.checkTamper1()) {
			return false;
		} else {
			if (GameUtils.randomInt(100) < this.lowHpChance) {
				// Only the first ally found under the threshold is rescued; the target is pushed
				// here, so the caller does not call executeAction.
				for (int i = 0; i < this.players.length; i++) {
					// Compares against getMaxHp, not an HP maximum; with lowHpRatio 30 and a max
					// of 200, an ally under 60 triggers action 83.
					if (this.players[i].getCurrentHp() < this.players[i].getMaxHp() * this.lowHpRatio / 100) {
						this.addAction(83);
						this.battle.pushQueue(this.players[i]);
						return true;
					}
				}
			}

			return false;
		}
	}

	public static void loadResources() {
		String[] urls = new String[2];
		urls[0] = "/xiaoshi.sprite";
		urls[1] = "/xiaoshi.png";
		// Empty arrays are the fallback when the packed archive returns null; the SpriteSheet then
		// gets null data for both entries.
		byte[][] data = new byte[2][];
		byte[][] data2 = PackedResources.loadEntries(urls);
		if (data2 != null) {
			data = data2;
		}

		Fighter.xiaoshiSprite = new SpriteSheet(urls[0], urls[1], data[0], data[1]);
		Fighter.frenzyImage = GameUtils.loadImage("/fightUI/frenzy.png");
	}

	private void drawEffects(GraphicsWrapper g) {
		// Runs only when no HP change is pending (level value 0) and the wait countdown is over,
		// which is when the state-3 reaction plays.
		if (this.waitTicks <= 0 && this.getHpLevelValue() == 0) {
			for (int i = 0; i < this.effectCount; i++) {
				// Each image is clipped to a 13x13 cell stepped 13 px right, and the full screen
				// clip is restored after each draw.
				g.setClip(this.centerX - this.getGroupId() / 3 + i * 13,
						this.effectY[i] - this.getSequenceLength(), 13, 13);
				g.drawImage(BattleScene.loseImage, this.centerX - this.getGroupId() / 3,
						this.effectY[i] - this.getSequenceLength(), 0x14);
				g.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
			}

			for (int i = 0; i < this.effectCount; i++) {
				this.effectTicks[i]++;
				if (this.effectTicks[i] > 5) {
					this.effectY[i]++;
					if (this.effectY[i] >= this.groundY) {
						this.effectY[i] = this.groundY;
					}
				}
			}

			// The newest effect rises for its first 5 frames (Y decremented), then falls back
			// toward groundY. After that a second one starts, and once that second one is past 15
			// ticks onHpZero restarts the cycle.
			if (this.effectTicks[this.effectCount - 1] > 5) {
				if (this.effectCount == 2) {
					if (this.effectTicks[this.effectCount - 1] > 15) {
						this.onHpZero();
					}
				} else {
					this.effectCount++;
				}
			} else {
				this.effectY[this.effectCount - 1]--;
			}
		}
	}

	private void drawDamageNumbers(GraphicsWrapper g) {
		if (this.waitTicks <= 0) {
			this.bubbleIndex = -1;
			// A pending negative level value shows the frenzy image above the fighter while the
			// wait is over.
			if (this.getHpLevelValue() < 0 && this.isVisible()) {
				g.drawImage(Fighter.frenzyImage, this.centerX, this.groundY - this.getSequenceLength() / 3, 0x21);
			}
		}

		for (int i = 0; i < this.damageValues.length; i++) {
			// The slot just filled by onHpDrop is skipped until the wait countdown ends, which
			// clears bubbleIndex to -1.
			if (this.damageValues[i] != 0 && i != this.bubbleIndex) {
				String numStr = String.valueOf(this.damageValues[i]);
				char[] cs = numStr.toCharArray();
				int maxLength = cs.length;
				for (int j = 0; j < this.damageDigits[i]; j++) {
					DrawUtil.drawSymbol(BattleScene.bigImage, g, cs[j] - '0', this.damageX[i] + j * 10,
							this.damageY[i][j], 12, 14);
				}

				// Digit 0 never moves; digits from index 1 rise while their tick count is 3 or
				// less and then fall until they reach damageLimit.
				for (int j = 1; j < this.damageDigits[i]; j++) {
					this.damageTicks[i][j]++;
					if (this.damageTicks[i][j] > 3) {
						this.damageY[i][j]++;
						if (this.damageY[i][j] >= this.damageLimit[i]) {
							this.damageY[i][j] = this.damageLimit[i];
						}
					}
				}

				// For "-123" (4 characters), characters are revealed 2, 3, 4 as each newest one
				// passes 3 ticks. After 18 ticks on the last one the slot is freed and the fighter
				// is hidden, unless it is still in the hit state 3.
				if (this.damageTicks[i][this.damageDigits[i] - 1] > 3) {
					if (this.damageDigits[i] >= maxLength) {
						if (this.damageTicks[i][this.damageDigits[i] - 1] > 18 && this.state != 3) {
							this.damageValues[i] = 0;
							this.setVisible(false);
							this.setHpLevel(0);
						}
					} else {
						this.damageDigits[i]++;
					}
				} else {
					this.damageY[i][this.damageDigits[i] - 1]--;
				}
			}
		}

	}

	/**
	 * Nudges the sprite by offset on the first tick and back on the tenth, returning false only on
	 * that tenth tick. Past tick 10 it keeps returning true until onEvent resets stateTicks.
	 */
	private boolean stepMotion(int offset) {
		this.stateTicks++;
		if (this.stateTicks == 1) {
			this.sprite.moveBy(offset, 0);
		} else if (this.stateTicks == 10) {
			this.sprite.moveBy(-offset, 0);
			return false;
		}

		return true;
	}

	/**
	 * Builds a Level for the skill id, binds it to the shared battle sprites and appends it as the
	 * newest action.
	 */
	private void addAction(int idx) {
		Level action = new Level();
		action.loadLevel(idx);
		action.setupLevel(BattleScene.sprites);
		this.actionQueue.addElement(action);
	}

	private void pushState(int stateType) {
		// Nothing is queued when checkTamper1 reports true.
		if (!ScriptGameCanvas.checkTamper1()) {
			int[] oldQueue = this.stateQueue;
			// The array grows by one per call; appends copy the whole queue.
			this.stateQueue = new int[oldQueue.length + 1];
			System.arraycopy(oldQueue, 0, this.stateQueue, 0, oldQueue.length);
			this.stateQueue[oldQueue.length] = stateType;
		}
	}

	private Level currentAction() {
		// Newest action; the queue must not be empty.
		return (Level) this.actionQueue.elementAt(this.actionQueue.size() - 1);
	}

	private void executeAction() {
		// getSide picks the side (1 = allies, 2 = enemy cards) and getTargetMode picks the target
		// count.
		int type = this.currentAction().getTargetMode();
		switch (this.currentAction().getSide()) {
			case 1:
				// One ally target: if that ally's target ids already contain this action's effect
				// value, the action is dropped and another random skill is chosen instead.
				if (type == 1) {
					boolean isSelf = false;
					int targetIdx = GameUtils.randomInt(this.players.length);
					int cardId = this.currentAction().getEffect();
					for (int i = 0; i < this.players[targetIdx].getTargetCount(); i++) {
						if (this.players[targetIdx].getTargetId(i) == cardId) {
							isSelf = true;
							break;
						}
					}

					if (isSelf) {
						this.actionQueue.removeElementAt(this.actionQueue.size() - 1);
						this.pickRandomSkill();
					} else {
						this.battle.pushQueue(this.players[targetIdx]);
					}
				}
				break;
			case 2:
				if (type == 1) {
					int idx = GameUtils.randomInt(this.cards.length);
					this.battle.pushQueue(this.cards[idx]);
				} else if (type == 2) {
					// With one or two cards every card is targeted. Otherwise two picks are made,
					// each redrawn until it differs from the previous one, so with 5 cards a pair
					// such as 3 and 0 is queued.
					if (type >= this.cards.length) {
						this.battle.pushQueueArray(this.cards);
					} else {
						BattleHero[] list2 = new BattleHero[2];
						int lastChoice = -1;
						for (int i = 0; i < list2.length; i++) {
							int choice;
							while (true) {
								choice = GameUtils.randomInt(this.cards.length);
								if (lastChoice != choice) {
									break;
								}
							}

							lastChoice = choice;
							list2[i] = this.cards[lastChoice];
						}

						this.battle.pushQueueArray(list2);
					}
				} else {
					// Any other target mode hits every card.
					this.battle.pushQueueArray(this.cards);
				}
		}

	}

	private void chooseAction() {
		// itemChance percent of the time a random card is targeted directly with status 1;
		// otherwise a random skill is queued with status 2.
		if (GameUtils.randomInt(100) < this.itemChance) {
			int idx = GameUtils.randomInt(this.cards.length);
			this.battle.pushQueue(this.cards[idx]);
			this.pushState(1);
		} else {
			this.pickRandomSkill();
			this.pushState(2);
		}

	}

	/** 合击技 */
	private boolean trySpecialCombo() {
		if (this.specialCount < 2) {
			int v = GameUtils.randomInt(100);
			// The thresholds are checked lowest first, so only one band applies: at 25 of 100 HP
			// action 91, at 35 action 88, at 45 action 87, each on a roll under 70.
			if (this.getCurrentHp() < this.getMaxHp() * 30 / 100) {
				if (v < 70) {
					this.addAction(91);
					this.specialCount++;
					return true;
				}
			} else if (this.getCurrentHp() < this.getMaxHp() * 40 / 100) {
				if (v < 70) {
					this.addAction(88);
					this.specialCount++;
					return true;
				}
			} else if (this.getCurrentHp() < this.getMaxHp() * 50 / 100 && v < 70) {
				this.addAction(87);
				this.specialCount++;
				return true;
			}
		} else {
			this.specialCount = 0;
		}

		return false;
	}

	/** 破招技 */
	private boolean tryBreakSkill() {
		// Kind 6 gives action 89 and kind 4 gives action 92, each at 70 percent; a failed roll
		// keeps scanning.
		for (int i = 0; i < this.cards.length; i++) {
			if (this.cards[i].actionKind != 6) {
				if (this.cards[i].actionKind == 4 && GameUtils.randomInt(100) < 70) {
					this.addAction(92);
					return true;
				}
			} else if (GameUtils.randomInt(100) < 70) {
				this.addAction(89);
				return true;
			}
		}

		return false;
	}

	@Override
	public final int getStatus() {
		// Reads the head of stateQueue, so a status must have been pushed first; it is 0 while
		// checkTamper1 reports true.
		return ScriptGameCanvas.checkTamper1() ? 0 : this.stateQueue[0];
	}

	@Override
	public final void reset() {
		// Drops the head status; an empty queue is left as is.
		int[] oldQueue = this.stateQueue;
		if (oldQueue.length > 0) {
			this.stateQueue = new int[oldQueue.length - 1];
			if (oldQueue.length > 1) {
				System.arraycopy(oldQueue, 1, this.stateQueue, 0, this.stateQueue.length);
			}
		}

	}

	public final void loadRole(int roleType) {
		this.roleId = roleType;
		String key = String.valueOf(roleType);
		// Columns 14 and 15 of the role row give the sprite and image resource paths.
		this.spritePath = TableReader.lookup("/role.db", key, 14);
		this.imagePath = TableReader.lookup("/role.db", key, 15);
		String spritePath = this.spritePath;
		String imagePath = this.imagePath;
		String[] resPaths = new String[2];
		resPaths[0] = spritePath;
		resPaths[1] = imagePath;
		byte[][] data = new byte[2][];
		byte[][] data2 = PackedResources.loadEntries(resPaths);
		if (data2 != null) {
			data = data2;
		}

		sprite = new SpriteSheet(spritePath, imagePath, data[0], data[1]);
		sprite.setLoop(true);
		sprite.setAnimation(0);
		this.name = TableReader.lookup("/role.db", key, 1);
		this.maxHp = Integer.parseInt(TableReader.lookup("/role.db", key, 5));
		this.maxMp = Integer.parseInt(TableReader.lookup("/role.db", key, 6));
		this.currentHp = this.maxHp;
		this.currentMp = this.maxMp;
		this.spLimit = Integer.parseInt(TableReader.lookup("/role.db", key, 2));
		this.stamina = Integer.parseInt(TableReader.lookup("/role.db", key, 7));
		this.mana = Integer.parseInt(TableReader.lookup("/role.db", key, 8));
		this.rage = Integer.parseInt(TableReader.lookup("/role.db", key, 9));
		this.focus = Integer.parseInt(TableReader.lookup("/role.db", key, 10));
		this.shield = Integer.parseInt(TableReader.lookup("/role.db", key, 11));
		this.attack = Integer.parseInt(TableReader.lookup("/role.db", key, 12));
		this.guard = Integer.parseInt(TableReader.lookup("/role.db", key, 13));
		this.aiLevel = Integer.parseInt(TableReader.lookup("/role.db", key, 22));
		// Packed as ratio*100+chance: 3040 gives a 30 percent HP threshold checked with a 40
		// percent chance.
		int rawLow = Integer.parseInt(TableReader.lookup("/role.db", key, 21));
		this.lowHpRatio = rawLow / 100;
		this.lowHpChance = rawLow % 100;
		this.itemChance = Integer.parseInt(TableReader.lookup("/role.db", key, 16));
		this.maxLevel = Integer.parseInt(TableReader.lookup("/role.db", key, 4));
		this.level = Integer.parseInt(TableReader.lookup("/role.db", key, 3));
		int rawAtk = Integer.parseInt(TableReader.lookup("/role.db", key, 23));
		this.attackBase = rawAtk / 100;
		this.attackBonus = rawAtk % 100;
		int rawDef = Integer.parseInt(TableReader.lookup("/role.db", key, 24));
		this.defenseBase = rawDef / 100;
		this.defenseBonus = rawDef % 100;
		// 每个字段按两位十进制打包了三个技能Id
		int skill1 = Integer.parseInt(TableReader.lookup("/role.db", key, 17));
		int skill2 = Integer.parseInt(TableReader.lookup("/role.db", key, 18));
		int skill3 = Integer.parseInt(TableReader.lookup("/role.db", key, 19));
		int[] skillIdsNormal = new int[3];
		// A field of 120534 unpacks to ids 12, 5 and 34; a missing leading part yields 0.
		skillIdsNormal[0] = skill1 / 10000;
		skillIdsNormal[1] = skill1 % 10000 / 100;
		skillIdsNormal[2] = skill1 % 100;
		this.skillIdsNormal = skillIdsNormal;
		int[] skillIdsHigh = new int[3];
		skillIdsHigh[0] = skill2 / 10000;
		skillIdsHigh[1] = skill2 % 10000 / 100;
		skillIdsHigh[2] = skill2 % 100;
		this.skillIdsHigh = skillIdsHigh;
		int[] skillIdsLow = new int[3];
		skillIdsLow[0] = skill3 / 10000;
		skillIdsLow[1] = skill3 % 10000 / 100;
		skillIdsLow[2] = skill3 % 100;
		this.skillIdsLow = skillIdsLow;
		this.specialSkill = Integer.parseInt(TableReader.lookup("/role.db", key, 20));
		// The special skill's effect 19 or 20 decides whether its chance and power feed setBounds
		// or setHitBounds; other effects are ignored.
		if (this.specialSkill != 0) {
			switch (Level.loadEffect(this.specialSkill)) {
				case 19:
					this.setBounds(Level.loadChance(this.specialSkill), Level.loadPower(this.specialSkill));
					break;
				case 20:
					this.setHitBounds(Level.loadChance(this.specialSkill), Level.loadPower(this.specialSkill));
			}
		}

	}

	@Override
	public final void paint(GraphicsWrapper g) {
		// Nothing is drawn while checkTamper0 reports true.
		if (!ScriptGameCanvas.checkTamper0()) {
			if (!this.defeated) {
				this.sprite.paint(g);
				if (this.getFacing() > 0) {
					// The "+N" bubble uses the facing value; it rises and settles like the damage
					// digits, and when done it resets through onLayerChanged and setFacing(0).
					String numStr = new StringBuffer().append("+").append(String.valueOf(this.getFacing())).toString();
					char[] cs = numStr.toCharArray();
					int numLen = cs.length;
					for (int i = 0; i < this.bubbleDigits; i++) {
						// Character 0 is the "+" sign, drawn at the glyph index its offset from
						// '0' gives.
						DrawUtil.drawSymbol(BattleScene.bigImage, g, cs[i] - '0', this.barLeft + i * 10,
								this.bubbleY[i], 12, 14);
					}

					for (int i = 1; i < this.bubbleDigits; i++) {
						this.bubbleTicks[i]++;
						if (this.bubbleTicks[i] > 3) {
							this.bubbleY[i]++;
							if (this.bubbleY[i] >= this.groundY - this.getSequenceLength()) {
								this.bubbleY[i] = this.groundY - this.getSequenceLength();
							}
						}
					}

					if (this.bubbleTicks[this.bubbleDigits - 1] > 3) {
						if (this.bubbleDigits == numLen) {
							if (this.bubbleTicks[this.bubbleDigits - 1] > 18) {
								this.onLayerChanged();
								this.setFacing(0);
							}
						} else {
							this.bubbleDigits++;
						}
					} else {
						this.bubbleY[this.bubbleDigits - 1]--;
					}
				}

				this.drawDamageNumbers(g);
			}

			// Effects and the death sprite are drawn even after defeated hides the body.
			switch (this.state) {
				case 3:
					this.drawEffects(g);
					break;
				case 8:
					if (this.defeated) {
						Fighter.xiaoshiSprite.paint(g, this.centerX - 10, this.sprite.getY());
					}
					break;
			}
		}
	}

	@Override
	public final int getFrameCount() {
		// Returns the sprite's horizontal centre, which setAnimation caches as centerX.
		return this.sprite.getX() + this.width / 2;
	}

	public final int getAttackBase() {
		// Returns 0 while checkTamper0 reports true.
		return ScriptGameCanvas.checkTamper0() ? 0 : this.attackBase;
	}

	public final void setAnimation(int idx) {
		// Indexes 3-10 place the sprite at fixed battle slots; any other index keeps the current
		// position.
		if (idx == 3) {
			this.sprite.setPosition(3, 107);
		} else if (idx == 4) {
			this.sprite.setPosition(3, 170);
		} else if (idx == 5) {
			this.sprite.setPosition(3, 233);
		} else if (idx == 6) {
			this.sprite.setPosition(50, 137);
		} else if (idx == 7) {
			this.sprite.setPosition(50, 200);
		} else if (idx == 8) {
			this.sprite.setPosition(10, 190);
		} else if (idx == 9) {
			this.sprite.setPosition(50, 130);
		} else if (idx == 10) {
			this.sprite.setPosition(50, 220);
		}

		this.width = this.getGroupId();
		this.centerX = this.getFrameCount();
		this.groundY = this.sprite.getY();
		// Wide sprites (80 px or more) start numbers a third of the width left of centre instead
		// of half, keeping them over the body.
		if (this.width < 80) {
			this.barLeft = this.centerX - this.width / 2;
		} else {
			this.barLeft = this.centerX - this.width / 3;
		}

		// Restarting all three number animations here allocates their arrays, which paint needs
		// before it runs.
		this.onLayerChanged();
		this.onHpDrop();
		this.onHpZero();
	}

	@Override
	public final int getFrameIndex() {
		return this.sprite.getY();
	}

	public final int getAttackBonus() {
		return this.attackBonus;
	}

	public final void setDelay(int delay) {
		// Counted down by state 3 phases 0 and 2 before the reaction plays.
		this.waitTicks = delay;
	}

	@Override
	public final int getSequenceLength() {
		return this.sprite.getHeight();
	}

	public final int getDefenseBase() {
		return this.defenseBase;
	}

	@Override
	public final void update() {
		switch (this.state) {
			case 0:
				// Role ids above 58 have their own animation strips; others only move by
				// stepMotion.
				if (this.getRoleId() > 58) {
					if (this.sprite.getAnimation() != 0) {
						this.sprite.setAnimation(0);
					}
				}

				if (this.getFrameCount() != this.centerX) {
					// Restores the sprite to the cached centre after any nudge.
					this.sprite.setX(this.centerX - this.width / 2);
				}
				break;
			case 1:
				// The attack animation plays exactly once: animDone is set on the last frame and
				// the state returns to 0 when the frame wraps to 0.
				if (this.getRoleId() > 58 && this.hasMultipleFrames()) {
					boolean requestChange = false;
					if (this.sprite.getAnimation() != 1) {
						this.sprite.setAnimation(1);
					}

					if (this.sprite.getFrame() + 1 >= this.sprite.getFrameCount()) {
						this.animDone = true;
					}

					if (this.animDone && this.sprite.getFrame() == 0) {
						this.animDone = false;
						requestChange = true;
					}

					if (requestChange) {
						this.onEvent(0);
					}
				} else if (!this.stepMotion(5)) {
					this.onEvent(0);
				}
				break;
			case 2:
				if (!this.stepMotion(5)) {
					// After the 9-frame nudge the oldest action is told to start (state 2); the
					// fighter returns to idle once that action reports state 1.
					this.getAnimator().state = 2;
				}

				if (this.stateTicks >= 10 && this.getAnimator().state == 1) {
					this.onEvent(0);
				}

				this.getAnimator().update();
				break;
			case 3:
				switch (this.phase) {
					case 0:
						this.waitTicks--;
						if (this.waitTicks <= 0) {
							// Recoil: 9 frames shifted 8 px left, then death (state 8) at 0 HP or
							// idle otherwise.
							if (!this.stepMotion(-8)) {
								if (this.getCurrentHp() <= 0) {
									this.onEvent(8);
									this.waitTicks = 0;
								} else {
									this.onEvent(0);
									this.waitTicks = 0;
								}
							}
						}
						break;
					case 1:
						if (this.waitTicks <= 0) {
							if (!this.stepMotion(-8)) {
								if (this.getCurrentHp() <= 0) {
									this.onEvent(8);
									this.waitTicks = 0;
								} else {
									this.onEvent(0);
									this.phase = 0;
								}
							}
						}
						break;
					case 2:
						this.waitTicks--;
						if (this.waitTicks <= 0) {
							if (this.waitTicks == 0) {
								// Knockback of 8 px when the countdown hits 0 and 4 more six
								// frames later, then a walk right of 2 px every other frame until
								// the sprite reaches barLeft.
								this.drawFrame(-8, 0);
							}

							if (this.waitTicks == -6) {
								this.drawFrame(-4, 0);
							}

							this.stateTicks++;
							if (this.sprite.getX() < this.barLeft) {
								if (this.stateTicks % 2 == 1) {
									this.sprite.moveBy(2, 0);
								}
							} else if (this.getCurrentHp() <= 0) {
								this.onEvent(8);
							} else {
								this.onEvent(0);
								this.phase = 0;
							}
						}
				}

				// Once the wait ends the newest damage number may be drawn.
				if (this.waitTicks <= 0) {
					this.bubbleIndex = -1;
				}
				break;
			case 8:
				if (this.defeated) {
					// The death sprite is shared by all fighters, so one fighter's frame stepping
					// affects the others.
					Fighter.xiaoshiSprite.nextFrame();
					if (Fighter.xiaoshiSprite.getFrame() + 1 >= Fighter.xiaoshiSprite.getFrameCount()) {
						this.animDone = true;
					}

					// After one full cycle the state moves to 7.
					if (this.animDone && Fighter.xiaoshiSprite.getFrame() == 0) {
						this.animDone = false;
						this.onEvent(7);
						this.defeated = true;
					}
				}
		}

		this.sprite.nextFrame();
	}

	@Override
	public final void onLayerChanged() {
		// Fresh arrays each time, with every digit starting one sprite height above groundY.
		this.bubbleY = new int[5];
		this.bubbleTicks = new int[5];

		for (int i = 0; i < this.bubbleY.length; i++) {
			this.bubbleY[i] = this.groundY - this.getSequenceLength();
			this.bubbleTicks[i] = 0;
		}

		this.bubbleDigits = 2;
	}

	@Override
	public final void onHpDrop() {
		// Only losses (negative values) get a number. The first free slot is used; with all five
		// busy, slot 0 is overwritten.
		if (this.getHpLevelValue() < 0) {
			this.bubbleIndex = 0;

			for (int i = 0; i < this.damageValues.length; i++) {
				if (this.damageValues[i] == 0) {
					this.bubbleIndex = i;
					break;
				}
			}

			this.damageValues[this.bubbleIndex] = this.getHpLevelValue();
			// Rows are sized to the decimal string including the minus sign, so -45 needs 3 cells.
			this.damageY[this.bubbleIndex] = new int[String.valueOf(this.getHpLevelValue()).length()];
			this.damageTicks[this.bubbleIndex] = new int[this.damageY[this.bubbleIndex].length];

			for (int i = 0; i < this.damageY[this.bubbleIndex].length; i++) {
				if (this.width < 80) {
					this.damageX[this.bubbleIndex] = this.centerX - this.width / 2 + 4 * this.bubbleIndex;
				} else {
					this.damageX[this.bubbleIndex] = this.centerX - this.width / 3 + 4 * this.bubbleIndex;
				}

				this.damageLimit[this.bubbleIndex] = this.groundY - this.getSequenceLength() - 10 * this.bubbleIndex;
				this.damageY[this.bubbleIndex][i] = this.damageLimit[this.bubbleIndex];
				this.damageTicks[this.bubbleIndex][i] = 0;
			}

			this.damageDigits[this.bubbleIndex] = 2;
		}
	}

	@Override
	public final void onHpZero() {
		// Two effect positions start on the ground line; the cycle is restarted by drawEffects
		// itself after the second image finishes.
		this.effectY = new int[2];
		this.effectTicks = new int[2];

		for (int i = 0; i < this.effectY.length; i++) {
			this.effectY[i] = this.groundY;
			this.effectTicks[i] = 0;
		}

		this.effectCount = 1;
	}

	public final int getDefenseBonus() {
		return this.defenseBonus;
	}

	@Override
	public final void onTick() {
		// Clears the steps so advanceCharge can reach 40 again.
		this.chargeSteps = 0;
	}

	@Override
	public final void onEvent(int newState) {
		this.stateTicks = 0;
		this.state = newState;
		// State 1 keeps its chosen animation; every other state falls back to animation 0.
		if (this.state != 1) {
			this.sprite.setAnimation(0);
		}
	}

	public final int getMaxLevel() {
		return this.maxLevel;
	}

	public final boolean advanceCharge() {
		// At most one step is earned per call. With getCombinedX 30 the totals run 80, 160 -> 60
		// (step 1), 140 -> 40 (step 2), and so on.
		this.chargeRemainder += this.getCombinedX() + 50;
		if (this.chargeRemainder > 100) {
			this.chargeRemainder -= 100;
			this.chargeSteps++;
		}

		boolean remainder;
		// Returns true once, on the call that reaches 40; the jump to 41 keeps it from firing
		// again until onTick or resetBattleState.
		if (this.chargeSteps == 40) {
			this.chargeSteps = 41;
			remainder = true;
		} else {
			remainder = false;
		}

		return remainder;
	}

	public final void chooseTargets() {
		BattleHero[] playerCards = this.battle.party;
		Fighter[] enemyList = this.battle.foes;
		Vector alive = new Vector();

		for (int i = 0; i < playerCards.length; i++) {
			// Party members whose getType is 7 are left out; if none remain, cards is null.
			if (playerCards[i].getType() != 7) {
				alive.addElement(playerCards[i]);
			}
		}

		if (alive.size() > 0) {
			this.cards = new BattleHero[alive.size()];
			alive.copyInto(this.cards);
			// The same Vector is reused for the foe list after its contents are copied out.
			alive.removeAllElements();
		} else {
			this.cards = null;
		}

		for (int i = 0; i < enemyList.length; i++) {
			if (enemyList[i] != null) {
				alive.addElement(enemyList[i]);
			}
		}

		this.players = new Fighter[alive.size()];
		alive.copyInto(this.players);
		// The rescue check runs before any aiLevel branch, so every AI level can heal an ally.
		// Higher levels try counter, then break, then combo skills before the default choice.
		if (this.tryRescueTarget()) {
			this.pushState(2);
		} else if (this.aiLevel == 3) {
			if (this.tryCounterSkill()) {
				this.executeAction();
				this.pushState(2);
			} else if (this.tryBreakSkill()) {
				this.executeAction();
				this.pushState(2);
			} else if (this.trySpecialCombo()) {
				this.executeAction();
				this.pushState(2);
			} else {
				this.chooseAction();
			}
		} else if (this.aiLevel == 2) {
			if (this.tryBreakSkill()) {
				this.executeAction();
				this.pushState(2);
			} else if (this.trySpecialCombo()) {
				this.executeAction();
				this.pushState(2);
			} else {
				this.chooseAction();
			}
		} else if (this.aiLevel == 1) {
			if (this.trySpecialCombo()) {
				this.executeAction();
				this.pushState(2);
			} else {
				this.chooseAction();
			}
		} else {
			this.chooseAction();
		}

	}

	public final void resetBattleState() {
		this.chargeSteps = 0;
		this.chargeRemainder = 0;
		this.stateTicks = 0;
		this.waitTicks = 0;
		this.phase = 0;
		this.state = 0;
		// Empties both queues so a new battle starts with no statuses or actions.
		this.stateQueue = new int[0];
		this.actionQueue = new Vector();
	}

	@Override
	public final int getType() {
		return this.state;
	}

	public final void release() {
		this.cards = null;
		this.players = null;
		this.actionQueue = null;
		this.battle = null;
		// Clears the shared sprite cache, which affects every SpriteSheet, not only this
		// fighter's.
		SpriteSheet.clearCache();
		this.sprite = null;
	}

	@Override
	public final Level getAnimator() {
		// Oldest queued action; the queue must not be empty.
		return (Level) this.actionQueue.elementAt(0);
	}

	@Override
	public final void onReset() {
		// Releases and removes the oldest action, the one getAnimator returns; an empty queue is
		// left alone.
		if (this.actionQueue.size() > 0) {
			((Level) this.actionQueue.elementAt(0)).release();
			this.actionQueue.removeElementAt(0);
		}

	}
}
