/*
 * Holds one ledger entry, defaults every text field to an empty string, and copies another entry
 * into itself through clone, which rebuilds a new SplitStore from the source's splits when its
 * splitFlag is set.
 */
package org.telbenor.jabplite4;

public class Transaction  {

	// ----------------------------------------------------------
	// fields copied by clone()
	String account;
	String description;
	int amount;
	String reference;
	String category;
	long longDate;
	boolean reconciled;
	boolean transferFlag;
	String transferAccount;
	int source;
	int id;
	SplitStore ss;
	boolean splitFlag;

	// Constructor
	public Transaction() {
		account = "";
		description = "";
		amount = 0;
		reference = "";
		category = "";
		longDate = 0;
		reconciled = false;
		id = 0;
		transferFlag = false;
		transferAccount = "";
		source = 0;
		splitFlag = false;
		ss = null;
	}

	/**
	 * Overwrites this object from t and returns this; strings and Split objects are shared, only
	 * the SplitStore is new, and t.ss must be non-null whenever t.splitFlag is true.
	 */
	Transaction clone(Transaction t) {
		account = t.account;
		description = t.description;
		amount = t.amount;
		reference = t.reference;
		category = t.category;
		longDate = t.longDate;
		reconciled = t.reconciled;
		id = t.id;
		transferFlag = t.transferFlag;
		transferAccount = t.transferAccount;
		source = t.source;
		splitFlag = t.splitFlag;
		if(t.splitFlag) {
			ss = new SplitStore();
			int i;
			Split s = new Split();
			for(i = 0; i < t.ss.size(); ++i) {
				s = t.ss.getSplit(i);
				ss.addSplit(s);
			}
		} else
			ss = null;
		
		return this;
	}

}
