package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Stats, equipment slots and timed effects of one combatant. Rows are indexed 0..18 and columns
 * 0..4, with no range check. Column 3 is only rebuilt where a caller recomputes it.
 */
public final class Hero
{
    //0-level, each row holds base, bonus, percent, total, extra
    //the total (col 3) is (base + bonus) * percent / 100
    public int[][] statRows = new int[19][];
    //change of row 3 and row 5 by the last action
    public int hpDelta, mpDelta;
    //0-add mode 1-amount 2-turns left
    private int[][] effects = new int[19][3]; 
	public boolean fled;
    public short[] equippedIds = new short[5];
	public String name;
	public int baseId, heroClass, spriteId;
	public int level, experience;
    public int maxLevelSeen;
	public short[] knownIds, drops;
	public boolean enabled = true;
    public boolean dead;
	public boolean isEnemy;
	public int index, skillCursor;

    public BattleSprite sprite;

    private Hero(){}

    //init from heroclass template
    public Hero(int heroClass, boolean enemy){
        CharTemplate template = Resources.getCharTemplate(heroClass);
        baseId = template.stats[0];
        // For example, baseId 3 gives sprite 5003.
        spriteId = 5000 + baseId;
        isEnemy = enemy;
        level = template.stats[1];
        this.heroClass = heroClass;
        name = template.name;
        statRows = new int[19][];
        // Template layout: stats[0] is the base id, stats[1] the level, and stats[2..] hold one
        // value per row. For example, stats[2] = 7 gives row 0 = {7, 0, 100, 7, 0}. Rows without a
        // value stay null. A party member then takes its row 1 base from the class table entry for
        // its level, at the same index levelUpTo uses.
        for(int i = 2; i < template.stats.length; ++i)
            statRows[i-2] = new int[]{template.stats[i], 0, 100, template.stats[i], 0};
        //party member
        if(!enemy)
            setOrAddValue(1, 0, GameConfig.intTables[heroClass-1][(getValue(0, 0) - GameConfig.intTables[heroClass-1][0]) * 8 + 1], true);
        // Enemies keep exactly the template's ids. Others get 50 slots, where a zero-filled slot
        // means empty.
        if(template.knownIds != null)
        {
            //init hero spells
            knownIds = enemy ? new short[template.knownIds.length] : new short[50];
            for(int i = 0; i < template.knownIds.length; ++i)
                knownIds[i] = template.knownIds[i];
        }
        else
            knownIds = new short[50];
        // This is the template's own array, not a copy.
        drops = template.drops;
        sprite = new BattleSprite(this);
    }

    /**
     * Returns the first slot holding id, or -1. Unused slots hold 0, so id 0 finds the first free
     * slot.
     */
    public final int indexOfId(int id)
    {
        for(int i = 0; i < knownIds.length; ++i)
            if(knownIds[i] == id)
                return i;
        return -1;
    }

    //get the original value of a stat row
    public final int getValue(int stat, int col)
    {
        return statRows[stat][col];
    }

    //set or add to the original value of a stat row
    public final void setOrAddValue(int stat, int col, int amount, boolean set)
    {
        // Neither mode touches column 3. Callers that change columns 0-2 recompute the total
        // themselves.
        if (set)
            statRows[stat][col] = amount;
        else
            statRows[stat][col] += amount;
    }

    //apply changes of equiping item to the stat rows
    public final void applyEquipment(Item item)
    {
        // Kinds 2 and 3 clear dead and end every running effect before the item acts.
        if(item.type == 2 || item.type == 3)
        {
            dead = false;
            tickEffects(true);
        }
        //change current value of row 3 (capped by row 2)
        int dmg;
        // When values[2] is 1, values[3] is a flat amount. Otherwise it is a percent of the row 2
        // total, e.g. total 200 and 25 gives +50. hpDelta is the change after clamping, not
        // the requested amount.
        if(item.stats[3] != 0)
        {
            //add or percent
            if (item.stats[2] == 1)
                dmg = GameStorage.clamp(getValue(3, 0) + item.stats[3], getValue(2, 3));
            else
                dmg = GameStorage.clamp(getValue(3, 0) + getValue(2, 3) * item.stats[3] / 100, getValue(2, 3));
            //delta of new and old
            hpDelta = dmg - getValue(3, 0);
            setOrAddValue(3, 0, dmg, true);
        }
        else
            hpDelta = 0;
        //change current value of row 5 (capped by row 4)
        if(item.stats[5] != 0)
        {
            //add or percent
            if (item.stats[4] == 1)
                dmg = GameStorage.clamp(getValue(5, 0) + item.stats[5], getValue(4, 3));
            else
                dmg = GameStorage.clamp(getValue(5, 0) + getValue(4, 3) * item.stats[5] / 100, getValue(4, 3));
            //delta of new and old
            mpDelta = dmg - getValue(5, 0);
            setOrAddValue(5, 0, dmg, true);
        }
        else
            mpDelta = 0;

        //change all other stats
        for(int i = 6; i < item.stats.length; i += 2)
        {
            // From index 6, values holds (row, amount) pairs added to the row base. The total is
            // rebuilt right after because setOrAddValue leaves it stale. Then extra is copied in
            // groups of 4: effect row, mode, amount, turns.
            setOrAddValue(item.stats[i], 0, item.stats[i + 1], false);
            setOrAddValue(item.stats[i], 3, (getValue(item.stats[i], 0) + getValue(item.stats[i], 1)) * getValue(item.stats[i], 2) / 100, true);
        }
        //copy the effects of the item
        for (int i = 0; item.extra != null && i < item.extra.length; i += 4)
            for (int e = 0; e < 3; ++e)
                effects[item.extra[i]][e] = item.extra[i + e + 1];
        // This runs after the effects are copied, so a nonzero column 4 of row 10 holds the buffed
        // value including them. Once it becomes 0, it is no longer refreshed.
        if (getValue(10, 4) != 0)
            setOrAddValue(10, 4, getBuffedStat(10), true);
    }

    /**
     * Equips (on) or removes item in slot kind - 10, so only kinds 10..14 fit. The slot holds the
     * equipped item's id, 0 when empty: on adds the id, off subtracts it. Equipping first removes
     * the item whose id the slot holds.
     */
    public final void applyEffect(Item item, boolean on)
    {
        int mult = -1;
        if(on)
        {
            //item is the new one, remove the old one!
            if(equippedIds[item.type - 10] > 0)
                applyEffect(Resources.getItem(equippedIds[item.type - 10]), false);
            mult = 1;
        }
        item.usedCount += mult;
        equippedIds[item.type - 10] += mult * item.id;
        short[] changes = item.stats;

        //change values
        for(int i = 4; changes != null && i < changes.length; i += 3)
        {
            // From index 4, values holds (row, column, amount) triples. Removal applies the same
            // amounts negated, so equip then remove restores the columns. For example, (6, 1, 15)
            // adds 15 to the row 6 bonus before its total is rebuilt.
            setOrAddValue(changes[i], changes[i + 1], changes[i + 2] * mult, false);
            setOrAddValue(changes[i], 3, (getValue(changes[i], 0) + getValue(changes[i], 1)) * getValue(changes[i], 2) / 100, true);
        }
        //check hp and mp
        if(getValue(3, 0) > getValue(2, 3))
            setOrAddValue(3, 0, getValue(2, 3), true);
        if(getValue(5, 0) > getValue(4, 3))
            setOrAddValue(5, 0, getValue(4, 3), true);
    }

    /**
     * Lowers this hero's row 3 by attacker's row 6 against this hero's row 8, scaled by 12/10.
     * Example, bonus 1, attacker row 6 = 50, own row 8 = 20: -(30 * 12 / 10) = -36, then minus 5 +
     * nextRandom(5) for a party member. Without bonus 1, a party member scales the attacker's stat
     * by 12/10 first and an enemy doubles it.
     */
    public final void applyRankBonus(Hero attacker, int bonus)
    {
        int dmg;
        if (bonus == 1)
        {
            if (!isEnemy)
                dmg = -((attacker.getBuffedStat(6) - getBuffedStat(8)) * 12 / 10);
            else
                dmg = -((attacker.getBuffedStat(6) - getBuffedStat(8)) * 12 / 10);
        }
        else if (!isEnemy)
            dmg = -((attacker.getBuffedStat(6) * 12 / 10 - getBuffedStat(8)) * 12 / 10);
        else
            dmg = -(((attacker.getBuffedStat(6) << 1) - getBuffedStat(8)) * 12 / 10);
        // A defense above the attack drops the scaled part to 0, but the random part is still
        // subtracted.
        if (dmg > 0)
            dmg = 0;
        if (!isEnemy)
            dmg -= 5 + GameStorage.nextRandom(5);
        else
            dmg -= 10 + GameStorage.nextRandom(5);
        int base = dmg;
        // A row from 14 to 17 counts when the attacker has column 4 set on it. The scale comes from
        // this hero's own total for that row, e.g. base -40 and total 50 adds -20.
        for (int i = 14; i <= 17; ++i)
            if (attacker.getValue(i, 4) != 0)
                dmg += base * getValue(i, 3) / 100;
        int hp = GameStorage.clamp(dmg + getValue(3, 0), getValue(2, 3));
        hpDelta = hp - getValue(3, 0);
        setOrAddValue(3, 0, hp, true);
        mpDelta = 0;
    }

    //apply the item used by user on this hero
    public final void applyEquipmentDelta(Hero user, Item item)
    {
        int dmg;
        if(item.stats[5] != 0)
        {
            // Same side adds values[5], flat when values[4] is 1, otherwise as a percent of the
            // row 2 total. Opposite sides subtract it.
            if (user.isEnemy == isEnemy)
            {
                //same side
                dmg = item.stats[4] == 1 ? item.stats[5] : (getValue(2, 3) * item.stats[5] / 100);
                // Kinds where (kind - 20) % 4 is 2 or 3, such as 22, 23, 26, 27, also clear dead.
                if (((item.type - 20) % 4) > 1)
                    dead = false;
            }
            else if(item.stats[4] == 1)
            {
                dmg = -item.stats[5];
            }
            else
            {
                //pre calculate damage
                int attack = isEnemy ? user.getBuffedStat(7) : user.getBuffedStat(6);
                int defense = isEnemy ? getBuffedStat(9) : getBuffedStat(8);
                // The user's stat (7 against an enemy, 6 otherwise) times values[5] percent, minus
                // this hero's stat (9 or 8), scaled by 12/10. Example: attack 80, values[5] 150,
                // defense 40 gives -((120 - 40) * 12 / 10) = -96.
                dmg = -(((attack * item.stats[5] / 100) - defense) * 12 / 10);
                //at least 1 damage
                if (dmg > -1)
                    dmg = -1;
                dmg += isEnemy ? (-10 - GameStorage.nextRandom(5)) : (-5 - GameStorage.nextRandom(5));
                // values[3] names a row whose total raises the damage by that percent, e.g. -50
                // with total 20 gives -60.
                if (item.stats[3] != 0)
                    dmg += dmg * getValue(item.stats[3], 3) / 100;
            }
            dmg = GameStorage.clamp(dmg + getValue(3, 0), getValue(2, 3));
            hpDelta = dmg - getValue(3, 0);
            setOrAddValue(3, 0, dmg, true);
        }
        else
            hpDelta = 0;
        if(item.stats[7] != 0)
        {
            int amount = item.stats[7];
            // Opposite sides reverse the row 5 change.
            if (user.isEnemy != isEnemy)
                amount = -amount;
            dmg = item.stats[6] == 1 ? GameStorage.clamp(getValue(5, 0) + amount, getValue(4, 3)) : GameStorage.clamp(getValue(5, 0) + getValue(4, 3) * amount / 100, getValue(4, 3));
            //delta of new and old
            mpDelta = dmg - getValue(5, 0);
            setOrAddValue(5, 0, dmg, true);
        }
        else
            mpDelta = 0;
        //copy the effects of the item
        for (int i = 0; item.extra != null && i < item.extra.length; i += 5)
            for (int e = 0; e < 3; ++e)
                //effect 15 may be resisted through row 17
                if (item.extra[i] == 15)
                {
                    // Here extra comes in groups of 5: row, mode, amount, turns, chance. Effect 15
                    // lands with the chance reduced by the row 17 total as a percent, e.g. 60 and
                    // 25 gives 45. The roll is made separately for each of the three columns.
                    if (GameStorage.nextRandom(100) < item.extra[i + 4] * (100 - getValue(17, 3)) / 100)
                    {
                        effects[item.extra[i]][e] = item.extra[i + e + 1];
                        sprite.resetEffectTimer(item.extra[i]);
                    }
                }
                else
                {
                    effects[item.extra[i]][e] = item.extra[i + e + 1];
                    sprite.resetEffectTimer(item.extra[i]);
                }
        // This is refreshed after the effects above, as in applyEquipment.
        if (getValue(10, 4) != 0)
            setOrAddValue(10, 4, getBuffedStat(10), true);
    }

    /**
     * Reads rows, knownIds, equippedIds and dead in the order writeState writes them. Effects,
     * level and the other fields are not in the record. Any failure becomes a RuntimeException
     * without a cause.
     */
    public final void readState(DataInputStream in)
    {
        try
        {
            // statRows must already have 19 slots, and each read array replaces a whole row.
            for (int i = 0; i < statRows.length; ++i)
                statRows[i] = GameStorage.readInts(in);
            knownIds = GameStorage.readShorts(in);
            equippedIds = GameStorage.readShorts(in);
            dead = in.readBoolean();
        }
        catch (Exception e)
        {
            throw new RuntimeException();
        }
    }

    /**
     * The order must match readState exactly.
     */
    public final void writeState(DataOutputStream out)
    {
        try
        {
            for (int i = 0; i < statRows.length; ++i)
                GameStorage.writeIntArray(out, statRows[i]);
            GameStorage.writeShortArray(out, knownIds);
            GameStorage.writeShortArray(out, equippedIds);
            out.writeBoolean(dead);
        }
        catch (Exception e)
        {
            throw new RuntimeException();
        }
    }

    //compute the status effects that last for multiple turns
    public final void tickEffects(boolean clearAll)
    {
        // With clearAll, every effect loses its remaining turns and its timer is reset.
        // Otherwise each running effect loses one turn. Mode and amount stay, but only turns
        // decide whether an effect applies.
        for(int i = 0; i < effects.length; ++i)
        {
            if(clearAll)
            {
                effects[i][2] = 0;
                sprite.resetEffectTimer(i);
            }
            else if(effects[i][2] > 0)
            {
                --effects[i][2];
                sprite.faceLeft = false;
            }
        }
    }

    //raise the level up to level, adding the ids that become learnable to levelIds
    public final boolean levelUpTo(int level, Vector levelIds)
    {
        // Row 0 base holds the level. A lower target returns false. The same level returns true
        // with nothing changed.
        int curLevel = getValue(0, 0);
        if (level < curLevel)
        {
            return false;
        }
        else
        {
            final int levelDelta = level - curLevel;
            for(int i = 0; i < levelDelta; ++i)
            {
                ++curLevel;
                //compute what index holds the new level data
                int tableIndex = (curLevel - GameConfig.intTables[heroClass-1][0]) * 8 + 1;
                setOrAddValue(0, 0, curLevel, true);
                // This must run before row 1 base is replaced: it keeps the part of column 4 above
                // the old base, e.g. 130 over 100 leaves 30. A zero row 1 base throws
                // ArithmeticException.
                setOrAddValue(1, 4, getValue(1, 4) % getValue(1, 0), true);
                setOrAddValue(1, 0, GameConfig.intTables[heroClass-1][tableIndex], true);
                // Entry 0 sets row 1. Entries 1..7 add to the bases of rows 2, 4, 6, 7, 8, 12, 10
                // in that order.
                setOrAddValue(2, 0, GameConfig.intTables[heroClass-1][tableIndex + 1], false);
                setOrAddValue(4, 0, GameConfig.intTables[heroClass-1][tableIndex + 2], false);
                setOrAddValue(6, 0, GameConfig.intTables[heroClass-1][tableIndex + 3], false);
                setOrAddValue(7, 0, GameConfig.intTables[heroClass-1][tableIndex + 4], false);
                setOrAddValue(8, 0, GameConfig.intTables[heroClass-1][tableIndex + 5], false);
                setOrAddValue(12, 0, GameConfig.intTables[heroClass-1][tableIndex + 6], false);
                setOrAddValue(10, 0, GameConfig.intTables[heroClass-1][tableIndex + 7], false);
                //set max stats
                for(int statRow = 2; statRow < statRows.length; ++statRow)
                    statRows[statRow][3] = (statRows[statRow][0] + statRows[statRow][1]) * statRows[statRow][2] / 100;
                //gain full health
                setOrAddValue(3, 0, getValue(2, 3), true);
                setOrAddValue(5, 0, getValue(4, 3), true);
                dead = false;
                //load new learnable spells
                short[] learnables = GameConfig.shortTables[heroClass];
                // shortTables[heroClass] (not heroClass - 1) holds (level, item id) pairs. Ids for
                // exactly this level are always offered. Earlier ones are offered only when not
                // yet in knownIds. None is offered twice.
                int reachedLevel = getValue(0, 0);
                for(int i1 = 0; i1 < learnables.length; i1 += 2)
                {
                    if (learnables[i1] <= reachedLevel)
                    {
                        Item item = Resources.getItem(learnables[i1 + 1]);
                        if ((learnables[i1] == reachedLevel || learnables[i1] < reachedLevel && indexOfId(item.id) == -1) && !levelIds.contains(new Integer(item.id)))
                            levelIds.addElement(new Integer(item.id));
                    }
                }
            }
            return true;
        }
    }

    //return the value of stat with effects added
    public final int getBuffedStat(int stat)
    {
        // An effect with turns left adjusts column 3: mode 1 adds the amount, otherwise it applies
        // a percent. For example, total 80 with -25 gives 60; mode 1 with 10 gives 90.
        int currentStat = statRows[stat][3]; //original
        if (effects[stat][2] > 0)
        {
            if (effects[stat][0] == 1)
                currentStat += effects[stat][1];
            else
                currentStat = (currentStat * (100 + effects[stat][1])) / 100;
        }
        return currentStat;
    }

    public final void applyHpLossEffect(int healPercent)
    {
        // Effect 14 subtracts its amount from the row 3 current value: flat in mode 1, otherwise a
        // percent of the current value, e.g. 120 with 10 gives -12. Its remaining turns are not
        // checked here.
        int delta = effects[14][0] == 1 ? -effects[14][1] : -(getValue(3, 0) * effects[14][1] / 100);
        final int hp = GameStorage.clamp(getValue(3, 0) + delta, getValue(2, 3));
        hpDelta = hp - getValue(3, 0);
        setOrAddValue(3, 0, hp, true);
        sprite.faceLeft = true;
        sprite.setState(5);
    }

    //return true if the hero is effected by the effect
    public final boolean hasEffect(int effect)
    {
        // Only the turn count decides; mode and amount are ignored.
        return effects[effect][2] > 0;
    }
}
