package org.telbenor.jabplite4;

//
// Generic class to store a long number, a split number and an integer id
//
public class LongIntId {

	/**
	 * Like LongId, with a split number added.
	 */
	long lo;
	int splitNumber;
	int id;
	LongIntId(long lo, int splitNumber, int id) {
		this.lo = lo;
		this.splitNumber = splitNumber;
		this.id = id;
	}
}
