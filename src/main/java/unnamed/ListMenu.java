package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A stack of lists. listConfig rows are [width, visible rows, description lines, remember cursor,
 * centered title, x or -1, top or -1, flags]. The flags are 1 title, 2 number, 4 highlight, 8
 * icon, 16 frame, 32 inline description.
 */
public final class ListMenu
{
    //menu options
    public int lineHeight = DeviceConfig.lineHeight;
    public int padY = 3;
    public int padX = 3;
    public int borderWidth = 5;

    private int rowTop;
    private int boxWidth;
    private int boxLeft;
    private int descRows;
    public int width, height;
    private int innerHeight;
    public int bottom;    //rowTop + rows * lineHeight
    public int boxTop;   //rowTop - pady - bw
    public int frameStyle;
    //current list selections
    private int curList;
    private int cursor;
    public int scrollOffset;
    private int windowEnd;
    public int x;

    //used to set depth after page is loaded
    private int pendingMove;
    private int targetList;
    public int moveCount;
    //also move the cursor with keys 4 and 5
    public boolean sideKeysMove;

    //up and down key fast scrolling
    private int upState;
    private int upRepeat;
    private int downState;
    private int downRepeat;

    //setup description
    private int descLines = 0;
    private int descScroll = 0;
    public int scrollBarWidth;


    //static menu data
    public Vector[] lists;

    //list config
    private int[][] listConfig;
    private int[] savedCursor;
    //depth of the stack (for sublists)
    public int depth;
    /**
     * Four ints per depth, so 20 entries hold depths 0..4 only.
     */
    public int[] stackState = new int[20]; //listindex cursor offset windowEnd
    public boolean[] wholeGroup = new boolean[20];

    public ListMenu(Vector[] lists, int[][] listConfig)
    {
        this.lists = lists;
        this.listConfig = listConfig;
        this.savedCursor = new int[lists.length];
        this.reset();
    }

    private int getSavedCursor(int curList)
    {
        // Lists with column 3 at 0 always open at the first row.
        return listConfig[curList][3] == 0 ? 0 : savedCursor[curList];
    }

    private void clampCursor()
    {
        //set current cursor to safe value
        int cursorMax = lists[curList].size();
        // An out-of-range cursor wraps to the other end.
        if(cursor < 0)
            cursor = cursorMax - 1;
        if(cursor >= cursorMax)
            cursor = 0;
        //reset scroll area if needed
        if(scrollOffset <= 0)
        {
            scrollOffset = 0;
            windowEnd = listConfig[curList][1];
        }
        //move up list to fill entire screen
        while(scrollOffset > 0 && cursorMax < windowEnd)
        {
            // A list shorter than the window pulls the window back so it stays full.
            --scrollOffset;
            windowEnd = scrollOffset + listConfig[curList][1];
        }
        // The window spans visible-rows items and moves just enough to keep the cursor in view.
        // For example, 4 rows, 10 items and cursor 9 give windowEnd 10 and scrollOffset 6.
        if(cursor < scrollOffset)
        {
            scrollOffset = cursor;
            windowEnd = scrollOffset + listConfig[curList][1];
        }
        if(cursor >= windowEnd)
        {
            windowEnd = cursor + 1;
            scrollOffset = windowEnd - listConfig[curList][1];
        }
    }

    //current menu and selection
    private void moveCursor(int offset)
    {
        //move cursor and auto wrap
        cursor += offset;
        // For example, 5 items, cursor 0 and offset -1 give (-1 + 5) % 5 = 4. An empty list would
        // divide by zero; handleInput only moves on a nonempty list.
        cursor = (cursor + lists[curList].size()) % lists[curList].size();
        clampCursor();
        descScroll = 0;
    }

    public final int getState(int depth, byte code)
    {
        // code 0 is the list index, 1 the cursor, 2 the scroll offset, 3 the window end.
        return stackState[(depth<<2)+code];
    }

    public final MenuSlot getSelectedItem(int depth)
    {
        //get the list containg underlying menu
        Vector menu = lists[stackState[depth<<2]];
        int cursor = getState(depth, (byte)1);
        // An out-of-range stored cursor falls back to item 0. An empty list gives null.
        return menu.size() > 0 ? (MenuSlot)menu.elementAt(cursor < 0 || cursor >= menu.size() ? 0 : cursor) : null;
    }

    public final void reset()
    {
        //go to toplist
        curList = depth = 0;
        stackState[0] = stackState[1] = 0;
        //stop moving up or down
        pendingMove = 0;
        moveCount = 0;
        cursor = getSavedCursor(curList);
        clampCursor();
    }

    public final void setCursorFor(int listIndex, int cursor)
    {
        // stack cursor
        for(int i = 0; i <= depth; ++i)
        {
            // Every stacked level showing this list gets the cursor. The live cursor changes only
            // when this is the current list.
            if(listIndex == this.getState(i, (byte)0))
                stackState[(i<<2)+1] = cursor;
        }
        savedCursor[listIndex] = cursor;
        if(curList == listIndex)
        {
            this.cursor = cursor;
            clampCursor();
        }
    }

    //render the menu
    public final void paint(Screen owner, Graphics g)
    {
        // Draws each stack level from 0 up to depth. width, height, x, bottom and boxTop are
        // overwritten per level, so afterwards they hold the last drawn level.
        int lDepth = 0;
        while(lDepth <= depth)
        {
            if (!owner.isRowVisible(lDepth))
            {
                ++lDepth;
            }
            else
            {
                int listIndex = stackState[lDepth << 2];
                // The current depth uses the live cursor and window; lower levels use their
                // stacked values.
                int cursor = lDepth == depth ? this.cursor : stackState[(lDepth << 2) + 1];
                int scrollOffset = lDepth == depth ? this.scrollOffset : stackState[(lDepth << 2) + 2];
                int windowEnd = lDepth == depth ? this.windowEnd : stackState[(lDepth << 2) + 3];
                Vector list = lists[listIndex];
                width = listConfig[listIndex][0];
                innerHeight = listConfig[listIndex][1] * lineHeight;
                descRows = listConfig[listIndex][2];
                // For example, 4 rows of 12, 2 description lines and border 5 give 48 + 24 + 10 =
                // 82.
                if (descRows != 0)
                    innerHeight += (descRows * lineHeight + (borderWidth << 1));
                rowTop = listConfig[listIndex][6] == -1 ? (DeviceConfig.contentHeight - innerHeight) / 2 : listConfig[listIndex][6];
                x = listConfig[listIndex][5] == -1 ? (DeviceConfig.contentWidth - width) / 2 : listConfig[listIndex][5];
                boxWidth = width + 2 * padX + 2 * borderWidth;
                height = innerHeight + 2 * padY + 2 * borderWidth;
                boxLeft = x - padX - borderWidth;
                boxTop = rowTop - padY - borderWidth;
                bottom = rowTop + listConfig[listIndex][1] * lineHeight;
                TileSheet cursorSheet = Resources.getTileSheet(Resources.IMAGE_CURSOR);
                int baseLine = (DeviceConfig.padding + 2 - cursorSheet.getTileHeight()) / 2;
                int displayState = listConfig[listIndex][7];
                if (owner.overrideRowDraw(g, lDepth))
                {
                    ++lDepth;
                }
                else
                {
                    //draw box for row if it isnt a window
                    if ((displayState & 16) != 0)
                    {
                        RenderUtil.drawPanel(g, boxLeft, boxTop, boxWidth, height, frameStyle);
                    }
                    //draw scroll bar
                    scrollBarWidth = list.size() > listConfig[listIndex][1] ? 5 : 0;
                    // scrollBarWidth is 5 when items exceed the visible rows. It is also subtracted
                    // from widths below to leave room for the bar.
                    if (scrollBarWidth > 0)
                    {
                        int barx = x + width;
                        if ((displayState & 16) == 0)
                            barx -= 3;
                        int barHeight = listConfig[listIndex][1] * lineHeight;
                        RenderUtil.drawScrollBar(g, barx, rowTop, barHeight, scrollOffset, listConfig[listIndex][1], list.size());
                    }
                    MenuSlot focusedItem = null;
                    int drawIndex = 0;
                    while (scrollOffset < list.size() && scrollOffset < windowEnd)
                    {
                        int y = drawIndex * lineHeight + 1;
                        int xDraw = x + 3;
                        int yDraw = rowTop + y;
                        MenuSlot msItem = (MenuSlot) list.elementAt(scrollOffset);
                        g.setColor(RenderUtil.textColor);
                        //highlight the selected row
                        if ((displayState & 4) != 0 && (cursor == scrollOffset || wholeGroup[lDepth]))
                        {
                            // With wholeGroup set for a level, every drawn row is highlighted and
                            // the last one becomes focusedItem.
                            RenderUtil.drawBar(g, x + 1, rowTop + y + baseLine, listConfig[listIndex][0] - scrollBarWidth - 2);
                            focusedItem = msItem;
                        }

                        //draw item data unless overided
                        if (owner.overrideItemDraw(g, lDepth, msItem, scrollOffset, xDraw, yDraw))
                        {
                            // An overridden row still gets its extras and advances, but skips
                            // icon, title, number and description.
                            owner.drawItemExtras(g, lDepth, msItem, xDraw, yDraw);
                            ++scrollOffset;
                            ++drawIndex;
                            continue;
                        }
                        int titleEnd = 0;
                        //draw icon
                        if ((displayState & 8) != 0)
                        {
                            int sheetId = msItem.slotValues[0];
                            int tileIndex = msItem.slotValues[1];
                            TileSheet tiles = Resources.getTileSheet(sheetId);
                            tiles.drawTileIndexed(g, tileIndex, xDraw - 1, yDraw + 1);
                            titleEnd = tiles.getTileWidth() + 2;
                        }

                        //draw title
                        if ((displayState & 1) != 0)
                        {
                            //draw left justified
                            if (listConfig[listIndex][4] == 0)
                            {
                                g.setColor(msItem.slotValues[4]);
                                RenderUtil.drawOutlinedString(g, msItem.title, xDraw + titleEnd, yDraw, DeviceConfig.customColors);
                                titleEnd += RenderUtil.stringWidth(msItem.title);
                            }
                            //centered
                            else
                            {
                                int delta = (width - scrollBarWidth - RenderUtil.stringWidth(msItem.title)) / 2;
                                g.setColor(msItem.slotValues[4]);
                                RenderUtil.drawOutlinedString(g, msItem.title, x + delta + 1, yDraw, DeviceConfig.customColors);
                                titleEnd = x + delta + 1 + RenderUtil.stringWidth(msItem.title) - xDraw;
                            }
                        }

                        //draw number
                        if ((displayState & 2) != 0)
                        {
                            int number = msItem.slotValues[2];
                            // 9999 hides the number.
                            if (number != 9999)
                            {
                                RenderUtil.drawFontNumber(number, false, 2, g, xDraw + (width - scrollBarWidth - 6), yDraw);
                            }
                        }

                        //draw description
                        if ((displayState & 32) != 0)
                        {
                            String message = msItem.description;
                            if (message != null)
                            {
                                RenderUtil.drawText(message, 999, 0, 99, g, xDraw + titleEnd + msItem.slotValues[3], yDraw, DeviceConfig.customColors);
                            }
                        }
                        owner.drawItemExtras(g, lDepth, msItem, xDraw, yDraw);
                        ++scrollOffset;
                        ++drawIndex;
                    }
                    if ((displayState & 16) != 0)
                    {
                        RenderUtil.drawFrame(g, boxLeft, boxTop, boxWidth, height, frameStyle);
                    }
                    //if there is a focuseditem draw description if not overrid
                    if (focusedItem != null && !owner.overrideDetailDraw(g, focusedItem))
                    {
                        //draw description text
                        if (descRows > 0)
                        {
                            int descTop = boxTop + (listConfig[listIndex][1] * lineHeight) + 4;
                            if (focusedItem.description != null)
                            {
                                g.setColor(RenderUtil.textColor);
                                // descLines keeps the wrapped line count for paging with key 9.
                                descLines = RenderUtil.drawText(focusedItem.description, width - 4, descScroll, descRows, g, x + 3, descTop + 8 - 1, DeviceConfig.customColors);
                            }
                        }
                    }
                    ++lDepth;
                }
            }
        }
    }

    /**
     * Returns 0 for nothing, 1 for a cursor or description move, 2 for ok, 3 for back. Pushes and
     * pops from ok or back are applied at the start of the next call, so the caller sees 2 or 3
     * while the old list is still current.
     */
    public final int handleInput()
    {
        //apply pending pushes and pops of sublists
        while(pendingMove != 0 || moveCount > 0)
        {
            //push the target list
            if (pendingMove > 0 && targetList >= 0)
            {
                // The outgoing level's window is saved before depth grows. A negative targetList
                // opens nothing.
                stackState[(depth<<2) + 2] = scrollOffset;
                stackState[(depth<<2) + 3] = windowEnd;
                ++depth;
                curList = targetList;
                //get cursor for new page
                cursor = getSavedCursor(curList);
                //save current list to stack and display next one
                stackState[depth<<2] = curList;
                stackState[(depth<<2) + 1] = cursor;
                scrollOffset = 0;
                clampCursor();
            }
            //pop back to the previous list
            if(pendingMove < 0 )
            {
                // Popping clears this level's wholeGroup.
                wholeGroup[depth] = false;
                --depth;
                curList = stackState[depth << 2];
                cursor = stackState[(depth << 2) + 1];
                scrollOffset = stackState[(depth << 2) + 2];
                windowEnd = stackState[(depth << 2) + 3];
            }
            //dont change lists next call
            pendingMove = 0;
            descScroll = 0;
            // moveCount pops one more level per pass of the loop.
            if(moveCount > 0)
            {
                pendingMove = -1;
                --moveCount;
            }
        }
        //keep cursor locked to current screen
        clampCursor();
        stackState[(depth<<2) + 1] = cursor;
        //motion input and entering pages
        if(lists[curList].size() > 0)
        {
            //up
            if (InputState.isKeyDown(2) || (sideKeysMove && InputState.isKeyDown(4)))
            {
                // With the key held, the first call moves, the next 5 do not, then it moves every
                // third call. State 0 to 1 moves, 1 to 2 waits, and 2 waits until upRepeat passes
                // 3. Down works the same way.
                if (upState >= 2)
                {
                    if (++upRepeat > 3)
                        upState = (upState + 1) % 3;
                }
                else
                {
                    upState = (upState + 1) % 3;
                }
                //repeat up
                if (upState == 1)
                {
                    moveCursor(-1);
                    return 1;
                }
            }
            else
            {
                //reset up repeat
                upState = upRepeat = 0;
            }
            //down
            if (InputState.isKeyDown(3) || (sideKeysMove && InputState.isKeyDown(5)))
            {
                if (downState >= 2)
                {
                    if (++downRepeat > 3)
                        downState = (downState + 1) % 3;
                }
                else
                {
                    downState = (downState + 1) % 3;
                }
                //repeat down
                if (downState == 1)
                {
                    moveCursor(1);
                    return 1;
                }
            }
            else
            {
                //reset down repeat
                downState = downRepeat = 0;
            }
            //go right or use item
            if (InputState.isKeyDown(6))
            {
                //ok pressed, return 2
                InputState.clearKeys();
                //push next list to stack on next call
                pendingMove = 1;
                // MenuSlot.level names the list to open.
                targetList = ((MenuSlot) lists[curList].elementAt(cursor)).level;
                savedCursor[curList] = cursor;
                return 2;
            }
        }
        //go left or cancle
        if (InputState.isKeyDown(7))
        {
            // Back works even on an empty list. At depth 0 it only returns 3.
            InputState.clearKeys();
            //only pop when a sublist is open
            if (this.depth > 0)
                pendingMove = -1;
            savedCursor[curList] = cursor;
            return 3;
        }
        //page the description
        if (InputState.isKeyDown(9))
        {
            InputState.clearKeys();
            // Key 9 pages by the description line count and wraps to the top once past descLines.
            if (descScroll + listConfig[depth][2] < descLines)
                descScroll += listConfig[depth][2];
            else
                descScroll = 0;
            return 1;
        }
        return 0;
    }


    /**
     * Moves the box so its frame starts at top and keeps the row area height. For example, rowTop
     * 40, bottom 88, top 10, pads 3 and border 5 give rowTop 18 and bottom 66.
     */
    public final void setScrollTop(int top)
    {
        //compute current delta top and bottom
        bottom -= rowTop;
        boxTop = top;
        rowTop = boxTop + padY + borderWidth;
        bottom += rowTop;
    }
}
