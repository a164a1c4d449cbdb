package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    public GameCanvas canvas;
    public int verifyValue;
    public int lastValue;
    private DialogBox textWindow;
    private StateScene stateScene;
    private InventoryScreen inventoryScreen;
    private ShopScreen shopScreen;
    private BattleScreen battleScreen;
    private Screen[] stages;
    public int playerSpriteId;
    public int currentStage;
    public Vector players;
    public Vector benchedPlayers;
    public String animationName;
    public byte speedIndex;
    public Vector missions;
    public Vector markers;
    public boolean skipFlag;
    private int delayFrames;
    private Object[] scriptValues;
    public int pendingCount;
    public int busyCount;
    private boolean scenePaused;
    private boolean messageBusy;
    private boolean triggerLocked;
    private RingQueue scriptStack;
    private Object[] singleArgBuffer;
    public MapView mapStage;
    private Tokenizer conditionParser;
    private static int paymentLimit;
    private static int paymentLimitSlots;
    private boolean scriptHalted;
    public int imageMapId;
    public String soundName;
    public int soundId;
    public boolean sceneLoading;
    public int randomValue;
    public int money;
    public boolean noFight;
    public boolean nfOpen;
    public int savedMapId;
    public int savedX;
    public int savedY;
    public int savedDirection;
    public int savedRandomDelay;
    public int choiceIndex;
    public int choiceResult;
    public int enemyX;
    public int enemyY;
    private boolean repaintPending;
    private TextLayout poemPanel;
    private int payState;
    private int payKind;
    private int[] payArgs;
    public boolean fightRequested;

    static {
        GameEngine.paymentLimit = 0;
        GameEngine.paymentLimitSlots = 2;
    }

    public GameEngine(final GameCanvas aHandler) {
        this.currentStage = -1;
        this.players = new Vector();
        this.benchedPlayers = new Vector();
        this.animationName = "4*2*3";
        this.speedIndex = 2;
        this.missions = new Vector();
        this.markers = new Vector();
        this.skipFlag = false;
        this.scriptValues = new Object[10];
        this.scriptStack = new RingQueue(256);
        this.singleArgBuffer = new Object[1];
        this.imageMapId = -1;
        this.soundName = null;
        this.soundId = 0;
        this.sceneLoading = false;
        this.repaintPending = false;
        this.poemPanel = new TextLayout(this);
        this.payState = 0;
        this.payKind = -1;
        this.payArgs = null;
        this.fightRequested = false;
        this.conditionParser = new Tokenizer(this);
        this.canvas = aHandler;
        this.setLoading(true);
        RenderUtil.createBuffer();
        GameStorage.readStoreHeader("member");
        int verify = GameStorage.readRecordInt("verify");
        this.verifyValue = ((verify == 9999) ? 0 : verify);
        verify = GameStorage.readRecordInt("last");
        this.lastValue = ((verify == 9999) ? 0 : verify);
        loadPaymentLimit();
        GameStorage.setGameState(this);
        ScreenEffects.setGameState(this);
        this.textWindow = new DialogBox(this);
        this.stateScene = new StateScene(this);
        this.inventoryScreen = new InventoryScreen(this);
        this.shopScreen = new ShopScreen(this);
        this.battleScreen = new BattleScreen(this);
        this.mapStage = new MapView(this);
        this.stages = new Screen[5];
        this.stages[0] = this.stateScene;
        this.stages[1] = this.inventoryScreen;
        this.stages[2] = this.shopScreen;
        this.stages[3] = this.battleScreen;
        this.stages[4] = this.mapStage;
        this.scriptStack.clear();
        final String[] script = { "init" };
        this.scriptStack.push(script);
        GameStorage.loadTimes(0);
        this.setLoading(false);
    }

    private static int indexOfPlayer(final Vector v, final int value) {
        for (int i = 0; i < v.size(); ++i) {
            if (((Hero) v.elementAt(i)).heroClass == value) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfShort(final short[] a, final int value) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private void applyPlayerStat(final int heroType, final int attributeId, final int value, final boolean add) {
        for (int i = 0; i < this.players.size(); ++i) {
            final Hero h = (Hero) this.players.elementAt(i);
            if (heroType == 0 || h.heroClass == heroType) {
                final int now = h.getValue(attributeId, 0);
                int newValue = add ? (now + value) : value;
                if (newValue < 0) {
                    newValue = ((attributeId == 3 || attributeId == 5) ? (h.dead ? 0 : 1) : 0);
                }
                h.setOrAddValue(attributeId, 0, newValue, true);
                if (attributeId != 3 && attributeId != 5) {
                    final int[] attr = h.statRows[attributeId];
                    attr[3] = (attr[0] + attr[1]) * attr[2] / 100;
                }
                if (heroType != 0) {
                    break;
                }
            }
        }
    }

    private void setLoading(final boolean loading) {
        if (loading) {
            this.canvas.setState((byte) 1);
        } else {
            this.canvas.setState((byte) 0);
        }
    }

    private static void setMessageLines(final String[] value) {
        if (value.length > 1) {
            ScreenEffects.menuLines = value;
            for (int i = 1; i < value.length; ++i) {
                final String line = value[i];
                int lineWidth = 0;
                for (int j = 0; j < line.length(); ++j) {
                    lineWidth += RenderUtil.getCharWidth(line.charAt(j), false);
                }
                if (lineWidth > ScreenEffects.bannerWidth) {
                    ScreenEffects.bannerWidth = lineWidth;
                }
            }
        } else {
            ScreenEffects.menuLines = null;
            ScreenEffects.bannerWidth = 0;
        }
    }

    private void levelUp(final int mode, final int levels, final int heroType, final boolean notify) {
        Hero h = null;
        for (int i = 0; i < this.players.size(); ++i) {
            final Hero candidate = (Hero) this.players.elementAt(i);
            if (candidate.heroClass == heroType) {
                h = candidate;
                break;
            }
        }
        if (h != null) {
            final int currentLevel = h.getValue(0, 0);
            int targetLevel = 0;
            int levelsGained = 0;
            final int[] table = GameConfig.intTables[h.heroClass - 1];
            final int maxLevel = table[0] + (table.length - 1) / 8 - 1;
            switch (mode) {
                case 0: {
                    targetLevel = ((currentLevel + levels >= maxLevel) ? maxLevel : (currentLevel + levels));
                    levelsGained = targetLevel - currentLevel;
                    break;
                }
                case 1: {
                    targetLevel = ((levels >= maxLevel) ? maxLevel : levels);
                    levelsGained = targetLevel - currentLevel;
                    if (levelsGained <= 0) {
                        return;
                    }
                    break;
                }
            }
            if (targetLevel <= maxLevel) {
                final Vector eq = new Vector();
                h.levelUpTo(targetLevel, eq);
                for (int i2 = 0; i2 < eq.size(); ++i2) {
                    this.togglePlayerItem(h.heroClass, true, ((Integer) eq.elementAt(i2)).intValue());
                }
                if (notify && levelsGained > 0) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(h.name).append("(\u7b49\u7ea7\u63d0\u5347").append(levelsGained).append("\u7ea7)|");
                    for (int i2 = 0; i2 < eq.size(); ++i2) {
                        final Item it = Resources.getItem(((Integer) eq.elementAt(i2)).intValue());
                        sb.append("\u9886\u609f").append(it.name).append(")|");
                    }
                    final String[] s = { "say", "-1", "0", sb.toString() };
                    this.pushScript(s, true);
                }
            }
            if (targetLevel >= maxLevel && notify) {
                final String[] s = { "say", "-1", "0", "\u5df2\u7ecf\u5347\u7ea7\u5230\u6ee1\u7ea7" };
                this.pushScript(s, true);
            }
        }
    }

    private void handlePayment(final boolean needConfirm) {
        if (GameConfig.hasFlag && GameEngine.paymentLimit >= GameConfig.level) {
            this.showMessage(-1, '\0', "\u5df2\u8fbe\u7f34\u8d39\u4e0a\u9650", null, true);
            PaymentHelper.markPaid(true);
        } else {
            PaymentHelper.pay();
        }
        if (PaymentHelper.isPaid() && needConfirm) {
            this.verifyValue += PaymentHelper.getPrice();
            GameStorage.writeIntRecord(this.verifyValue, "verify", true);
        }
    }

    private void addMission(final String[] s) {
        final LevelInfo mi = new LevelInfo(Integer.parseInt(s[1]), s[2]);
        int i = 0;
        while (i < this.missions.size()) {
            final LevelInfo m = (LevelInfo) this.missions.elementAt(i);
            if (mi.id == m.id) {
                m.status = mi.status;
                m.detail = mi.detail;
                break;
            }
            if (mi.id > m.id) {
                this.missions.insertElementAt(mi, i);
                break;
            }
            ++i;
        }
        if (i == this.missions.size()) {
            this.missions.addElement(mi);
        }
    }

    private void addMarker(final String[] args) {
        final int id = Integer.parseInt(args[1]);
        if (args.length != 5) {
            for (int i = 0; i < this.markers.size(); i += 4) {
                if (((Integer) this.markers.elementAt(i)).intValue() == id) {
                    for (int j = 0; j < 4; ++j) {
                        this.markers.removeElementAt(i);
                    }
                    break;
                }
            }
            return;
        }
        final int markerId = Integer.parseInt(args[2]);
        final int tileX = Integer.parseInt(args[3]);
        final int tileY = Integer.parseInt(args[4]);
        this.markers.addElement(new Integer(id));
        this.markers.addElement(new Integer(markerId));
        this.markers.addElement(new Integer(tileX));
        this.markers.addElement(new Integer(tileY));
    }

    private void showCostResult(final int interfaceId, final int value) {
        final int r = FlagStore.setSubFlag((byte) interfaceId, value);
        if (r != 1) {
            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_COST_FAILED), null, true);
        } else {
            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_COST_OK), null, true);
        }
    }

    private void startFight(final String[] args) {
        this.enemyX = Integer.parseInt(args[1]);
        this.enemyY = Integer.parseInt(args[2]);
        this.battleScreen.stageId = args[3];
        for (int i = 0; i < this.players.size(); ++i) {
            this.battleScreen.addUnit((Hero) this.players.elementAt(i));
        }
        final int enemyNum = Integer.parseInt(args[4]);
        for (int i = 0; i < enemyNum; ++i) {
            this.battleScreen.addUnit(new Hero(Integer.parseInt(args[5 + i]), true));
        }
        if (args.length > 5 + enemyNum) {
            final Object[] parts = GameStorage.splitNested(args[5 + enemyNum], '&', '@');
            final String[] texts = (String[]) parts[0];
            for (int j = 0; j < texts.length; ++j) {
                this.battleScreen.pendingTexts.push(texts[j]);
            }
            if (parts.length > 1) {
                final String[] dialogs = (String[]) parts[1];
                for (int k = 0; k < dialogs.length; ++k) {
                    this.battleScreen.pendingDialogs.push(dialogs[k]);
                }
            }
        }
        this.delayFrames = DeviceConfig.fontHeight;
        this.setStage(3, 0);
    }

    private void setPlayerState(final int hp, final int mp) {
        for (int i = 0; i < this.players.size(); ++i) {
            final Hero h = (Hero) this.players.elementAt(i);
            if (hp >= 0) {
                h.setOrAddValue(3, 0, hp, true);
                if (hp >= 0) {
                    h.dead = false;
                } else {
                    h.dead = true;
                }
            }
            if (hp == -1) {
                h.setOrAddValue(3, 0, h.getValue(2, 3), true);
                h.dead = false;
            }
            if (mp >= 0) {
                h.setOrAddValue(5, 0, mp, true);
            }
            if (mp == -1) {
                h.setOrAddValue(5, 0, h.getValue(4, 3), true);
            }
        }
    }

    private void openShop(final String[] args) {
        if (Integer.parseInt(args[1]) == 0) {
            this.shopScreen.buyMode = true;
            this.shopScreen.quantity = Integer.parseInt(args[2]);
            final int[] ids = new int[args.length - 3];
            for (int i = 3; i < args.length; ++i) {
                ids[i - 3] = Integer.parseInt(args[i]);
            }
            this.shopScreen.itemIds = ids;
        } else {
            this.shopScreen.buyMode = false;
            this.shopScreen.quantity = 1;
        }
        this.setStage(2, 0);
    }

    private void runScript() {
        while (this.scriptStack.size >= 1) {
            final String[] s = (String[]) this.scriptStack.poll();
            if (s[0].equals("if")) {
                int ignoreEnd = 1;
                final Tokenizer t = this.conditionParser;
                final String source = s[1];
                t.expr = source;
                t.start = 0;
                t.end = source.length() - 1;
                t.valStack.size = 0;
                t.opStack.size = 0;
                t.opStack.push('#');
                boolean flag;
                // operator-precedence evaluation of the condition, '#' marks both ends
                while (true) {
                    if (t.start <= t.end || t.opStack.peek() != '#') {
                        final char sign = (t.start > t.end) ? '#' : t.expr.charAt(t.start);
                        final int index = t.operatorChars.indexOf(sign);
                        if (index >= 0) {
                            switch (t.precedence[t.operatorChars.indexOf(t.opStack.peek())][index]) {
                                case '<': {
                                    t.opStack.push(sign);
                                    ++t.start;
                                    continue;
                                }
                                case '=': {
                                    t.opStack.pop();
                                    ++t.start;
                                    continue;
                                }
                                case '>': {
                                    final int operator = t.opStack.pop();
                                    int b = 0;
                                    if (operator != '!') {
                                        b = t.valStack.pop();
                                    }
                                    int a = t.valStack.pop();
                                    switch (operator) {
                                        default: {
                                            break;
                                        }
                                        case '!': {
                                            a = ((a > 0) ? 0 : 1);
                                            break;
                                        }
                                        case '&': {
                                            a = ((a > 0 && b > 0) ? 1 : 0);
                                            break;
                                        }
                                        case '|': {
                                            a = ((a <= 0 && b <= 0) ? 0 : 1);
                                            break;
                                        }
                                        case '<': {
                                            a = ((a < b) ? 1 : 0);
                                            break;
                                        }
                                        case '=': {
                                            a = ((a == b) ? 1 : 0);
                                            break;
                                        }
                                        case '>': {
                                            a = ((a > b) ? 1 : 0);
                                            break;
                                        }
                                    }
                                    t.valStack.push(a);
                                    continue;
                                }
                                case 'E': {
                                    flag = false;
                                    break;
                                }
                                default: {
                                    continue;
                                }
                            }
                            break;
                        }
                        final IntStack v = t.valStack;
                        int tokenStart = t.start;
                        char ch = t.expr.charAt(t.start);
                        while (t.start <= t.end && ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '[' || ch == ']' || ch == ',')) {
                            ++t.start;
                            if (t.start > t.end) {
                                break;
                            }
                            ch = t.expr.charAt(t.start);
                        }
                        int operand = 0;
                        if (t.expr.charAt(tokenStart) <= '9' && t.expr.charAt(tokenStart) >= '0') {
                            operand = GameStorage.parseDigits(t.expr, tokenStart, t.start);
                        } else if (t.expr.indexOf("event[", tokenStart) == tokenStart) {
                            final int offset = tokenStart + 6;
                            operand = (Resources.hasEvent(GameStorage.parseDigits(t.expr, offset, t.expr.indexOf(']', offset))) ? 1 : 0);
                        } else if (t.expr.indexOf("item[", tokenStart) == tokenStart) {
                            final int offset = tokenStart + 5;
                            final int end = t.expr.indexOf(']', offset);
                            final int separator = t.expr.indexOf(",", offset);
                            operand = (Resources.hasItem(GameStorage.parseDigits(t.expr, offset, separator), GameStorage.parseDigits(t.expr, separator + 1, end)) ? 1 : 0);
                        } else if (t.expr.indexOf("choice", tokenStart) == tokenStart) {
                            operand = t.scene.choiceIndex;
                        } else if (t.expr.indexOf("result", tokenStart) == tokenStart) {
                            operand = t.scene.choiceResult;
                        } else if (t.expr.indexOf("money", tokenStart) == tokenStart) {
                            operand = t.scene.money;
                        } else if (t.expr.indexOf("random", tokenStart) == tokenStart) {
                            operand = t.scene.randomValue;
                        } else if (t.expr.indexOf("x[", tokenStart) == tokenStart) {
                            final int offset = tokenStart + 2;
                            final int end = t.expr.indexOf(']', offset);
                            operand = t.scene.mapStage.findSprite(GameStorage.parseDigits(t.expr, offset, end)).posX;
                        } else if (t.expr.indexOf("y[", tokenStart) == tokenStart) {
                            final int offset = tokenStart + 2;
                            final int end = t.expr.indexOf(']', offset);
                            operand = t.scene.mapStage.findSprite(GameStorage.parseDigits(t.expr, offset, end)).posY;
                        } else if (t.expr.indexOf("verify", tokenStart) == tokenStart) {
                            operand = t.scene.verifyValue;
                        } else if (t.expr.indexOf("last", tokenStart) == tokenStart) {
                            operand = t.scene.lastValue;
                        } else if (t.expr.indexOf("part", tokenStart) == tokenStart) {
                            operand = Integer.parseInt(GameConfig.gameName);
                        } else if (t.expr.indexOf("ml", tokenStart) == tokenStart) {
                            operand = 0;
                            for (int j = 0; j < t.scene.players.size(); ++j) {
                                final Hero h = (Hero) t.scene.players.elementAt(j);
                                if (h.getValue(0, 0) > operand) {
                                    operand = h.getValue(0, 0);
                                }
                            }
                        } else if (t.expr.indexOf("minl", tokenStart) == tokenStart) {
                            operand = 0;
                            for (int j = 0; j < t.scene.players.size(); ++j) {
                                final Hero h = (Hero) t.scene.players.elementAt(j);
                                if (h.getValue(0, 0) <= operand || operand == 0) {
                                    operand = h.getValue(0, 0);
                                }
                            }
                        } else if (t.expr.indexOf("pay", tokenStart) == tokenStart) {
                            operand = (PaymentHelper.isPaid() ? 1 : 0);
                        } else if (t.expr.indexOf("al", tokenStart) == tokenStart) {
                            final int maxLevel = GameConfig.intTables[0][0] + GameConfig.intTables[0].length / 8 - 2;
                            operand = 0;
                            for (int j = 0; j < t.scene.players.size(); ++j) {
                                final Hero h = (Hero) t.scene.players.elementAt(j);
                                if (h.getValue(0, 0) >= maxLevel) {
                                    operand = 1;
                                    break;
                                }
                            }
                        } else if (t.expr.indexOf("cost[", tokenStart) == tokenStart) {
                            final int offset = tokenStart + 5;
                            final int end = t.expr.indexOf(']', offset);
                            operand = (FlagStore.isSubFlagSet((byte) GameStorage.parseDigits(t.expr, offset, end), 0) ? 1 : 0);
                        } else {
                            if (t.expr.indexOf("ftrigger[", tokenStart) != tokenStart) {
                                throw new RuntimeException();
                            }
                            final int offset = tokenStart + 9;
                            final int end = t.expr.indexOf(']', offset);
                            operand = (FlagStore.isEnabled((byte) GameStorage.parseDigits(t.expr, offset, end), 0) ? 1 : 0);
                        }
                        v.push(operand);
                    }
                    else {
                        flag = (t.valStack.pop() > 0);
                        break;
                    }
                }
                if (!flag) {
                    // skip to the matching "end"
                    while (true) {
                        final String[] skipped = (String[]) this.scriptStack.poll();
                        if (skipped[0].equals("if")) {
                            ++ignoreEnd;
                        }
                        if (skipped[0].equals("end")) {
                            --ignoreEnd;
                        }
                        if (skipped == null || ignoreEnd == 0) {
                            break;
                        }
                    }
                    continue;
                }
            }
            if (s[0].equals("end")) {
                continue;
            }
            this.scriptHalted = true;
            if (s[0].equals("halt")) {
                this.scriptStack.clear();
                break;
            }
            if (s[0].equals("say")) {
                this.showMessage(Integer.parseInt(s[1]), Integer.parseInt(s[2]), s[3], null, false);
                break;
            }
            if (s[0].equals("choose")) {
                this.showMessage(Integer.parseInt(s[1]), Integer.parseInt(s[2]), s[3], s[4], false);
                break;
            }
            if (s[0].equals("info")) {
                this.showMessage(-1, 0, s[1], null, true);
                break;
            }
            if (s[0].equals("fight")) {
                this.startFight(s);
                break;
            }
            if (s[0].equals("trigger")) {
                this.pushScript(Resources.getScript(Integer.parseInt(s[1])), false);
                continue;
            }
            if (s[0].equals("item")) {
                final int itemId = Integer.parseInt(s[1]);
                int count = Integer.parseInt(s[2]);
                final Item item = Resources.getItem(itemId);
                if (item.count + count > 99) {
                    count = 99 - item.count;
                    this.showMessage(-1, 0, Resources.getText(Resources.TEXT_ITEM_FULL), null, true);
                }
                Resources.addItem(itemId, count);
                continue;
            }
            if (s[0].equals("money")) {
                final int count = Integer.parseInt(s[1]);
                if (s.length >= 2) {
                    this.spendMoney(count, false, false);
                } else {
                    this.spendMoney(count, true, false);
                }
                if (this.money < 0) {
                    this.money = 0;
                }
                continue;
            }
            if (s[0].equals("backward")) {
                this.mapStage.findSprite(0).paused = true;
                break;
            }
            if (s[0].equals("map")) {
                final MapView map = this.mapStage;
                final int mode = Integer.parseInt(s[1]);
                final int tx = Integer.parseInt(s[2]);
                final int ty = Integer.parseInt(s[3]);
                final int tn = Integer.parseInt(s[4]);
                byte[] buffer = null;
                switch (mode) {
                    default: {
                        buffer = map.collisionLayer;
                        break;
                    }
                    case 0: {
                        buffer = map.baseLayer;
                        if (tn > 0) {
                            final int pixelX = map.offsetX + (tx + 1 << 4);
                            final int pixelY = map.offsetY + (ty + 1 << 4);
                            RenderUtil.drawTileToBuffer(map.backgroundId, pixelX, pixelY, tn);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        buffer = map.overlayLayer;
                        break;
                    }
                }
                buffer[ty * map.width + tx] = (byte) tn;
                map.dirty = true;
                continue;
            }
            if (s[0].equals("random")) {
                this.randomValue = GameStorage.nextRandom(Integer.parseInt(s[1]));
                continue;
            }
            if (s[0].equals("caction")) {
                this.scriptValues[Integer.parseInt(s[1])] = GameStorage.splitNested(s[2], '/', ',');
                continue;
            }
            if (s[0].equals("saction")) {
                this.mapStage.findSprite(Integer.parseInt(s[1])).args = (Object[]) this.scriptValues[Integer.parseInt(s[2])];
                break;
            }
            if (s[0].equals("cserial")) {
                this.scriptValues[Integer.parseInt(s[1])] = new RingQueue(GameStorage.splitNested(s[2], '/', ','));
                continue;
            }
            if (s[0].equals("sserial")) {
                this.mapStage.findSprite(Integer.parseInt(s[1])).setScript((RingQueue) this.scriptValues[Integer.parseInt(s[2])]);
                break;
            }
            if (s[0].equals("dserial")) {
                for (int id = 0; id < this.scriptValues.length; ++id) {
                    this.scriptValues[id] = null;
                }
                System.gc();
                continue;
            }
            if (s[0].equals("scenter")) {
                this.mapStage.player = this.mapStage.findSprite(Integer.parseInt(s[1]));
                continue;
            }
            if (s[0].equals("pcenter")) {
                final int x = Integer.parseInt(s[1]);
                final int y = Integer.parseInt(s[2]);
                final int speed = Integer.parseInt(s[3]);
                final MapView mapView = this.mapStage;
                final int toY = 16 + y * 16;
                final int toX = 11 + x * 16;
                if (!mapView.scrolling) {
                    mapView.targetOffsetX = toX;
                    mapView.targetOffsetY = toY;
                    mapView.scrollSpeed = speed;
                    mapView.player = null;
                    mapView.scrolling = true;
                    ++mapView.owner.pendingCount;
                }
                break;
            }
            if (s[0].equals("csprite")) {
                if (s.length != 17) {
                    final int spriteId = Integer.parseInt(s[1]);
                    final int column = Integer.parseInt(s[2]);
                    final int row = Integer.parseInt(s[3]);
                    final ShapeTable shape = Resources.getShapeTable("1*1*1");
                    final int sheetId = 1000 + Integer.parseInt(s[4]);
                    final TileBehavior behavior = Resources.getBehavior("still");
                    final Actor sprite = new Actor(spriteId, "", column, row, (byte) 0, (byte) 0, (byte) 0, (byte) 1, shape, sheetId, behavior, null, (byte) 0, null);
                    sprite.setMap(this.mapStage.width, this.mapStage.height, this.mapStage.collisionLayer);
                    sprite.hitboxWidth = (short) Integer.parseInt(s[5]);
                    sprite.hitboxHeight = (short) Integer.parseInt(s[6]);
                    this.mapStage.addSprite(sprite);
                    continue;
                } else {
                    final int spriteId = Integer.parseInt(s[1]);
                    final String spriteName = s[2];
                    final int column = Integer.parseInt(s[3]);
                    final int row = Integer.parseInt(s[4]);
                    final byte initialAction = (byte) Integer.parseInt(s[5]);
                    final byte initialState = (byte) Integer.parseInt(s[6]);
                    final byte moveSpeed = (byte) Integer.parseInt(s[7]);
                    final byte animSpeed = (byte) Integer.parseInt(s[8]);
                    final ShapeTable shape = Resources.getShapeTable(s[9]);
                    final int sheetId = 1000 + Integer.parseInt(s[10]);
                    final TileBehavior behavior = Resources.getBehavior(s[11]);
                    final RingQueue script = (RingQueue) this.scriptValues[Integer.parseInt(s[12])];
                    final byte kind = (byte) Integer.parseInt(s[13]);
                    final Object[] args = (Object[]) this.scriptValues[Integer.parseInt(s[14])];
                    final Actor sprite = new Actor(spriteId, spriteName, column, row, initialAction, initialState, moveSpeed, animSpeed, shape, sheetId, behavior, script, kind, args);
                    sprite.setMap(this.mapStage.width, this.mapStage.height, this.mapStage.collisionLayer);
                    this.mapStage.addSprite(sprite);
                    continue;
                }
            }
            if (s[0].equals("dsprite")) {
                final MapView mapView = this.mapStage;
                final int id = Integer.parseInt(s[1]);
                final Actor sprite = mapView.findSprite(id);
                if (sprite != null) {
                    sprite.writeTile();
                    mapView.sprites.removeElementAt(mapView.sprites.indexOf(sprite));
                }
                continue;
            }
            if (s[0].equals("control")) {
                this.mapStage.findSprite(Integer.parseInt(s[1])).setOwner(Resources.getBehavior(s[2]));
                if (s[2].equals("manual")) {
                    this.mapStage.findSprite(Integer.parseInt(s[1])).blocked = true;
                }
                else {
                    this.mapStage.findSprite(Integer.parseInt(s[1])).blocked = false;
                }
                continue;
            }
            if (s[0].equals("msprite")) {
                final int spriteId = Integer.parseInt(s[1]);
                final int column = Integer.parseInt(s[2]);
                final int row = Integer.parseInt(s[3]);
                final byte facing = (byte) Integer.parseInt(s[4]);
                this.mapStage.findSprite(spriteId).moveTo(column, row, facing);
                continue;
            }
            if (s[0].equals("aplayer")) {
                final int heroClass = Integer.parseInt(s[1]);
                if (indexOfPlayer(this.players, heroClass) < 0 && indexOfPlayer(this.benchedPlayers, heroClass) < 0) {
                    this.players.addElement(new Hero(heroClass, false));
                }
                continue;
            }
            if (s[0].equals("dplayer")) {
                final int heroClass = Integer.parseInt(s[1]);
                final int k = indexOfPlayer(this.players, heroClass);
                if (k >= 0) {
                    this.players.removeElementAt(k);
                }
                continue;
            }
            if (s[0].equals("fplayer")) {
                final int heroClass = Integer.parseInt(s[1]);
                final int k = indexOfPlayer(this.players, heroClass);
                if (k >= 0) {
                    this.benchedPlayers.addElement(this.players.elementAt(k));
                    this.players.removeElementAt(k);
                }
                continue;
            }
            if (s[0].equals("jplayer")) {
                final int heroClass = Integer.parseInt(s[1]);
                final int k = indexOfPlayer(this.benchedPlayers, heroClass);
                if (k >= 0) {
                    this.players.addElement(this.benchedPlayers.elementAt(k));
                    this.benchedPlayers.removeElementAt(k);
                }
                continue;
            }
            if (s[0].equals("sanimation")) {
                final ShapeTable newAnim = Resources.getShapeTable(s[1]);
                if (newAnim != null) {
                    this.mapStage.findSprite(0).setShapeTable(newAnim);
                    this.animationName = s[1];
                }
                continue;
            }
            if (s[0].equals("splayer")) {
                this.playerSpriteId = 1000 + Integer.parseInt(s[1]);
                final MapView map = this.mapStage;
                final int sheetId = this.playerSpriteId;
                final Actor player = map.findSprite(0);
                if (player != null) {
                    player.sheetId = sheetId;
                }
                continue;
            }
            if (s[0].equals("aspeed")) {
                final int spriteId = Integer.parseInt(s[1]);
                final byte speed = (byte) Integer.parseInt(s[2]);
                this.mapStage.findSprite(spriteId).animSpeed = NetworkConstants.animSpeeds[speed];
                continue;
            }
            if (s[0].equals("cspeed")) {
                final int spriteId = Integer.parseInt(s[1]);
                final byte speed = (byte) Integer.parseInt(s[2]);
                if (spriteId == 0) {
                    this.speedIndex = speed;
                }
                this.mapStage.findSprite(spriteId).moveSpeed = NetworkConstants.moveSpeeds[speed];
                continue;
            }
            if (s[0].equals("state")) {
                this.setPlayerState(Integer.parseInt(s[1]), Integer.parseInt(s[2]));
                continue;
            }
            if (s[0].equals("stage")) {
                this.setStage(Integer.parseInt(s[1]), Integer.parseInt(s[2]));
                continue;
            }
            if (s[0].equals("scene")) {
                this.loadScene(Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]), Integer.parseInt(s[4]));
                continue;
            }
            if (s[0].equals("black")) {
                ScreenEffects.dialogTimer = Integer.parseInt(s[1]);
                ScreenEffects.dialogLines = s;
                ++this.pendingCount;
                ++this.busyCount;
                break;
            }
            if (s[0].equals("shop")) {
                this.openShop(s);
                break;
            }
            if (s[0].equals("magic")) {
                this.togglePlayerItem(Integer.parseInt(s[2]), s[1].equals("1"), Integer.parseInt(s[3]));
                continue;
            }
            if (s[0].equals("equip")) {
                final int k = indexOfPlayer(this.players, Integer.parseInt(s[1]));
                if (k != -1) {
                    final Hero hero = (Hero) this.players.elementAt(k);
                    final Item item = Resources.getItem(Integer.parseInt(s[2]));
                    if (s.length < 4 || s[3].equals("1")) {
                        hero.applyEffect(item, true);
                    }
                    else if (hero.equippedIds[item.type - 10] == item.id) {
                        hero.applyEffect(item, false);
                    }
                }
                continue;
            }
            if (s[0].equals("psound")) {
                this.soundName = s[1];
                this.soundId = Integer.parseInt(s[2]);
                MusicPlayer.play(this.soundName, this.soundId);
                continue;
            }
            if (s[0].equals("ssound")) {
                MusicPlayer.release();
                continue;
            }
            if (s[0].equals("csound")) {
                MusicPlayer.setVolume(Integer.parseInt(s[1]));
                continue;
            }
            if (s[0].equals("fadeout")) {
                ++this.pendingCount;
                ++this.busyCount;
                ScreenEffects.slideOffset = 1;
                break;
            }
            if (s[0].equals("fadein")) {
                ++this.pendingCount;
                ++this.busyCount;
                ScreenEffects.slideOffset = -1;
                break;
            }
            if (s[0].equals("in")) {
                ScreenEffects.slideOffset = 0;
                continue;
            }
            if (s[0].equals("mark")) {
                this.addMarker(s);
                continue;
            }
            if (s[0].equals("delay")) {
                this.delayFrames = Integer.parseInt(s[1]);
                break;
            }
            if (s[0].equals("show")) {
                this.mapStage.findSprite(Integer.parseInt(s[1])).alive = s[2].equals("1");
                continue;
            }
            if (s[0].equals("flash")) {
                ScreenEffects.flashTimer = Integer.parseInt(s[1]);
                ScreenEffects.flashR = Integer.parseInt(s[2]);
                ScreenEffects.flashG = Integer.parseInt(s[3]);
                ScreenEffects.flashB = Integer.parseInt(s[4]);
                continue;
            }
            if (s[0].equals("film")) {
                ScreenEffects.pulseUp = s[1].equals("1");
                continue;
            }
            if (s[0].equals("movie")) {
                ScreenEffects.letterbox = s[1].equals("1");
                continue;
            }
            if (s[0].endsWith("levelup")) {
                final int mode = Integer.parseInt(s[1]);
                final int levels = Integer.parseInt(s[2]);
                final int heroClass = Integer.parseInt(s[3]);
                final boolean notify = s[4].equals("1");
                this.levelUp(mode, levels, heroClass, notify);
                break;
            }
            if (s[0].endsWith("paycall")) {
                final int mode = Integer.parseInt(s[1]);
                final int value = Integer.parseInt(s[2]);
                final int[] args2 = { value };
                this.startPaymentCall(mode, args2);
                break;
            }
            if (s[0].endsWith("push")) {
                final Actor player = this.mapStage.findSprite(0);
                final Actor target = this.mapStage.findSprite(Integer.parseInt(s[1]));
                int nx = target.posX;
                int ny = target.posY;
                if (player.posX < nx) {
                    ++nx;
                }
                else if (player.posX > nx) {
                    --nx;
                }
                else if (player.posY < ny) {
                    ++ny;
                }
                else if (player.posY > ny) {
                    --ny;
                }
                if (GameStorage.isWalkable(target, nx, ny)) {
                    target.moveTo(nx, ny, target.facing);
                }
                continue;
            }
            if (s[0].equals("mask")) {
                ScreenEffects.zoomLevel = Integer.parseInt(s[1]);
                ScreenEffects.mapVisible = ScreenEffects.zoomLevel != 0;
                continue;
            }
            if (s[0].equals("image")) {
                if (s.length == 1) {
                    if (ScreenEffects.portraitId >= 0) {
                        Resources.releaseTileSheet(ScreenEffects.portraitId);
                        ScreenEffects.portraitId = -1;
                    }
                }
                else {
                    if (ScreenEffects.portraitId >= 0) {
                        Resources.releaseTileSheet(ScreenEffects.portraitId);
                    }
                    ScreenEffects.portraitId = 1000 + Integer.parseInt(s[1]);
                    ScreenEffects.curX = Integer.parseInt(s[2]);
                    ScreenEffects.curY = Integer.parseInt(s[3]);
                    if (s.length == 6) {
                        ScreenEffects.targetX = Integer.parseInt(s[4]);
                        ScreenEffects.targetY = Integer.parseInt(s[5]);
                        if (ScreenEffects.targetX != ScreenEffects.curX) {
                            ScreenEffects.speedX = ((ScreenEffects.targetX > ScreenEffects.curX) ? ScreenEffects.portraitSpeed : (-ScreenEffects.portraitSpeed));
                        }
                        if (ScreenEffects.targetY != ScreenEffects.curY) {
                            ScreenEffects.speedY = ((ScreenEffects.targetY > ScreenEffects.curY) ? ScreenEffects.portraitSpeed : (-ScreenEffects.portraitSpeed));
                        }
                    }
                    else {
                        ScreenEffects.targetX = ScreenEffects.curX;
                        ScreenEffects.targetY = ScreenEffects.curY;
                        ScreenEffects.speedX = 0;
                        ScreenEffects.speedY = 0;
                    }
                }
                continue;
            }
            if (s[0].equals("imagemap")) {
                if (s.length > 1) {
                    this.imageMapId = 2000 + Integer.parseInt(s[1]);
                }
                else if (this.imageMapId > 0) {
                    Resources.releaseTileSheet(this.imageMapId);
                    this.imageMapId = -1;
                    System.gc();
                }
                continue;
            }
            if (s[0].equals("payment")) {
                final boolean confirm = Integer.parseInt(s[1]) == 1;
                Integer.parseInt(s[2]);
                Integer.parseInt(s[3]);
                this.handlePayment(confirm);
                break;
            }
            if (s[0].equals("amission")) {
                this.addMission(s);
                continue;
            }
            if (s[0].equals("smission")) {
                final int mid = Integer.parseInt(s[1]);
                final int mlevel = Integer.parseInt(s[2]);
                for (int k = 0; k < this.missions.size(); ++k) {
                    final LevelInfo m = (LevelInfo) this.missions.elementAt(k);
                    if (m.id == mid) {
                        m.status = mlevel;
                    }
                }
                continue;
            }
            if (s[0].equals("text")) {
                setMessageLines(s);
                continue;
            }
            if (s[0].equals("cost")) {
                final int interfaceId = Integer.parseInt(s[1]);
                if (s.length <= 2) {
                    this.showCostResult(interfaceId, 0);
                }
                else {
                    this.showCostResult(interfaceId, Integer.parseInt(s[2]));
                }
                continue;
            }
            if (s[0].equals("asave")) {
                final String ret = GameStorage.saveGame(GameStorage.getCurrentRecord(), null);
                this.showMessage(-1, 0, (ret == null) ? "\u5b58\u6863\u6210\u529f" : ret, null, true);
                break;
            }
            if (s[0].equals("nofight")) {
                this.noFight = true;
                continue;
            }
            if (s[0].equals("poem")) {
                final int mode = Integer.parseInt(s[1]);
                final int length = s.length - 2;
                this.poemPanel.columnCount = 0;
                this.poemPanel.columnLengths = new int[length];
                this.poemPanel.mode = mode;
                this.poemPanel.text = new StringBuffer();
                this.poemPanel.column = 0;
                this.poemPanel.textEnd = 0;
                this.poemPanel.selected = 0;
                this.poemPanel.ready = false;
                for (int idx = 2; idx < s.length; ++idx) {
                    final TextLayout panel = this.poemPanel;
                    final String line = s[idx];
                    panel.columnLengths[panel.columnCount] = line.length();
                    ++panel.columnCount;
                    panel.text.append(line);
                }
                this.poemPanel.layout();
                break;
            }
            if (s[0].equals("spro")) {
                this.applyPlayerStat(Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]), s[4].equals("1"));
                continue;
            }
            if (s[0].equals("reset")) {
                this.canvas.releaseScreen();
                break;
            }
            if (s[0].equals("init")) {
                this.setLoading(true);
                Resources.putShapeTable("1*1*1", new ShapeTable("1*1*1"));
                Resources.putShapeTable("1*1*2", new ShapeTable("1*1*2"));
                Resources.putShapeTable("4*1*1", new ShapeTable("4*1*1"));
                Resources.putShapeTable("4*2*2", new ShapeTable("4*2*2"));
                Resources.putShapeTable("4*2*3", new ShapeTable("4*2*3"));
                Resources.putShapeTable("1*1*3", new ShapeTable("1*1*3"));
                Resources.putShapeTable("2*2*3", new ShapeTable("2*2*3"));
                Resources.putBehavior("still", new TileBehavior(this));
                Resources.putBehavior("manual", new WalkRule(this));
                Resources.putBehavior("auto", new WanderBehavior(this));
                Resources.putBehavior("serial", new ScriptController(this));
                GameStorage.openResource("/", "event.bin");
                Resources.loadEvents(GameStorage.resourceStream);
                GameStorage.closeResource();
                System.gc();
                GameStorage.openResource("/", "property.bin");
                Resources.loadCharTemplates(GameStorage.resourceStream);
                GameStorage.closeResource();
                System.gc();
                GameStorage.openResource("/", "item.bin");
                Resources.loadItems(GameStorage.resourceStream);
                GameStorage.closeResource();
                System.gc();
                this.setLoading(false);
                if (GameCanvas.debugMode) {
                    this.setStage(0, 1);
                }
                else {
                    this.setStage(0, 0);
                    GameCanvas.debugMode = true;
                }
                break;
            }
            if (s[0].equals("nfopen")) {
                if (s[1].equals("1")) {
                    this.nfOpen = true;
                }
                else {
                    this.nfOpen = false;
                    if (this.skipFlag) {
                        this.skipFlag = false;
                        final String[] args = { "splayer", String.valueOf(this.playerSpriteId - 1000) };
                        this.pushScript(args, true);
                    }
                }
            }
            if (s[0].equals("ftrigger")) {
                FlagStore.setEnabled((byte) Integer.parseInt(s[1]), 0, s[2].equals("1"));
            }
            if (s[0].equals("prepay")) {
                PaymentHelper.prepay(Integer.parseInt(s[1]), Integer.parseInt(s[2]));
            }
        }
    }

    private void loadPaymentLimit() {
        int value = GameStorage.readRecordInt("limit");
        boolean flag = value == 9999;
        if (flag) {
            for (int i = 0; i < GameEngine.paymentLimitSlots; ++i) {
                value = GameStorage.readRecordInt("limit" + i);
                if (value != 9999) {
                    break;
                }
            }
        }
        if (value == 9999) {
            GameEngine.paymentLimit = 0;
        } else {
            GameEngine.paymentLimit = value;
            if (flag) {
                savePaymentLimit();
            }
        }
    }

    private static void savePaymentLimit() {
        GameStorage.writeIntRecord(GameEngine.paymentLimit, "limit", true);
        boolean first = false;
        for (int i = 0; i < GameEngine.paymentLimitSlots; ++i) {
            boolean result = GameStorage.writeIntRecord(GameEngine.paymentLimit, "limit" + i, true);
            if (result && !first) {
                first = true;
            }
            else if (result) {
                return;
            }
        }
    }

    public final int spendMoney(final int count, final boolean useLimit, final boolean show) {
        int b = this.money + count;
        int slotIndex = -1;
        if (useLimit && count > 0 && FlagStore.isFlagSet((byte) 1)) {
            slotIndex = FlagStore.findAvailable(1, -1, b, 2);
            if (slotIndex != -1) {
                int limit = FlagStore.getValue(1, slotIndex);
                if (show) {
                    final int[] args = { slotIndex, b - limit };
                    this.startPaymentCall(1, args);
                }
                b = limit;
            }
        }
        this.money = b;
        return slotIndex;
    }

    public final void requestRedraw() {
        this.canvas.saveConfig();
    }

    public final void setStage(final int stageIndex, final int mode) {
        this.setLoading(this.stages[stageIndex].visible);
        this.scriptValues[0] = null;
        if (this.currentStage != -1) {
            this.stages[this.currentStage].setShown(false, mode);
        }
        this.stages[stageIndex].mode = mode;
        this.stages[stageIndex].setShown(true, mode);
        this.currentStage = stageIndex;
        InputState.clearKeys();
        this.setLoading(false);
    }

    public final void loadScene(final int sceneId, final int playerX, final int playerY, final int playerDirection) {
        this.setLoading(true);
        this.scriptValues[0] = null;
        for (int idx = 0; idx < this.markers.size(); idx += 4) {
            final int markerId = ((Integer) this.markers.elementAt(idx + 1)).intValue();
            Resources.releaseTileSheet(markerId + 3000);
        }
        this.markers.removeAllElements();
        this.scriptStack.clear();
        final MapView map = this.mapStage;
        map.sprites.removeAllElements();
        map.animFrames.removeAllElements();
        map.spawnGroups = null;
        map.objects = null;
        map.baseLayer = null;
        map.overlayLayer = null;
        map.collisionLayer = null;
        System.gc();
        GameStorage.openResource("/scene/", sceneId + ".sce");
        this.mapStage.load(GameStorage.resourceStream, sceneId, playerX, playerY, playerDirection);
        this.scenePaused = false;
        if (this.mapStage.objects != null) {
            this.pushScript(this.mapStage.objects, true);
        }
        GameStorage.closeResource();
        System.gc();
        InputState.clearKeys();
        ScreenEffects.slideOffset = 64;
        this.noFight = false;
        this.nfOpen = true;
        this.markers.removeAllElements();
        this.setLoading(false);
    }

    public final void showMessage(final int speakerId, final int portraitId, final String value, final String options, final boolean showTextBox) {
        String content = value;
        final String name = (speakerId >= 0) ? this.mapStage.findSprite(speakerId).name : null;
        if (speakerId == -2) {
            content = GameConfig.textTable[Integer.parseInt(value)];
        }
        final int idx = content.indexOf("[$]");
        if (idx != -1) {
            final String before = content.substring(0, idx);
            final String after = content.substring(idx + 3);
            content = before + PaymentHelper.getPrice() + after;
        }
        this.textWindow.show(name, portraitId, content, options, showTextBox);
        this.messageBusy = true;
    }

    public final void togglePlayerItem(final int playerId, final boolean on, final int effectId) {
        final int idx = indexOfPlayer(this.players, playerId);
        if (idx != -1) {
            final Hero h = (Hero) this.players.elementAt(idx);
            if (on) {
                final int knownIndex = indexOfShort(h.knownIds, effectId);
                if (knownIndex < 0) {
                    final int emptySlot = indexOfShort(h.knownIds, 0);
                    if (emptySlot >= 0) {
                        h.knownIds[emptySlot] = (short) effectId;
                        final Item item = Resources.getItem(effectId);
                        if (item.type == 26) {
                            for (int index = 0; item.extra != null && index < item.extra.length; index += 2) {
                                final short attrId = item.extra[index];
                                h.setOrAddValue(attrId, 0, item.extra[index + 1], false);
                                final int[] attr = h.statRows[attrId];
                                attr[3] = (attr[0] + attr[1]) * attr[2] / 100;
                            }
                        }
                    }
                }
            } else {
                final int knownIndex = indexOfShort(h.knownIds, effectId);
                if (knownIndex >= 0) {
                    h.knownIds[knownIndex] = 0;
                }
            }
        }
    }

    public final void startPaymentCall(final int index, final int[] args) {
        this.payState = 1;
        this.payKind = index;
        this.payArgs = args;
        this.fightRequested = false;
        ++this.pendingCount;
        ++this.busyCount;
    }

    public final void paint(final Graphics g) {
        if (!this.sceneLoading || this.repaintPending) {
            if (this.repaintPending) {
                this.repaintPending = false;
            }
            for (int i = 0; i < this.stages.length; ++i) {
                if (this.stages[i] != null) {
                    if (this.stages[i].shown) {
                        this.stages[i].draw(g);
                    }
                }
            }
            ScreenEffects.drawOverlay(g);
        }
        final DialogBox tw = this.textWindow;
        if (tw.active) {
            final Graphics smg = RenderUtil.smallGraphics;
            if (!tw.scrolling) {
                RenderUtil.drawPanelBorder(smg, 0, 0, RenderUtil.smallWidth, RenderUtil.smallHeight);
                tw.scrolling = true;
            }
            g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
            if (tw.duration > 0) {
                final TileSheet portrait = Resources.getTileSheet(3000 + tw.duration);
                portrait.drawTile(g, (tw.duration <= 10) ? 0 : (DeviceConfig.width - portrait.getTileWidth()), tw.boxY - portrait.getTileHeight() + 1);
            }
            g.setColor(RenderUtil.textColor);
            if (tw.showOption) {
                RenderUtil.drawPanelBorder(g, tw.boxX + 3, tw.boxY + 3, tw.boxWidth - 6, tw.boxHeight - 6);
                RenderUtil.drawText(tw.text, tw.textMaxWidth, 0, tw.lineCount, g, tw.textX, tw.textY, DeviceConfig.customColors);
                RenderUtil.drawStyledFrame(g, tw.boxX, tw.boxY, tw.boxWidth, tw.boxHeight, 1);
            }
            else {
                if (tw.visible) {
                    // types at most one visible character per frame
                    for (int j = tw.shownChars; j < tw.textLength; ++j) {
                        final char ch = tw.text.charAt(j);
                        switch (ch) {
                            default: {
                                if (tw.startTick + DeviceConfig.wideCharWidth > tw.textMaxWidth) {
                                    ++tw.charIndex;
                                    if (tw.charIndex >= 2) {
                                        tw.shownChars = j;
                                        tw.visible = false;
                                        break;
                                    }
                                    tw.startTick = 0;
                                    tw.elapsed += DeviceConfig.lineHeight;
                                }
                                smg.setColor(tw.textColor);
                                if (!RenderUtil.drawGlyph(ch, smg, tw.startTick + 22, tw.elapsed + 4, DeviceConfig.customColors)) {
                                    RenderUtil.drawOutlinedChar(smg, ch, tw.startTick + 22, tw.elapsed + 4, DeviceConfig.customColors);
                                }
                                tw.startTick += RenderUtil.getCharWidth(ch, true);
                                tw.shownChars = j;
                                break;
                            }
                            case '|': {
                                tw.startTick += tw.textMaxWidth;
                                continue;
                            }
                            case '(': {
                                tw.textColor = RenderUtil.highlightColor;
                                continue;
                            }
                            case ')': {
                                tw.textColor = RenderUtil.textColor;
                                continue;
                            }
                            case '"': {
                                continue;
                            }
                        }
                        break;
                    }
                }
                if (tw.visible) {
                    if (tw.shownChars < tw.textLength - 1) {
                        ++tw.shownChars;
                    }
                    else {
                        tw.visible = false;
                    }
                }
                RenderUtil.drawSmallBuffer(g, tw.boxX, tw.boxY, tw.boxX, tw.boxY, tw.boxWidth, tw.boxHeight);
                if (!tw.visible && tw.options != null) {
                    int x = tw.textX;
                    final int y = tw.textY + tw.elapsed + DeviceConfig.lineHeight;
                    for (int k = 0; k < tw.optionList.size(); ++k) {
                        final String opt = (String) tw.optionList.elementAt(k);
                        final int optWidth = RenderUtil.stringWidth(opt);
                        if (k == tw.selectedOption) {
                            g.setColor(5693665);
                            RenderUtil.drawOutlinedString(g, opt, x + 4, y, DeviceConfig.customColors);
                            final TileSheet curSheet = Resources.getTileSheet(Resources.IMAGE_CURSOR);
                            curSheet.drawTile(g, x + 4 - curSheet.getTileWidth() + tw.animTick / 5 % 4, y + (DeviceConfig.padding + 2 - curSheet.getTileHeight()) / 2);
                        }
                        else {
                            g.setColor(RenderUtil.textColor);
                            RenderUtil.drawOutlinedString(g, opt, x + 4, y, DeviceConfig.customColors);
                        }
                        x += optWidth + 8;
                    }
                }
                RenderUtil.drawStyledFrame(g, tw.boxX, tw.boxY, tw.boxWidth, tw.boxHeight, 0);
                if (!tw.showOption && !tw.visible && tw.options == null) {
                    final TileSheet cs = Resources.getTileSheet(Resources.IMAGE_PROMPT);
                    cs.drawTile(g, (DeviceConfig.width - cs.getTileWidth()) / 2, DeviceConfig.height - cs.getTileHeight() + tw.animTick % 4);
                }
            }
        }
        final TextLayout panel = this.poemPanel;
        if (panel.dirty) {
            if (panel.laidOut && !panel.ready) {
                final char ch = panel.text.charAt(panel.textEnd);
                if (panel.drawY + DeviceConfig.padding < DeviceConfig.height) {
                    if (panel.drawX + DeviceConfig.charWidth > 0) {
                        g.setColor(RenderUtil.textColor);
                        RenderUtil.drawOutlinedChar(g, ch, panel.drawX, panel.drawY, true);
                        panel.laidOut = false;
                    }
                }
            }
            else if (panel.laidOut && panel.mode == 0) {
                int idx = 0;
                int x = panel.x;
                int y = panel.y;
                for (int l = 0, n = 0; n < panel.textEnd; ++n) {
                    if (y + DeviceConfig.padding < DeviceConfig.height) {
                        if (x + DeviceConfig.charWidth > 0) {
                            final char ch = panel.text.charAt(n);
                            g.setColor(RenderUtil.textColor);
                            RenderUtil.drawOutlinedChar(g, ch, x, y, true);
                            if (++l >= panel.columnLengths[idx]) {
                                ++idx;
                                y = panel.y;
                                x -= TextLayout.columnWidth;
                                l = 0;
                            }
                            else {
                                y += TextLayout.rowHeight;
                            }
                        }
                    }
                }
                panel.laidOut = false;
            }
        }
        ScreenEffects.drawTransitions(g);
    }

    public final boolean pushScript(Object[] s, final boolean autoHalt) {
        if (s == null || s.length < 1) {
            return false;
        }
        if (s instanceof String[]) {
            this.singleArgBuffer[0] = s;
            s = this.singleArgBuffer;
        }
        Object[] pending = null;
        if (autoHalt && this.scriptStack.size > 0) {
            pending = new Object[this.scriptStack.size];
            for (int i = 0; i < pending.length; ++i) {
                pending[i] = this.scriptStack.poll();
            }
        }
        for (int i = 0; i < s.length; ++i) {
            this.scriptStack.push(s[i]);
        }
        if (pending != null) {
            for (int i = 0; i < pending.length; ++i) {
                this.scriptStack.push((String[]) pending[i]);
            }
        }
        return true;
    }

    public final void clearSprites() {
        this.mapStage.resetRandomDelay();
    }

    public final void startSpriteMove(final int id, final int value) {
        if (!this.triggerLocked) {
            this.triggerLocked = true;
            final Actor sprite = this.mapStage.findSprite(id);
            if (sprite.args != null && sprite.args.length > 0) {
                sprite.setAction(value);
            }
        }
    }

    public final void maybeRandomFight() {
        if (this.noFight) {
            return;
        }
        if (this.skipFlag) {
            return;
        }
        final MapView map = this.mapStage;
        if (map.tileData != null) {
            final int delay = map.randomDelay;
            map.randomDelay = delay - 1;
            if (delay < 0) {
                map.resetRandomDelay();
                int enemyCount = 1;
                final int chance = GameStorage.nextRandom(100);
                if (chance >= 29) {
                    enemyCount = 2;
                }
                if (chance >= 69) {
                    enemyCount = 3;
                }
                final String[] s = new String[enemyCount + 5];
                s[0] = "fight";
                s[1] = "1";
                s[2] = "1";
                final short stageId = map.findSprite(0).tileValue;
                if (stageId == 0) {
                    s[3] = String.valueOf(map.tileData[0]);
                }
                else {
                    s[3] = String.valueOf(stageId);
                }
                s[4] = String.valueOf(enemyCount);
                final byte[] odds = map.tileSets[enemyCount - 1];
                for (int r = 0; r < enemyCount; ++r) {
                    final int rand = GameStorage.nextRandom(100);
                    int cumulative = 0;
                    for (int j = 0; j < odds.length; ++j) {
                        cumulative += odds[j];
                        if (rand <= cumulative) {
                            s[r + 5] = String.valueOf(map.tileData[1 + (j << 2)]);
                            break;
                        }
                    }
                }
                InputState.clearKeys();
                map.owner.pushScript(s, false);
            }
        }
    }

    public final boolean checkSceneTrigger(final int x, final int y) {
        final MapView map = this.mapStage;
        Object[] script = null;
        if (map.spawnGroups != null) {
            for (int i = 0; i < map.spawnGroups.length; ++i) {
                final SpawnGroup group = (SpawnGroup) map.spawnGroups[i];
                script = null;
                for (int j = 0; j < group.positions.length; ++j) {
                    final short[] coord = (short[]) group.positions[j];
                    if (coord[0] == x && coord[1] == y) {
                        script = group.script;
                        break;
                    }
                }
                if (script != null) {
                    break;
                }
            }
        }
        this.pushScript(script, false);
        this.scriptHalted = false;
        this.runScript();
        return this.scriptHalted;
    }

    public final void update() {
        this.messageBusy = (this.pendingCount > 0);
        if (this.delayFrames > 0) {
            --this.delayFrames;
        }
        // payment dialog state machine, state 9 closes it
        if (this.payState > 0 && this.isIdle()) {
            switch (this.payState) {
                case 1: {
                    switch (this.payKind) {
                        default: {
                            this.payState = 9;
                            break;
                        }
                        case 0: {
                            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_UNLOCK_PREFIX) + FlagStore.getValue(0, this.payArgs[0]) + Resources.getText(Resources.TEXT_UNLOCK_SUFFIX), null, false);
                            this.payState = 2;
                            break;
                        }
                        case 1: {
                            this.showMessage(-1, '\0', GameConfig.messageTable[6], null, false);
                            this.payState = 2;
                            break;
                        }
                        case 3: {
                            this.showMessage(-1, '\0', GameConfig.messageTable[0], null, false);
                            this.payState = 4;
                            break;
                        }
                        case 4: {
                            this.showMessage(-1, '\0', GameConfig.messageTable[2], null, false);
                            this.payState = 4;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (this.payKind) {
                        default: {
                            this.payState = 9;
                            break;
                        }
                        case 0: {
                            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_CONFIRM_UNLOCK), Resources.getText(Resources.TEXT_CONFIRM_OPTIONS), false);
                            this.payState = 3;
                            break;
                        }
                        case 1: {
                            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_CONFIRM_MONEY), Resources.getText(Resources.TEXT_CONFIRM_OPTIONS), false);
                            this.payState = 3;
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.choiceIndex != 0) {
                        this.payState = 9;
                        break;
                    }
                    switch (this.payKind) {
                        default: {
                            this.payState = 9;
                            break;
                        }
                        case 1: {
                            this.showMessage(-1, '\0', GameConfig.messageTable[4], null, false);
                            this.payState = 4;
                            break;
                        }
                        case 0: {
                            if (GameConfig.enabled) {
                                this.showMessage(-1, '\0', GameConfig.messageTable[8 + this.payArgs[0]], null, false);
                            }
                            else {
                                this.showMessage(-1, '\0', GameConfig.messageTable[1], null, false);
                            }
                            this.payState = 4;
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    int amount = 0;
                    switch (this.payKind) {
                        case 0: {
                            amount = 11;
                            break;
                        }
                        case 1: {
                            amount = 17;
                            break;
                        }
                        case 3: {
                            amount = 2;
                            break;
                        }
                        case 4: {
                            amount = 3;
                            break;
                        }
                    }
                    PaymentHelper.prepay(1, amount);
                    switch (this.payKind) {
                        case 0: {
                            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_CONFIRM_UNLOCK), Resources.getText(Resources.TEXT_CONFIRM_OPTIONS), false);
                            this.payState = 5;
                            break;
                        }
                        case 1: {
                            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_CONFIRM_MONEY), Resources.getText(Resources.TEXT_CONFIRM_OPTIONS), false);
                            this.payState = 5;
                            break;
                        }
                        case 4: {
                            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_CONFIRM_MONEY), Resources.getText(Resources.TEXT_CONFIRM_OPTIONS), false);
                            this.payState = 5;
                            break;
                        }
                        case 3: {
                            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_CONFIRM_SPECIAL), Resources.getText(Resources.TEXT_CONFIRM_OPTIONS), false);
                            this.payState = 5;
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    if (this.choiceIndex == 0) {
                        this.handlePayment(false);
                        this.payState = 6;
                        break;
                    }
                    this.payState = 9;
                    break;
                }
                case 6: {
                    if (PaymentHelper.isPaid()) {
                        this.payState = 7;
                        break;
                    }
                    this.payState = 9;
                    break;
                }
                case 7: {
                    byte result = 1;
                    switch (this.payKind) {
                        default: {
                            break;
                        }
                        case 0: {
                            this.showMessage(-1, '\0', Resources.getText(Resources.TEXT_UNLOCKED_PREFIX) + FlagStore.getValue(0, this.payArgs[0]) + Resources.getText(Resources.TEXT_UNLOCKED_SUFFIX), null, false);
                            result = FlagStore.setSubFlag((byte) 0, this.payArgs[0]);
                            if (this.payArgs.length > 1) {
                                this.levelUp(0, this.payArgs[1], this.payArgs[2], this.payArgs[3] == 1);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            result = FlagStore.setSubFlag((byte) 1, this.payArgs[0]);
                            this.showMessage(-1, '\0', GameConfig.messageTable[5], null, false);
                            if (this.payArgs.length > 1) {
                                this.money += this.payArgs[1];
                                break;
                            }
                            break;
                        }
                        case 3: {
                            this.fightRequested = true;
                            break;
                        }
                        case 4: {
                            this.showMessage(-1, '\0', GameConfig.messageTable[7], null, false);
                            result = FlagStore.setSubFlag((byte) 4, this.payArgs[0]);
                            break;
                        }
                    }
                    if (result == 2) {
                        this.showMessage(-1, '\0', "\u5f00\u542f\u529f\u80fd\u5931\u8d25!", null, false);
                    }
                    else if (result == 3) {
                        this.showMessage(-1, '\0', "\u4fdd\u5b58\u5931\u8d25,\u8bf7\u624b\u52a8\u5b58\u6863.", null, false);
                    }
                    this.payState = 9;
                    break;
                }
                default: {
                    --this.pendingCount;
                    --this.busyCount;
                    this.payState = 0;
                    break;
                }
            }
        }
        if (!this.messageBusy && this.delayFrames == 0 && this.scriptStack.size > 0) {
            this.triggerLocked = false;
            this.runScript();
        }
        if (this.busyCount > 0 && !this.scenePaused) {
            this.mapStage.setAllSpritesEnabled(false);
            this.scenePaused = true;
        }
        if (this.busyCount == 0 && this.scenePaused) {
            this.mapStage.setAllSpritesEnabled(true);
            this.scenePaused = false;
        }
        for (int i = 0; i < this.stages.length; ++i) {
            if (this.stages[i] != null) {
                if (this.stages[i].shown) {
                    this.stages[i].update();
                }
            }
        }
        final DialogBox tw = this.textWindow;
        if (tw.active) {
            boolean finished = false;
            if (tw.showOption) {
                ++tw.scrollOffset;
                if (tw.scrollOffset > DeviceConfig.fontHeight * 16 / 10) {
                    finished = true;
                }
            }
            else if (!tw.visible) {
                final int key = InputState.isKeyDown((tw.options != null && GameConfig.enabled) ? 0 : 6) ? 1 : 0;
                if (key != 0) {
                    tw.visible = true;
                    if (tw.shownChars + 1 >= tw.textLength) {
                        finished = true;
                    }
                    else {
                        tw.startTick = 0;
                        tw.elapsed = 0;
                        tw.charIndex = 0;
                    }
                    tw.scrolling = false;
                    InputState.clearKeys();
                }
                if (tw.options != null) {
                    if (InputState.isKeyDown(4)) {
                        --tw.selectedOption;
                        if (tw.selectedOption < 0) {
                            tw.selectedOption = 0;
                        }
                        InputState.clearKeys();
                    }
                    if (InputState.isKeyDown(5)) {
                        ++tw.selectedOption;
                        if (tw.selectedOption >= tw.optionList.size()) {
                            tw.selectedOption = tw.optionList.size() - 1;
                        }
                        InputState.clearKeys();
                    }
                }
            }
            if (finished) {
                if (tw.options != null) {
                    tw.game.choiceIndex = tw.selectedOption;
                }
                tw.active = false;
                tw.game.pendingCount--;
                tw.game.busyCount--;
            }
            ++tw.animTick;
        }
        final TextLayout panel = this.poemPanel;
        if (panel.dirty) {
            ++panel.scrollOffset;
            if (panel.ready) {
                if ((panel.mode != 0 && panel.scrollOffset > DeviceConfig.fontHeight << 1) || (panel.mode == 0 && panel.scrollOffset > DeviceConfig.fontHeight * 30)) {
                    panel.dirty = false;
                    panel.text = null;
                    panel.columnLengths = null;
                    --panel.scene.pendingCount;
                    --panel.scene.busyCount;
                    panel.scene.sceneLoading = false;
                }
            }
            else if (panel.scrollOffset >= panel.mode) {
                if (panel.selected >= panel.columnLengths[panel.column] - 1) {
                    panel.selected = 0;
                    panel.drawX -= TextLayout.columnWidth;
                    panel.drawY = panel.y;
                    ++panel.column;
                }
                else {
                    ++panel.selected;
                    panel.drawY += TextLayout.rowHeight;
                }
                if (++panel.textEnd >= panel.text.length()) {
                    panel.ready = true;
                }
                else {
                    panel.scrollOffset = 0;
                    panel.laidOut = true;
                }
            }
        }
    }

    public final boolean isIdle() {
        return !this.textWindow.active;
    }

    public final void startTextPaint() {
        if (this.sceneLoading) {
            this.mapStage.dirty = true;
            final TextLayout panel = this.poemPanel;
            panel.selected = (panel.column = 0);
            panel.scrollOffset = 0;
            panel.dirty = true;
            panel.drawX = panel.x;
            panel.drawY = panel.y;
            panel.laidOut = true;
            if (panel.mode == 0) {
                panel.textEnd = panel.text.length();
                panel.ready = true;
            }
            else {
                panel.textEnd = 0;
            }
            this.repaintPending = true;
        }
    }

    public final void clearScriptStack() {
        this.scriptStack.clear();
    }

    public final boolean isReady() {
        return this.payState <= 0;
    }

}
