package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Transactions are kept as records in the "Transactions" record store. parent.transactionHt maps
 * each account name to that account's index, which maps Integer positions 0..n-1 to
 * LongId(longDate, record id) in date order; ht is the index of account a, the one loaded last.
 */
public class TransactionStore {

	JabpLite parent;
	RecordStore rs;
	Hashtable ht;
	Account a;
	boolean normalSortOrder;
	
	public TransactionStore(Context parent, Account a, boolean lazyWrites) {
		super();
		this.parent = (JabpLite)parent;
		// The sort order is copied once, so a later change to the setting does not reach a store
		// that is already open.
		this.normalSortOrder = this.parent.normalSortOrder;
		openTransactionStore(lazyWrites);
		getIndex(a);
	}

	void openTransactionStore(boolean lazyWrites) {				
		rs = new RecordStore(parent, "Transactions", lazyWrites);						 		
	}

	/**
	 * Puts the current index back into parent.transactionHt (memory only) and closes the files.
	 */
	void closeTransactionStore() {
		// The index is written back before the files close, so entries added through this store
		// are kept in memory.
		setIndex(a);
		if (rs		!=	null) rs.closeRecordStore();
	}

	/**
	 * For callers that must leave parent.transactionHt as it stands.
	 */
	void closeTransactionStoreWithoutSavingIndex() {
		if (rs		!=	null) rs.closeRecordStore();
	}

	/**
	 * parent.transactionHt is read on every call because callers replace it while stores are
	 * open. An account with no entry gets an empty index; a blank name is never entered.
	 */
	void getIndex(Account acc) {
		ht = (Hashtable)parent.transactionHt.get(acc.name);
		if (ht == null) {
			ht = new Hashtable();
			if (!acc.name.equals("")) parent.transactionHt.put(acc.name, ht);
		}
		a = acc;
	}

	void setIndex(Account acc) {
		if (!acc.name.equals("")) parent.transactionHt.put(acc.name, ht);
	}

	int getNumTransactions() {
		return ht.size();
	}

	/**
	 * Counts the records of every account in the file. getNumTransactions counts only the loaded
	 * account's index.
	 */
	int getNumAllTransactions() {
		return rs.getNumRecords();
	}

	/**
	 * Layout: account, description, amount, reference, category, date, reconciled, transfer flag,
	 * then transferAccount only when that flag is true, then the split flag, and when it is true a
	 * split count followed by an amount and category per split. fromByteArray reads the same
	 * fields in the same order. The same bytes go into sync records and the backup file.
	 */
	byte[] toByteArray(Transaction t) {		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);        
		try {
			dos.writeUTF(t.account);
			dos.writeUTF(t.description);
			dos.writeInt(t.amount);
			dos.writeUTF(t.reference);
			dos.writeUTF(t.category);
			dos.writeLong(t.longDate);
			dos.writeBoolean(t.reconciled);
			dos.writeBoolean(t.transferFlag);
			if (t.transferFlag) dos.writeUTF(t.transferAccount);
			dos.writeBoolean(t.splitFlag);
			if (t.splitFlag) {
				// A split flag with no split store is written as zero splits, so reading it back
				// gives an empty SplitStore.
				int n = (t.ss == null) ? 0 : t.ss.size();
				dos.writeInt(n);
				for (int i = 0; i < n; i++) {
					Split s = t.ss.getSplit(i);
					dos.writeInt(s.amount);
					dos.writeUTF(s.category);
				}
			}
			// Closing flushes the data stream into baos before its bytes are taken.
			dos.close();				
		}
		catch (IOException ex) {}
		return baos.toByteArray();
	}
	
	Transaction fromByteArray(byte b[]) {		
		Transaction t = new Transaction();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);			
			t.account = dis.readUTF();
			t.description = dis.readUTF();
			t.amount = dis.readInt();
			t.reference = dis.readUTF();
			t.category = dis.readUTF();
			t.longDate = dis.readLong();
			t.reconciled = dis.readBoolean();
			t.transferFlag = dis.readBoolean();
			if (t.transferFlag) t.transferAccount = dis.readUTF();
			t.splitFlag = dis.readBoolean();
			if (t.splitFlag) {
				t.ss = new SplitStore();
				int n = dis.readInt();
				for (int i = 0; i < n; i++) {
					Split s = new Split();
					s.amount = dis.readInt();
					s.category = dis.readUTF();
					t.ss.addSplit(s);
				}
			}
			dis.close();	
		}
		catch (IOException ex) { 
			System.err.println(ex + " ts4a");
		}
		return t;
	}
	
	Transaction getTransaction(int tId) {
		Transaction	t;
		
		t = fromByteArray(rs.getRecord(tId));
		// The id is the record position and is not part of the bytes, so it is set from the
		// argument.
		t.id = tId;
		return t;
	}
	
	void setToStart() {
		rs.setToStart();
	}
	
	Transaction readNextTransaction() {
		Transaction	t;
		byte		b[];
		
		b = rs.readRecord();
		
		if (b == null) {
			return null;
		}
		
		// record start: step back over the data and its 5 bytes of per-record header
		int tId = rs.getCurrentFilePosition() - b.length - 5;
		t = fromByteArray(b);
		t.id = tId;
		return t;
	}

	Transaction getTransactionFromIndex(int tIx) {
		// Index position, then LongId, then the record id that is read.
		return getTransaction(((LongId)ht.get(new Integer(tIx))).id);
	}
	
	void deleteTransaction(Transaction t) {
		// Removes only the record. The caller also removes the entry from the index with
		// deleteIndex.
		rs.deleteRecord(t.id);
	}

	/**
	 * Adds t to the index of the account loaded last; the caller saves that index with setIndex
	 * or closeTransactionStore.
	 */
	int saveNewTransaction(Transaction t) {
		saveNewTransactionWithoutIndex(t);
		addIndex(t);
		
		return t.id;
	}

	/**
	 * Writes the record and sets t.id but leaves ht untouched.
	 */
	int saveNewTransactionWithoutIndex(Transaction t) {
		byte	b[];
		
		t.id = rs.getNextRecordID();
		b = toByteArray(t);
		rs.addRecord(b, 0, b.length);
		
		return t.id;
	}

	/**
	 * Overwrites the record in place, so only changes that keep its length (such as the
	 * reconciled flag) may be saved this way.
	 */
	void saveExistingTransaction(Transaction t) {
		byte	b[];
		
		b = toByteArray(t);		
		rs.setRecord(t.id, b, 0, b.length);
	}
	
	void deleteIndex(int ix) {
		int limit;
		LongId item;
		
		limit = ht.size();
		
	    // Each later entry moves down one key. For example, with 4 entries and ix 1, key 1 takes
	    // key 2, key 2 takes key 3, and key 3 is removed.
	    for (int k = ix; k < limit - 1; k++) {	     
	      item = (LongId)ht.get(new Integer(k + 1));
	      ht.put(new Integer(k), item);
	    }
	    ht.remove(new Integer(limit - 1));
	}
	
	void deleteIndex(Transaction t) {
		deleteIndex(lookUpIndex(t));
	}
	
	/**
	 * Keeps ht sorted by day, newest first in normal order and oldest first otherwise. A new
	 * entry counts as the latest on its day: in normal order it goes before the entries of the
	 * same day, otherwise after them.
	 */
	void addIndex(Transaction t) {
		long suppliedDays;
		int limit;
		int ix;
		LongId item;
						
		limit = ht.size();
		suppliedDays = Utilities.longToDays(t.longDate);
		
		if (normalSortOrder) {
			// Stops at the first entry on the same day or older, so the new entry goes before it.
			for (ix = 0; ix < limit; ix++) {
				item = (LongId)ht.get(new Integer(ix));
				if (suppliedDays >= Utilities.longToDays(item.lo)) break;
			}
		}
		else {
			// Walks back from the end to the first entry on the same day or older and inserts
			// after it. Reaching ix 0 means every entry is newer.
			for (ix = limit; ix > 0; ix--) {
				item = (LongId)ht.get(new Integer(ix - 1));
				if (Utilities.longToDays(item.lo) <= suppliedDays) break;
			}
		}
		
    	// Shifting runs from the top down so that each entry is copied before its key is
    	// overwritten.
    	for (int i = limit - 1; i >= ix; i--) {	 
	        // For example, with 3 entries and ix 1, key 3 takes key 2, then key 2 takes key 1, and
	        // key 1 is free for the new entry.
	        ht.put(new Integer(i + 1), ht.get(new Integer(i)));
    	}
	     
	    // lo keeps the full date; the day comparisons above read it through longToDays.
	    ht.put(new Integer(ix), new LongId(t.longDate, t.id));
	}	

	/**
	 * Linear search by record id; -1 when t is not in this index.
	 */
	int lookUpIndex(Transaction t) {
		LongId item;
		int limit = ht.size();
	    for (int i = 0; i < limit; i++) {
	        item = (LongId)ht.get(new Integer(i));
	        if (t.id == item.id) return i;
	    }
	    return -1;		
	}
	
	/**
	 * True when t is a transfer whose mirror leg (same day, amount and transfer account) is
	 * already in the index loaded last, as when the other account's file was imported first.
	 */
	boolean isDuplicateTransfer(Transaction t) {
		Transaction	t2;
		long		days;
		
		if (!t.transferFlag) return false;
		days = Utilities.longToDays(t.longDate);
		int limit = ht.size();
		for (int i = 0; i < limit; i++) {
			// Reads from the newest entry in either sort order, so the loop can stop at the first
			// older day.
			LongId item = (LongId)ht.get(new Integer(normalSortOrder ? i : limit - 1 - i));
			long itemDays = Utilities.longToDays(item.lo);
			if (itemDays < days) break;
			if (itemDays > days) continue;
			t2 = getTransaction(item.id);
			if (t2.transferFlag  &&  t2.amount == t.amount  &&  t2.transferAccount.equals(t.transferAccount)) return true;
		}
		return false;
	}
	
	/**
	 * One Integer per category in category index order: minus the sum of the non-transfer
	 * amounts (or of each split) dated from..to inclusive, the sign categories use. account may
	 * be null when useAllAccounts is true.
	 */
	Vector buildCategoriesFromDates(Date from, Date to, Account account, boolean useAllAccounts) {
		Transaction	t;
		Hashtable	totals = new Hashtable();
		long		fromDays = Utilities.longToDays(from.getTime());
		long		toDays = Utilities.longToDays(to.getTime());
		
		setToStart();
		while (true) {
			t = readNextTransaction();
			if (t == null) break;
			long days = Utilities.longToDays(t.longDate);
			// Transfers are skipped, since they have no category.
			if (t.transferFlag  ||  days < fromDays  ||  days > toDays) continue;
			if (!useAllAccounts  &&  !t.account.equals(account.name)) continue;
			// a plain transaction counts as one part with its own category and amount
			int parts = t.splitFlag ? t.ss.size() : 1;
			for (int i = 0; i < parts; i++) {
				String category = t.splitFlag ? t.ss.getSplit(i).category : t.category;
				int amount = t.splitFlag ? t.ss.getSplit(i).amount : t.amount;
				Integer total = (Integer)totals.get(category);
				totals.put(category, new Integer((total == null ? 0 : total.intValue()) - amount));
			}
		}
		
		Vector v = new Vector();
		int limit = parent.categoryHt.size();
		for (int i = 0; i < limit; i++) {
			// A category with nothing in range gets 0. Totals under names not in categoryHt are
			// dropped.
			Integer total = (Integer)totals.get(((NameId)parent.categoryHt.get(new Integer(i))).name);
			v.addElement(new Integer(total == null ? 0 : total.intValue()));
		}
		return v;
	}
	
	/**
	 * Sum of the amounts dated after today up to futureDate, for one account or for
	 * "All accounts" (where the two legs of a transfer cancel).
	 */
	int futureTransactions(long futureDate, String account) {	
		Transaction	t;
		int			total;
		long		futureDays;
		
		futureDays = Utilities.longToDays(futureDate);
		
		total = 0;
		setToStart();
		
		while (true) {
			t = readNextTransaction();		
			if (t == null) break;
			long days = Utilities.longToDays(t.longDate);
			// Only days strictly after today count; today itself is not future.
			if (days <= parent.todayDays  ||  days > futureDays) continue;
			// "All accounts" is matched as a literal name.
			if (account.equals("All accounts")  ||  account.equals(t.account)) total += t.amount;
		}
		
		return total;
	}
}
