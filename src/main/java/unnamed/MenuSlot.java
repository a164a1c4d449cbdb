/*
 * Holds one menu entry: title, description, level, a cursor starting at -1 and five slot values.
 */
package unnamed;

public final class MenuSlot {
    public int[] slotValues = new int[5];  // 值
    public String title;    // 标题
    public String description;  // 描述
    public int level;           // 等级
    public int cursor;          // 光标位置

    public MenuSlot(String title, String description, int level) {
        this.title = title;
        this.description = description;
        this.level = level;
        this.cursor = -1;
        resetSlots();
    }

    /**
     * The first four slots get 9999 and the last gets the text colour current at construction.
     */
    private void resetSlots() {
        for(int i = 0; i < this.slotValues.length; ++i) {
            this.slotValues[i] = 9999;
        }
        slotValues[4] = RenderUtil.textColor;
    }
}
