/*
 * Runs the in-game pause menu as a stack of thirteen lists held by a ListMenu, where a level's
 * state number also indexes the list it shows. update reads the state and cursor at the current
 * depth and, on a selection, fills the list about to be entered, applies items, skills and
 * equipment to party heroes, saves or loads, or sets the volume. draw hands painting to the stack
 * with this screen passed in, and the overridden hooks read the state at a given depth to choose
 * what to paint. itemList and skillList are filled when the screen is shown and emptied when it is
 * hidden, and row cursors index into them or into the party, so onVisibilityChanged(true) has to
 * run before update and the paint hooks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Screen {
    // ── Fields ─────────────────────────────────────────────
    private int scrollCount;
    private int scrollHold;
    /**
     * Mission list text, rebuilt each time the mission row is chosen and set to null when the
     * screen hides; entries are joined with '|'.
     */
    private String missionText;
    /**
     * Party index of the hero on the attribute page (state 7). Left and right wrap it, and it is
     * clamped to the party size when the screen is shown.
     */
    private int detailIndex;
    /**
     * Party index of the hero on the equipment pages (states 1 and 4); paintDetail and the equip
     * handler both read it.
     */
    private int heroIndex;
    /**
     * Selected item tab, an index into tabTypes; left and right wrap it through 0 to 3.
     */
    private int tabIndex;
    /**
     * Party index shared by the active and passive skill pages, and also the caster whose cost is
     * paid in state 5.
     */
    private int skillHeroIndex;
    /**
     * Frame counter for animations. It advances once per idle update and is reset to 0 on every
     * visibility change; the chevrons use tick / 3 % 3 and draw shifts the view by tick % 52.
     */
    private int tick;
    /**
     * Mission text offset, zero or negative, kept between visible - totalLines and 0 by the state
     * 8 painter.
     */
    private int scrollOffset;
    private int scrollDir;

    /**
     * Built in the constructor from lists and navTable; every handler and paint hook reads the
     * state and cursor of a depth through it.
     */
    private ListMenu stack = null;

    /**
     * Tile per main-menu row. The row under the cursor uses the same index plus the array length,
     * so row 2 highlighted draws tile 11 instead of tile 2.
     */
    private byte[] menuIcons = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Read at even positions only (attrKeys[i << 1]), which gives the six stat keys 2, 4, 6, 7, 8
     * and 10; pairCount is length / 2 = 6.
     */
    private int[] attrKeys = {2, 0, 4, 1, 6, 2, 7, 3, 8, 4, 10, 5};
    /**
     * Item types shown by each of the four tabs of state 2. Tab 1 holds the types 10 to 14, which
     * fillCategoryList marks as equip-only.
     */
    private short[][] tabTypes = {{0, 1, 2, 3}, {10, 11, 12, 13, 14}, {6}, {30}};
    /**
     * One item type per equipment slot, indexed by selectedSlot; fillEquipList builds only as many
     * slots as categoryNames has.
     */
    private short[][] slotTypes = {{10}, {11}, {12}, {13}, {14}};
    /**
     * Skill types listed on the active skill page (state 3). fillSkillList marks types above 23 as
     * unusable, so 24 and 25 are listed but cannot be cast.
     */
    private byte[] activeSkillTypes = {20, 21, 22, 23, 24, 25};
    /**
     * Type listed on the passive page (state 11); it is above 23, so its rows are always marked
     * -2.
     */
    private byte[] passiveSkillTypes = {26};
    /**
     * Width and height handed to every drawStatBar call on this screen.
     */
    private byte barWidth = 50;
    private byte barHeight = 4;
    /**
     * Shared placeholder row for an empty equipment slot. fillEquipList reuses this one instance
     * for every empty slot, and overrideItemDraw tells it apart from real rows by comparing
     * titles.
     */
    private final MenuSlot emptyEntry = new MenuSlot(Resources.getText(Resources.textNone), Resources.getText(Resources.textNone), -1);
    /**
     * Equipment slot picked in state 1; state 4 unequips the item in this slot or compares
     * candidates against it.
     */
    private int selectedSlot = 0;
    /**
     * Scratch tables indexed by stat key (19 entries) that the state 4 painter refills every
     * frame: baseStats from the equipped item, equipStats from the highlighted candidate.
     */
    private int[] baseStats = new int[19];
    private int[] equipStats = new int[19];
    /**
     * Save slot number chosen in state 9, one-based: picking the second row stores 2.
     */
    private int saveSlot = 0;
    /**
     * Inventory as collected by Resources. MenuSlot.cursor values point into it by position, so a
     * used-up item is replaced with null rather than removed, which keeps the later positions
     * valid.
     */
    private Vector itemList = new Vector();
    /**
     * Skill data appended by reloadItems for every hero and cleared only when the screen hides;
     * skill row cursors index it.
     */
    private Vector skillList = new Vector();
    /**
     * Per party position result of buildTargetList: -1 no hero, 0 listed or not checked, 1 level
     * too low, 2 already learned, 3 can learn.
     */
    private byte[] slotStatus = new byte[3];
    /**
     * Labels of the equipment slots; the length sets how many rows fillEquipList builds and which
     * label overrideItemDraw shows per row.
     */
    private String[] categoryNames = {"(武器)", "(衣物)", "(首饰)"};
    /**
     * Main menu labels. Their order matches both the per-row numbers given to buildMenu below and
     * the cursorPos cases of state 0.
     */
    private String[] menuNames = {"任务", "属性", "装备", "招式", "心法", "道具", "系统", "音量", "退出"};
    /**
     * Top row of the slot item list (state 4); choosing it, at cursor 0, unequips the current
     * item.
     */
    private MenuSlot headerEntry = new MenuSlot(Resources.getText(Resources.textHeader), Resources.getText(Resources.textNone), -1);
    /**
     * One row vector per state number, so lists[5] is the target list of state 5 and lists[9] the
     * save slots of state 9.
     */
    private Vector[] lists = new Vector[13];

    // ── Constructor ────────────────────────────────────────
    public InventoryScreen(GameEngine game) {
        super(game);
        headerEntry.slotValues[0] = Resources.defaultHeader;
        headerEntry.slotValues[1] = 0;
        for (int i = 0; i < 13; i++) {
            lists[i] = new Vector();
        }
        // Rows for the equipment list: with a lineHeight of 16, (130 - 32) / 16 = 6, which the cap
        // reduces to 3.
        int rows = (130 - 2 * DeviceConfig.lineHeight) / DeviceConfig.lineHeight;
        if (rows > 3) {
            rows = 3;
        }
        // One layout row per state, in the same order as lists; the rows are passed unchanged to
        // ListMenu.
        int[][] navTable = new int[13][];
        navTable[0] = new int[]{33, menuNames.length, 0, 1, 1, DeviceConfig.contentWidth - 37, 4, 16};
        navTable[1] = new int[]{152, rows, 2, 1, 0, -1, -1, 13};
        navTable[2] = new int[]{152, (142 - (DeviceConfig.lineHeight << 1)) / DeviceConfig.lineHeight, 2, 1, 0, -1, -1, 15};
        navTable[3] = new int[]{152, (130 - (DeviceConfig.lineHeight << 1)) / DeviceConfig.lineHeight, 2, 1, 0, -1, -1, 13};
        navTable[4] = new int[]{152, (130 - (DeviceConfig.lineHeight << 1)) / DeviceConfig.lineHeight, 2, 0, 0, -1, -1, 15};
        navTable[5] = new int[]{119, 3, 0, 0, 0, -1, -1, 21};
        navTable[6] = new int[]{48, 2, 0, 0, 1, -1, -1, 21};
        navTable[7] = new int[]{48, 1, 0, 0, 1, -1, -1, 0};
        navTable[8] = new int[]{0, 1, 0, 0, 0, -1, -1, 0};
        navTable[9] = new int[]{104, 3, 0, 1, 0, -1, -1, 53};
        navTable[10] = new int[]{48, 3, 0, 1, 1, -1, -1, 21};
        navTable[11] = new int[]{152, (130 - (DeviceConfig.lineHeight << 1)) / DeviceConfig.lineHeight, 2, 1, 0, -1, -1, 13};
        navTable[12] = new int[]{48, 2, 0, 0, 1, -1, -1, 21};
        // The last array gives each main row a number that matches the state update handles after
        // it: row 2 (equipment) has 1, row 5 (items) has 2, and row 8 (exit) has 6, the confirm
        // list.
        GameStorage.buildMenu(lists[0], menuNames, null, new int[]{8, 7, 1, 3, 11, 2, 12, 10, 6});
        GameStorage.buildMenu(lists[6], new String[]{"确定", "取消"}, null, null);
        GameStorage.buildMenu(lists[7], new String[]{Resources.getText(Resources.textNone)}, null, new int[]{-1});
        // Each save slot row carries 6, the confirm list; the save and load rows built below both
        // carry 9, the slot list.
        GameStorage.buildMenu(lists[9], new String[]{"存档一", "存档二", "存档三"}, null, new int[]{6, 6, 6});
        GameStorage.buildMenu(lists[10], new String[]{"关闭", "较小", "较大"}, null, null);
        GameStorage.buildMenu(lists[12], new String[]{"存档", "读档"}, null, new int[]{9, 9});
        stack = new ListMenu(lists, navTable);
        stack.borderWidth = 2;
        // The screen starts hidden; onVisibilityChanged loads its data when it is shown.
        super.visible = false;
    }

    // ── Private Helpers ────────────────────────────────────
    private byte buildTargetList(int filterMode, Item item, boolean needsConfirm) {
        Vector targetList = lists[5];
        targetList.removeAllElements();
        int result = 0;
        // Positions without a hero stay -1 so the all-learned check below ignores them.
        for (int i = 0; i < slotStatus.length; i++) {
            slotStatus[i] = -1;
        }
        for (int i = 0; i < owner.players.size(); i++) {
            Hero player = (Hero) owner.players.elementAt(i);
            slotStatus[i] = 0;
            // Mode 3 never matches this test, so it always falls through to the branch below.
            if (filterMode == 0 || (filterMode == 1 && !player.dead) || (filterMode == 2 && player.dead)) {
                MenuSlot target = new MenuSlot(player.name, null, -1);
                target.cursor = i;
                // A target row's level 6 matches the confirm list (state 6). Skill targets get -1
                // and are handled directly in state 5.
                target.level = (byte) (needsConfirm ? 6 : -1);
                targetList.addElement(target);
            } else if (filterMode == 3) {
                // In mode 3, stats[1] is a class requirement (0 means any class), stats[3] the id
                // the hero must not already know, and stats[2] the minimum for getValue(0, 0). A
                // hero of another class keeps status 0 and is not listed.
                short[] stats = item.stats;
                if (stats[1] == 0 || stats[1] == player.heroClass) {
                    if (player.indexOfId(stats[3]) != -1) {
                        slotStatus[i] = 2;
                    } else if (player.getValue(0, 0) >= stats[2]) {
                        MenuSlot target = new MenuSlot(player.name, null, -1);
                        target.cursor = i;
                        target.level = 6;
                        targetList.addElement(target);
                        slotStatus[i] = 3;
                    } else {
                        slotStatus[i] = 1;
                    }
                }
            }
        }
        // 1: someone can learn, 4: level too low, 2: all have learned, 3: nobody can learn
        if (filterMode == 3) {
            if (hasSlotStatus(3)) {
                result = 1;
            } else if (hasSlotStatus(1)) {
                result = 4;
            } else {
                boolean allLearned = true;
                for (int j = 0; j < slotStatus.length; j++) {
                    if (slotStatus[j] != 2 && slotStatus[j] != -1) {
                        allLearned = false;
                        break;
                    }
                }
                result = allLearned ? 2 : 3;
            }
        }
        return (byte) result;
    }

    /**
     * Rebuilds lists[1] with one row per equipment slot of the given hero. A filled slot is looked
     * up in itemList by id, and its row gets the item's icon, a color picked by stats[2], and the
     * item's position as cursor; an empty slot gets emptyEntry. Every row gets level 4, the slot
     * item list, as its next step.
     */
    private void fillEquipList(Hero hero) {
        Vector equipList = lists[1];
        equipList.removeAllElements();
        for (int i = 0; i < categoryNames.length; i++) {
            MenuSlot entry = emptyEntry;
            if (hero.equippedIds[i] > 0) {
                short itemId = hero.equippedIds[i];
                int index = -1;
                // The equipped item has to be present in itemList, since the position found here
                // is read straight back at the next step.
                for (int j = 0; j < itemList.size(); j++) {
                    Item item = (Item) itemList.elementAt(j);
                    if (item != null && item.id == itemId) {
                        index = j;
                        break;
                    }
                }
                Item item = (Item) itemList.elementAt(index);
                entry = new MenuSlot(item.name, item.description, 4);
                entry.slotValues[0] = Resources.spriteIcon;
                entry.slotValues[1] = item.stats[0];
                entry.slotValues[4] = RenderUtil.panelColors[item.stats[2]];
                entry.cursor = index;
            }
            entry.level = 4;
            equipList.addElement(entry);
        }
    }

    /**
     * Builds lists[4], the candidates for one slot: items of that slot's type, minus those whose
     * stats[1] is nonzero and differs from hero.level, or which are all in use. Removing at i and
     * then decrementing i rechecks the element that moved into that position.
     */
    private void fillSlotItems(Hero hero, int slotFilter) {
        Vector slotList = lists[4];
        fillItemsByType(slotTypes[slotFilter], slotList);
        for (int i = 0; i < slotList.size(); i++) {
            MenuSlot entry = (MenuSlot) slotList.elementAt(i);
            Item item = (Item) itemList.elementAt(entry.cursor);
            short requiredLevel = item.stats[1];
            if ((requiredLevel != 0 && requiredLevel != hero.level) || item.count == item.usedCount) {
                slotList.removeElementAt(i--);
            } else {
                entry.slotValues[4] = RenderUtil.panelColors[item.stats[2]];
            }
        }
        // Inserted after filtering so the header always sits at position 0, which state 4 treats
        // as the unequip choice.
        slotList.insertElementAt(headerEntry, 0);
    }

    /**
     * Fills targetList with the hero's known skills through GameStorage.filterByIds, then drops
     * rows whose type is not in validTypes; row cursors index skillList. Level -1 marks a skill
     * whose cost stats[2] exceeds getValue(5, 0), the value state 5 deducts from. Level -2 is set
     * afterwards, so it wins, for a dead hero or a type above 23. Example: a type 22 skill costing
     * 30 with 20 left is -1; the same skill for a dead hero is -2.
     */
    private void fillSkillList(Hero hero, Vector targetList, byte[] validTypes) {
        GameStorage.filterByIds(hero.knownIds, skillList, targetList, 5);
        for (int i = 0; i < targetList.size(); i++) {
            MenuSlot entry = (MenuSlot) targetList.elementAt(i);
            Item item = (Item) skillList.elementAt(entry.cursor);
            boolean typeMatch = false;
            for (int j = 0; j < validTypes.length; j++) {
                if (validTypes[j] == item.type) {
                    typeMatch = true;
                    if (item.stats[2] > hero.getValue(5, 0)) {
                        entry.level = -1;
                    }
                    if (hero.dead || item.type > 23) {
                        entry.level = -2;
                    }
                    break;
                }
            }
            if (!typeMatch) {
                targetList.removeElementAt(i--);
            }
        }
    }

    /**
     * Clears targetList and adds a row for each live item whose type appears in typeList. Null
     * positions (used up), nameless items and items with nothing left are skipped. Each row keeps
     * the item's itemList position as cursor and shows count - usedCount, so 5 owned with 2 in use
     * shows 3.
     */
    private void fillItemsByType(short[] typeList, Vector targetList) {
        targetList.removeAllElements();
        for (int i = 0; i < itemList.size(); i++) {
            Item item = (Item) itemList.elementAt(i);
            if (item == null || item.name == null || item.count == item.usedCount) {
                continue;
            }
            for (int j = 0; j < typeList.length; j++) {
                if (item.type == typeList[j]) {
                    MenuSlot entry = new MenuSlot(item.name, item.description, -1);
                    entry.cursor = i;
                    entry.slotValues[0] = Resources.spriteIcon;
                    entry.slotValues[1] = item.stats[0];
                    entry.slotValues[2] = item.count - item.usedCount;
                    targetList.addElement(entry);
                    break;
                }
            }
        }
    }

    /**
     * Re-collects the whole inventory into itemList, then gathers each hero's known skills into
     * skillList. skillList is not cleared here; hiding the screen clears it.
     */
    private void reloadItems() {
        itemList.removeAllElements();
        Resources.collectItems(null, itemList);
        for (int i = 0; i < owner.players.size(); i++) {
            Hero hero = (Hero) owner.players.elementAt(i);
            Resources.collectSkills(hero.knownIds, skillList, new short[0]);
        }
    }

    /**
     * Rebuilds lists[2] for one tab and sets each row's level: type 6 and types up to 4 get 5 (on
     * to the target list), other types get -1, and types 10 to 14 are then overridden to -2 and
     * colored by stats[2]. State 2 answers a -2 row with a message to equip it from the equipment
     * page.
     */
    private void fillCategoryList(int tabFilter) {
        Vector categoryList = lists[2];
        fillItemsByType(tabTypes[tabFilter], categoryList);
        for (int i = 0; i < categoryList.size(); i++) {
            MenuSlot entry = (MenuSlot) categoryList.elementAt(i);
            Item item = (Item) itemList.elementAt(entry.cursor);
            if (item.count == item.usedCount) {
                categoryList.removeElementAt(i--);
            } else {
                if (item.type > 4 && item.type != 6) {
                    entry.level = -1;
                } else {
                    entry.level = 5;
                }
                if (item.type >= 10 && item.type <= 14) {
                    entry.level = -2;
                }
                if (item.type >= 10 && item.type <= 14) {
                    entry.slotValues[4] = RenderUtil.panelColors[item.stats[2]];
                }
            }
        }
    }

    /**
     * Paints the hero card that states 1 and 4 share, for heroIndex: portrait, six attribute icons
     * with values in two columns, a rule under the list and two chevrons. Icons sit at x 80 for
     * even i and x 124 for odd i, and rowY grows by 20 after each odd i, so i = 2 lands at (80,
     * 27).
     */
    private void paintDetail(Graphics g) {
        stack.setScrollTop(74);
        RenderUtil.drawPanel(g, 0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight, 3);
        RenderUtil.fillBox(g, 76, 7, 91, 63, 15129228);
        RenderUtil.fillBox(g, 8, 76, DeviceConfig.contentWidth - 17, DeviceConfig.contentHeight - 76 - 8, 15129228);
        Hero hero = (Hero) owner.players.elementAt(heroIndex);
        Resources.getTileSheet(3000 + hero.heroClass + 20).drawTile(g, 13, 16);
        TileSheet iconSprite = Resources.getTileSheet(Resources.spriteAttrIcons);
        TileSheet numSprite = Resources.getTileSheet(Resources.spriteStatNumbers);
        int rowY = 7;
        int pairCount = attrKeys.length / 2;
        for (int i = 0; i < pairCount; i++) {
            int col = (i % 2 == 0) ? 80 : 124;
            iconSprite.drawTileIndexed(g, i, col, rowY);
            RenderUtil.drawNumber(hero.getValue(attrKeys[(i << 1)], 3), 0, numSprite, g, col + 18, rowY + 5);
            if (i % 2 == 1) {
                rowY += 20;
            }
        }
        g.setColor(0x897A32);
        g.drawLine(7, stack.bottom + 2, DeviceConfig.contentWidth - 10, stack.bottom + 2);
        g.drawLine(7, stack.bottom + 3, DeviceConfig.contentWidth - 10, stack.bottom + 3);
        RenderUtil.drawFrame(g, 0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight, 0);
        TileSheet chevron = Resources.getTileSheet(Resources.spriteMarker);
        // tick / 3 % 3 steps through 0, 1, 2 every three ticks; the left chevron moves left and
        // the right one moves right, so frame 2 draws them at x 4 and 68.
        int arrowFrame = tick / 3 % 3;
        chevron.drawTileIndexed(g, 0, 6 - arrowFrame, 35);
        chevron.drawTileIndexed(g, 1, 66 + arrowFrame, 35);
    }

    /**
     * Updates the three save rows: a slot with play time above zero shows its time label and sets
     * slotValues[3] to 10. Rows of slots without play time are left as they were.
     */
    private void refreshSaveSlots() {
        for (int i = 0; i < 3; i++) {
            MenuSlot item = (MenuSlot) lists[9].elementAt(i);
            if (GameStorage.getPlayTime(i + 1) > 0L) {
                item.description = GameStorage.getTimeLabel(i + 1);
                item.slotValues[3] = 10;
            }
        }
    }

    /**
     * True if any party position in slotStatus holds the given code.
     */
    private boolean hasSlotStatus(int status) {
        for (int i = 0; i < slotStatus.length; i++) {
            if (slotStatus[i] == status) return true;
        }
        return false;
    }

    // ── Screen Lifecycle ───────────────────────────────────
    @Override
    public final void update() {
        // Nothing is handled, and tick does not advance, while the owner is busy.
        if (!owner.isIdle()) return;

        // Action 2 is the selection every state reacts to; 3 is tested only at the root and in
        // state 4. Field 0 of getState is a level's state number and field 1 its cursor row.
        int action = stack.handleInput();
        int currentDepth = stack.depth;
        int state = stack.getState(currentDepth, (byte) 0);
        int cursorPos = stack.getState(currentDepth, (byte) 1);
        MenuSlot selected = stack.getSelectedItem(stack.depth);
        boolean handledDpad = false;

        // Handlers fill the next list while the current depth is still on top, which is why
        // wholeGroup is written at depth + 1.
        switch (state) {
            case 0:
                if (action == 2) {
                    switch (cursorPos) {
                        case 0:
                            // Missions are read from the end, so with three entries the order is
                            // 2, 1, 0 and '|' is appended after the first two only. A status
                            // outside 0 to 2 gets just the "# " prefix.
                            StringBuffer sb = new StringBuffer();
                            Vector missions = owner.missions;
                            for (int i = missions.size() - 1; i >= 0; i--) {
                                LevelInfo mission = (LevelInfo) missions.elementAt(i);
                                sb.append("# ");
                                switch (mission.status) {
                                    case 0:
                                        sb.append(Resources.getText(Resources.textAny));
                                        break;
                                    case 1:
                                        sb.append('(');
                                        sb.append(mission.detail);
                                        sb.append(')');
                                        break;
                                    case 2:
                                        sb.append('[');
                                        sb.append(mission.detail);
                                        sb.append(')');
                                        break;
                                }
                                if (i > 0) {
                                    sb.append("|");
                                }
                            }
                            missionText = sb.toString();
                            break;
                        case 2:
                            fillEquipList((Hero) owner.players.elementAt(heroIndex));
                            break;
                        case 3:
                            fillSkillList((Hero) owner.players.elementAt(skillHeroIndex), lists[3], activeSkillTypes);
                            break;
                        case 4:
                            fillSkillList((Hero) owner.players.elementAt(skillHeroIndex), lists[11], passiveSkillTypes);
                            break;
                        case 5:
                            fillCategoryList(tabIndex);
                            break;
                        case 7:
                            // Places the volume list cursor on the current volume step before that
                            // list opens.
                            stack.setCursorFor(10, GameCanvas.volumeStep);
                            break;
                    }
                } else if (action == 3) {
                    owner.setStage(4, 0);
                }
                break;

            case 1:
                // Keys 4 and 5 cycle heroes with wraparound, so going left from hero 0 of three
                // gives hero 2. After a move the keys are cleared and the equipment rows are
                // rebuilt for the new hero.
                if (InputState.isKeyDown(4)) {
                    if (--heroIndex < 0) {
                        heroIndex = owner.players.size() - 1;
                    }
                    handledDpad = true;
                } else if (InputState.isKeyDown(5)) {
                    if (++heroIndex >= owner.players.size()) {
                        heroIndex = 0;
                    }
                    handledDpad = true;
                }
                if (handledDpad) {
                    InputState.clearKeys();
                    fillEquipList((Hero) owner.players.elementAt(heroIndex));
                }
                if (action == 2) {
                    // Remembers the chosen slot so state 4 knows what to replace, and lists only
                    // items for that slot.
                    selectedSlot = cursorPos;
                    fillSlotItems((Hero) owner.players.elementAt(heroIndex), selectedSlot);
                }
                break;

            case 2:
                if (InputState.isKeyDown(4)) {
                    if (--tabIndex < 0) {
                        tabIndex = tabTypes.length - 1;
                    }
                    handledDpad = true;
                } else if (InputState.isKeyDown(5)) {
                    if (++tabIndex >= tabTypes.length) {
                        tabIndex = 0;
                    }
                    handledDpad = true;
                }
                if (handledDpad) {
                    InputState.clearKeys();
                    // The cursor goes back to 0 because the new tab's list may be shorter than the
                    // old one.
                    stack.setCursorFor(state, 0);
                    fillCategoryList(tabIndex);
                }
                if (action == 2) {
                    MenuSlot itemSlot = selected;
                    Item item = (Item) itemList.elementAt(itemSlot.cursor);
                    // -2 rows are equipment types 10 to 14, which this page does not use.
                    if (itemSlot.level == -2) {
                        owner.showMessage(-1, 0, "请在装备栏中穿戴", null, true);
                        return;
                    }
                    byte learnResult = 0;
                    // Odd item types act on every hero in the target list; the confirm step in
                    // state 6 and the skill step in state 5 both loop over all targets when type % 2
                    // > 0.
                    stack.wholeGroup[stack.depth + 1] = (item.type % 2 > 0);
                    // Types 2 and 3 target dead heroes, type 6 lists heroes able to learn it, and
                    // every other type targets living heroes. Example: type 3 is odd and lists the
                    // dead, so the confirm step applies it to every dead hero; type 6 is even and
                    // goes to the chosen learner only.
                    if (item.type == 2 || item.type == 3) {
                        buildTargetList(2, item, true);
                    } else if (item.type == 6) {
                        learnResult = buildTargetList(3, item, true);
                    } else {
                        buildTargetList(1, item, true);
                    }
                    // With no targets moveCount is set to 1, the value the other handlers use to
                    // leave one level, and a skill book reports why: 2 all learned, 3 nobody
                    // eligible, 4 level too low.
                    if (lists[5].size() < 1) {
                        stack.moveCount = 1;
                        if (learnResult == 2) {
                            owner.showMessage(-1, 0, "所有人均已学习", null, true);
                        } else if (learnResult == 3) {
                            owner.showMessage(-1, 0, "没有人能够学习", null, true);
                        } else if (learnResult == 4) {
                            owner.showMessage(-1, 0, "没有达到等级要求", null, true);
                        }
                    }
                }
                break;

            case 3:
                // Same wrap and refresh as state 1, but for skillHeroIndex and the active skill
                // list.
                if (InputState.isKeyDown(4)) {
                    if (--skillHeroIndex < 0) {
                        skillHeroIndex = owner.players.size() - 1;
                    }
                    handledDpad = true;
                } else if (InputState.isKeyDown(5)) {
                    if (++skillHeroIndex >= owner.players.size()) {
                        skillHeroIndex = 0;
                    }
                    handledDpad = true;
                }
                if (handledDpad) {
                    InputState.clearKeys();
                    stack.setCursorFor(state, 0);
                    fillSkillList((Hero) owner.players.elementAt(skillHeroIndex), lists[3], activeSkillTypes);
                }
                if (action == 2) {
                    MenuSlot skillSlot = selected;
                    // -1 means the cost exceeds the caster's remaining value; -2 means a dead
                    // caster or a type above 23.
                    if (skillSlot.level == -1) {
                        owner.showMessage(-1, 0, Resources.getText(Resources.textNoTarget), null, true);
                        return;
                    }
                    if (skillSlot.level == -2) {
                        owner.showMessage(-1, 0, "此时不能使用", null, true);
                        return;
                    }
                    Item skill = (Item) skillList.elementAt(skillSlot.cursor);
                    stack.wholeGroup[stack.depth + 1] = (skill.type % 2 > 0);
                    // type % 4 of 2 or 3 picks dead heroes, anything else picks the rest. For
                    // example, type 22 gives 2 (dead targets) and type 21 gives 1.
                    if (skill.type % 4 > 1) {
                        buildTargetList(2, skill, false);
                    } else {
                        buildTargetList(1, skill, false);
                    }
                    if (lists[5].size() < 1) {
                        stack.moveCount = 1;
                    }
                }
                break;

            case 4: {
                // Cursor 0 is the header row, which unequips whatever selectedSlot holds, if
                // anything. Any other row equips that item after checking stats[3] against
                // getValue(0, 0); a failed check breaks out before the refresh and leaves the
                // stack where it is.
                Hero hero = (Hero) owner.players.elementAt(heroIndex);
                if (action == 2) {
                    MenuSlot detailItem = selected;
                    if (cursorPos > 0) {
                        Item equipItem = (Item) itemList.elementAt(detailItem.cursor);
                        if (equipItem.stats[3] > hero.getValue(0, 0)) {
                            owner.showMessage(-1, 0, "未达到装备等级", null, true);
                            break;
                        }
                        hero.applyEffect(equipItem, true);
                    } else if (hero.equippedIds[selectedSlot] > 0) {
                        hero.applyEffect(Resources.getItem(hero.equippedIds[selectedSlot]), false);
                    }
                    fillEquipList(hero);
                    stack.moveCount = 1;
                }
                // Backing out also rebuilds the slot rows so the page under it shows the current
                // equipment.
                if (action == 3) {
                    fillEquipList(hero);
                }
                break;
            }

            case 5:
                if (action == 2) {
                    int parentState = stack.getState(stack.depth - 1, (byte) 0);
                    MenuSlot parentSelected = stack.getSelectedItem(stack.depth - 1);
                    // State 5 under the category list (2) waits for the confirm step in state 6.
                    // Here only skill use from list 3 is handled.
                    if (parentSelected != null && parentState != 2) {
                        Item skill = (Item) skillList.elementAt(parentSelected.cursor);
                        Hero caster = (Hero) owner.players.elementAt(skillHeroIndex);
                        // The cost is taken from the hero whose skills are shown, not from the target.
                        caster.setOrAddValue(5, 0, -skill.stats[2], false);
                        // Odd types hit every row of the target list; even types hit only the row
                        // under the cursor.
                        if (skill.type % 2 > 0) {
                            for (int i = 0; i < lists[5].size(); i++) {
                                MenuSlot targetSlot = (MenuSlot) lists[5].elementAt(i);
                                Hero target = (Hero) owner.players.elementAt(targetSlot.cursor);
                                target.applyEquipmentDelta(caster, skill);
                            }
                        } else {
                            MenuSlot targetSlot = stack.getSelectedItem(stack.depth);
                            Hero target = (Hero) owner.players.elementAt(targetSlot.cursor);
                            target.applyEquipmentDelta(caster, skill);
                        }
                        // Rebuilt so skills whose cost now exceeds the caster's remaining value
                        // turn to -1.
                        fillSkillList(caster, lists[3], activeSkillTypes);
                        stack.moveCount = 1;
                    }
                }
                break;

            case 6:
                if (action == 2) {
                    // Row 0 is OK and row 1 Cancel. At depth 1 the confirm list was opened from
                    // the root exit row, so OK releases the screen.
                    if (cursorPos == 0) {
                        if (stack.depth == 1) {
                            owner.canvas.releaseScreen();
                        } else {
                            int parentState = stack.getState(stack.depth - 1, (byte) 0);
                            if (parentState == 5) {
                                int grandParentState = stack.getState(stack.depth - 2, (byte) 0);
                                MenuSlot itemSlot = stack.getSelectedItem(stack.depth - 2);
                                if (itemSlot != null && grandParentState == 2) {
                                    boolean refreshSkills = false;
                                    Item usedItem = (Item) itemList.elementAt(itemSlot.cursor);
                                    // Types 1 and 3 go to every target row; type 6 teaches
                                    // stats[3] to the chosen hero's class through togglePlayerItem
                                    // and reloads skill data; any other type goes to the chosen
                                    // hero only.
                                    if (usedItem.type == 1 || usedItem.type == 3) {
                                        for (int i = 0; i < lists[5].size(); i++) {
                                            MenuSlot targetSlot = (MenuSlot) lists[5].elementAt(i);
                                            Hero target = (Hero) owner.players.elementAt(targetSlot.cursor);
                                            target.applyEquipment(usedItem);
                                        }
                                    } else if (usedItem.type == 6) {
                                        MenuSlot targetSlot = stack.getSelectedItem(stack.depth - 1);
                                        Hero target = (Hero) owner.players.elementAt(targetSlot.cursor);
                                        owner.togglePlayerItem(target.heroClass, true, usedItem.stats[3]);
                                        owner.showMessage(-1, 0, "(" + target.name + ")领悟(" + usedItem.name, null, false);
                                        refreshSkills = true;
                                    } else {
                                        MenuSlot targetSlot = stack.getSelectedItem(stack.depth - 1);
                                        Hero target = (Hero) owner.players.elementAt(targetSlot.cursor);
                                        target.applyEquipment(usedItem);
                                    }
                                    // One unit is spent. When usedItem.count is 0 or less its
                                    // itemList position is set to null rather than removed, so the
                                    // cursors of other rows stay valid and fillItemsByType skips
                                    // it.
                                    Resources.addItem(usedItem.id, -1);
                                    if (usedItem.count <= 0) {
                                        itemList.setElementAt(null, itemSlot.cursor);
                                    }
                                    if (usedItem.id == 101) {
                                        owner.noFight = true;
                                    }
                                    if (refreshSkills) {
                                        reloadItems();
                                    }
                                    fillCategoryList(tabIndex);
                                    // moveCount 2 leaves the confirm and target lists and lands
                                    // back on the refreshed item list.
                                    stack.moveCount = 2;
                                }
                            } else if (stack.getState(stack.depth - 1, (byte) 0) == 9) {
                                // The save or load choice sits two levels down in list 12: cursor
                                // 0 saves, cursor 1 loads.
                                int saveOrLoad = stack.getState(stack.depth - 2, (byte) 1);
                                if (saveOrLoad == 0) {
                                    // saveGame returns null on success and a message otherwise.
                                    // moveCount 3 with the immediate handleInput unwinds the
                                    // confirm, slot and save/load lists within this same update.
                                    String msg = GameStorage.saveGame(saveSlot, null);
                                    if (msg == null) {
                                        owner.showMessage(-1, 0, "存档成功", null, true);
                                    } else {
                                        owner.showMessage(-1, 0, msg, null, true);
                                    }
                                    stack.moveCount = 3;
                                    stack.handleInput();
                                } else if (saveOrLoad == 1) {
                                    // A null result leaves the stack unchanged; the invalid-save
                                    // message steps back one level, and any other message runs the
                                    // "reset" script.
                                    String msg = GameStorage.loadGame(saveSlot, null);
                                    if (msg != null) {
                                        owner.showMessage(-1, 0, msg, null, true);
                                        if (msg.equals("无效存档")) {
                                            stack.moveCount = 1;
                                        } else {
                                            owner.pushScript(new String[]{"reset"}, false);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Cancel steps back one level.
                        stack.moveCount = 1;
                    }
                }
                break;

            case 7:
                // Cycles detailIndex like state 1 does for heroIndex; there is no list to rebuild,
                // as the page is painted straight from the hero.
                if (InputState.isKeyDown(4)) {
                    if (--detailIndex < 0) {
                        detailIndex = owner.players.size() - 1;
                    }
                    InputState.clearKeys();
                } else if (InputState.isKeyDown(5)) {
                    if (++detailIndex >= owner.players.size()) {
                        detailIndex = 0;
                    }
                    InputState.clearKeys();
                }
                break;

            case 8:
                // A press only arms scrolling when scrollCount is 0, which gives the
                // every-other-update pace described at the field.
                if (InputState.isKeyDown(2) && scrollCount == 0) {
                    scrollDir = 1;
                    scrollCount = 3;
                } else if (InputState.isKeyDown(3) && scrollCount == 0) {
                    scrollDir = -1;
                    scrollCount = 3;
                } else {
                    scrollDir = 0;
                }
                if (scrollDir != 0) {
                    ++scrollCount;
                    scrollHold = 2;
                } else {
                    scrollCount = 0;
                }
                if (action == 2) {
                    // A selection closes the mission page.
                    stack.moveCount = 1;
                }
                break;

            case 9:
                if (action == 2) {
                    // Stored one-based to match refreshSaveSlots, which queries slots 1 to 3.
                    saveSlot = cursorPos + 1;
                }
                break;

            case 10:
                if (action == 2) {
                    // Steps 0, 1 and 2 give volume 0, 33 and 66. Step 0 releases the player; the
                    // other steps restart the current sound.
                    MusicPlayer.setVolume(cursorPos * 33);
                    GameCanvas.volumeStep = cursorPos;
                    if (cursorPos > 0) {
                        MusicPlayer.play(owner.soundName, owner.soundId);
                    } else {
                        MusicPlayer.release();
                    }
                    stack.moveCount = 1;
                }
                break;

            case 11:
                // Same wrap and refresh as state 3, but for the passive list; a selection here
                // only shows a message.
                if (InputState.isKeyDown(4)) {
                    if (--skillHeroIndex < 0) {
                        skillHeroIndex = owner.players.size() - 1;
                    }
                    handledDpad = true;
                } else if (InputState.isKeyDown(5)) {
                    if (++skillHeroIndex >= owner.players.size()) {
                        skillHeroIndex = 0;
                    }
                    handledDpad = true;
                }
                if (handledDpad) {
                    InputState.clearKeys();
                    stack.setCursorFor(state, 0);
                    fillSkillList((Hero) owner.players.elementAt(skillHeroIndex), lists[11], passiveSkillTypes);
                }
                if (action == 2) {
                    owner.showMessage(-1, 0, "无法使用", null, true);
                }
                break;

            case 12:
                if (action == 2) {
                    // Relabels the slots, then moves the slot cursor to the current record,
                    // converted from one-based to zero-based.
                    refreshSaveSlots();
                    stack.setCursorFor(9, GameStorage.getCurrentRecord() - 1);
                }
                break;
        }
        // The early returns in states 2 and 3 skip this increment.
        tick++;
    }

    @Override
    public final void draw(Graphics g) {
        // Painting is shifted by tick % 52 and clipped to the content area, then the stack paints
        // with this screen passed in. Soft key labels are drawn after the shift ends, so they are
        // not moved by it.
        RenderUtil.beginShifted(g, tick % 52, true);
        g.setClip(0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight);
        RenderUtil.drawPanel(g, -1, -1, DeviceConfig.contentWidth + 2, DeviceConfig.contentHeight + 2, 0);
        stack.paint(this, g);
        RenderUtil.endShifted(g);
        RenderUtil.drawSoftKeyLabels(g, DeviceConfig.height);
    }

    @Override
    public final void drawItemExtras(Graphics g, int depth, MenuSlot slot, int x, int y) {
        // Only target rows (state 5) get extras: two bars for the hero whose party position is
        // slot.cursor, placed three wide characters right of x.
        int state = stack.getState(depth, (byte) 0);
        switch (state) {
            case 5:
                Hero hero = (Hero) owner.players.elementAt(slot.cursor);
                TileSheet arrow = Resources.getTileSheet(Resources.spritePanel);
                int barX = x + (DeviceConfig.wideCharWidth * 3 - 2);
                arrow.drawTileIndexed(g, 0, barX, y + 1);
                arrow.drawTileIndexed(g, 1, barX, y + 9);
                RenderUtil.drawStatBar(hero, true, g, barX + 12, y + 3, barWidth, barHeight);
                RenderUtil.drawStatBar(hero, false, g, barX + 12, y + 11, barWidth, barHeight);
                break;
        }
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        // On show the stack is reset and the three hero indexes are clamped to the party size, so
        // a party shrunk from three to two moves index 2 to 1. The inventory is then reloaded and
        // the root cursor is set to its own current value. On hide the text, both lists and the
        // tile sheets are released.
        if (visible) {
            stack.reset();
            int playerCount = owner.players.size();
            if (detailIndex >= playerCount) {
                detailIndex = playerCount - 1;
            }
            if (heroIndex >= playerCount) {
                heroIndex = playerCount - 1;
            }
            if (skillHeroIndex >= playerCount) {
                skillHeroIndex = playerCount - 1;
            }
            reloadItems();
            stack.setCursorFor(0, stack.getState(0, (byte) 1));
        } else {
            missionText = null;
            itemList.removeAllElements();
            skillList.removeAllElements();
            Resources.releaseTileSheet(Resources.spriteMarker);
            Resources.releaseTileSheet(Resources.spriteTabBar);
            Resources.releaseTileSheet(Resources.spriteCoin);
            Resources.releaseTileSheet(Resources.spriteMarker);
            Resources.releaseTileSheet(Resources.spriteAttrIcons);
            Resources.releaseTileSheet(Resources.spriteAttrLabels);
            Resources.releaseTileSheet(Resources.spriteRows);
            Resources.releaseTileSheet(Resources.spriteMenuIcons);
            Resources.releaseTileSheet(Resources.spriteIcon);
            Resources.releaseTileSheet(Resources.defaultHeader);
        }
        tick = 0;
    }

    @Override
    public final boolean isRowVisible(int depth) {
        // Decides whether the level at depth is painted, given the top state. Besides the top
        // level: the root under a confirm opened from the root or from save slots, the item or
        // target list under a confirm, the root under the system list, save slots or volume, and
        // the item or skill list under a target list. As a side effect it sets stack.lineHeight
        // for the level asked about, 18 for the root.
        int topState = stack.getState(stack.depth, (byte) 0);
        int state = stack.getState(depth, (byte) 0);
        stack.lineHeight = (state == 0) ? 18 : DeviceConfig.lineHeight;
        boolean visible;
        if (state == 0 && topState == 6) {
            int underTopState = stack.getState(stack.depth - 1, (byte) 0);
            visible = (underTopState == 0 || underTopState == 9);
        } else if (topState == 6 && (state == 5 || state == 2)) {
            visible = true;
        } else if (topState == 12 && state == 0) {
            visible = true;
        } else if ((state == 2 || state == 3) && topState == 5) {
            visible = true;
        } else if (state == 0 && (topState == 9 || topState == 10)) {
            visible = true;
        } else {
            visible = (depth == stack.depth);
        }
        return visible;
    }

    @Override
    public final boolean overrideRowDraw(Graphics g, int depth) {
        // Paints the background and extras for the level at depth. sideKeysMove and frameStyle are
        // reset on every call and only the root raises frameStyle to 1; states 7 and 8 return
        // true, every other state false.
        int state = stack.getState(depth, (byte) 0);
        stack.sideKeysMove = false;
        stack.frameStyle = 0;
        switch (state) {
            case 0: {
                stack.frameStyle = 1;
                RenderUtil.drawPanel(g, 0, 0, DeviceConfig.contentWidth - 42, DeviceConfig.contentHeight - 2, 0);
                RenderUtil.drawFrame(g, 0, 0, DeviceConfig.contentWidth - 42, DeviceConfig.contentHeight, 0);
                for (int i = 0; i < owner.players.size(); i++) {
                    Hero hero = (Hero) owner.players.elementAt(i);
                    // Each hero gets a 70 pixel block: hero 0 starts at 6, hero 1 at 76 and hero 2
                    // at 146, with a divider under the first two only.
                    int baseY = i * 70 + 6;
                    Resources.getTileSheet(3000 + hero.heroClass + 20).drawTileIndexed(g, 0, 7, baseY + 9);
                    Resources.getTileSheet(Resources.spriteFlag).drawTileIndexed(g, 0, 61, baseY + 4);

                    TileSheet bars = Resources.getTileSheet(Resources.spriteBar);
                    bars.drawTileIndexed(g, 0, 63, baseY - 2);
                    bars.drawTileIndexed(g, 1, 63, baseY + 12);
                    TileSheet nums = Resources.getTileSheet(Resources.spriteNumbers);
                    RenderUtil.drawNumber(hero.getValue(0, 0), 0, nums, g, 95, baseY + 1);
                    // The second number is getValue(1, 0) minus getValue(1, 4).
                    RenderUtil.drawNumber(hero.getValue(1, 0) - hero.getValue(1, 4), 0, nums, g, 95, baseY + 15);

                    TileSheet panels = Resources.getTileSheet(Resources.spritePanel);
                    panels.drawTileIndexed(g, 0, 63, baseY + 36);
                    panels.drawTileIndexed(g, 1, 63, baseY + 53);
                    TileSheet sNums = Resources.getTileSheet(Resources.spriteStatNumbers);
                    RenderUtil.drawStatText(hero, true, false, g, sNums, 88, baseY + 27);
                    RenderUtil.drawStatText(hero, false, false, g, sNums, 88, baseY + 44);
                    RenderUtil.drawStatBar(hero, true, g, 75, baseY + 38, barWidth, barHeight);
                    RenderUtil.drawStatBar(hero, false, g, 75, baseY + 55, barWidth, barHeight);
                    if (i < 2) {
                        g.setColor(0x897A32);
                        g.drawLine(2, baseY + 66, DeviceConfig.contentWidth - 46, baseY + 66);
                    }
                }
                Resources.getTileSheet(Resources.spriteFooter).drawTile(g, DeviceConfig.contentWidth - 42, DeviceConfig.contentHeight - 38);
                TileSheet coinNums = Resources.getTileSheet(Resources.spriteCoin);
                RenderUtil.drawNumber(owner.money, 2, coinNums, g, DeviceConfig.contentWidth - 5, DeviceConfig.contentHeight - 14);
                return false;
            }

            case 1:
                paintDetail(g);
                return false;

            case 2: {
                stack.setScrollTop(60);
                RenderUtil.drawPanel(g, 0, 0, DeviceConfig.contentWidth, 52, 0);
                RenderUtil.drawPanel(g, 0, 54, DeviceConfig.contentWidth, DeviceConfig.contentHeight - 54, 3);
                RenderUtil.drawFrame(g, 0, 52, DeviceConfig.contentWidth, DeviceConfig.contentHeight - 53, 0);
                RenderUtil.fillBox(g, 8, 60, DeviceConfig.contentWidth - 17, DeviceConfig.contentHeight - 60 - 12, 15129228);

                TileSheet tabSheet = Resources.getTileSheet(Resources.spriteTabBar);
                tabSheet.drawTile(g, 10, 7);
                // The tab sheet is split into four slots. Only the selected tab's icon is drawn,
                // centred in its slot, with slots 39 pixels apart, so tab 2 starts at x 88.
                int slotWidth = tabSheet.getTileWidth() / 4;
                int slotHeight = tabSheet.getTileHeight();
                TileSheet iconSheet = Resources.getTileSheet(Resources.spriteTabIcons);
                int iconXOffset = (slotWidth - iconSheet.getTileWidth()) / 2 + 1;
                int iconYOffset = (slotHeight - iconSheet.getTileHeight()) / 2;
                for (int i = 0; i < tabTypes.length; i++) {
                    int slotX = 10 + i * 39;
                    if (i == tabIndex) {
                        iconSheet.drawTileIndexed(g, i, slotX + iconXOffset, iconYOffset + 7);
                    }
                }
                RenderUtil.drawFrame(g, 0, 0, DeviceConfig.contentWidth, 52, 1);
                g.setColor(0x897A32);
                g.drawLine(7, stack.bottom + 2, DeviceConfig.contentWidth - 10, stack.bottom + 2);
                g.drawLine(7, stack.bottom + 3, DeviceConfig.contentWidth - 10, stack.bottom + 3);
                return false;
            }

            case 3:
            case 11: {
                stack.setScrollTop(74);
                RenderUtil.drawPanel(g, 0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight, 3);
                RenderUtil.fillBox(g, 76, 7, 91, 63, 15129228);
                RenderUtil.fillBox(g, 8, 76, DeviceConfig.contentWidth - 17, DeviceConfig.contentHeight - 76 - 8, 15129228);
                Hero hero = (Hero) owner.players.elementAt(skillHeroIndex);
                Resources.getTileSheet(3000 + hero.heroClass + 20).drawTile(g, 13, 16);
                g.setColor(RenderUtil.highlightColor);
                RenderUtil.drawOutlinedString(g, hero.name, 84, 15, DeviceConfig.customColors);
                TileSheet pSheet = Resources.getTileSheet(Resources.spritePanel);
                pSheet.drawTileIndexed(g, 0, 90, 44);
                pSheet.drawTileIndexed(g, 1, 90, 61);
                RenderUtil.drawStatBar(hero, true, g, 102, 46, barWidth, barHeight);
                RenderUtil.drawStatBar(hero, false, g, 102, 63, barWidth, barHeight);
                TileSheet sNums = Resources.getTileSheet(Resources.spriteStatNumbers);
                RenderUtil.drawStatText(hero, true, false, g, sNums, 114, 35);
                RenderUtil.drawStatText(hero, false, false, g, sNums, 114, 52);
                g.setColor(0x897A32);
                g.drawLine(7, stack.bottom + 2, DeviceConfig.contentWidth - 10, stack.bottom + 2);
                g.drawLine(7, stack.bottom + 3, DeviceConfig.contentWidth - 10, stack.bottom + 3);
                RenderUtil.drawFrame(g, 0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight, 0);
                TileSheet chevron = Resources.getTileSheet(Resources.spriteMarker);
                int arrowFrame = tick / 3 % 3;
                chevron.drawTileIndexed(g, 0, 6 - arrowFrame, 35);
                chevron.drawTileIndexed(g, 1, 66 + arrowFrame, 35);
                return false;
            }

            case 4: {
                paintDetail(g);
                Hero hero = (Hero) owner.players.elementAt(heroIndex);
                // Compares the equipped item with the highlighted candidate. Stats from position 4
                // come in triples read as the key at i and the value at i + 2, so a 10-entry stats
                // array yields keys at positions 4 and 7. A row whose cursor is -1 compares
                // against all zeros.
                Item equippedItem = Resources.getItem(hero.equippedIds[selectedSlot]);
                for (int i = 0; i < baseStats.length; i++) baseStats[i] = 0;
                if (equippedItem != null && equippedItem.stats != null) {
                    short[] stats = equippedItem.stats;
                    for (int i = 4; i < stats.length; i += 3) {
                        baseStats[stats[i]] = stats[i + 2];
                    }
                }
                MenuSlot detailItem = stack.getSelectedItem(depth);
                if (detailItem != null) {
                    Item candidate = (detailItem.cursor > -1) ? (Item) itemList.elementAt(detailItem.cursor) : null;
                    for (int i = 0; i < equipStats.length; i++) equipStats[i] = 0;
                    if (candidate != null && candidate.stats != null) {
                        short[] stats = candidate.stats;
                        for (int i = 4; i < stats.length; i += 3) {
                            equipStats[stats[i]] = stats[i + 2];
                        }
                    }
                    int rowY = 7;
                    int colX = 117;
                    TileSheet arrowSheet = Resources.getTileSheet(Resources.spriteRows);
                    int pairCount = attrKeys.length / 2;
                    for (int i = 0; i < pairCount; i++) {
                        int frame = 0;
                        int attrKey = attrKeys[i << 1];
                        // Frame 0 when the candidate is higher, 1 when it is lower, and no arrow
                        // when equal. Arrows bob by one pixel with tick / 4 % 2 and sit at x 117
                        // and 159, 20 pixels per row.
                        if (baseStats[attrKey] == equipStats[attrKey]) frame = 2;
                        if (baseStats[attrKey] > equipStats[attrKey]) frame = 1;
                        if (frame < 2) {
                            int arrowFrame = tick / 4 % 2;
                            arrowSheet.drawTileIndexed(g, frame, colX, rowY + 4 + arrowFrame);
                        }
                        if (i % 2 == 1) {
                            rowY += 20;
                            colX = 117;
                        } else {
                            colX += 42;
                        }
                    }
                }
                return false;
            }

            case 7: {
                RenderUtil.drawPanel(g, 0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight, 3);
                RenderUtil.fillBox(g, 76, 7, 91, 63, 15129228);
                RenderUtil.fillBox(g, 8, 76, DeviceConfig.contentWidth - 17, DeviceConfig.contentHeight - 76 - 8, 15129228);
                Hero hero = (Hero) owner.players.elementAt(detailIndex);
                Resources.getTileSheet(3000 + hero.heroClass + 20).drawTile(g, 13, 16);
                g.setColor(RenderUtil.highlightColor);
                RenderUtil.drawOutlinedString(g, hero.name, 84, 15, DeviceConfig.customColors);
                TileSheet nums = Resources.getTileSheet(Resources.spriteNumbers);
                TileSheet bars = Resources.getTileSheet(Resources.spriteBar);
                bars.drawTileIndexed(g, 0, 84, 39);
                bars.drawTileIndexed(g, 1, 84, 53);
                RenderUtil.drawNumber(hero.getValue(0, 0), 0, nums, g, 114, 43);
                RenderUtil.drawNumber(hero.getValue(1, 0) - hero.getValue(1, 4), 0, nums, g, 114, 57);
                TileSheet rIcons = Resources.getTileSheet(Resources.spriteAttrIcons);
                TileSheet sNums = Resources.getTileSheet(Resources.spriteStatNumbers);
                TileSheet iconSheet = Resources.getTileSheet(Resources.spriteAttrLabels);
                int pairCount = attrKeys.length / 2;
                // Six rows 20 pixels apart from y 83. The first two draw stat text, passing true
                // for the first row; the rest draw getValue for the key at attrKeys[i << 1].
                int rowY = 83;
                for (int i = 0; i < pairCount; i++) {
                    rIcons.drawTileIndexed(g, i, 14, rowY + 2);
                    iconSheet.drawTileIndexed(g, i, 38, rowY);
                    if (i < 2) {
                        RenderUtil.drawStatText(hero, (i == 0), false, g, sNums, 96, rowY + 5);
                    } else {
                        RenderUtil.drawNumber(hero.getValue(attrKeys[i << 1], 3), 0, sNums, g, 96, rowY + 5);
                    }
                    rowY += 20;
                }
                RenderUtil.drawFrame(g, 0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight, 0);
                TileSheet chevron = Resources.getTileSheet(Resources.spriteMarker);
                int arrowFrame = tick / 3 % 3;
                chevron.drawTileIndexed(g, 0, 6 - arrowFrame, 35);
                chevron.drawTileIndexed(g, 1, 66 + arrowFrame, 35);
                return true;
            }

            case 8: {
                // textW loses both horizontal paddings and textH the top offset and vertical
                // padding; visible is how many lines fit in textH.
                int lines = (DeviceConfig.contentHeight - 6) / DeviceConfig.lineHeight;
                int textY = stack.padY + 1;
                int textW = DeviceConfig.contentWidth - 10 - (stack.padX << 1);
                int textH = DeviceConfig.contentHeight - textY - (stack.padY << 1);
                int scrollBarX = textW + 10 + 2;
                int visible = textH / DeviceConfig.lineHeight;
                scrollHold = 1;
                int totalLines;
                if (scrollHold == 1) {
                    RenderUtil.drawPanel(g, 3, 3, DeviceConfig.contentWidth - 6, DeviceConfig.contentHeight - 6, 0);
                    totalLines = RenderUtil.drawText(missionText, textW - 4, -scrollOffset, lines, g, 10, textY, DeviceConfig.customColors);
                } else {
                    totalLines = RenderUtil.drawText(missionText, textW - 4, 99, lines, g, 10, textY, DeviceConfig.customColors);
                }
                if (scrollCount > 3) {
                    scrollOffset += scrollDir;
                    // scrollOffset is held between visible - totalLines and 0: with 8 visible and
                    // 12 total lines it stays in -4 to 0.
                    if (scrollOffset < visible - totalLines) {
                        scrollOffset = visible - totalLines;
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    scrollCount = 1;
                }

                if (scrollHold == 1) {
                    g.setColor(0x666666);
                    g.fillRect(scrollBarX - 5, 6, 3, textH);
                    g.setColor(0xAAAAAA);
                    // Thumb position and height scale by textH / totalLines. Example: textH 160,
                    // 12 lines, 8 visible and offset -4 give trackY 53 and thumbH 106; their sum
                    // 159 is within 2 of 160, so the thumb is stretched to 107 to reach the
                    // bottom.
                    int trackY = (-scrollOffset * textH) / totalLines;
                    int thumbH = visible * textH / totalLines;
                    if (Math.abs((trackY + thumbH) - textH) < 2) {
                        thumbH = textH - trackY;
                    }
                    g.fillRect(scrollBarX - 5, trackY + 6, 3, (thumbH > textH) ? textH : thumbH);
                }
                if (scrollHold > 0) {
                    --scrollHold;
                }
                RenderUtil.drawFrame(g, 0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight, 0);
                return true;
            }

            default:
                return false;
        }
    }

    @Override
    public final boolean overrideItemDraw(Graphics g, int depth, MenuSlot slot, int index, int x, int y) {
        // Draws root rows as icons and equipment rows as a slot label plus the equipped item; it
        // returns true for states 0 and 1 and false for every other state.
        int state = stack.getState(depth, (byte) 0);
        int cursor = stack.getState(depth, (byte) 1);
        switch (state) {
            case 0:
                byte menuIcon = menuIcons[index];
                if (index == cursor) {
                    Resources.getTileSheet(Resources.spriteMenuIcons).drawTileIndexed(g, menuIcon + menuIcons.length, x - 1, y + 1);
                } else {
                    Resources.getTileSheet(Resources.spriteMenuIcons).drawTileIndexed(g, menuIcon, x - 1, y + 1);
                }
                return true;

            case 1:
                RenderUtil.drawText(categoryNames[index], 0, 0, 1, g, x, y, DeviceConfig.customColors);
                // A filled slot shows the item name in the color picked by stats[2], offset past
                // the icon and two wide characters, with the icon drawn just left of the name.
                if (!slot.title.equals(emptyEntry.title)) {
                    Item equipItem = (Item) itemList.elementAt(slot.cursor);
                    TileSheet iconSheet = Resources.getTileSheet(Resources.spriteIcon);
                    int nameOffset = iconSheet.getTileWidth() + (DeviceConfig.wideCharWidth << 1) + 6;
                    g.setColor(RenderUtil.panelColors[equipItem.stats[2]]);
                    RenderUtil.drawOutlinedString(g, equipItem.name, x + nameOffset, y, DeviceConfig.customColors);
                    iconSheet.drawTileIndexed(g, equipItem.stats[0], x + nameOffset - iconSheet.getTileWidth(), y + 1);
                }
                return true;
        }
        return false;
    }
}
