/*
 * Drives two purchase paths to the end: the offer opened by key 9 and the merchant's offer started
 * by event 22. Both pass through dialogs, a continue/back form and the SMS form, and both must end
 * with PaymentHelper unpaid and nothing granted. Both tests use one engine from StartTest.newGame,
 * and they wait on Game.until between steps because the offers move forward over ticks, not on the
 * key press itself.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's purchase offers: each goes through the SMS form and ends unpaid. */
public class PaymentTest {
	private static GameEngine e;

	@BeforeClass
	public static void map() throws Exception {
		e = StartTest.newGame();
		PaymentHelper.init(Game.midlet); // no SMS balance (the RMS is empty): every purchase must be sent
	}

	@Test
	public void theCloakOfferOnKey9EndsUnpaidWithTheCloakStillOff() throws Exception {
		// The sub flag is checked before the offer as well as after it, so its being clear at the
		// end shows that the offer set nothing.
		assertFalse(FlagStore.isSubFlagSet((byte) 4, 0));
		Game.press('9');
		assertTrue("the offer's explanation", Game.dialogOpen());
		Game.answer(0, 1);
		Game.until("the confirmation", 100, () -> Game.dialogOpen());
		// answerForm collects the texts the form shows, so the send-failure notice can be checked
		// after the offer has ended.
		Vector shown = Game.answerForm("继续", "返回");
		Game.answer(0, 1); // accept: the SMS form
		// The test waits for the engine to be ready and idle, not just for the dialog to close,
		// because the checks on skipFlag and busyCount need the offer fully wound down.
		Game.until("the end of the offer", 100, () -> e.isReady() && e.isIdle());
		assertTrue(shown.toString(), shown.contains("发送失败,缴费记录已保存."));
		assertFalse(PaymentHelper.isPaid());
		assertFalse(FlagStore.isSubFlagSet((byte) 4, 0));
		assertFalse(e.skipFlag);
		assertEquals(0, e.busyCount);
		// the game goes on: the map takes keys again
		int x = Game.hero().posX;
		InputState.onKey(true, Game.LEFT);
		Game.until("a step", 100, () -> Game.hero().posX != x);
		// The key is released so that no held direction carries over into the next test on the
		// shared engine.
		InputState.onKey(false, Game.LEFT);
	}

	@Test
	public void theMerchantsScriptedPurchaseShowsThePriceAndTakesTheUnpaidBranch() throws Exception {
		Item pill = Resources.getItem(29);
		int count = pill.count;
		Game.run("trigger 22;");
		Game.until("the offer", 10, Game::dialogOpen);
		// The "[$]" placeholder must already have been replaced by the price in the text the
		// player sees.
		assertFalse(Game.dialogText().contains("[$]"));
		assertTrue(Game.dialogText(), Game.dialogText().contains(String.valueOf(PaymentHelper.getPrice())));
		Vector shown = Game.answerForm("继续", "返回");
		Game.answer(0, 2);
		Game.until("the merchant's answer", 100, Game::dialogOpen);
		assertFalse(PaymentHelper.isPaid());
		assertTrue(shown.toString(), shown.contains("发送失败,缴费记录已保存."));
		assertTrue(Game.dialogText(), Game.dialogText().contains("没有付钱"));
		// The pill count is compared with the value read before the trigger, so the unpaid branch
		// is shown to give nothing.
		assertEquals(count, pill.count);
		Game.answer(0, 3);
	}
}
