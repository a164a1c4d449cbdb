/*
 * Tests the payment library through its static helpers and through live SMSLib instances. Each
 * lib() call boots the shared harness, overwrites the "sms" record with {balance, 0} and
 * initialises a new SMSLib from the MIDlet, so that record is the balance prepay() reads. The
 * prepay cases read the library's static messages table by reflection and check its three columns
 * per row. The @After hook stores a zero balance again, so no test inherits another's balance.
 */
package com.zenravio.lib;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import unnamed.Game;

/** The payment library: its property decoding, the "sms" record, message building, unpaid pay. */
public class SmsLibTest {

	/** A library started from the manifest's properties with the "sms" record {balance, 0}. */
	private static SMSLib lib(int balance) throws Exception {
		Game.boot();
		// The save must succeed before init, or the library would start from whatever record an
		// earlier test left.
		assertTrue(StoreUtil.saveInts(new int[] {balance, 0}, "sms"));
		SMSLib lib = new SMSLib();
		lib.init(Game.midlet);
		return lib;
	}

	private static String[][] messages() throws Exception {
		// The table is static, hence the null target in f.get.
		java.lang.reflect.Field f = SMSLib.class.getDeclaredField("messages");
		f.setAccessible(true);
		return (String[][]) f.get(null);
	}

	@After
	public void noBalance() throws Exception {
		lib(0);
	}

	@Test
	public void base64AndSplitAndTheIntRecordHelpers() throws Exception {
		// The padding cases: one '=' yields two bytes, two yield one byte, none yields three, and
		// an empty input yields an empty array.
		assertEquals("4,6,8", new String(Base64Decoder.decode("NCw2LDg=".toCharArray()), "UTF-8"));
		assertEquals("ab", new String(Base64Decoder.decode("YWI=".toCharArray()), "UTF-8"));
		assertEquals("a", new String(Base64Decoder.decode("YQ==".toCharArray()), "UTF-8"));
		assertEquals("abc", new String(Base64Decoder.decode("YWJj".toCharArray()), "UTF-8"));
		assertEquals(0, Base64Decoder.decode(new char[0]).length);
		assertArrayEquals(new String[] {"10660000", "QS", "2", "true"}, StoreUtil.split("10660000|QS|2|true", "|"));
		assertArrayEquals(new String[] {"4", "6", "8"}, StoreUtil.split("4,6,8", ","));
		assertArrayEquals(new String[] {"x"}, StoreUtil.split("x", ","));
		// split keeps empty fields between adjacent separators, and a text without the separator
		// comes back as one element.
		assertArrayEquals("an empty field", new String[] {"a", "", "b"}, StoreUtil.split("a||b", "|"));
		Game.boot();
		assertNull(StoreUtil.getDecodedProperty(Game.midlet, "no-such-property"));
		// This decoded "site" property is the "localhost" that prepay puts into the second column.
		assertEquals("localhost", StoreUtil.getDecodedProperty(Game.midlet, "site"));
		assertNull(StoreUtil.loadInts("no-such-store"));
		assertTrue(StoreUtil.saveInts(new int[] {7, -1, 300}, "ints"));
		// A second save replaces the stored ints rather than adding a record.
		assertTrue(StoreUtil.saveInts(new int[] {5, 6}, "ints"));
		assertArrayEquals("overwritten, not appended", new int[] {5, 6}, StoreUtil.loadInts("ints"));
	}

	@Test
	public void theTierIsTheLargestUnitPriceThatDividesThePrice() {
		PricingConfig p = new PricingConfig();
		p.unitPrices = new int[] {1, 2, 5};
		p.count = 3;
		// Unit prices are tried from the largest down: 10 is divided by 5 (index 2), 4 is divided
		// by 2 but not 5 (index 1), and 7 only by 1 (index 0).
		assertEquals(2, p.findTierIndex(10));
		assertEquals(1, p.findTierIndex(4));
		assertEquals(0, p.findTierIndex(7));
		p.tariffs = new int[] {4, 6, 8};
		// Tariffs are numbered from 1, so priceFor(2) reads tariffs[1], which is 6.
		assertEquals(6, p.priceFor(2));
		assertEquals("outside the table: the first tariff", 4, p.priceFor(9));
	}

	@Test
	public void prepayBuildsTheMessagesFromPriceTierAndBalance() throws Exception {
		// tariff 1 is 4, the one access entry sends 2 a message and adds version, quantity, site, edition
		lib(0).prepay(1, 5);
		String[][] m = messages();
		assertEquals(2, m.length);
		assertEquals("10660000", m[0][0]);
		assertEquals("QS:1:5:localhost:1", m[0][1]);
		assertTrue(m[0][2], m[0][2].contains("4元") && m[0][2].contains("2条"));
		// a balance of 3 against 6: 3 to pay, in whole messages of 2
		lib(3).prepay(2, 1);
		m = messages();
		assertEquals(1, m.length);
		assertTrue(m[0][2], m[0][2].contains("原为6元") && m[0][2].contains("共计2元") && m[0][2].contains("1条"));
		// a balance that covers the price: one free notice, nothing to send
		lib(8).prepay(3, 1);
		m = messages();
		assertEquals(1, m.length);
		assertNull(m[0][0]);
		assertNull(m[0][1]);
		assertTrue(m[0][2], m[0][2].contains("8元") && m[0][2].contains("免费"));
	}

	@Test
	public void payEndsUnpaidAndKeepsTheBalanceWhenSendingFailsOrIsCancelled() throws Exception {
		SMSLib lib = lib(1);
		lib.prepay(1, 1);
		// The form answerer starts on its own thread before pay(), since pay() does not return
		// until the form is answered.
		Vector shown = Game.answerForm("继续", "返回");
		assertFalse(lib.pay());
		assertTrue(shown.toString(), shown.contains("发送失败,缴费记录已保存."));
		assertArrayEquals(new int[] {1, 0}, StoreUtil.loadInts("sms"));
		// prepay() runs again to rebuild the messages before the second attempt, which cancels
		// instead.
		lib.prepay(1, 1);
		shown = Game.answerForm("取消", "返回");
		assertFalse(lib.pay());
		assertArrayEquals(new int[] {1, 0}, StoreUtil.loadInts("sms"));
	}
}
