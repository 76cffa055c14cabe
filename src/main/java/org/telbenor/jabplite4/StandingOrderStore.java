/*
 * Keeps standing orders in a record store named "StandingOrders", with a position-keyed index ht
 * sorted by processing date. ht is the same Hashtable object as parent.standingOrderHt. Records
 * are encoded by toByteArray and decoded by fromByteArray. Lookups go from index position to
 * LongId to record id to record. processStandingOrders turns every due occurrence into
 * transactions, updates account and category balances and the open views, advances or deletes each
 * order, then rebuilds the index from the records; nextProcessingDate supplies each next date and
 * also drives futureStandingOrders.
 */
package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

public class StandingOrderStore {

	JabpLite parent;
	RecordStore rs;
	/**
	 * Maps positions 0..n-1 to LongId(date, record id), ascending by processing date; keys must
	 * stay contiguous because every loop walks 0 to size()-1.
	 */
	Hashtable ht;
	/**
	 * Same layout as ht but ordered by end date; filled only through addIndex2 and emptied again
	 * by processStandingOrders.
	 */
	Hashtable ht2;
	
	public StandingOrderStore(Context parent, boolean lazyWrites) {
		super();
		this.parent = (JabpLite)parent;
		this.ht2 = new Hashtable();
		// ht and parent.standingOrderHt are one table, so index edits made here are seen by parent
		// until processStandingOrders replaces both.
		this.ht = this.parent.standingOrderHt;
		openStandingOrderStore(lazyWrites);
	}

	void openStandingOrderStore(boolean lazyWrites) {				
		rs = new RecordStore(parent, "StandingOrders", lazyWrites);						 		
	}

	void closeStandingOrderStore() {
		if (rs		!=	null) rs.closeRecordStore();
	}

	int getNumStandingOrders() {
		return rs.getNumRecords();
	}

	/**
	 * Field order here fixes the record layout and must match fromByteArray exactly; writeUTF
	 * cannot encode null, so every String field must be set before saving.
	 */
	byte[] toByteArray(StandingOrder so) {		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);        
		try {
			dos.writeLong(so.longProcessingDate);
			dos.writeUTF(so.description);
			dos.writeLong(so.longStartDate);
			dos.writeLong(so.longEndDate);
			dos.writeUTF(so.account);
			dos.writeInt(so.amount);
			dos.writeUTF(so.reference);
			dos.writeUTF(so.category);
			dos.writeInt(so.period);
			dos.writeInt(so.interval);
			dos.writeBoolean(so.transferFlag);
			dos.writeUTF(so.transferAccount);
			dos.close();				
		}
		catch (IOException ex) {}
		return baos.toByteArray();
	}
	
	/**
	 * Reads fields in the order toByteArray wrote them; on a short or damaged record the
	 * IOException is printed and the partly filled order is returned. id is not in the record, so
	 * callers set it.
	 */
	StandingOrder fromByteArray(byte b[]) {		
		StandingOrder so = new StandingOrder();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);			
			so.longProcessingDate = dis.readLong();
			so.description = dis.readUTF();
			so.longStartDate = dis.readLong();
			so.longEndDate = dis.readLong();
			so.account = dis.readUTF();
			so.amount = dis.readInt();
			so.reference = dis.readUTF();
			so.category = dis.readUTF();
			so.period = dis.readInt();
			so.interval = dis.readInt();
			so.transferFlag = dis.readBoolean();	
			so.transferAccount = dis.readUTF();		
			dis.close();	
		}
		catch (IOException ex) { 
			System.err.println(ex + " sos4a");
		}
		return so;
	}
	
	/**
	 * Copies the record id into the result so it can later be passed back to setRecord or
	 * deleteRecord.
	 */
	StandingOrder getStandingOrder(int soId) {
		StandingOrder	so;
		byte		b[];
		
		so = new StandingOrder();
		
		b = rs.getRecord(soId);
		so = fromByteArray(b);
		so.id = soId;
		return so;
	}
	
	void setToStart() {
		rs.setToStart();
	}
	
	/**
	 * Returns the record at the read cursor and advances it, or null at the end; callers start
	 * with setToStart.
	 */
	StandingOrder readNextStandingOrder() {
		StandingOrder	so;
		byte		b[];
		
		so = new StandingOrder();
		
		b = rs.readRecord();
		
		if (b == null) {
			return null;
		}
		
		// The id is derived from the cursor after the read: with the cursor at 1000 and a 40-byte
		// record, the id is 1000 - 40 - 5 = 955.
		int soId = rs.getCurrentFilePosition() - b.length - 5;
		so = fromByteArray(b);
		so.id = soId;
		return so;
	}


	/**
	 * Turns a position in the date-ordered index into the record it names; the position must exist
	 * in ht.
	 */
	StandingOrder getStandingOrderFromIndex(int soIx) {
		LongId soL;
		soL = (LongId)ht.get(new Integer(soIx));
		return getStandingOrder(soL.id);
	}

	StandingOrder getStandingOrderFromIndex2(int soIx) {
		LongId soL;
		soL = (LongId)ht2.get(new Integer(soIx));
		return getStandingOrder(soL.id);
	}
	
	/**
	 * Linear scan for the first order whose description equals name exactly; it moves the shared
	 * read cursor, so a caller in the middle of its own scan loses its place.
	 */
	StandingOrder getStandingOrderFromName(String name) {
		StandingOrder so;
		setToStart();
		
		while (true) {
			so = readNextStandingOrder();		
			if (so == null) break;
			if (so.description.equals(name)) return so;
		}
		
		return null;
	}
	
	
	void deleteStandingOrder(StandingOrder so) {
		rs.deleteRecord(so.id);
	}

	/**
	 * The id is taken from getNextRecordID before addRecord, so the entry addIndex builds carries
	 * that same id.
	 */
	int saveNewStandingOrder(StandingOrder so) {
		byte	b[];
		
		so.id = rs.getNextRecordID();
		b = toByteArray(so);
		rs.addRecord(b, 0, b.length);
		addIndex(so);
		
		return so.id;
	}

	/**
	 * Like saveNewStandingOrder but leaves ht unchanged, for callers that set the index
	 * themselves.
	 */
	int saveNewStandingOrderWithoutIndex(StandingOrder so) {
		byte	b[];
		
		so.id = rs.getNextRecordID();
		b = toByteArray(so);
		rs.addRecord(b, 0, b.length);
		
		return so.id;
	}

	/**
	 * Overwrites the record in place under so.id; the index entry keeps its old date until it is
	 * updated separately.
	 */
	void saveExistingStandingOrder(StandingOrder so) {
		byte	b[];
		
		b = toByteArray(so);		
		rs.setRecord(so.id, b, 0, b.length);
	}
	
	/**
	 * When atEndDate, the record is deleted and re-added, which gives so a new id, so the index
	 * entry is rewritten in both branches below. stillAtEndDate picks between removing and
	 * re-sorting the entry and overwriting it at processingIndex; the overwrite keeps ht sorted
	 * only if the new date still fits that position.
	 */
	void saveExistingStandingOrder(StandingOrder so, boolean atEndDate, boolean stillAtEndDate, int processingIndex) {
		if (atEndDate) {
			deleteStandingOrder(so);
			saveNewStandingOrderWithoutIndex(so);
		}
		else {
			saveExistingStandingOrder(so);
		}
		
		if (stillAtEndDate) {
			deleteIndex(processingIndex);
			addIndex(so);
		}
		else {
			updateIndex(processingIndex, so);
		}
	}
	
	/**
	 * Closes the gap at position ix by moving each later entry down one key and dropping the last
	 * key: with size 4 and ix 1, key 2 moves to 1, key 3 to 2, then key 3 is removed.
	 */
	void deleteIndex(int ix) {
		int limit;
		LongId item;
		Integer ix1, ix2;
		
		limit = ht.size();
		
	    for (int k = ix; k < limit - 1; k++) {	     
	      int kPlus1 = k + 1;      
		  ix2 = new Integer(kPlus1);
	      item = (LongId)ht.get(ix2);
	      ix1 = new Integer(k);
	      ht.put(ix1, item);
	    }
	    ht.remove(new Integer(limit - 1));
	}
	
	/**
	 * Inserts before the first entry whose day is the same or later, so a new order goes ahead of
	 * others on its day; days [3,5,8] plus a 5 gives ix 1.
	 */
	void addIndex(StandingOrder so) {
		long suppliedDays;
		long currentDays;
		boolean found;
		int limit;
		Integer ix, ix1;
		LongId item;
		Integer ix2;
						
		limit = ht.size();
		
		suppliedDays = Utilities.longToDays(so.longProcessingDate);
		
		// insert at the end unless an entry with a later or equal date is found
		found = false;
		ix = new Integer(limit);
		for (int i = 0; !found  &&  i < limit; i++) {
			item = (LongId)ht.get(new Integer(i));
		
			currentDays = Utilities.longToDays(item.lo);
			if (suppliedDays <=  currentDays) {
				ix = new Integer(i);
				found = true;
				break;
			}
		}
		
		if (found  &&  ix.intValue() < limit) {
	    	// Shifts from the top down so no entry is overwritten before it moves: with [3,5,8]
	    	// and ix 1, 8 goes to key 3, 5 to key 2, then the new entry takes key 1.
	    	for (int i = limit - 1; i >= ix.intValue(); i--) {	 
		        ix1 = new Integer(i);
			    ix2 = new Integer(i + 1);
		        item = (LongId)ht.get(ix1);
		        ht.put(ix2, item);
	    	}
		}
	     
	    item = new LongId(so.longProcessingDate, so.id);
	    ht.put(ix, item);
	}	

	/**
	 * Same insertion as addIndex, applied to ht2 and keyed on longEndDate.
	 */
	void addIndex2(StandingOrder so) {
		long suppliedEndDays;
		long currentEndDays;
		boolean found;
		int limit;
		Integer ix, ix1;
		LongId item;
		Integer ix2;
						
		limit = ht2.size();
		
		suppliedEndDays = Utilities.longToDays(so.longEndDate);
		
		// insert at the end unless an entry with a later or equal date is found
		found = false;
		ix = new Integer(limit);
		for (int i = 0; !found  &&  i < limit; i++) {
			item = (LongId)ht2.get(new Integer(i));
		
			currentEndDays = Utilities.longToDays(item.lo);
			if (suppliedEndDays <=  currentEndDays) {
				ix = new Integer(i);
				found = true;
				break;
			}
		}
		
		if (found  &&  ix.intValue() < limit) {
	    	for (int i = limit - 1; i >= ix.intValue(); i--) {	 
		        ix1 = new Integer(i);
			    ix2 = new Integer(i + 1);
		        item = (LongId)ht2.get(ix1);
		        ht2.put(ix2, item);
	    	}
		}
	     
	    item = new LongId(so.longEndDate, so.id);
	    ht2.put(ix, item);
	}	
	
	/**
	 * Linear search for the position holding so.id; -1 when no entry has it.
	 */
	int lookUpIndex(StandingOrder so) {
		Integer ix;
		LongId item;
		int limit = ht.size();
	    for (int i = 0; i < limit; i++) {
	        ix = new Integer(i);
	        item = (LongId)ht.get(ix);
	        if (so.id == item.id) return i;
	    }
	    return -1;		
	}
	
	void deleteIndex(StandingOrder so) {
		deleteIndex(lookUpIndex(so));
	}
	
	/**
	 * Replaces the entry at index without re-sorting.
	 */
	void updateIndex(int index, StandingOrder so) {
		ht.put(new Integer(index), new LongId(so.longProcessingDate, so.id));
	}
	
	/**
	 * Projects the sum of occurrences due up to futureDate by stepping local copies of each order
	 * with nextProcessingDate; nothing is saved. For "All accounts" transfer orders are left out;
	 * for one account the amount is added when it is so.account and subtracted when it is the
	 * transfer target. For example, 50 monthly with three dates before futureDate totals 150.
	 */
	int futureStandingOrders(long futureDate, String account) {	
		StandingOrder	so;
		int				total;
		long			futureDays;
		
		futureDays = Utilities.longToDays(futureDate);
		
		total = 0;
		setToStart();
		
		while (true) {
			so = readNextStandingOrder();		
			if (so == null) break;
			
			if (account.equals("All accounts")  ||  account.equals(so.account)  ||  account.equals(so.transferAccount)) {
	    		while (Utilities.longToDays(so.longProcessingDate) <= futureDays) {
	    			if (account.equals("All accounts")) {
	    				if (!so.transferFlag) total += so.amount;
	    			}
	    			if (account.equals(so.account)) total += so.amount;
	    			if (account.equals(so.transferAccount)) total -= so.amount;
	    			so.longProcessingDate = nextProcessingDate(so);
	    			// Stops once the next date passes the order's end date.
	    			if (Utilities.longToDays(so.longProcessingDate) > Utilities.longToDays(so.longEndDate)) {
	    				break;
	    			}
	    		}
			}
		}
		
		return total;
	}
	
	/**
	 * Uses the stores of the open views av, cv and tv when present and opens its own otherwise,
	 * closing only those it opened. Each due occurrence becomes a transaction; the return value
	 * counts occurrences, with a transfer counted once.
	 */
	int processStandingOrders(long todayLong) {
		StandingOrder	so;
		Account			acc, toAc;
		Category		cat;
		Transaction		trn, toTrn;
		AccountStore	acs;
		TransactionStore	tns;
		CategoryStore	cats;
		long			todayDays;
		int				limit;
		int				numStandingOrdersProcessed;
		
		if (parent.av == null) {
			acs = new AccountStore(parent, true); 
		}
		else {
			acs = parent.av.as;						
		}
		
		if (parent.cv == null) {
			cats = new CategoryStore(parent, true);
		}
		else {
			cats = parent.cv.cs;
		}

		if (parent.tv == null) {
			tns = new TransactionStore(parent, new Account(), true);
		}
		else {
			tns = parent.tv.ts;
			tns.setIndex(parent.tv.a);			
		}
		
		todayDays = Utilities.longToDays(todayLong);
		
		// limit is the record count at the start; positions are walked in date order, and the
		// inner loop repeats one position until that order is no longer due, so an order three
		// months behind yields three transactions.
		limit = getNumStandingOrders();
		numStandingOrdersProcessed = 0;
		for (int i = 0; i < limit; i++) {	
			while (true) {
				so = getStandingOrderFromIndex(i);
				if (Utilities.longToDays(so.longProcessingDate) <= todayDays) {
					parent.genericDate.setTime(so.longProcessingDate);
					parent.cal.setTime(parent.genericDate);
					trn = new Transaction();
					trn.account = so.account;
					trn.description = so.description;
					trn.amount = so.amount;
					trn.longDate = so.longProcessingDate;				
					trn.category = so.category;
					trn.reference = so.reference;
					trn.transferFlag = so.transferFlag;
					if (trn.transferFlag) trn.transferAccount = so.transferAccount;
					
					// getIndex and setIndex bracket the save and addIndex for the account that
					// owns the transaction.
					acc = acs.getAccountFromName(trn.account);	
					tns.getIndex(acc);
					trn.id = (tns.saveNewTransactionWithoutIndex(trn));
					tns.addIndex(trn);	
					tns.setIndex(acc);
					if (trn.id < 0) {
						android.widget.Toast.makeText(parent, "Error while creating transaction", android.widget.Toast.LENGTH_LONG).show();
						i = limit; // leaves both loops, so the stores opened here are closed below
						break;
					}
					// View totals drop the old balances first and add the new ones after
					// updateBalance: totalCurrent 500 with current 100 becomes 400, then 550 once
					// current rises to 150.
					updateAccountTotal1(acc);
					acc.updateBalance(trn, null, parent.todayDays);
					updateAccountTotal2(acc);
					acs.saveExistingAccount(acc);
					
					// If the transaction view shows this account, its item count, running total
					// and copied balances are brought in line without reloading it.
					if (parent.tv != null  &&  parent.tv.a.name.equals(acc.name)) {
						parent.tv.numItems++;
						parent.tv.rt = acc.current;
						parent.tv.adjustRunningTotal(0, parent.tv.startPos + parent.tv.currentPos);
				        parent.tv.a.current = acc.current;
				        parent.tv.a.today = acc.today;
				        parent.tv.a.reconciled = acc.reconciled;						
					}
					
					// The other side of a transfer is a clone with the two account names swapped
					// and the amount negated, and goes through the same save and balance steps for
					// the target account.
					if (trn.transferFlag) {
						toTrn = new Transaction();
						toTrn.clone(trn);
						toTrn.account = trn.transferAccount;
						toTrn.transferAccount = trn.account;
						toTrn.amount = -trn.amount;
						
						toAc = acs.getAccountFromName(toTrn.account);
						tns.getIndex(toAc);						
						toTrn.id = tns.saveNewTransactionWithoutIndex(toTrn);
						tns.addIndex(toTrn);
						if (toTrn.id < 0) {
							android.widget.Toast.makeText(parent, "Error while creating transaction", android.widget.Toast.LENGTH_LONG).show();
							i = limit; // leaves both loops, so the stores opened here are closed below
							break;
						}
						tns.setIndex(toAc);
						
						updateAccountTotal1(toAc);
						toAc.updateBalance(toTrn, null, parent.todayDays);
						updateAccountTotal2(toAc);
						acs.saveExistingAccount(toAc);
						
						if (parent.tv != null  &&  parent.tv.a.name.equals(toAc.name)) {
							parent.tv.numItems++;
							parent.tv.rt = toAc.current;
							parent.tv.adjustRunningTotal(0, parent.tv.startPos + parent.tv.currentPos);
					        parent.tv.a.current = toAc.current;
					        parent.tv.a.today = toAc.today;
					        parent.tv.a.reconciled = toAc.reconciled;						
						}
					}
					else {
						// Only non-transfers change a category balance, found by the category
						// name.
						cat = cats.getCategoryFromName(trn.category);
						updateCategoryTotal1(cat);
						cat.updateBalance(trn, null);
						updateCategoryTotal2(cat);
						cats.saveExistingCategory(cat);
					}
					
					// The stored record gets the next date while ht still holds the old one;
					// getStandingOrderFromIndex rereads the record by id, so the next pass sees
					// the new date.
					so.longProcessingDate = nextProcessingDate(so);
					numStandingOrdersProcessed++;
				
					if (Utilities.longToDays(so.longProcessingDate) <= Utilities.longToDays(so.longEndDate)) {
						// still active: store the new date and check the same entry again
						saveExistingStandingOrder(so);
					}
					else {
						// An order past its end date is removed and the loop moves to the next
						// position; ht is rebuilt below, so its stale entry does not remain.
						deleteStandingOrder(so);
						break;
					}
				}
				else {
					break;
				}
			}
		}
		
		// Stores opened above are closed; for an open transaction view, its own account's index is
		// restored because the loop switched indexes per account.
		if (parent.tv == null) {
			tns.closeTransactionStore();
		}
		else {
			parent.tv.ts.getIndex(parent.tv.a);
		}
		
		if (parent.cv == null) {
			cats.closeCategoryStore();
		}
		
		if (parent.av == null) {
			acs.closeAccountStore();
		}
		
		// Both indexes start over and parent.standingOrderHt is pointed at the new ht so the two
		// stay the same table; ht2 stays empty here.
		ht = new Hashtable();
		ht2 = new Hashtable();
		parent.standingOrderHt = ht;

		// With no orders left, the views are not refreshed and sov.numItems keeps its old value.
		if (getNumStandingOrders() == 0) {
			return numStandingOrdersProcessed;
		}
		
		setToStart();
		
		limit = 0;
		// Rebuilds ht by inserting every remaining record in date order and counts them for the
		// order view.
		while (true) {
			so = readNextStandingOrder();		
			if (so == null) {
				break;
			}
			addIndex(so);
			limit++;
		}
		
		if (parent.sov != null) {
			parent.sov.numItems = limit;
		}
		if (parent.av != null) {
			parent.av.invalidate();
		}
		if (parent.cv != null) {
			parent.cv.invalidate();
		}
		if (parent.tv != null) {
			parent.tv.invalidate();
		}
		if (parent.sov != null) {
			parent.sov.invalidate();
		}

		return numStandingOrdersProcessed;
	}
	
	/**
	 * Period 0 = years, 1 = months, 2 = weeks, 3 = days, each stepped interval times; any other
	 * value returns the date unchanged.
	 */
	long nextProcessingDate(
			StandingOrder so
			) {
		Calendar startDate, processingDate;
		
		startDate = Calendar.getInstance();
		processingDate = Calendar.getInstance();
		
		parent.genericDate.setTime(so.longStartDate);
		startDate.setTime(parent.genericDate);
		parent.genericDate.setTime(so.longProcessingDate);
		processingDate.setTime(parent.genericDate);
		
		// period 0: years
		if (so.period == 0) {
			processingDate.add(processingDate.YEAR, so.interval);
		}
		
		// period 1: months
		if (so.period == 1) {
			// Day 1 is set before adding months so the add cannot land past the end of a short
			// month; the real day is set per month length below.
			int startDay = startDate.get(startDate.DAY_OF_MONTH);
			int processingDay = processingDate.get(processingDate.DAY_OF_MONTH); 
			processingDate.set(processingDate.DAY_OF_MONTH, 1);
			processingDate.add(processingDate.MONTH, so.interval);
			int month = processingDate.get(processingDate.MONTH);
			// Calendar months are 0-based, so these are the 31-day months.
			if ((month == 0) || (month == 2) || (month == 4) || (month == 6) || 
					(month == 7) || (month == 9) || (month == 11)) {
				// A processing day of 28 or more below the start day means a shorter month cut the
				// last date, so the start day comes back: start 31 Jan, last 28 Feb, next 31 Mar.
				// Otherwise the last day is kept, capped at the month's length.
				if (startDay > processingDay && processingDay >= 28)
					processingDate.set(processingDate.DAY_OF_MONTH, startDay);
				else
					processingDate.set(processingDate.DAY_OF_MONTH, Math.min(31, processingDay));
			}
			if ((month == 3) || (month == 5) || (month == 8) || (month == 10)) {
				// 30-day months cap the start day at 30 first, so a last date of 31 Mar gives 30
				// Apr.
				startDay = Math.min(startDay, 30);
				if (startDay > processingDay && processingDay >= 28)
					processingDate.set(processingDate.DAY_OF_MONTH, startDay);
				else
					processingDate.set(processingDate.DAY_OF_MONTH, Math.min(30, processingDay));							
			}
			if (month == 1) {
				int daysInFebruary = 28;
				int year = processingDate.get(processingDate.YEAR);
				// Leap rule on the target year: divisible by 400, or by 4 but not by 100, allows
				// 29 days; a 31 Jan date then steps to 28 or 29 Feb.
				if (year % 400 == 0 || (year % 100 != 0 && year % 4 == 0)) {
					daysInFebruary = 29;
					startDay = Math.min(startDay, 29);
				}
				else {
					startDay = Math.min(startDay, 28);
				}				
				if (startDay > processingDay && processingDay >= 28)
					processingDate.set(processingDate.DAY_OF_MONTH, startDay);
				else
					processingDate.set(processingDate.DAY_OF_MONTH, Math.min(daysInFebruary, processingDay));				
			}			
		}
		
		// period 2: weeks
		if (so.period == 2) {
			// A week step is 7 days times interval.
			processingDate.add(processingDate.DATE, 7 * so.interval);
		}
		
		// period 3: days
		if (so.period == 3) {
			processingDate.add(processingDate.DATE, so.interval);
		}

		return processingDate.getTime().getTime();
	}
	
	/**
	 * Returns true at the first indexed order due today or earlier, and false when the store has
	 * no records.
	 */
	boolean checkStandingOrders(long todayLong) {
		StandingOrder	so;
		long todayDays = Utilities.longToDays(todayLong);
		int limit = getNumStandingOrders();			
		if (limit == 0) return false;

		for (int i = 0; i < limit; i++) {	
			so = getStandingOrderFromIndex(i);
			if (Utilities.longToDays(so.longProcessingDate) <= todayDays) return true;
		}
		return false;
	}
	
	// update account totals - 1st phase
	void updateAccountTotal1(Account acc) {
		// Runs only while the account view exists, and must come before updateBalance so the old
		// balances are taken out.
		if (parent.av != null) {
		    parent.av.totalCurrent -= acc.current;
		    parent.av.totalToday -= acc.today;
		    parent.av.totalReconciled -= acc.reconciled;
		}    			
	}

	// update account totals - 2nd phase
	void updateAccountTotal2(Account acc) {
		if (parent.av != null) {
		    parent.av.totalCurrent += acc.current;
		    parent.av.totalToday += acc.today;
		    parent.av.totalReconciled += acc.reconciled;
		    // checkMinMax sees the account after its new balances are in.
		    parent.av.checkMinMax(acc);
		}    			
	}

	// update category totals - 1st phase
	void updateCategoryTotal1(Category cat) {
		// Must run before the category's updateBalance so its old balance leaves the view total.
		if (parent.cv != null) {
		    parent.cv.totalCurrent -= cat.current;
		}    			
	}

	// update category totals - 2nd phase
	void updateCategoryTotal2(Category cat) {
		if (parent.cv != null) {
		    parent.cv.totalCurrent += cat.current;
		    parent.cv.checkMinMax(cat);
		}    			
	}

	int getSize() {
		return rs.getSize();
	}
}
