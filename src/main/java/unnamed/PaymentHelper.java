package unnamed;

import com.zenravio.lib.SMSLib;

import javax.microedition.midlet.MIDlet;

public final class PaymentHelper {
	
	/**
	 * Set by pay and markPaid; only a failed pay clears it.
	 */
	private static boolean paid;
	
	private static SMSLib smsLib = null;
	
	private static int currentPrice = 0;

	/**
	 * Needs init first, since smsLib starts null. The first argument is remembered for getPrice.
	 */
	public static void prepay(int i, int i2) {
		smsLib.prepay(i, i2);
		currentPrice = i;
	}

	/* creates a new SMSLib and initializes it with the MIDlet */
	public static void init(MIDlet midlet) {
		smsLib = new SMSLib();
		smsLib.init(midlet);
	}

	/* sets the paid flag; the argument is ignored */
	public static void markPaid(boolean flag) {
		paid = true;
	}

	/* returns the paid flag */
	public static boolean isPaid() {
		return paid;
	}
	
	/* delegates the payment request to SMSLib and stores the result as the paid flag */
	public static boolean pay() {
		boolean ok = smsLib.pay();
		paid = ok;
		return ok;
	}

	/* returns SMSLib's price for the item passed to the last prepay */
	public static int getPrice() {
		return smsLib.getPrice(currentPrice);
	}
	
}
