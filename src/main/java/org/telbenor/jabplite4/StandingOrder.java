/*
 * Holds one standing order: account, description, signed amount, reference, category, start,
 * processing and end dates, repeat schedule and an optional transfer account.
 */
package org.telbenor.jabplite4;

public class StandingOrder{

	String account;		
	String description;	
	int amount;
	String reference;
	String category;
	long longStartDate;
	long longProcessingDate;
	long longEndDate;
	int period;			//weekly, monthly etc
	int interval;		//interval between period, e.g for quarterly, period = monthly, interval = 3
	int id;
	boolean transferFlag;
	String transferAccount;
	
	/**
	 * Defaults: reference "S/O", a period and interval of 1, all dates 0 and empty strings
	 * elsewhere.
	 */
	public StandingOrder(){
		
		account = "";
		description = "";
		amount = 0;
		reference = "S/O";
		category = "";
		longStartDate = 0;
		longProcessingDate = 0;
		longEndDate = 0;
		period = 1;
		interval = 1;
		id = 0;
		transferFlag = false;
		transferAccount = "";
		
	}
	
	/**
	 * Overwrites this object with every field of s and returns this; nothing new is allocated and
	 * the strings are shared.
	 */
	StandingOrder clone(StandingOrder s){
		this.account = s.account;
		this.description = s.description;
		this.amount = s.amount;
		this.reference = s.reference;
		this.category = s.category;
		this.longStartDate = s.longStartDate;
		this.longProcessingDate = s.longProcessingDate;
		this.longEndDate = s.longEndDate;
		this.period = s.period;
		this.interval = s.interval;
		this.id = s.id;
		this.transferFlag = s.transferFlag;
		this.transferAccount = s.transferAccount;
		return this;
	}
	
	/**
	 * Start, processing and end dates all take the transaction date. An empty reference becomes
	 * "S/O", period and interval reset to 1 and id to 0.
	 */
	StandingOrder createFromTransaction(Transaction t){
		account = t.account;
		description = t.description;
		amount = t.amount;
		if (t.reference.equals("")) reference = "S/O";
		else reference = t.reference;
		category = t.category;
		longStartDate = t.longDate;
		longProcessingDate = t.longDate;
		longEndDate = t.longDate;
		period = 1;
		interval = 1;
		id = 0;
		transferFlag = t.transferFlag;
		transferAccount = t.transferAccount;
		return this;
	}
	
}
