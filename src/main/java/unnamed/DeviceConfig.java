/*
 * Reads the device profile resource "device.bin" once into static fields that the rest of the game
 * reads for screen bounds, fonts, text metrics, key codes, soft-key placement, touch areas, frame
 * timing and the default palette. load() opens the resource through GameStorage, hands the stream
 * first to loadSettings() for the key and touch block, then reads the display and timing block
 * itself. The fields must be read in exactly the order they are stored, so a new value in the file
 * needs a matching read at the same point. The resource is closed after the read, even if it
 * failed partway.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * 设备的配置
 */
public final class DeviceConfig {
    public static int offsetY;
    public static int left;
    public static int top;
    public static int right;
    public static int bottom;
    public static int fontHeight;
    public static int padding;
    public static int charWidth;
    public static int wideCharWidth;
    public static boolean customColors;
    public static byte animationDelay;
    public static int lineHeight;
    public static int textOffsetY;
    public static int dataSize; // 数据大小
    public static int dataIndex; // 数据索引
    public static boolean scaledOutput;
    public static int scale;
    public static boolean soundEnabled;
    public static int overlayId;

    /**
     * Raw soft-key codes from the file; loadSettings() copies them into confirmKey and backKey
     * according to the orientation flag.
     */
    private static int landscapeConfirmKey;
    private static int portraitConfirmKey;
    private static boolean lowFrameRate; // 14 frames a second instead of 18
    private static boolean fastAnimation;

    /**
     * Holds codesPerRow * 10 key codes, either read from the file or the digit keys 0-9 in order
     * when the file defines no table.
     */
    public static int[] keyTable;

    public static int codesPerRow;
    public static int upKey;
    public static int downKey;
    public static int leftKey;
    public static int rightKey;
    public static int fireKey;

    public static int confirmKey;
    public static int backKey;
    public static int confirmRow;
    public static int backRow;

    public static boolean landscape;

    public static short[] touchAreas; // 触摸区域
    public static boolean touchEnabled;     // 是否启用触摸
    public static boolean touchOverlayShown; // 是否显示触摸图
    public static short touchOverlayX;
    public static short touchOverlayY;

    public static boolean debugMode;  // 是否是调试模式
    public static boolean trialMode; // 是否是试玩模式

    public static int canvasWidth;
    public static int canvasHeight;

    public static int width;  // 画布宽度
    public static int height;    // 画布高度

    public static int contentWidth; // 内容宽度
    public static int contentHeight; // 内容高度

    public static int offsetX;

    public static Font font = null;

    public static int visibleRows = 5;

    /**
     * Must run before anything reads these fields, because until then they hold zero, false or
     * null, apart from visibleRows and the initial null font.
     */
    public static void load() {
        // 开启配置文件
        if (!GameStorage.openResource("/", "device.bin")) {
            // Without the profile there is no layout or key mapping to run with, so startup stops
            // here.
            throw new RuntimeException();
        }
        DataInputStream input = GameStorage.resourceStream;
        try {
            // The leading int is read and discarded only to step past it.
            input.readInt();
            loadSettings(input);

            debugMode = input.readBoolean();
            trialMode = input.readBoolean();

            canvasWidth = input.readInt();
            canvasHeight = input.readInt();
            contentWidth = input.readInt();
            contentHeight = input.readInt();

            // The four bounds give the drawable rectangle, and width and height are its extent,
            // for example left 0 and right 240 give width 240.
            left = input.readInt();
            top = input.readInt();
            right = input.readInt();
            bottom = input.readInt();

            width = right - left;
            height = bottom - top;

            // Centres the fixed-size content inside the drawable area, e.g. width 240 and
            // contentWidth 176 give offsetX 32; a content area larger than the screen gives a
            // negative offset.
            offsetX = (width - contentWidth) / 2;
            offsetY = (height - contentHeight) / 2;

            // 字体的大小
            int fontSize = input.readByte();

            // Any other value leaves font null.
            if (fontSize == 1) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            } else if (fontSize == 2) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            } else if (fontSize == 3) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }

            charWidth = input.readByte();
            padding = input.readByte();
            wideCharWidth = input.readByte();
            // Line spacing is the padding byte plus 3, so a padding of 16 gives a lineHeight of
            // 19.
            lineHeight = padding + 3;
            textOffsetY = input.readByte();
            // This byte is read only to stay aligned with the file layout.
            input.readByte();

            // Both stored flags are inverted, so a stored true means the normal rate and the
            // normal animation speed.
            lowFrameRate = !input.readBoolean();
            fastAnimation = !input.readBoolean();
            customColors = input.readBoolean();

            dataSize = input.readInt();
            scaledOutput = input.readBoolean();
            scale = input.readUnsignedByte();
            soundEnabled = input.readBoolean();

            overlayId = input.readInt();
            // The two shorts are skipped to keep later reads aligned.
            input.readShort();
            input.readShort();

            dataIndex = GameStorage.clamp(dataSize - 20, dataSize);

            // At the low rate, fontHeight becomes 14 and moveSpeeds[2] takes the value of
            // moveSpeeds[3]; otherwise fontHeight is 18.
            if (lowFrameRate) {
                fontHeight = 14;
                NetworkConstants.moveSpeeds[2] = NetworkConstants.moveSpeeds[3];
            } else {
                fontHeight = 18;
            }

            // Without custom colours, the text, panel, highlight, shadow and border colours are
            // set to these fixed values, replacing whatever RenderUtil held.
            if (!customColors) {
                RenderUtil.textColor = 2764903;
                RenderUtil.panelColors[0] = 2764903;
                RenderUtil.highlightColor = 14305503;
                RenderUtil.shadowColor = 15789020;
                RenderUtil.panelBorder[0] = 15129228;
            }

            // A fast animation setting halves the delay from 10 to 5.
            animationDelay = (byte) (fastAnimation ? 5 : 10);
        } catch (Exception e) {
        }

        // A read error caught above does not skip this close; fields after the failing read keep
        // their earlier values.
        GameStorage.closeResource();
        System.gc();
    }

    /**
     * Reads the key table, direction and soft keys, orientation and touch layout, which sit
     * directly after the leading int of the profile.
     */
    private static void loadSettings(DataInputStream input) {
        try {
            // This first byte is replaced by 1 when the next byte selects the default table.
            codesPerRow = input.readByte();

            // 没有自定义字符表时使用 '0'-'9'
            if (input.readByte() <= 0) {
                codesPerRow = 1;
                keyTable = new int[codesPerRow * 10];
                keyTable[0] = Canvas.KEY_NUM0;
                keyTable[1] = Canvas.KEY_NUM1;
                keyTable[2] = Canvas.KEY_NUM2;
                keyTable[3] = Canvas.KEY_NUM3;
                keyTable[4] = Canvas.KEY_NUM4;
                keyTable[5] = Canvas.KEY_NUM5;
                keyTable[6] = Canvas.KEY_NUM6;
                keyTable[7] = Canvas.KEY_NUM7;
                keyTable[8] = Canvas.KEY_NUM8;
                keyTable[9] = Canvas.KEY_NUM9;
            } else {
                // A custom table holds codesPerRow * 10 unsigned bytes, e.g. codesPerRow 3 reads
                // 30 codes.
                keyTable = new int[codesPerRow * 10];

                for (int i = 0; i < codesPerRow * 10; ++i) {
                    keyTable[i] = input.readUnsignedByte();
                }
            }

            upKey = input.readByte();
            downKey = input.readByte();
            leftKey = input.readByte();
            rightKey = input.readByte();
            fireKey = input.readByte();
            landscapeConfirmKey = input.readByte();
            portraitConfirmKey = input.readByte();

            landscape = input.readBoolean();
            // Orientation swaps the two soft keys and the indices 1 and 3.
            if (landscape) {
                confirmKey = landscapeConfirmKey;
                backKey = portraitConfirmKey;
                confirmRow = 1;
                backRow = 3;
            } else {
                confirmKey = portraitConfirmKey;
                backKey = landscapeConfirmKey;
                confirmRow = 3;
                backRow = 1;
            }

            touchEnabled = input.readBoolean();
            touchOverlayShown = input.readBoolean();
            touchOverlayX = input.readShort();
            touchOverlayY = input.readShort();

            // Five shorts per area. A count of 0 leaves touchAreas untouched.
            int areaCount = input.readUnsignedByte();

            if (areaCount > 0) {
                touchAreas = new short[areaCount * 5];

                for (int i = 0; i < areaCount; ++i) {
                    touchAreas[i * 5] = input.readShort();
                    touchAreas[i * 5 + 1] = input.readShort();
                    touchAreas[i * 5 + 2] = input.readShort();
                    touchAreas[i * 5 + 3] = input.readShort();
                    touchAreas[i * 5 + 4] = input.readShort();
                }
            }
        } catch (Throwable t) {
            // The rethrow lets a checked IOException pass out without a throws clause, and load()
            // then catches it as an Exception.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T makes the compiler treat any Throwable as unchecked here; the
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
