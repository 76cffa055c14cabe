package org.telbenor.jabplite4;

//
// Generic class to store a long number and an integer id
//
public class LongId {

	/**
	 * lo holds a long value, such as a date or an amount, paired with a record id.
	 */
	long lo;
	int id;
	LongId(long lo, int id) {
		this.lo = lo;
		this.id = id;
	}
}
