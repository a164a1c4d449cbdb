/*
 * Coordinates paid message sending. init loads the pricing and the stored balance, prepay turns a
 * tariff id into a batch of messages with a prompt, and pay shows the confirmation form, sends the
 * batch and saves the updated counters. prepay must run before pay, because pay uses messages,
 * spent and unitPrice as prepay set them. All of this state is in static fields, so every instance
 * shares one configuration and one pending batch.
 */
package com.zenravio.lib;

import javax.microedition.midlet.MIDlet;

public class SMSLib {

	
	private static PricingConfig pricing;
	private static int lastPrice;


	public int getPrice(int id) {
		return pricing.priceFor(id);
	}
	
	
	public void init(MIDlet midlet) {
		SMSLib.midlet = midlet;
		pricing = new PricingConfig();
		try {
			pricing.midlet = midlet;
			pricing.site = StoreUtil.getDecodedProperty(midlet, "site");
			pricing.edition = midlet.getAppProperty("edition");
			pricing.prefix = StoreUtil.getDecodedProperty(midlet, "prefix"); 
			pricing.suffix = StoreUtil.getDecodedProperty(midlet, "suffix");
			pricing.prefix = pricing.prefix == null?"":pricing.prefix;
			pricing.suffix = pricing.suffix == null?"":pricing.suffix;
			// A missing limit decodes to null and makes parseInt throw, so init ends in a
			// RuntimeException.
			pricing.limit = Integer.parseInt(StoreUtil.getDecodedProperty(midlet, "limit"));
			String[] access=new String[64];
			int i=0;
			// Reads access_0, access_1 and so on until the first one that is missing. The array
			// has room for 64 entries.
			while((access[i] = StoreUtil.getDecodedProperty(midlet, "access_"+i))!=null) {
				i++;
			}
			pricing.count = i;
			pricing.unitPrices = new int[pricing.count];
			pricing.names = new String[pricing.count];
			pricing.descriptions = new String[pricing.count];
			pricing.perMessageFlags = new boolean[pricing.count];
			for(i=0; i<pricing.count; i++) {
				// Each entry has the form name|description|unit price|per-message flag. For
				// example, "A|B|2|true" gives a unit price of 2 and a flag of true.
				String[] values=StoreUtil.split(access[i].trim(), "|");
				pricing.names[i]=values[0];
				pricing.descriptions[i]=values[1];
				pricing.unitPrices[i]=Integer.parseInt(values[2]);
				pricing.perMessageFlags[i]=values[3].equals("true"); 
			}
			String[] tariff = StoreUtil.split(StoreUtil.getDecodedProperty(midlet, "tariff").trim(), ",");
			pricing.tariffs = new int[tariff.length];
			for(i=0; i<pricing.tariffs.length; i++) {
				pricing.tariffs[i]=Integer.parseInt(tariff[i]);
			}
			// The stored record holds the free balance and then the total paid. If there is no
			// record, both stay 0.
			int[] arrayID =  StoreUtil.loadInts("sms");
			if (arrayID != null) {
				pricing.freeBalance = arrayID[0];
				pricing.totalPaid = arrayID[1];
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();	
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * A limit of 0 turns the cap off.
	 */
	public boolean isLimit() {
		return pricing.limit !=0 && pricing.limit <= pricing.totalPaid;
	}
	

	

	
	
	private static MIDlet midlet;
	// each entry: {destination, message body, prompt text}
	private static String[][] messages;

	public boolean pay() {
		PaymentForm debitForm = new PaymentForm(midlet, messages);
		sendLoop:
		while (debitForm.state != 0) {
			if (debitForm.sending) {
				while (debitForm.sentCount < debitForm.messages.length ) {
					if (!debitForm.sender.send(debitForm.messages[debitForm.sentCount])) {
						debitForm.finish(false);
						debitForm.sending = false;
						continue sendLoop;
					}
					debitForm.sentCount++;
				}
				debitForm.finish(true);
				debitForm.sending = false;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
			// On success the credit used by this purchase is taken off and the charge is added to
			// totalPaid. On failure the sent messages times unitPrice is added to the credit.
			if (debitForm.success) {
				if (pricing.freeBalance > pricing.spent) {
					pricing.freeBalance -= pricing.spent;
				} else {
					pricing.freeBalance = 0;
					pricing.spent -=  pricing.freeBalance;
				}			
				pricing.totalPaid += pricing.spent;
			} else {
				pricing.freeBalance += pricing.unitPrice * debitForm.sentCount;
			}
			StoreUtil.saveInts(new int[] {pricing.freeBalance, pricing.totalPaid}, "sms");
		boolean success = debitForm.success;
		debitForm.reset();
		return success;
	}
	

	public void prepay(int id, int quantity) {
		lastPrice=pricing.priceFor(id);
		pricing.spent =  lastPrice;
		pricing.quantity = quantity;
		int chargePrice = lastPrice;
		// Earlier credit either lowers the charge or, when it covers the whole price, produces one
		// entry with no destination or body, which the form treats as a free purchase.
		if (pricing.freeBalance > 0) {
			if (lastPrice > pricing.freeBalance) {
				chargePrice = lastPrice - pricing.freeBalance;
			} else {
				String[][] temp = new String[1][];
				temp[0] = new String[3];
				temp[0][2] = pricing.prefix + "本次信息费" + 
					lastPrice + "元，扣除之前缴费的金额，本次免费。" + pricing.suffix;
				messages = temp;
				return;
			}
		}
		// The unit price is chosen from the full price, and the message count is the charge
		// divided by it, rounded down. For example, price 10 with credit 3 leaves a charge of 7,
		// and a unit price of 5 gives 1 message costing 5.
		pricing.unitPrice = pricing.unitPrices[pricing.findTierIndex(lastPrice)];
		int count = chargePrice / pricing.unitPrice;
		int actualPrice = pricing.unitPrice * count;
		String s;
		if (pricing.freeBalance > 0) {
			s = pricing.prefix+"本次信息费原为" + lastPrice + "元, " +
				"扣除之前缴费的金额,本次信息费共计" + actualPrice + "元，" +
				"发送" + count + "条短信，" + pricing.unitPrice + "元/条（不含通信费）。" + pricing.suffix;
		} else {
			s = pricing.prefix+"信息费共计" + actualPrice + "元，" +
				"发送" + count + "条短信，" + pricing.unitPrice + "元/条（不含通信费）。" + pricing.suffix;
		}
		String[][] temp = new String[count][];
		for(int i=0; i<temp.length; i++) {
			temp[i] = new String[3];
			temp[i][0]=pricing.names[pricing.findTierIndex(lastPrice)];
			// When the per-message flag is set, the body adds the first character of
			// MIDlet-Version, then the quantity, site and edition, all separated by colons.
			if (pricing.perMessageFlags[pricing.findTierIndex(lastPrice)]) {
				temp[i][1]=pricing.descriptions[pricing.findTierIndex(lastPrice)] + ":" + 
						pricing.midlet.getAppProperty("MIDlet-Version").substring(0, 1) + ":" + 
							quantity + ":" + pricing.site + ":" + pricing.edition;
			} else {
				temp[i][1]=pricing.descriptions[pricing.findTierIndex(lastPrice)];
			}
			temp[i][2]=s;
		
		}
		messages = temp;
	}

	/**
	 * info is ignored.
	 */
	public void prepay(int id, int quantity, String info) {
		prepay(id, quantity);
	}


}
