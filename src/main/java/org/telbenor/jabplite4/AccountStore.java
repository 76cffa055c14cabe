/*
 * Stores accounts as records in the "Accounts" record store and keeps a name-sorted index that
 * maps positions 0..n-1 to NameId entries, each holding a name and a record id. Lookups by
 * position or by name go through that index to get a record id, then read and decode the record.
 * Saving a new account writes the record, inserts it into the index and creates its empty
 * transaction table in JabpLite. toByteArray and fromByteArray must keep the same field order.
 */
package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class AccountStore {
	RecordStore rs;
	Hashtable ht;
	Hashtable ht2;

	JabpLite parent;
	
	public AccountStore(Context ctx, boolean lazyWrites) {
		parent = (JabpLite) ctx;
		/// ht is the shared name-sorted account index kept by JabpLite;
		/// ht2 is a second index filled through addIndex2.
		ht2 = new Hashtable();
		ht = parent.accountHt;
		openAccountStore(lazyWrites);
	}

	void openAccountStore(boolean lazyWrites) {
		rs = new RecordStore(parent, "Accounts", lazyWrites);
	}

	void closeAccountStore() {
		if(rs != null) rs.closeRecordStore();
	}

	Account getAccount(int ix) {
		Account a = new Account();
		byte[] record = rs.getRecord(ix);
		a = fromByteArray(record);
		a.id = ix;
		return a;
	}

	void setToStart() {
		rs.setToStart();
	}

	/**
	 * Reads the next record in sequence after setToStart, and returns null once the store has no
	 * more records.
	 */
	Account readNextAccount() {
		Account a = new Account();
		byte[] buffer = rs.readRecord();
		if(buffer == null) return null;
		// The id is worked back from the position after the read, less the payload length and 5
		// more bytes; for example, position 120 after a 40-byte payload gives id 75.
		int thisid = rs.getCurrentFilePosition() - buffer.length - 5;
		a = fromByteArray(buffer);
		a.id = thisid;
		return a;
	}

	Account getAccountFromIndex(int i) {
		NameId nameId = (NameId)ht.get(new Integer(i));
		return getAccount(nameId.id);
	}

	Account getAccountFromIndex2(int i) {
		NameId nameId = (NameId)ht2.get(new Integer(i));
		return getAccount(nameId.id);
	}

	/**
	 * Matching is exact and case-sensitive, by a linear scan of the index in sorted order.
	 */
	Account getAccountFromName(String accountName) {
		Account a;
		int nAccounts = getNumAccounts();
		int i;
		for(i = 0; i < nAccounts; i++)
			if(((NameId)ht.get(new Integer(i))).name.equals(accountName)) {
				return getAccount(((NameId)ht.get(new Integer(i))).id);
			}
		/// account doesn't exist - generate a new one
		a = new Account();
		a.name = accountName;
		a.currency = parent.homeCurrency;
		a.type = "Bank";
		a.id = saveNewAccount(a);
		if(parent.av != null) {
			parent.av.numItems++; // the account view now has one more item
		}
		return a;
	}


	boolean doesAccountNameExist(String accountName) {
		int nAccounts = getNumAccounts();
		int i;
		for(i = 0; i < nAccounts; i++)
			if(((NameId)ht.get(new Integer(i))).name.equals(accountName)) {
				return true;
			}
		return false;
	}

	/**
	 * Matches case-insensitively but returns the stored spelling, so "mybank" gives "MyBank".
	 */
	String checkAccountNameFromString(String accountName) {
		int nAccounts = getNumAccounts();
		int i;
		for(i = 0; i < nAccounts; i++) {
			String s = ((NameId)ht.get(new Integer(i))).name;
			if(s.toLowerCase().equals(accountName.toLowerCase())) return s;
		}
		// No match found; return ""
		return "";
	}

	/**
	 * Writes four UTF strings (name, description, currency, type) and then four ints (open,
	 * current, today, reconciled); an IOException is swallowed and whatever was written is
	 * returned.
	 */
	byte[] toByteArray(Account a) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(a.name);
			dos.writeUTF(a.description);
			dos.writeUTF(a.currency);
			dos.writeUTF(a.type);
			dos.writeInt(a.open);
			dos.writeInt(a.current);
			dos.writeInt(a.today);
			dos.writeInt(a.reconciled);
			dos.close();
		} catch (java.io.IOException e) {
		}
		return baos.toByteArray();
	}

	Account fromByteArray(byte[] buffer) {
		Account a = new Account();
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
			a.name = dis.readUTF();
			a.description = dis.readUTF();
			a.currency = dis.readUTF();
			a.type = dis.readUTF();
			a.open = dis.readInt();
			a.current = dis.readInt();
			a.today = dis.readInt();
			a.reconciled = dis.readInt();
			dis.close();
		} catch (IOException e) {
			System.err.println(e + " as4a");
		}
		return a;
	}


	int getNumAccounts() {
		return rs.getNumRecords();
	}

	void deleteAccount(Account a) {
		if(rs == null) return;
		rs.deleteRecord(a.id);
	}

	/**
	 * The id comes from getNextRecordID before addRecord, so the index entry and the returned id
	 * both name the record being added.
	 */
	int saveNewAccount(Account a) {
		a.id = rs.getNextRecordID();
		byte[] buffer = toByteArray(a);
		rs.addRecord(buffer, 0, buffer.length);
		addIndex(a);
		parent.transactionHt.put(a.name, new Hashtable());
		return a.id;
	}

	void saveExistingAccount(Account a) {
		if(rs == null) return;
		byte[] buffer = toByteArray(a);
		rs.setRecord(a.id, buffer, 0, buffer.length);
	}

	/**
	 * Sets and returns the indexed record id for a.name, or 0 when the name is not indexed.
	 */
	int lookUpId(Account a) {
		int ret = 0;
		a.id = 0;
		int nAccounts = ht.size();
		for(int i = 0; i < nAccounts; i++) {
			if(((NameId)ht.get(new Integer(i))).name.equals(a.name)) {
				ret = a.id = ((NameId)ht.get(new Integer(i))).id;
				break;
			}
		}
		return ret;
	}

	int lookUpIndex(Account a) {
		int ret = -1;
		int nAccounts = ht.size();
		for(int i = 0; i < nAccounts; i++) {
			if(((NameId)ht.get(new Integer(i))).name.equals(a.name)) {
				return i;
			}
		}
		return ret;
	}

	void deleteIndex(Account a) {
		deleteIndex(lookUpIndex(a));
	}

	/**
	 * Shifts every later entry down one slot and drops the last key; with 4 entries and pos 1,
	 * entries 2 and 3 move to 1 and 2, and key 3 is removed.
	 */
	void deleteIndex(int pos) {
		int nAccounts = ht.size();
		for(int i = pos; i < nAccounts - 1; i++) {
			NameId nameId = (NameId)ht.get(new Integer(i+1));
			ht.put(new Integer(i), nameId);
		}
		ht.remove(new Integer(nAccounts - 1));
	}

	void deleteAllIndices() {
		int nAccounts = ht.size();
		for(int i = 0; i < nAccounts; i++) {
			ht.remove(new Integer(i));
		}
	}

	/**
	 * pos stops at the first entry whose name sorts after the new one (case-sensitive compareTo),
	 * entries from pos up move one slot higher, then the new entry fills pos. Adding "B" to ["A",
	 * "C"] gives pos 1 and ["A", "B", "C"]; an equal name goes after the existing one.
	 */
	void addIndex(Account a) {
		int pos;
		int nAccounts = ht.size();
		for(pos = 0; pos < nAccounts; pos++) {
			NameId nameId = (NameId)ht.get(new Integer(pos));
			if(a.name.compareTo(nameId.name) < 0) break;
		}
		for(int i = nAccounts - 1; i >= pos; i--) {
			NameId nameId = (NameId)ht.get(new Integer(i));
			ht.put(new Integer(i+1), nameId);
		}
		NameId nameId = new NameId(a.name, a.id);
		ht.put(new Integer(pos), nameId);
	}

	
	void addIndex2(Account a) {
		if(parent.hideInactiveAccounts)
			if(a.type.equals("Inactive")) return;
		int pos;
		int nAccounts = ht2.size();
		for(pos = 0; pos < nAccounts; pos++) {
			NameId nameId = (NameId)ht2.get(new Integer(pos));
			if(a.name.compareTo(nameId.name) < 0) break;
		}
		for(int i = nAccounts - 1; i >= pos; i--) {
			NameId nameId = (NameId)ht2.get(new Integer(i));
			ht2.put(new Integer(i+1), nameId);
		}
		NameId nameId = new NameId(a.name, a.id);
		ht2.put(new Integer(pos), nameId);
	}


	/**
	* Recalculates each account's today balance from its current balance
	* by taking off the transactions dated after today.
	*/
	
	void updateTodayBalances() {
		Account ac = new Account();
		Transaction t = null;
		TransactionStore ts;
		// With no transaction view open, a separate store is opened and closed at the end;
		// otherwise the view's store is reused and its index is reset for the viewed account
		// afterwards.
		if(parent.tv == null) {
			ts = new TransactionStore(parent, new Account(), true);
		} else {
			ts = parent.tv.ts;
			ts.setIndex(parent.tv.a);
		}
		int nAccounts = getNumAccounts();
		if(nAccounts > 0) {
			int nTransactions;
			for(int i = 0; i < nAccounts; i++) {
				ac = getAccountFromIndex(i);
				ac.today = ac.current;
				if(parent.transactionHt.containsKey(ac.name)) { // Account may have just been added here - so no transactions yet.
					ts.getIndex(ac);
					Hashtable index = ts.ht;
					nTransactions = index.size();
					if(nTransactions > 0) {
						// Entries are read newest first (in index order when normalSortOrder,
						// reversed otherwise), and the loop stops at the first one dated today or
						// earlier, so only future-dated amounts are taken off: current 1000 with
						// future amounts 200 and -50 gives today 850.
						for(int j = 0; j < nTransactions; j++) {
                            int j2 = j;
                            if(!ts.normalSortOrder) j2 = nTransactions - 1 - j;
							if(Utilities.longToDays(((LongId)index.get(new Integer(j2))).lo) <= parent.todayDays) break;
							t = ts.getTransaction(((LongId)index.get(new Integer(j2))).id);
							if(!ac.name.equals(t.account))
								System.err.println("Account name mismatch when updating today balances");
							ac.today -= t.amount;
						}
					}
					// Only accounts with a transaction table are saved; the others keep their
					// stored today value.
					saveExistingAccount(ac);
				}
			}
		}
		if(parent.tv == null) {
			ts.closeTransactionStore();
		} else {
			parent.tv.ts.getIndex(parent.tv.a);
		}
	}
	

	/**
	 * The one Account object is reused for all three starter accounts, and each saveNewAccount
	 * gives it a fresh id before writing.
	 */
	void setUpAccounts() {
		Account ac = new Account();

		ac.currency = parent.homeCurrency;
		ac.name = "MyBank";
		ac.type = "Bank";
		saveNewAccount(ac);
		ac.name = "MyCreditCard";
		ac.type = "Credit Card";
		saveNewAccount(ac);
		ac.name = "MySavings";
		ac.type = "Asset";
		saveNewAccount(ac);
	}

	int getSize() {
		return rs.getSize();
	}



}
