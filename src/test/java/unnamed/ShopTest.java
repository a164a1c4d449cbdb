/*
 * Tests the shop, opened by event 11's shopkeeper dialog. Row 0 of that dialog leads to buying and
 * row 1 to selling, and the shop is entered once currentStage reaches 2. selected() reaches into
 * ShopScreen's private grid and items to find the Item under the cursor. The tests then set that
 * item's count and the money around its price before each deal(). Both tests leave with BACK and
 * expect the map stage, 4.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop: the shopkeeper's buy/sell choice, buying, its refusals, selling. */
public class ShopTest {
	private static GameEngine e;

	@BeforeClass
	public static void map() throws Exception {
		e = StartTest.newGame();
	}

	private static Item selected() {
		ShopScreen shop = (ShopScreen) Game.get(e, "shopScreen");
		ListMenu grid = (ListMenu) Game.get(shop, "grid");
		// The grid's level-0 cursor is used as an index into the shop's items vector.
		return (Item) ((Vector) Game.get(shop, "items")).elementAt(grid.getSelectedItem(0).cursor);
	}

	/** OK on the selected row, then OK on the first row (buy / sell) of its confirmation. */
	private static void deal() throws Exception {
		Game.press(Game.FIRE);
		Game.tick(2);
		Game.press(Game.FIRE);
		// Each press is followed by ticks so the confirmation opens, and the deal settles, before
		// the next key or check.
		Game.tick(2);
	}

	@Test
	public void buyingTakesThePriceAndAddsOneItemUnlessMoneyIsShortOrTheItemIsFull() throws Exception {
		Game.run("trigger 11;");
		Game.answer(0, 1); // the shopkeeper's choice: buy
		Game.until("the shop", 50, () -> e.currentStage == 2);
		// The ticks let the shop finish opening before the grid is read.
		Game.tick(5);
		Item item = selected();
		item.count = 3;
		// With twice the price, one purchase leaves exactly the price, 2p - p = p, and raises the
		// count from 3 to 4.
		e.money = item.price * 2;
		deal();
		assertEquals(item.price, e.money);
		assertEquals(4, item.count);
		// short of money: refused with a message
		e.money = item.price - 1;
		deal();
		assertTrue(Game.dialogOpen());
		assertEquals(item.price - 1, e.money);
		assertEquals(4, item.count);
		// The refusal message is waited out so that the next deal's keys reach the grid.
		Game.tick(DeviceConfig.fontHeight * 2);
		// 99 already: refused
		e.money = item.price;
		// 99 is the item cap, the same one "item" stops at, so even with exactly the price the
		// purchase is refused.
		item.count = 99;
		deal();
		assertTrue(Game.dialogOpen());
		assertEquals(99, item.count);
		assertEquals(item.price, e.money);
		Game.tick(DeviceConfig.fontHeight * 2);
		Game.press(Game.BACK);
		assertEquals(4, e.currentStage);
	}

	@Test
	public void sellingPaysSixTenthsOfThePriceAndRemovesTheItem() throws Exception {
		Game.run("trigger 11;");
		Game.answer(1, 1); // sell
		Game.until("the shop", 50, () -> e.currentStage == 2);
		Game.tick(5);
		Item item = selected();
		int count = item.count;
		// Selling needs at least one of the selected item, so the first row must hold something
		// owned.
		assertTrue(count > 0);
		e.money = 10;
		deal();
		// Integer division rounds the payment down: a price of 25 pays 25 * 60 / 100 = 15, and a
		// price of 7 pays 420 / 100 = 4.
		assertEquals(10 + item.price * 60 / 100, e.money);
		assertEquals(count - 1, item.count);
		Game.press(Game.BACK);
		assertEquals(4, e.currentStage);
	}
}
