/*
 * Draws full-screen effects onto a Graphics each frame. drawOverlay handles a colour flash,
 * pulsing and fixed letterbox bars, and a zoom mask around the first sprite. drawTransitions
 * handles a bottom menu panel, a timed dialog with a sliding portrait, and column-by-column fill
 * and drain wipes. Other code starts an effect by setting these public static fields, and each
 * draw call advances its timers by one step. Timed effects signal their end by decrementing
 * pendingCount and busyCount on the GameEngine given to setGameState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {

    /**
     * Frames the dialog stays up; drawTransitions counts it down, and at zero releases the engine
     * counters and clears dialogLines, which must be non-null while this is positive.
     */
    public static int dialogTimer;
    /**
     * Only entries from index 2 on are drawn, one centred row each.
     */
    public static String[] dialogLines;

    public static boolean pulseUp;
    public static boolean letterbox;

    public static int flashTimer;
    public static int flashR;
    public static int flashG;
    public static int flashB;

    /**
     * Portrait offset from screen centre; each dialog frame adds speedX or speedY to an axis until
     * it equals its target, so an axis stops only on an exact match.
     */
    public static int curX;
    public static int curY;
    public static int targetX;
    public static int targetY;
    public static int speedX;
    public static int speedY;
    /**
     * The sign picks the wipe: positive counts up as a fill to black, negative counts down as a
     * drain that reveals the screen, and zero draws nothing.
     */
    public static int slideOffset;

    public static boolean mapVisible = false;

    /**
     * Half-size of the zoom hole in 16-pixel tiles; the default 6 gives a 96-pixel half-width, so
     * a 192-pixel square.
     */
    public static int zoomLevel = 6;
    /**
     * Tile sheet id of the dialog portrait; only values above zero draw one.
     */
    public static int portraitId = -1;

    /** Step of the top and bottom bars, clamped with limit 7. */
    private static int pulsePhase;

    /**
     * When non-null, a bottom panel draws the entries from index 1 on.
     */
    public static String[] menuLines;
    public static int bannerWidth;

    public static int portraitSpeed = 2;

    /**
     * Engine read for currentStage and mapStage, with counters decremented when timed effects end;
     * set it before any of those paths run.
     */
    private static GameEngine gameState;

    private ScreenEffects() {
    }

    public static void setGameState(GameEngine state) {
        gameState = state;
    }

    public static void drawOverlay(Graphics g) {
        g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);

        // Flash
        if (flashTimer > 0) {
            flashTimer--;
            g.setColor(flashR, flashG, flashB);
            g.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
        }

        // Pulse
        if (pulseUp) {
            pulsePhase++;
        } else {
            pulsePhase--;
        }

        pulsePhase = GameStorage.clamp(pulsePhase, 7);
        if (pulsePhase > 0 && gameState.currentStage == 4) {
            // Bars grow 3 pixels per phase step, so a phase of 7 gives 21-pixel bars at the top
            // and bottom.
            int barHeight = pulsePhase * 3;
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.width, barHeight);
            g.fillRect(0, DeviceConfig.height - barHeight, DeviceConfig.width, barHeight);
        }

        // Letterbox bars
        if (letterbox && gameState.currentStage == 4) {
            // Leaves a 96-pixel band in the middle; on a 320-high screen each bar is 112 pixels.
            int barHeight = (DeviceConfig.height - 96) / 2;
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.width, barHeight);
            g.fillRect(0, DeviceConfig.height - barHeight, DeviceConfig.width, barHeight);
        }

        // Map/zoom: black around the first actor + mask tiles at the corners
        if (mapVisible && gameState.currentStage == 4) {
            g.setColor(0);
            Actor actor = gameState.mapStage.findSprite(0);
            int scrollX = gameState.mapStage.offsetX;
            int scrollY = gameState.mapStage.offsetY;
            // The hole is centred 8 pixels right and down from the actor's scrolled screen
            // position.
            int cx = actor.pixelX + scrollX + 8;
            int cy = actor.pixelY + scrollY + 8;
            int hole = zoomLevel << 4;
            int top = cy - hole;
            int minY = top < 0 ? top : 0;
            int left = cx - hole;
            int minX = left < 0 ? left : 0;
            int right = cx + hole;
            int maxX = right > DeviceConfig.width ? right : DeviceConfig.width;
            int bottom = cy + hole;
            int maxY = bottom > DeviceConfig.height ? bottom : DeviceConfig.height;
            // Black rectangles surround the square; minX and minY start the fill left of or above
            // zero when the hole crosses that edge.
            g.fillRect(minX, minY, left - minX, 320);
            g.fillRect(right, minY, maxX - right, 320);
            g.fillRect(0, minY, 240, top);
            g.fillRect(0, bottom, 240, maxY);
            TileSheet mask = Resources.getTileSheet(Resources.zoomMaskId);
            // Mask tiles 0 to 3 sit inside the four corners, set back 16 pixels from the right and
            // bottom edges.
            mask.drawTileIndexed(g, 0, left, top);
            mask.drawTileIndexed(g, 1, right - 16, top);
            mask.drawTileIndexed(g, 2, left, bottom - 16);
            mask.drawTileIndexed(g, 3, right - 16, bottom - 16);
        }
    }

    public static void drawTransitions(Graphics g) {
        g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);

        if (menuLines != null) {
            g.setColor(RenderUtil.textColor);
            int rightEdge = DeviceConfig.width;
            int panelWidth = rightEdge - 60;
            // Height is 30 pixels of margin above and below plus one lineHeight per drawn entry;
            // for example, 3 entries with lineHeight 20 give 60 + 40 = 100.
            int panelHeight = 30 + (menuLines.length - 1) * DeviceConfig.lineHeight + 30;
            int panelY = DeviceConfig.height - panelHeight - ((DeviceConfig.lineHeight << 1) + 24);
            int textY = panelY + 30;
            RenderUtil.drawPanelBorder(g, 0, panelY, rightEdge, panelHeight);
            for (int i = 1; i < menuLines.length; i++) {
                // Every row shares this x: bannerWidth centred in the panel width less 60, shifted
                // by the 30-pixel margin.
                int textX = (panelWidth - bannerWidth) / 2 + 30;
                int textRowY = textY + (i - 1) * DeviceConfig.lineHeight;
                RenderUtil.drawOutlinedString(g, menuLines[i], textX, textRowY, DeviceConfig.customColors);
            }
            RenderUtil.drawStyledFrame(g, 0, panelY, rightEdge, panelHeight, 0);
        }

        // Dialog modal
        if (dialogTimer > 0) {
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.width, DeviceConfig.height);
            if (portraitId > 0) {
                TileSheet portrait = Resources.getTileSheet(portraitId);
                if (curX != targetX) {
                    curX += speedX;
                }
                if (curY != targetY) {
                    curY += speedY;
                }
                int centerX = (DeviceConfig.width - portrait.getTileWidth()) / 2;
                int centerY = (DeviceConfig.height - portrait.getTileHeight()) / 2;
                portrait.drawTile(g, centerX + curX, centerY + curY);
            }
            g.setColor(RenderUtil.textColor);
            // Block height for centring uses lineHeight, while rows are spaced by padding + 5.
            int totalHeight = DeviceConfig.lineHeight * (dialogLines.length - 2);
            for (int i = 2; i < dialogLines.length; i++) {
                int textWidth = RenderUtil.stringWidth(dialogLines[i]);
                int x = (DeviceConfig.width - textWidth) / 2;
                int y = (DeviceConfig.height - totalHeight) / 2 + (i - 2) * (DeviceConfig.padding + 5) - 3;
                RenderUtil.drawText(dialogLines[i], 999, 0, 0, g, x, y, DeviceConfig.customColors);
            }
            dialogTimer--;
            if (dialogTimer <= 0) {
                gameState.pendingCount--;
                gameState.busyCount--;
                dialogLines = null;
            }
        }

        // Fill screen slide
        if (slideOffset > 0) {
            g.setColor(0);
            g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
            int columns = DeviceConfig.width / 16;
            if (DeviceConfig.width % 16 != 0) {
                columns++;
            }
            for (int i = 0; i < columns; i++) {
                int columnX = i << 4;
                // Column i grows 4 pixels per frame once slideOffset passes i, capped at 16, so
                // black sweeps left to right; a width of 240 gives 15 columns.
                int w = slideOffset - i;
                w <<= 2;
                if (w > 16) {
                    w = 16;
                }
                if (w > 0) {
                    g.fillRect(columnX, 0, w, DeviceConfig.height);
                }
            }
            slideOffset++;
            // Completion fires only on the frame the offset equals columns + 5 (20 for 15
            // columns); after that the offset keeps rising and the screen stays black.
            if (slideOffset == columns + 5) {
                gameState.pendingCount--;
                gameState.busyCount--;
            }
        }

        // Drain screen slide
        if (slideOffset >= 0) {
            return;
        }
        g.setColor(0);
        g.setClip(0, 0, DeviceConfig.width, DeviceConfig.height);
        int columns = DeviceConfig.width / 16;
        if (DeviceConfig.width % 16 != 0) {
            columns++;
        }
        for (int i = 0; i < columns; i++) {
            // + binds tighter than <<, so this is (i + 1) * 16, the column's right edge.
            int columnRight = i + 1 << 4;
            int w = -slideOffset - i;
            w <<= 2;
            if (w > 16) {
                w = 16;
            }
            if (w < 0) {
                w = 0;
            }
            // The drawn width is 16 minus the opened amount, anchored at the right edge, so
            // columns open left to right; at offset -1, column 0 keeps 12 black pixels and later
            // columns stay fully black.
            w = 16 - w;
            if (w > 0) {
                g.fillRect(columnRight - w, 0, w, DeviceConfig.height);
            }
        }
        slideOffset--;
        // The drain runs until -columns - 5, then resets the offset to 0.
        if (slideOffset != -columns - 5) {
            return;
        }
        slideOffset = 0;
        gameState.pendingCount--;
        gameState.busyCount--;
    }
}
