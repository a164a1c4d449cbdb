/*
 * Runs the title screen as a chain of stages kept in flags: a two-step touch tutorial, a sound
 * on/off prompt, a "press any key" intro, and then a main menu with save, volume, connection, help
 * and info sub-lists. update() reads input for whichever stage is active. draw() checks the same
 * flags so the picture matches that stage. The shared ListMenu receives this screen when painted,
 * and overrideRowDraw takes over drawing for the main rows and the two text pages. The help and
 * info scroll fields are written by update() and applied in overrideRowDraw. onVisibilityChanged
 * loads and frees the buffers and tile sheets around each visit.
 */
package unnamed;

import engine.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SaveMenuScreen extends Screen {

    /** 存档槽位数量 */
    private static final int SAVE_SLOTS = 3;

    /**
     * Static, so it outlives this screen instance: it turns true after the sound choice and also
     * whenever the screen is hidden, so later visits skip the sound prompt.
     */
    private static boolean gameStarted = false;
    /**
     * Static: set once the second tutorial step is confirmed, so the tutorial appears at most once
     * while the class stays loaded.
     */
    private static boolean tutorialShown = false;

    /**
     * Line offset of the info page, kept between rows-lineCount and 0; more negative values show
     * later lines.
     */
    private int infoScroll;
    /**
     * Scroll direction for the help page: 1, -1 or 0 for none.
     */
    private int helpScrollDir;
    private int infoScrollDelay;
    private int infoScrollDir;
    private int helpScroll;
    private int infoRedraw;
    private int helpRedraw;
    /**
     * Frame counter driving blinking, animation and the delay before the main menu accepts input;
     * reset when the intro is dismissed and when the screen is shown.
     */
    private int tick;

    private Vector mainItems;
    private Vector saveItems;
    private Vector helpItems;
    private Vector volumeItems;
    private Vector connectionItems;
    private Vector infoItems;

    /**
     * One slot object shared as the only row of both the help and info lists.
     */
    private final MenuSlot placeholderSlot;
    private ListMenu mainMenu;

    private String helpText;
    private int helpScrollDelay;

    private Vector soundItems;
    private ListMenu soundMenu;

    private boolean introDismissed;

    private int tutorialStep;
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;
    private int scrollInterval;
    private int scrollTimer;
    private int dropX;
    private int dropY;
    private int dropStep;
    private int dropRange;
    /**
     * Two entries per main-menu row, filled from GameConfig.codes in the constructor.
     */
    private byte[] iconMap;

    public SaveMenuScreen(GameEngine engine) {
        super(engine);
        this.mainItems = new Vector();
        this.saveItems = new Vector();
        this.helpItems = new Vector();
        this.volumeItems = new Vector();
        this.connectionItems = new Vector();
        this.infoItems = new Vector();

        this.placeholderSlot = new MenuSlot(Resources.getText(Resources.STR_BLANK), Resources.getText(Resources.STR_BLANK), -1);

        // The position of each Vector here is the list index that update() and overrideRowDraw
        // switch on: 0 main, 1 saves, 2 help, 3 volume, 4 connection, 5 info; each int row
        // configures the list at the same position.
        this.mainMenu = new ListMenu(
            new Vector[] {
                mainItems, saveItems, helpItems, volumeItems, connectionItems, infoItems
            },
            new int[][] {
                new int[] {104, 3, 0, 1, 0, -1, -1, 0},
                new int[] {DeviceConfig.wideCharWidth * 3 + 56, 3, 0, 1, 0, -1, -1, 53},
                new int[] {120, 1, 0, 1, 1, -1, -1, 0},
                new int[] {DeviceConfig.wideCharWidth * 3, 3, 0, 1, 1, -1, -1, 21},
                new int[] {DeviceConfig.wideCharWidth * 3, 2, 0, 1, 1, -1, -1, 21},
                new int[] {120, 1, 0, 1, 1, -1, -1, 0}
            }
        );

        this.helpText = GameConfig.titleText;
        this.helpScrollDelay = 0;
        this.soundItems = new Vector();
        // Single list whose cursor 0 means sound on and 1 means sound off, as read in update().
        this.soundMenu = new ListMenu(
            new Vector[] {soundItems},
            new int[][] {
                {(DeviceConfig.wideCharWidth << 2) + 8, 2, 0, 1, 1, -1, -1, 21}
            }
        );

        this.introDismissed = false;
        this.tutorialStep = 0;

        this.scrollX = 0;
        this.scrollY = 80;
        this.scrollSpeed = 1;
        this.scrollInterval = 2;
        this.scrollTimer = 0;
        // dropX moves by dropStep (-1) each drawn frame and wraps to 280 once it reaches
        // dropRange*dropStep+30, that is 50*-1+30 = -20.
        this.dropX = 150;
        this.dropY = DeviceConfig.height - 55;
        this.dropStep = -1;
        this.dropRange = 50;

        // 构建主菜单
        GameStorage.buildMenu(this.mainItems, GameConfig.labels, null, GameConfig.labelIds);

        // 图标索引表，每项两格
        this.iconMap = new byte[this.mainItems.size() << 1];
        // For code c, the even entry gets c*2+1 and the odd entry c*2; for c = 3 that is 7 then 6.
        // Codes above 63 wrap when cast to byte.
        for (int i = 0; i < this.mainItems.size(); i++) {
            this.iconMap[i << 1 | 1] = (byte)(GameConfig.codes[i] << 1);
            this.iconMap[i << 1] = (byte)(GameConfig.codes[i] << 1 | 1);
        }

        // 构建存档数据行
        GameStorage.buildMenu(this.saveItems, 
            new String[]{"存档一", "存档二", "存档三"}, null, null);

        MenuSlot slot;
        // Save row i maps to storage index i+1. Only rows whose play time is above zero get a time
        // label and a changed slotValues[3]; this relies on buildMenu having made three rows from
        // the three labels.
        for (int i = 0; i < SAVE_SLOTS; i++) {
            slot = (MenuSlot)this.saveItems.elementAt(i);
            long time = GameStorage.getPlayTime(i + 1);
            if (time > 0) {
                slot.description = GameStorage.getTimeLabel(i + 1);
                slot.slotValues[3] = 10;
            }
        }

        // 文本页占位项与音量、连接方式选项
        this.placeholderSlot.level = -1;
        this.helpItems.addElement(this.placeholderSlot);
        this.infoItems.addElement(this.placeholderSlot);
        GameStorage.buildMenu(this.volumeItems, 
            new String[]{"关闭", "较小", "较大"}, null, null);
        GameStorage.buildMenu(this.connectionItems, 
            new String[]{"直连", "代理"}, null, null);

        // 构建声音开关选项
        GameStorage.buildMenu(this.soundItems, 
            new String[]{"开启声音", "关闭声音"}, null, null);
        // Starts the cursor on "off" when volumeStep is 0, otherwise on "on".
        this.soundMenu.setCursorFor(0, GameCanvas.volumeStep == 0 ? 1 : 0);
    }

    /** 每帧更新 */
    @Override
    public final void update() {
        this.tick++;

        // Each branch runs only when every earlier stage is finished, so at most one stage handles
        // input per frame.
        if (!tutorialShown && (DeviceConfig.touchEnabled) && (!DeviceConfig.touchOverlayShown)) {
            // 新手引导
            switch (this.tutorialStep) {
                case 0:
                    // Keys are cleared after each step so that one press cannot also satisfy the
                    // next step.
                    if (InputState.isKeyDown(0)) {
                        InputState.clearKeys();
                        this.tutorialStep += 1;
                    }
                    break;
                case 1:
                    if (InputState.isKeyDown(1)) {
                        InputState.clearKeys();
                        this.tutorialStep += 1;
                        tutorialShown = true;
                    }
                    break;
            }
        } else if (!gameStarted) {
            // 声音开关选择
            if (this.owner.isIdle()) {
                int action = this.soundMenu.handleInput();
                int cursor = this.soundMenu.getState(0, (byte) 1);

                // Action 2 with cursor 0 turns sound on; any other action of 2 or more, including
                // action 2 on cursor 1, turns it off. Volume is step*33, so step 1 gives 33 and
                // step 2 gives 66.
                if (action >= 2) {
                    if ((action == 2) && (cursor == 0)) {
                        // 选择开启声音
                        if (GameCanvas.volumeStep == 0) {
                            GameCanvas.volumeStep = 1;
                        }
                        MusicPlayer.setVolume(GameCanvas.volumeStep * 33);
                    } else {
                        // 选择关闭声音
                        MusicPlayer.setVolume(0);
                        GameCanvas.volumeStep = 0;
                    }

                    gameStarted = true;
                    MusicPlayer.play("0.mid", -1);
                    InputState.clearKeys();
                }
            }
        } else if (!this.introDismissed) {
            // 开场画面，任意键继续
            if (InputState.firstPressedKey() != -1) {
                this.introDismissed = true;
                this.tick = 0;
            }
        } else if (this.owner.isIdle() && this.tick > RenderUtil.scaledLength(RenderUtil.levelOffsets)) {
            // 主菜单
            if (this.mainMenu.depth == 0) {
                this.mainMenu.sideKeysMove = true;
            } else {
                this.mainMenu.sideKeysMove = false;
            }

            int action = this.mainMenu.handleInput();
            int depth = this.mainMenu.depth;
            // Identifies which of the six lists is open at the current depth, and that choice
            // decides the case below.
            int listIndex = this.mainMenu.getState(depth, (byte) 0);
            int cursor = this.mainMenu.getState(depth, (byte) 1);

            switch (listIndex) {
                case 0:  // 主菜单行
                    if (action == 2) {
                        // The selected row is mapped through labelActions to an action code. Codes
                        // not listed do nothing.
                        switch (GameConfig.labelActions[cursor]) {
                            case 1:  // 开始新游戏
                                GameStorage.setElapsedBase(0L);
                                this.owner.pushScript(
                                    new String[]{"trigger", "0"}, false);
                                break;
                            case 2:  // 继续游戏
                                // Places the save-list cursor from the value stored at storage
                                // index 0, minus one; a stored 2 puts the cursor on the second
                                // save row.
                                this.mainMenu.setCursorFor(1,
                                    (int) GameStorage.getPlayTime(0) - 1);
                                break;
                            case 3:  // 音量设定
                                // The volume rows are ordered off, low, high, so the current step
                                // 0..2 maps directly to a cursor position.
                                this.mainMenu.setCursorFor(3, GameCanvas.volumeStep);
                                break;
                            case 9:  // 帮助
                                this.helpRedraw = 1;
                                break;
                            case 10:
                                // Only when openUrl reports success does the thread sleep for one
                                // second before asking for a redraw; a failed open does nothing
                                // more.
                                if (GameMIDlet.openUrl(GameConfig.versionText)) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception ignored) {}
                                    this.owner.requestRedraw();
                                }
                                break;
                            case 11:
                                this.owner.requestRedraw();
                                break;
                            case 12:  // 信息文本
                                this.infoRedraw = 1;
                                break;
                        }
                    }
                    break;
                case 1:  // 存档列表（用于继续游戏）
                    if (action == 2) {
                        // Save row cursor maps to storage index cursor+1. A non-null result is
                        // shown as a message.
                        String text = GameStorage.loadGame(cursor + 1, null);
                        if (text != null) {
                            this.owner.showMessage(-1, 0, text, null, true);
                        }
                    }
                    break;
                case 2:  // 帮助文本
                    // Pressing sets the delay to 3 and the increment below raises it to 4.
                    // overrideRowDraw then applies one step and sets the delay to 1. The next
                    // update finds the delay non-zero, so it clears both direction and delay to 0.
                    // As a result, a held key scrolls on alternate updates.
                    if ((InputState.isKeyDown(2)) && (this.helpScrollDelay == 0)) {
                        this.helpScrollDir = 1;
                        this.helpScrollDelay = 3;
                    } else if ((InputState.isKeyDown(3)) && (this.helpScrollDelay == 0)) {
                        this.helpScrollDir = -1;
                        this.helpScrollDelay = 3;
                    } else {
                        this.helpScrollDir = 0;
                    }
                    if (this.helpScrollDir != 0) {
                        this.helpScrollDelay += 1;
                        this.helpRedraw = 2;
                    } else {
                        this.helpScrollDelay = 0;
                    }

                    if (action == 2) {
                        this.mainMenu.moveCount = 1;
                    }
                    break;
                case 3:  // 音量设定
                    if (action == 2) {
                        // The music is restarted at the chosen volume right away, and the step is
                        // stored so the volume and sound menus can restore their cursors.
                        MusicPlayer.setVolume(cursor * 33);
                        MusicPlayer.play("0.mid", -1);
                        GameCanvas.volumeStep = cursor;
                        this.mainMenu.moveCount = 1;
                    }
                    break;
                case 4:  // 连接方式
                    if (action == 2) {
                        // Any row other than the first sets the flag, so "代理" gives true and "直连"
                        // false.
                        GameCanvas.connectionFlag = cursor != 0;
                        this.mainMenu.moveCount = 1;
                    }
                    break;
                case 5:  // 信息文本
                    // Same timing as the help page, applied to the info page's own fields.
                    if ((InputState.isKeyDown(2)) && (this.infoScrollDelay == 0)) {
                        this.infoScrollDir = 1;
                        this.infoScrollDelay = 3;
                    } else if ((InputState.isKeyDown(3)) && (this.infoScrollDelay == 0)) {
                        this.infoScrollDir = -1;
                        this.infoScrollDelay = 3;
                    } else {
                        this.infoScrollDir = 0;
                    }
                    if (this.infoScrollDir != 0) {
                        this.infoScrollDelay += 1;
                        this.infoRedraw = 2;
                    } else {
                        this.infoScrollDelay = 0;
                    }

                    if (action == 2) {
                        this.mainMenu.moveCount = 1;
                    }
                    break;
            }
        }
    }

    /** 每帧绘制 */
    @Override
    public final void draw(Graphics g) {
        // Clears the whole screen every frame before any stage draws over it.
        g.setColor(0x000000);
        g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
        g.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);

        String tip;
        // Uses the same conditions as update() so that the picture always matches the stage taking
        // input.
        if (!tutorialShown && (DeviceConfig.touchEnabled) && (!DeviceConfig.touchOverlayShown)) {
            // 新手引导绘制
            switch (this.tutorialStep) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
                    tip = "游戏中操作统一如下";
                    RenderUtil.drawText(tip, 240, 0, 99, g, (DeviceConfig.width - RenderUtil.stringWidth(tip)) / 2, 10, DeviceConfig.customColors);
                    // The prompt is skipped on every fifth frame, which makes it blink.
                    if (this.tick % 5 != 0) {
                        tip = "请点击(确定)继续";
                        RenderUtil.drawText(tip, 240, 0, 0, g, (DeviceConfig.width - RenderUtil.stringWidth(tip)) / 2, 80, DeviceConfig.customColors);
                    }
                    g.setColor(13421772);
                    // The grey box marks the lower-left touch area, which is 60 pixels tall and
                    // just under half the width.
                    g.fillRect(1, DeviceConfig.height - 61, DeviceConfig.width / 2 - 10, 60);
                    g.setColor(0);
                    tip = "(左下)区域为(确定)";
                    RenderUtil.drawText(tip, 96, 0, 99, g, 10, 270, DeviceConfig.customColors);
                    break;
                case 1:
                    g.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
                    tip = "游戏中操作统一如下";
                    RenderUtil.drawText(tip, 240, 0, 99, g, (DeviceConfig.width - RenderUtil.stringWidth(tip)) / 2, 10, DeviceConfig.customColors);
                    if (this.tick % 5 != 0) {
                        tip = "请点击(取消)继续";
                        RenderUtil.drawText(tip, 240, 0, 99, g, (DeviceConfig.width - RenderUtil.stringWidth(tip)) / 2, 80, DeviceConfig.customColors);
                    }
                    g.setColor(13421772);
                    // The mirror box marks the lower-right touch area for cancel.
                    g.fillRect(DeviceConfig.width / 2 + 10, DeviceConfig.height - 61, DeviceConfig.width / 2 - 11, 60);
                    g.setColor(0);
                    tip = "(右下)区域为(取消)";
                    RenderUtil.drawText(tip, 96, 0, 99, g, DeviceConfig.width / 2 + 12, 270, DeviceConfig.customColors);
                    break;
            }
        } else if (!gameStarted) {
            // 声音开关绘制
            RenderUtil.beginShifted(g, 0, false);
            this.soundMenu.paint(this, g);
            RenderUtil.endShifted(g);

            // With touch enabled and no overlay showing, the lower-left confirm area is also drawn
            // under the blinking prompt.
            if ((DeviceConfig.touchEnabled) && (!DeviceConfig.touchOverlayShown)) {
                g.setColor(0xffffff);
                tip = Resources.getText(Resources.STR_SOUND_PROMPT);
                if (this.tick % 10 != 0) {
                    RenderUtil.drawText(tip, 0, 0, 0, g, (DeviceConfig.width - RenderUtil.stringWidth(tip)) / 2, this.soundMenu.boxTop + this.soundMenu.height + 60, DeviceConfig.customColors);
                }
                g.setColor(13421772);
                g.fillRect(1, DeviceConfig.height - 61, DeviceConfig.width / 2 - 10, 60);
                g.setColor(0);
                tip = "(确定)";
                RenderUtil.drawText(tip, 96, 0, 99, g, 10, 270, DeviceConfig.customColors);
            } else {
                g.setColor(0xffffff);
                tip = Resources.getText(Resources.STR_SOUND_PROMPT);
                if (this.tick % 10 != 0) {
                    RenderUtil.drawText(tip, 0, 0, 0, g, (DeviceConfig.width - RenderUtil.stringWidth(tip)) / 2, this.soundMenu.boxTop + this.soundMenu.height + 60, DeviceConfig.customColors);
                }
            }
        } else {
            // 主界面绘制
            int halfH = DeviceConfig.height / 2;
            g.setColor(0xf9f8f0);
            g.fillRect(0, 0, DeviceConfig.width, halfH);
            g.setColor(0xd6dfc3);
            g.fillRect(0, halfH, DeviceConfig.width, halfH);

            // 横向循环滚动的背景
            TileSheet bg = Resources.getTileSheet(Resources.IMG_BACKGROUND);
            bg.drawTile(g, this.scrollX, this.scrollY);
            int bgWidth = bg.getTileWidth();
            // Once the right edge of the first copy has moved inside the screen, a second copy is
            // drawn straight after it. With a 300-wide tile on a 240-wide screen, this happens
            // when scrollX drops below -60.
            if (this.scrollX < -(bgWidth - DeviceConfig.width)) {
                bg.drawTile(g, bgWidth + this.scrollX, this.scrollY);
            }

            // The scroll advances only inside draw, by scrollSpeed every scrollInterval frames, so
            // it moves one pixel every second frame; scrollX wraps from -bgWidth back to 0.
            this.scrollTimer += 1;
            if (this.scrollTimer >= this.scrollInterval) {
                this.scrollX -= this.scrollSpeed;
                if (this.scrollX <= -bgWidth) {
                    this.scrollX = 0;
                }
                this.scrollTimer = 0;
            }

            Resources.getTileSheet(Resources.IMG_TITLE_BACK).drawTile(g, 36, 24);
            Resources.getTileSheet(Resources.IMG_TITLE).drawTile(g, 62, 63);

            // 开始提示
            if ((!this.introDismissed) && (this.tick % 20 != 0)) {
                Resources.getTileSheet(Resources.IMG_PRESS_KEY).drawTile(g, 60, DeviceConfig.height - 27);
            }

            // 向左移动的图片，移出后回到右侧
            Resources.getTileSheet(Resources.IMG_MOVING).drawTile(g, this.dropX, this.dropY);
            this.dropX += this.dropStep;
            if (this.dropX <= this.dropRange * this.dropStep + 30) {
                this.dropX = 280;
            }

            // 边框与主菜单
            RenderUtil.drawStyledFrame(g, 0, 0, DeviceConfig.width, DeviceConfig.height, 0);
            // Before the intro is dismissed, only the animated title is shown.
            if (this.introDismissed) {
                RenderUtil.beginShifted(g, 0, false);
                this.mainMenu.paint(this, g);
                RenderUtil.endShifted(g);
            }
        }
    }

    /** 屏幕激活/失活 */
    @Override
    public final void onVisibilityChanged(boolean visible) {
        if (visible) {
            // If any of the three save records exists, the main cursor starts on row 1 instead of
            // row 0.
            if ((GameStorage.readRecord("record1") != null)
                    || (GameStorage.readRecord("record2") != null)
                    || (GameStorage.readRecord("record3") != null)) {
                this.mainMenu.setCursorFor(0, 1);
            }

            InputState.clearKeys();
            this.tick = 0;

            if (gameStarted) {
                MusicPlayer.play("0.mid", -1);
            }

            // The old buffer is released and garbage is collected before the sprite buffer is
            // created, so both are not held at the same time.
            RenderUtil.releaseBuffer();
            System.gc();
            RenderUtil.createSpriteBuffer();

            // Every return to this screen shows the "press any key" intro again.
            this.introDismissed = false;
        } else {
            MusicPlayer.release();

            // Marking the game started here means the sound prompt does not come back on the next
            // visit.
            gameStarted = true;
            InputState.clearKeys();

            // Frees the sprite buffer and each tile sheet this screen draws, then creates the
            // general buffer for whatever screen follows.
            RenderUtil.releaseSpriteBuffer();
            Resources.releaseTileSheet(Resources.IMG_BACKGROUND);
            Resources.releaseTileSheet(Resources.IMG_BACKGROUND);
            Resources.releaseTileSheet(Resources.IMG_WALKER_A);
            Resources.releaseTileSheet(Resources.IMG_WALKER_B);
            Resources.releaseTileSheet(Resources.IMG_MOVING);
            Resources.releaseTileSheet(Resources.IMG_PRESS_KEY);
            Resources.releaseTileSheet(Resources.IMG_TITLE);
            Resources.releaseTileSheet(Resources.IMG_TITLE_BACK);
            Resources.releaseTileSheet(Resources.IMG_ICONS);
            System.gc();
            RenderUtil.createBuffer();
        }
    }

    /** 指定行是否允许高亮 */
    @Override
    public final boolean isRowVisible(int depth) {
        // Only rows of the list open at the current depth are treated as visible for highlighting.
        return depth == this.mainMenu.depth;
    }

    /** 行自定义绘制 */
    @Override
    public final boolean overrideRowDraw(Graphics g, int depth) {
        // Before the sound choice is made, the default row drawing is always used.
        if (!gameStarted) {
            return false;
        }

        switch (this.mainMenu.getState(depth, (byte) 0)) {
            case 0: {  // 主菜单行
                RenderUtil.endShifted(g);
                // The icon strip starts at the live scroll offset while the top list is open;
                // otherwise it starts at the value stored for depth 0.
                int mainCursor = this.mainMenu.getState(0, (byte) 1);
                int start;
                if (this.mainMenu.depth == 0) {
                    start = this.mainMenu.scrollOffset;
                } else {
                    start = this.mainMenu.getState(0, (byte) 2);
                }
                RenderUtil.drawPortrait(g, this.tick, mainCursor, 68, 112, this.iconMap, Resources.IMG_ICONS, 20, 0, 8, 8, start);

                // The walkers appear only after the reveal length has passed. Their frame advances
                // every 8 ticks through 0..3, so tick 20 gives frame 2 and tick 35 gives frame 0.
                if (this.tick > RenderUtil.revealLength()) {
                    int walkFrame = (this.tick / 8) % 4;
                    Resources.getTileSheet(Resources.IMG_WALKER_A).drawTileIndexed(g, walkFrame, 77, 160);
                    Resources.getTileSheet(Resources.IMG_WALKER_B).drawTileIndexed(g, walkFrame, 152, 160);
                }

                RenderUtil.beginShifted(g, 0, false);
                return true;
            }
            case 2: {  // 帮助文本
                RenderUtil.endShifted(g);
                // Number of text lines that fit on screen; a height of 320 with a line height of
                // 16 gives 18.
                int rows = (DeviceConfig.height - 24) / DeviceConfig.lineHeight;
                this.helpRedraw = 1;

                // The panel is drawn at the negated offset, and its returned line count sets the
                // scroll limits.
                int lineCount = RenderUtil.drawTextPanel(g, 0, 0, DeviceConfig.width, DeviceConfig.height, this.helpText, -this.helpScroll);

                if (this.helpScrollDelay > 3) {
                    this.helpScroll += this.helpScrollDir;
                    // The lower clamp is applied first and the upper one second. With 18 rows and
                    // 30 lines, the offset stays in -12..0. Text shorter than the screen gives a
                    // positive lower bound, which the second clamp then forces back to 0.
                    if (this.helpScroll < rows - lineCount) {
                        this.helpScroll = (rows - lineCount);
                    }

                    if (this.helpScroll > 0) {
                        this.helpScroll = 0;
                    }

                    this.helpScrollDelay = 1;
                }

                if (this.helpRedraw > 0) {
                    this.helpRedraw -= 1;
                }

                RenderUtil.beginShifted(g, 0, false);
                return true;
            }
            case 5: {  // 信息文本
                RenderUtil.endShifted(g);
                int rows = (DeviceConfig.height - 24) / DeviceConfig.lineHeight;
                this.infoRedraw = 1;
                // The info page uses the same drawing and clamping as the help page, with its own
                // offset and timing.
                int lineCount = RenderUtil.drawTextPanel(g, 0, 0, DeviceConfig.width, DeviceConfig.height, GameConfig.extraText, -this.infoScroll);

                if (this.infoScrollDelay > 3) {
                    this.infoScroll += this.infoScrollDir;
                    if (this.infoScroll < rows - lineCount) {
                        this.infoScroll = (rows - lineCount);
                    }

                    if (this.infoScroll > 0) {
                        this.infoScroll = 0;
                    }

                    this.infoScrollDelay = 1;
                }

                if (this.infoRedraw > 0) {
                    this.infoRedraw -= 1;
                }

                RenderUtil.beginShifted(g, 0, false);
                return true;
            }
        }

        // The save, volume and connection lists keep the default row drawing.
        return false;
    }
}
