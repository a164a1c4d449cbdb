/*
 * Places a column-based text panel in the centre of the screen. The constructor picks column and
 * row sizes for the device. layout then positions the panel from columnLengths, resets scrolling
 * and selection, and marks the owning GameEngine as loading.
 */
package unnamed;

public final class TextLayout {
	
	static int columnWidth;
	static int rowHeight;

	int x;
	int y;
	int column;
	int scrollOffset;
	int textEnd;
	int selected;
	int mode;
	int drawX;
	int drawY;
	boolean ready;
	
	StringBuffer text;

	int[] columnLengths;
	int columnCount;
	
	boolean laidOut;
	boolean dirty;
	
	GameEngine scene;
	
	public TextLayout(GameEngine scene) {
		this.laidOut = false;
		this.scene = scene;
		this.dirty = false;
		
		// Picks the widest column step that still fits seven columns. For example, width 176 with
		// wideCharWidth 12 gives 22, since 22*7=154 fits. These fields are static, so each new
		// instance overwrites them.
		if (DeviceConfig.width >= (DeviceConfig.wideCharWidth + 10) * 7) {
			columnWidth = DeviceConfig.wideCharWidth + 10;
			
		} else if (DeviceConfig.width >= (DeviceConfig.wideCharWidth + 5) * 7) {
			columnWidth = DeviceConfig.wideCharWidth + 5;
			
		} else {
			columnWidth = DeviceConfig.wideCharWidth + 3;
		}
		
		// A row height of padding+4 is used only if eight such rows fit in the screen height.
		if (DeviceConfig.height >= (DeviceConfig.padding + 4) << 3) {
			rowHeight = DeviceConfig.padding + 4;
		} else {
			rowHeight = DeviceConfig.padding + 3;
		}
	}
	
	/* 根据列数与各列行数计算文本面板的位置, 并重置显示状态 */
	public final void layout() {
		int maxLines = 0;
		for (int i = 0; i < this.columnCount; ++i)
			maxLines = Math.max(maxLines, this.columnLengths[i]);
		
		int totalWidth = this.columnCount * columnWidth;
		int totalHeight = maxLines * rowHeight;
		// Example: 3 columns of 22 on width 176 give totalWidth 66, blockRight 121, and x =
		// 121-(22+12)/2 = 104, which lies inside the rightmost column.
		int blockRight = DeviceConfig.width - (DeviceConfig.width - totalWidth) / 2;
		if (blockRight > DeviceConfig.width) blockRight = DeviceConfig.width;
		
		int dy = (DeviceConfig.height - totalHeight) / 2;
		if (dy < 0) dy = 0;
		
		this.x = blockRight - (columnWidth + DeviceConfig.wideCharWidth) / 2;
		this.y = dy;
		if (this.mode == 0) {
			this.textEnd = this.text.length();
			this.ready = true;
		}
		this.selected = 0;
		this.scrollOffset = 0;
		this.column = 0;
		this.dirty = true;
		
		++this.scene.pendingCount;
		++this.scene.busyCount;
		
		this.scene.sceneLoading = true;
		this.drawX = this.x;
		this.drawY = this.y;
		this.laidOut = true;
	}

}
