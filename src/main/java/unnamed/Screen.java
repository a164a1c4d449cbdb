/*
 * Base for GameEngine screens: subclasses supply update and draw, while isRowVisible, the override
 * methods and drawItemExtras let them reshape ListMenu.paint per stack level, row or detail text;
 * the defaults change nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
    public GameEngine owner;
    public boolean visible = true;
    public int mode;
    //to avoid duplicate calls
    boolean shown;

    public Screen(GameEngine owner)
    {
        this.owner = owner;
    }

    public abstract void update();

    public abstract void draw(Graphics g);

    public void drawItemExtras(Graphics g, int stackDepth, MenuSlot item, int x, int y){}

    public void onVisibilityChanged(boolean visible){}

    /**
     * onVisibilityChanged fires only on a real change of shown. mode is stored and System.gc
     * requested on every call.
     */
    public final void setShown(boolean shown, int mode)
    {
        if(this.shown != shown)
        {
            this.shown = shown;
            this.onVisibilityChanged(shown);
        }
        this.mode = mode;
        System.gc();
    }

    public boolean isRowVisible(int stackDepth)
    {
        return true;
    }

    /**
     * True makes ListMenu skip this level entirely, box and rows included.
     */
    public boolean overrideRowDraw(Graphics g, int stackDepth)
    {
        return false;
    }

    /**
     * True skips the built-in icon, title, number and description; the highlight bar is already
     * drawn and drawItemExtras still runs.
     */
    public boolean overrideItemDraw(Graphics g, int stackDepth, MenuSlot item, int index, int x, int y)
    {
        return false;
    }

    public boolean overrideDetailDraw(Graphics g, MenuSlot item)
    {
        return false;
    }
}
