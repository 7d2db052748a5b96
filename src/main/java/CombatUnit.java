/**
 * Keeps a value in vars[2] that hits lower, moves through damage-tier states as it is hit, and
 * when the value runs out it spawns units, strikes nearby units and may drop summons and bullets.
 * initUnit copies stats[15] into vars[2] and vars[3]. onHit applies damage and picks odd state 1,
 * 3 or 5, which updateState hands to updateProgress to settle on even state 0, 2 or 4, or on state
 * 8. At zero, onHit switches to state 6 and spawns units from SpawnData. In state 6 updateState
 * runs spawnUnits, which damages overlapping units on the strike frame, rolls the drops and
 * finally sets flag 8192 so canAct returns false.
 */
public final class CombatUnit extends GameObject {

	/**
	 * Row n holds n for n from 0 to 6, so setAnimation needs stats[3] in that range.
	 */
	private static short[][] slotTable = new short[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}};

	public final void initUnit() {
		// vars[2] is the running value tested against zero after damage; vars[3] keeps the
		// starting value as the divisor for damage tiers.
		vars = new short[14];
		vars[2] = stats[15];
		vars[3] = stats[15];
		setState(stats[7]);
	}

	public final boolean updateState() {
		if (isDead()) {
			return false;
		}
		// States 1, 3 and 5 are the hit states set by onHit; 6 is the depleted state.
		switch (stats[3]) {
			case 3:
			case 5:
			case 1:
				updateProgress();
				break;
			case 6:
				spawnUnits();
				break;
		}
		return false;

	}

	public final void setAnimation() {
		super.hasFlag(slotTable[stats[3]][0]);
		return;
	}

	public final boolean onHit(GameObject obj, int damage) {
		byte slot;
		// States 6 and 8 ignore hits, so a depleted unit is not split a second time.
		if (stats[3] == 6 || stats[3] == 8) return false;
		// The attacker's power plus the extra damage is passed as a negative amount.
		applyDamage(-(obj.getPower() + damage));
		if (vars[2] <= 0) {
			setState((short) 6);
			short spawnGroup = stats[16];
			// stats[16] picks a group; each group row names a unit id, and each of that id's
			// unitTable rows becomes one spawned unit.
			short[][] group = SpawnData.groups[spawnGroup];

			for (int gi = 0; gi < group.length; gi++) {
				short unitId = group[gi][0];
				short[][] spawnEntries = SpawnData.unitTable[unitId];

				for (slot = 0; slot < spawnEntries.length; slot++) {
					short[] entry = spawnEntries[slot];
					short[] spawnState = new short[15];
					spawnState[2] = stats[2];
					spawnState[0] = 13;
					spawnState[5] = -1;
					spawnState[6] = entry[1];
					spawnState[7] = entry[2];
					// Spawn position is this unit's stats[8], stats[9] plus the entry's offsets
					// entry[9] and entry[10].
					spawnState[8] = (short) (stats[8] + entry[9]);
					spawnState[9] = (short) (stats[9] + entry[10]);
					GameObject spawned = GameCanvas.createUnit(spawnState, true);
					if (spawned == null) {
						// If creation fails, the remaining spawns are skipped but the hit still
						// counts.
						return true;
					}
					spawned.initUnit();
					spawned.addFlag(16);
					spawned.addFlag(8);
					// 按角度(0-359)换算成256分度求速度分量
					spawned.vars[21] = (short) ResourceUtil.cosScaled(entry[5], (entry[4] << 8) / 360);
					spawned.vars[22] = (short) ResourceUtil.sinScaled(entry[5], (entry[4] << 8) / 360);
					spawned.vars[22] = (short) -spawned.vars[22];
					spawned.vars[23] = entry[7];
					spawned.vars[24] = entry[8];
					spawned.vars[25] = stats[1];
					spawned.vars[26] = unitId;
					spawned.vars[27] = entry[6];
					spawned.vars[28] = entry[11];
				}
			}
			return true;
		}
		// Tier (vars[3] - vars[2]) * 3 / vars[3] is 0, 1 or 2 while vars[2] is between 1 and
		// vars[3], then doubled plus 1 gives state 1, 3 or 5; with 100 at start and 40 left, 60 *
		// 3 / 100 = 1, so state 3.
		int anim = 1 + ((vars[3] - vars[2]) * 3 / vars[3] << 1);
		setState((short) anim);
		return true;
	}

	public final void onIdle() {
	}

	public final void updateProgress() {
		int animOffset;
		// Once the hit animation is ready, it settles on the even state of the same tier, or 8
		// when depleted.
		if (isReady()) {
			if (vars[2] <= 0) {
				setState((short) 8);
			} else {
				animOffset = 0 + ((vars[3] - vars[2]) * 3 / vars[3] << 1);
				setState((short) animOffset);
			}
		}
	}

	public final void spawnUnits() {
		// On the strike frame the focus unit is checked first and takes 100, then each unit in
		// GameCanvas.units: a Tower gets state 13 plus strength and takes 200, a CombatUnit takes
		// 200; all face the blast.
		if (isStrikeFrame() && isOnScreen()) {
			CombatUnit target = this;
			short[] targetBounds = target.getBounds();
			if (GameCanvas.focusUnit != null && !GameCanvas.focusUnit.hasFlag(8192) && GameCanvas.focusUnit.canAct() && target.canTarget(GameCanvas.focusUnit) && ResourceUtil.overlaps(targetBounds, GameCanvas.focusUnit.getHitBox())) {
				GameCanvas.focusUnit.facing = directionTo(GameCanvas.focusUnit.stats[8], target.stats[8]);
				GameCanvas.focusUnit.setState((short) (23 + target.getStrength()));
				GameCanvas.focusUnit.onHit(target, 100);
			}
			for (int i = 0; i < GameCanvas.unitCount; i++) {
				GameObject unit = GameCanvas.findUnit(GameCanvas.units[i]);
				if (unit != null && !unit.hasFlag(8192) && unit.canAct() && target.canTarget(unit) && ResourceUtil.overlaps(targetBounds, unit.getHitBox())) {
					if (unit instanceof Tower) {
						unit.facing = directionTo(unit.stats[8], target.stats[8]);
						unit.setState((short) (13 + target.getStrength()));
						unit.onHit(target, 200);
					}
					if (unit instanceof CombatUnit) {
						unit.facing = directionTo(unit.stats[8], target.stats[8]);
						unit.onHit(target, 200);
					}
				}
			}
		}
		// Drops come once isReady() holds and vars[2] is depleted; each is gated by rollChance on
		// its own stats field.
		if (isReady() && vars[2] <= 0) {
			GameObject base;
			if (ResourceUtil.rollChance(stats[18]) && ((base = GameCanvas.findUnit(stats[17])) instanceof Summon)) {
				Summon log = (Summon) GameCanvas.cloneUnit(base, false);
				log.placeAt(stats[8], (short) (stats[9] + 3));
				EntityList.entities.addElement(log);
			}
			// A stats[19] of -1 turns off the typed summon; otherwise stats[19] indexes
			// UnitData.table for the clone's stats[7].
			if (ResourceUtil.rollChance(stats[20]) && stats[19] != -1) {
				base = GameCanvas.findUnit(Summon.summonType);
				if (base instanceof Summon) {
					Summon log = (Summon) GameCanvas.cloneUnit(base, false);
					if (log != null) {
						log.placeAt(stats[8], stats[9]);
						log.stats[7] = UnitData.table[stats[19]][0];
						log.vars[14] = 1;
						log.vars[15] = stats[19];
						EntityList.entities.addElement(log);
					}
				}
			}
			// stats[25] is the bullet count, all created after a single successful roll.
			if (ResourceUtil.rollChance(stats[26]) && stats[25] != 0) {
				for (int i = 0; i < stats[25]; i++) {
					base = GameCanvas.findUnit(Summon.bulletType);
					if (base instanceof Bullet) {
						Bullet b = (Bullet) GameCanvas.cloneUnit(base, false);
						if (b != null) {
							b.placeAt(stats[8], stats[9]);
							EntityList.entities.addElement(b);
						}
					}
				}
			}
		}
		if (isReady()) {
			// Flag 8192 makes canAct false and keeps this unit out of blast targeting; flags 16
			// and 8 are the ones onHit sets on spawned units.
			clearFlag(16);
			clearFlag(8);
			addFlag(8192);
		}
	}

	public final boolean canAct() {
		if (stats[3] == 6 || stats[3] == 8 || hasFlag(8192)) {
			return false;
		}
		return true;
	}

	public final byte[][] getFrames() {
		return null;
	}

	public final void setTarget(short targetId) {
		// stats[15] is the value initUnit copies into vars[2] and vars[3].
		stats[15] = targetId;
		setAnimation();
	}

	public final void saveSpawnIndex() {
		// stats[16] is the spawn group index that onHit reads.
		stats[16] = spawnSlot;
	}
}
