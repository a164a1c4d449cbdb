/*
 * Shows one dialog at a time, either a message centred in the screen or a strip along the bottom,
 * with the text optionally split into selectable options. The constructor ties the box to a
 * GameEngine and sets up an off-screen buffer sized for two text lines. show() builds the text,
 * resets the scroll and timing counters, computes the box and text rectangles from DeviceConfig
 * metrics, and splits the options string. A second show() while active is ignored, so the active
 * flag must be cleared elsewhere before the next dialog.
 */
package unnamed;

import java.util.Vector;

/**
 * 对话框
 */
public final class DialogBox {

    public int textX; // 文本绘制X起始坐标
    public int textY; // 文本绘制Y起始坐标

    public int boxX; // 对话框绘制X起始坐标
    public int boxY; // 对话框绘制Y起始坐标

    public int boxWidth; // 对话框宽度
    public int boxHeight; // 对话框高度

    public GameEngine game; // 游戏引擎
    boolean active; // 对话框是否激活
    String text; // 文本内容
    String options;
    int selectedOption;
    boolean showOption;
    boolean visible;
    Vector optionList; // 选项列表
    boolean scrolling; // 是否正在滚动显示
    int shownChars; // 当前显示字符长度
    int duration; // 对话框显示时长
    int startTick; // 对话框开始显示时刻
    int elapsed; // 经过的时间
    int animTick;
    private int textHeight; // 文本行高
    int textLength; // 文本长度
    int charIndex; // 字符索引
    int textColor; // 文本颜色
    int textMaxWidth; // 文本占宽
    int scrollOffset; // 滚动偏移量
    int lineCount; // 换行后的行数

    public DialogBox(GameEngine engine) {
        this.active = false;
        this.optionList = new Vector();
        this.scrolling = false;
        this.shownChars = 0;
        this.startTick = 0;
        this.elapsed = 0;
        this.textLength = 0;
        this.charIndex = 0;
        this.textColor = 0;
        this.game = engine;
        // The buffer is two text lines plus 8 pixels high, e.g. lineHeight 19 gives 46, and starts
        // 8 pixels in from the left and top edges.
        int height = (DeviceConfig.lineHeight << 1) + 24 - 16;
        RenderUtil.createSmallBuffer(8, 8, DeviceConfig.width - 16, height);
    }

    /**
     * 显示对话框
     */
    public final void show(String caller, int duration, String text, String options, boolean showOption) {
        // Ignored while active, so the engine counters are raised only once per dialog.
        if (!this.active) {
            this.duration = duration;

            ++this.game.pendingCount;
            ++this.game.busyCount;

            StringBuffer buffer = new StringBuffer();

            if (caller != null) {
                // A speaker name is written in front of the text with a full-width colon, e.g.
                // "guard" gives "(guard：)".
                buffer.append('(').append(caller).append('：').append(')');
            }

            if (text.length() > 0) {
                buffer.append(text);
            }

            this.text = buffer.toString();
            this.options = options;
            this.showOption = showOption;

            this.visible = true;
            this.active = true;
            // Resets every progress counter so a reused box does not carry the scroll or timing of
            // the previous dialog.
            this.scrollOffset = 0;
            this.textLength = this.text.length();
            this.charIndex = 0;
            this.elapsed = 0;
            this.startTick = 0;
            this.shownChars = 0;
            this.scrolling = false;
            this.textColor = RenderUtil.textColor;

            // 进行自动换行等处理
            if (showOption) {
                // Centred mode wraps at the screen width minus 60; text of one line makes the box
                // fit that line instead of the wrap width.
                this.lineCount = RenderUtil.countLines(text, DeviceConfig.width - 60);
                if (this.lineCount > 1) {
                    this.textMaxWidth = DeviceConfig.width - 60;
                    this.textHeight = this.lineCount * DeviceConfig.lineHeight;
                } else {
                    this.textMaxWidth = RenderUtil.stringWidth(text);
                    this.textHeight = DeviceConfig.lineHeight;
                }

                // Centred box keeps 30 pixels on each side and 12 above and below the text, e.g.
                // screen 240x320, lineHeight 16 and a 100-pixel line give a 160x40 box at (40,140)
                // with text at (70,152).
                this.boxWidth = this.textMaxWidth + 60;
                this.boxHeight = this.textHeight + 24;
                this.boxX = (DeviceConfig.width - this.boxWidth) / 2;
                this.boxY = (DeviceConfig.height - this.boxHeight) / 2;
                this.textX = this.boxX + 30;
                this.textY = this.boxY + 12;
            } else {
                // Bottom mode is always two lines high and the full screen width, with the same 30
                // and 12 pixel insets.
                this.textHeight = DeviceConfig.lineHeight << 1;
                this.boxHeight = this.textHeight + 24;
                this.boxWidth = DeviceConfig.width;
                this.textMaxWidth = this.boxWidth - 30 - 30;
                this.boxX = 0;
                this.boxY = DeviceConfig.height - this.boxHeight;
                this.textX = this.boxX + 30;
                this.textY = this.boxY + 12;
            }

            // 如果有选项，则设置默认选中为第一个选项
            if (options != null) {
                // With GameConfig.enabled, option dialogs replace their text with a resource text
                // chosen by orientation.
                if (GameConfig.enabled) {
                    if (DeviceConfig.landscape) {
                        this.text = Resources.getText(Resources.landscapeTextId);
                    } else {
                        this.text = Resources.getText(Resources.portraitTextId);
                    }
                }

                this.optionList.removeAllElements();
                int startMark = 0;

                // 根据'|'分隔符，将选项字符串内的多个选项转换成 optionList 的各个选项
                for (int i = 0; i < options.length(); ++i) {
                    if (options.charAt(i) == '|') {
                        this.optionList.addElement(options.substring(startMark, i));
                        startMark = i + 1;
                    }
                }

                this.optionList.addElement(options.substring(startMark, options.length()));
                this.selectedOption = 0;
            }
        }
    }
}
