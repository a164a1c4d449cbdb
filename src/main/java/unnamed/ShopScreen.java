/*
 * A shop screen where the player buys items from the fixed id list in itemIds, or sells owned
 * items of the types in sellTypes, depending on buyMode. A three-level ListMenu holds the item
 * slots plus a buy or sell confirm menu. onVisibilityChanged builds items and their slots before
 * use. update reads grid input, checks funds and the stack limit, and applies each confirmed
 * trade. draw paints the grid, and the hooks below add the price and gold panel, stock counts and
 * the description.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends Screen {
	public boolean buyMode = true;
	public int quantity = 1;
	/**
	 * items and itemSlots run in parallel: each slot's cursor is its item's index in items. items
	 * is null while the screen is hidden.
	 */
	private Vector items, itemSlots = new Vector(), buyOptions = new Vector(), sellOptions = new Vector();
	public int[] itemIds;
	private int tickCount;
	private ListMenu grid;
	/**
	 * Worked example with contentHeight 320 and lineHeight 20: panelTop 260, infoY 260-40-10=210,
	 * gridY 320-210+10=120, rowCount (320-120)/20=10.
	 */
	private int panelWidth = DeviceConfig.contentWidth, panelTop = DeviceConfig.contentHeight - 60//界面高度-60
			, panelHeight = DeviceConfig.contentHeight//界面高度
			, infoY = panelTop - 2 * DeviceConfig.lineHeight - 10//信息栏y坐标:panelTop-2*行高-10
			, gridY = DeviceConfig.contentHeight - infoY + 10//列表区y坐标:界面高度-infoY+10
			, rowCount = (DeviceConfig.contentHeight - gridY) / DeviceConfig.lineHeight//显示行数:(界面高度-gridY)/每行高度
			, scrollX = 0, scrollY = 0;
	private short[] sellTypes;

	public ShopScreen(GameEngine engine) {
		super(engine);
		// The first level lists itemSlots; the other two hold the buy and sell option menus built
		// below.
		this.grid = new ListMenu(new Vector[]{this.itemSlots, this.buyOptions, this.sellOptions},
				new int[][]{{panelWidth - 16, rowCount, 2, 1, 0, 10, 8, 13}, {51, 2, 0, 0, 1, -1, -1, 21}, {51, 2, 0, 0, 1, -1, -1, 21}});
		this.sellTypes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
		GameStorage.buildMenu(this.buyOptions, new String[]{"购买", "取消"}, null, null);
		GameStorage.buildMenu(this.sellOptions, new String[]{"卖出", "取消"}, null, null);
		this.grid.borderWidth = 5;
	}

	/**
	 * Builds one slot per id. The slot cursor records the index so later lookups in items find the
	 * same item. slotValues[2] holds the remaining count, count minus usedCount.
	 */
	private void fillBuyList() {
		this.items.removeAllElements();
		this.itemSlots.removeAllElements();

		for (int i = 0; i < this.itemIds.length; ++i) {
			Item item = Resources.getItem(this.itemIds[i]);
			this.items.addElement(item);
			MenuSlot slot = new MenuSlot(item.name, item.description, 1);
			slot.cursor = i;
			slot.slotValues[0] = Resources.spriteIcon;
			slot.slotValues[1] = item.stats[0];
			slot.slotValues[2] = item.count - item.usedCount;
			if (item.type >= 10 && item.type <= 14) {//类型10~14的物品带颜色
				slot.slotValues[4] = RenderUtil.panelColors[item.stats[2]];
			}

			this.itemSlots.addElement(slot);
		}

	}

	/**
	 * Refills items with owned items of the sell types and rebuilds the slots. It runs again after
	 * every sale so counts and vanished items refresh.
	 */
	private void fillSellList() {
		Resources.collectItems(this.sellTypes, this.items);
		GameStorage.filterItems(this.sellTypes, this.items, this.itemSlots, 2);
	}

	@Override
	public final void update() {
		++this.tickCount;

		// Input is read only while the owner is idle.
		if (this.owner.isIdle()) {
			int action = this.grid.handleInput();
			int depth = this.grid.depth;
			// State 0 is the item grid, and states 1 and 2 are the confirm menus. choice 0 is the
			// first option, buy or sell.
			int state = this.grid.getState(depth, (byte) 0);
			int choice = this.grid.getState(depth, (byte) 1);
			Item item = null;
			if (this.grid.getSelectedItem(0) != null) {
				item = (Item) this.items.elementAt(this.grid.getSelectedItem(0).cursor);
			}

			switch (state) {
				case 0:
					// Before confirming a buy, price times quantity must fit in money and the
					// stock must be under 99. For example, price 30 with money 20 shows the
					// low-funds message instead.
					if (action == 2 && this.buyMode && item != null) {
						if (this.owner.money < item.price * this.quantity) {
							this.grid.moveCount = 1;
							this.owner.showMessage(-1, 0, "余额不足", null, true);
						} else if (item != null && item.count >= 99) {
							this.grid.moveCount = 1;
							this.owner.showMessage(-1, 0, Resources.getText(Resources.TEXT_ITEM_FULL), null, true);
						}
					}

					// Action 3 on the grid leaves the shop through the owner's stage change.
					if (action == 3) {
						this.owner.setStage(4, 0);
					}
					break;
				case 1:
				case 2:
					if (action == 2) {
						if (choice == 0) {//第一项为购买/卖出
							if (this.buyMode && item != null) {
								this.owner.money -= item.price * this.quantity;
								Resources.addItem(item.id, 1);
							} else if (item != null) {
								//卖出价为原价的60%
								this.owner.spendMoney(item.price * 60 / 100, true, true);
								Resources.addItem(item.id, -1);

								this.fillSellList();
							}
						}

						this.grid.moveCount = 1;
					}
			}
		}

	}

	@Override
	public final void draw(Graphics g) {
		// The shift offset cycles 0 to 51 with the tick count.
		RenderUtil.beginShifted(g, this.tickCount % 52, true);
		g.setClip(0, 0, DeviceConfig.contentWidth, DeviceConfig.contentHeight);
		this.grid.paint(this, g);
		RenderUtil.endShifted(g);
		RenderUtil.drawSoftKeyLabels(g, DeviceConfig.height);
	}

	@Override
	public final void drawItemExtras(Graphics g, int depth, MenuSlot slot, int x, int y) {
		if (this.grid.getState(depth, (byte) 0) == 0 && slot != null) {
			// Only sell mode draws the owned count beside each row.
			Item item = (Item) this.items.elementAt(slot.cursor);
			if (!this.buyMode) {
				RenderUtil.drawFontNumber(item.count - item.usedCount, false, 2, g, x + (this.grid.width - this.grid.borderWidth - 6), y);
			}
		}

	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
		if (visible) {
			this.grid.reset();
			// fillBuyList clears items first, and items is null while hidden, so a fresh Vector
			// is needed before either rebuild.
			this.items = new Vector();
			if (!this.buyMode) {
				this.fillSellList();
			} else {
				this.fillBuyList();
			}

			this.grid.setCursorFor(0, 0);
		} else {
			// Hiding drops the list and frees the icon sheet; showing again rebuilds both.
			this.items = null;
			Resources.releaseTileSheet(Resources.iconImageId);
		}
	}

	@Override
	public final boolean overrideRowDraw(Graphics g, int depth) {
		// Levels with a nonzero state use the default drawing.
		if (this.grid.getState(depth, (byte) 0) > 0) {
			return false;
		} else {
			MenuSlot slot = this.grid.getSelectedItem(depth);
			Item item = null;
			if (slot != null) {
				item = (Item) this.items.elementAt(slot.cursor);
			}

			// The price row sits between the lines at infoY-4 and panelTop-2, and the gold row is
			// drawn 27 pixels lower.
			int lineY = this.infoY - 4;
			int left = this.grid.x;
			int rowY = this.panelTop - 2;
			int lineEnd = this.panelWidth + 12;
			RenderUtil.drawPanel(g, 0, 0, panelWidth, panelHeight, 0);
			TileSheet icon = Resources.getTileSheet(Resources.iconImageId);
			if (item != null) {
				g.setColor(9009714);
				g.drawLine(-4, lineY, lineEnd, lineY);
				g.drawLine(-4, rowY, lineEnd, rowY);
				String label;
				int amount;
				if (this.buyMode) {
					label = Resources.getText(Resources.buyLabel);
					amount = item.price * this.quantity;
				} else {
					label = Resources.getText(Resources.sellLabel);
					// The sale price uses integer division, so price 55 sells for 55*60/100 = 33.
					amount = item.price * 60 / 100;
				}

				RenderUtil.drawText(label, 100, 0, 1, g, left + icon.getTileWidth() + 6, rowY + (24 - DeviceConfig.padding), DeviceConfig.customColors);
				RenderUtil.drawFontNumber(amount, false, 2, g, this.panelWidth - 8, rowY + 5);
			}

			rowY += 27;
			icon.drawTile(g, left + 2, rowY + 22 - icon.getTileHeight());
			RenderUtil.drawText(Resources.getText(Resources.goldLabel), 100, 0, 1, g, left + (icon.getTileWidth() + 6), rowY + (24 - DeviceConfig.padding), DeviceConfig.customColors);
			RenderUtil.drawFontNumber(this.owner.money, false, 2, g, this.panelWidth - 8, rowY + 5);

			RenderUtil.drawFrame(g, 0, 0, panelWidth, panelHeight, 0);
			// Both branches return false, even after this branch has drawn the panel.
			return false;
		}
	}

	@Override
	public final boolean overrideDetailDraw(Graphics g, MenuSlot slot) {
		// The description wraps inside the info area starting at infoY, and true is returned.
		RenderUtil.drawCaption(g, slot.description, 10, this.infoY, this.panelWidth - 16, 2);
		return true;
	}

}
