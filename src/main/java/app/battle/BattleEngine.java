/*
 * Resolves battle actions between actors: plain hits, the action chosen by the attacker's current
 * Level, and the timed effects these actions leave behind. A timed effect is an entry on the
 * actor's target list that holds an effect id, a count and a power. applySkillEffect adds an entry
 * and sets the stat paired with its id, and applyEffectType later zeroes that same stat and
 * removes the entry. updateStatuses and decayEffects tick these entries each turn. The shared
 * BattleScene is read for its foes and written by the steal branches, which fill its loot arrays
 * and gold.
 */
package app.battle;

import RenroNex.GameUtils;
import battle.BattleHero;
import battle.Level;

public final class BattleEngine {
    /**
     * Scene whose foes decide whether anchor effects keep healing, and whose lootItems, lootEquip
     * and gold the steal branches overwrite.
     */
    private BattleScene listener;

    BattleEngine(BattleScene listener) {
        this.listener = listener;
    }

    /**
     * Ends the timed effect at index n: it resets the stat that its id set in applySkillEffect (id
     * 9 is deactivated instead) and then removes the entry. Ids with no case here, such as 8, are
     * only removed. Removal shifts later entries down by one, which is why updateStatuses steps
     * its index back after calling this.
     */
    private static void applyEffectType(Actor actor, int n) {
        switch (actor.getTargetId(n)) {
            case 2: {
                actor.setAnchorX(0);
                break;
            }
            case 3: {
                actor.setAnchorY(0);
                break;
            }
            case 4: {
                actor.setBonusYValue(0);
                break;
            }
            case 5: {
                actor.setBonusZValue(0);
                break;
            }
            case 6: {
                actor.setMinDamage(0);
                break;
            }
            case 7: {
                actor.setDefenseBonus(0);
                break;
            }
            case 9: {
                actor.deactivate();
                break;
            }
            case 10: {
                actor.setDefense(0);
                break;
            }
            case 11: {
                actor.setBonusXValue(0);
            }
        }
        actor.removeTargetAt(n);
    }
    /**
     * When the chance roll succeeds, adds a timed effect from targetInfo to the actor and sets the
     * matching stat, so applyEffectType can later undo it. A failed roll changes nothing.
     */
    private void applySkillEffect(Actor actor, Level targetInfo) {


        // Effect values 0 and 1 never add a timed effect. The chance is a percent, so a chance of
        // 30 succeeds when a roll in 0–99 is below 30.
        if (targetInfo.getEffect() != 1 && targetInfo.getEffect() != 0 && GameUtils.randomInt(100) < targetInfo.getChance()) {
            actor.addTarget(targetInfo.getEffect(), targetInfo.getTurns(), targetInfo.getPower());
            int n = targetInfo.getEffect();
            int power = targetInfo.getPower();
            switch (n) {
                case 2: {
                    // Effects 2 and 3 save the current getHpLevelValue as an anchor, and
                    // updateStatuses divides that anchor each turn to give back HP.
                    actor.setAnchorX(actor.getHpLevelValue());
                    // Only actors on layer 1 are cast to BattleHero, which records the effect id
                    // as their status.
                    if (actor.layer == 1){
                        ((BattleHero)actor).setStatusEffect(n);
                    }
                    break;
                }
                case 3: {
                    actor.setAnchorY(actor.getHpLevelValue());
                    if (actor.layer == 1) {
                        ((BattleHero)actor).setStatusEffect(n);
                    }
                    break;
                }
                case 4: {
                    // power is a percent of the base stat. For example, stamina 200 with power 15
                    // gives 30.
                    actor.setBonusYValue(actor.getStamina() * power / 100);
                    break;
                }
                case 5: {
                    actor.setBonusZValue(actor.getStamina() * power / 100);
                    break;
                }
                case 6: {
                    actor.setMinDamage(actor.getMana() * power / 100);
                    break;
                }
                case 7: {
                    actor.setDefenseBonus(actor.getMana() * power / 100);
                    break;
                }
                case 9: {
                    actor.activate();
                    if (actor.layer == 1) {
                        ((BattleHero)actor).setStatusEffect(n);
                    }
                    break;
                }
                case 10: {
                    // Effects 10 and 11 scale from getHpLevel instead, so hpLevel 80 with power 25
                    // gives 20.
                    actor.setDefense(actor.getHpLevel() * power / 100);
                    break;
                }
                case 11: {
                    actor.setBonusXValue(actor.getHpLevel() * power / 100);
                }
            }
        }
    }

    /**
     * Plain hit. The target's visible flag is cleared first and set again only when a percent roll
     * under the attacker's getShield doubles the attack. Damage is attack minus the target's total
     * height, at least 1: a combined Y of 40 doubled to 80 against height 30 deals 50, and against
     * height 90 it deals 1.
     */
    public static void resolveAttack(Actor attacker, Actor target) {
        target.setVisible(false);
        int attack = attacker.getCombinedY();
        if (GameUtils.randomInt(100) < attacker.getShield()) {
            attack <<= 1;
            target.setVisible(true);
        }
        int damage = attack - target.getTotalHeight();
        if (damage <= 0) {
            damage = 1;
        }
        // The hit lands only when the roll is above the target's getGuard; otherwise hpLevel and
        // layer are set to 0 and HP is untouched. onEvent(3) is raised in both cases.
        if (GameUtils.randomInt(100) > target.getGuard()) {
            target.addHp(-damage);
            target.setHpLevel(-damage);
            target.setLayer(-damage);
        } else {
            target.setHpLevel(0);
            target.setLayer(0);
        }
        target.onEvent(3);
    }

    /**
     * Per-turn tick of the attacker's timed effects. Entries whose getTargetType is at least 1 are
     * decremented, and effects 2 and 3 also heal by a share of their anchor. Entries below 1 are
     * ended through applyEffectType.
     */
    public final void updateStatuses(Actor attacker) {
        boolean alive = false;
        for (int i = 0; i < this.listener.foes.length; ++i) {
            if (this.listener.foes[i] != null && this.listener.foes[i].getCurrentHp() > 0) {
                alive = true;
            }
        }
        if (!alive) {
            // With no living foe both anchors are zeroed, so effects 2 and 3 heal 0 on this tick
            // and every later one.
            attacker.setAnchorX(0);
            attacker.setAnchorY(0);
        }
        for (int i = 0; i < attacker.getTargetCount(); ++i) {
            if (attacker.getTargetType(i) >= 1) {
                switch (attacker.getTargetId(i)) {
                    case 2: {
                        // Anchor 60 with a getTargetType of 4 heals 60 / 6 = 10; effect 3 divides
                        // by 1 plus that value instead, which gives 12.
                        int anchorVal = attacker.getAnchorX() / (2 + attacker.getTargetType(i));
                        attacker.setHpLevel(anchorVal);
                        attacker.addHp(anchorVal);
                        break;
                    }
                    case 3: {
                        int anchorVal = attacker.getAnchorY() / (1 + attacker.getTargetType(i));
                        attacker.setHpLevel(anchorVal);
                        attacker.addHp(anchorVal);
                    }
                }
                attacker.decrementTarget(i, -1);
                continue;
            }
            BattleEngine.applyEffectType(attacker, i);
            // The entry at i was removed and the next one moved into its place, so i steps back to
            // visit it.
            --i;
        }
    }

    /**
     * Applies the attacker's current Level to every non-null slot in target, and getSpeed picks
     * the action. Each slot's visible flag is cleared first. The steal branch casts the attacker
     * to BattleHero and each target to Fighter, so it needs those types.
     */
    public final void applySkill(Actor attacker, Actor[] target) {
        Level target2 = attacker.getAnimator();
        int n2 = target2.getSpeed();
        for (int n3 = 0; n3 < target.length; ++n3) {
            if (target[n3] == null) continue;
            target[n3].setVisible(false);
            switch (n2) {
                case 1: {
                    if (target[n3].getType() == 7) break;
                    // Heals by a percent of max HP and skips type 7 targets: max HP 500 with power
                    // 20 gives 100, which is passed to setFacing and added to HP.
                    int n4 = target[n3].getMaxHp() * target2.getPower() / 100;
                    target[n3].setFacing(n4);
                    target[n3].addHp(n4);
                    break;
                }
                case 2: {
                    // With effect 1 the target's defense bonus is set to chance percent of its
                    // mana just before damage is worked out, and it is reset to 0 right after.
                    if (target2.getEffect() == 1) {
                        target[n3].setDefenseBonus(target[n3].getMana() * target2.getChance() / 100);
                    } else if (target2.getEffect() == 8) {
                        int roll = GameUtils.randomInt(100);
                        // A steal is tried only when the hero has not stolen yet; a cast while the
                        // flag is set just clears it. On success the loot arrays are rebuilt to
                        // the length of the target array, so each index matches a target slot.
                        if (!((BattleHero)attacker).hasStolen()) {
                            if (roll < target2.getChance()) {
                                ((BattleHero)attacker).setStolen(true);
                                this.listener.lootItems = new int[target.length];
                                this.listener.lootEquip = new int[target.length];
                                this.listener.gold = 0;
                                for (int i = 0; i < target.length; ++i) {
                                    // Empty slots are skipped here too, as in the outer loop.
                                    if (target[i] == null) continue;
                                    // For each target the first roll that succeeds wins: an item
                                    // from getAttackBase, else equipment from getDefenseBase, else
                                    // getMaxLevel added to gold.
                                    if (GameUtils.randomInt(100) < ((Fighter)target[i]).getAttackBonus()) {
                                        this.listener.lootItems[i] = ((Fighter) target[i]).getAttackBase();
                                        continue;
                                    }
                                    if (GameUtils.randomInt(100) < ((Fighter)target[i]).getDefenseBonus()) {
                                        this.listener.lootEquip[i] = ((Fighter) target[i]).getDefenseBase();
                                        continue;
                                    }
                                    BattleScene battleScene = this.listener;
                                    battleScene.gold += ((Fighter) target[i]).getMaxLevel();
                                }
                            }
                        } else {
                            ((BattleHero)attacker).setStolen(false);
                        }
                    }
                    // Damage is rage plus a power-percent of width, minus the target's total HP
                    // stat, with a minimum of 1.
                    int n5 = attacker.getRage() + attacker.getTotalWidth() * target2.getPower() / 100 - target[n3].getTotalHp();

                    if (target2.getEffect() == 1) {
                        target[n3].setDefenseBonus(0);
                    }
                    // Rage 20, width 100, power 50 and total HP 40 give 20 + 50 - 40 = 30, and a
                    // result of 0 or less becomes 1.
                    if (n5 <= 0) {
                        n5 = 1;
                    }
                    // The negative damage goes to hpLevel and layer before HP is reduced and event
                    // 3 is raised. The status roll comes last, so it also runs on a target that
                    // this hit brought to 0.
                    target[n3].setHpLevel(-n5);
                    target[n3].setLayer(-n5);
                    target[n3].addHp(-n5);
                    target[n3].onEvent(3);
                    this.applySkillEffect(target[n3], target2);
                    break;
                }
                case 3: {
                    // HP and MP both rise by power percent of their maximums. Type 7 targets get
                    // event 0 first but are still restored.
                    if (target[n3].getType() == 7) {
                        target[n3].onEvent(0);
                    }
                    int n6 = target[n3].getMaxHp() * target2.getPower() / 100;
                    int n7 = target[n3].getMaxMp() * target2.getPower() / 100;
                    target[n3].addHp(n6);
                    target[n3].addMp(n7);
                    break;
                }
                case 4: {
                    this.applySkillEffect(target[n3], target2);
                    break;
                }
                case 5: {
                    // Effects are cleared on every target, but only targets that are not type 7
                    // are set back to full HP.
                    target[n3].clearTargets();
                    if (target[n3].getType() == 7) break;
                    target[n3].setCurrentHp(target[n3].getMaxHp());
                }
            }
        }
    }

    /**
     * Ticks only effect id 9: an entry above 1 is decremented, and otherwise applyEffectType
     * deactivates the actor and removes the entry.
     */
    public final void decayEffects(Actor actor) {
        for (int i = 0; i < actor.getTargetCount(); ++i) {
            if (actor.getTargetId(i) != 9) continue;
            if (actor.getTargetType(i) > 1) {
                actor.decrementTarget(i, -1);
                continue;
            }
            BattleEngine.applyEffectType(actor, i);
        }
    }

    /**
     * Single-target form of applySkill with the same cases plus case 7. The steal here has no
     * hasStolen check and fills one-slot loot arrays.
     */
    public final void applyBasicAttack(Actor attacker, Actor target) {
        target.setVisible(false);
        Level animator = attacker.getAnimator();
        switch (animator.getSpeed()) {
            case 7: {
                // Case 7 only sets the hero's enabled flag from a chance roll, and the target is
                // left unchanged apart from its visible flag.
                if (GameUtils.randomInt(100) < animator.getChance()) {
                    ((BattleHero)attacker).setEnabled(true);
                    break;
                }
                ((BattleHero)attacker).setEnabled(false);
                break;
            }
            case 1: {
                if (target.getType() == 7) break;
                int n2 = target.getMaxHp() * animator.getPower() / 100;
                target.setFacing(n2);
                target.addHp(n2);
                break;
            }
            case 2: {
                if (animator.getEffect() == 1) {
                    target.setDefenseBonus(target.getMana() * animator.getChance() / 100);
                } else if (animator.getEffect() == 8) {
                    if (GameUtils.randomInt(100) < animator.getChance()) {
                        Fighter fighter = (Fighter)target;
                        ((BattleHero)attacker).setStolen(true);
                        this.listener.lootItems = new int[1];
                        this.listener.lootEquip = new int[1];
                        this.listener.gold = 0;
                        if (GameUtils.randomInt(100) < fighter.getAttackBonus()) {
                            this.listener.lootItems[0] = fighter.getAttackBase();
                        } else if (GameUtils.randomInt(100) < fighter.getDefenseBonus()) {
                            this.listener.lootEquip[0] = fighter.getDefenseBase();
                        } else {
                            BattleScene battleScene = this.listener;
                            battleScene.gold += fighter.getMaxLevel();
                        }
                    } else {
                        ((BattleHero)attacker).setStolen(false);
                    }
                }
                int n3 = attacker.getRage() + attacker.getTotalWidth() * animator.getPower() / 100 - target.getTotalHp();

                if (animator.getEffect() == 1) {
                    target.setDefenseBonus(0);
                }
                if (n3 <= 0) {
                    n3 = 1;
                }
                target.setHpLevel(-n3);
                target.setLayer(-n3);
                target.addHp(-n3);
                target.onEvent(3);
                this.applySkillEffect(target, animator);
                break;
            }
            case 3: {
                if (target.getType() == 7) {
                    target.onEvent(0);
                }
                int n4 = target.getMaxHp() * animator.getPower() / 100;
                int n5 = target.getMaxMp() * animator.getPower() / 100;
                target.addHp(n4);
                target.addMp(n5);
                break;
            }
            case 4: {
                this.applySkillEffect(target, animator);
                break;
            }
            case 5: {
                target.clearTargets();
                if (target.getType() == 7) break;
                target.setCurrentHp(target.getMaxHp());
            }
        }
    }
}
