/*
 * Holds one split's amount and category, which start at zero and empty.
 */
package org.telbenor.jabplite4;

public class Split {
	int amount;
	String category;


	public Split() {
		amount = 0;
		category = "";
	}


}
