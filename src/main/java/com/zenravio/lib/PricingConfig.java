/*
 * Holds the pricing data loaded from application properties, along with the balance counters that
 * the messaging code reads and updates.
 */
package com.zenravio.lib;

import javax.microedition.midlet.MIDlet;

final public class PricingConfig {
  int[] tariffs;
	int[] unitPrices;
	String[] names;
	String[] descriptions;
	boolean[] perMessageFlags;
	String site;
	String edition;
	String prefix;
	String suffix;
	int limit;
  int freeBalance;
  int unitPrice;
  int totalPaid;
  int count;
  int quantity;
  int spent;
	MIDlet midlet;
	
	/**
	 * Picks the largest unit price that divides value exactly. With prices {1,2,5} and value 10 it
	 * returns index 2. If no price divides value, it returns 0.
	 */
	int findTierIndex(int value) {
		int j = 0;
		int max = 0;
		for(int i=0; i<count; i++) {
			if ((value % unitPrices[i] == 0) && max < unitPrices[i]) {
				max = unitPrices[i];
				j = i;
			}
		}
		return j;
	}

  /**
   * Ids start at 1. An id of 0, a negative id or an id past the end falls back to the first
   * tariff.
   */
  public final int priceFor(int id) {
	return (id > 0) && (id <= tariffs.length) ? tariffs[id-1] : tariffs[0];
  }
	
}
