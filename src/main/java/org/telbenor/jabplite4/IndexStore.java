package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/*
Keeps the in-memory indices of the main JabpLite Context (parent) in the "Indices" record store
between runs. Record 0 holds the number of accounts; records 1-5 the account, category,
currency, investment and regular indices (NameId); record 6 the standing order index (LongId);
then one record per account, in account index order, with its name and transaction index (LongId).
*/

public class IndexStore {

	JabpLite parent;
	RecordStore rs;
	
	public IndexStore(Context c, boolean lazyWrites) {
		super();
		parent = (JabpLite) c;
		rs = new RecordStore(parent, "Indices", lazyWrites);
	}

	void closeIndexStore() {
		if (rs		!=	null) rs.closeRecordStore();
	}
	
	/**
	 * Deletes the files, so that only a clean close leaves them behind. Called on stores that are
	 * often already closed.
	 */
	void selfDestruct() {
		closeIndexStore();
		rs.deleteRecordStore();		
	}

	int getNumIndices() {
		return rs.getNumRecords();
	}

	void saveIndices() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// The order of this array fixes records 1 to 5 and must match the one in getIndices.
		Hashtable nameTables[] = {parent.accountHt, parent.categoryHt, parent.currencyHt, parent.investmentHt, parent.regularHt};
		int numAccounts = parent.accountHt.size();
		try {
			for (int r = 0; r < 7 + numAccounts; r++) {
				if (r == 0) {
					dos.writeInt(numAccounts);
				}
				else if (r <= 5) {
					Hashtable t = nameTables[r - 1];
					dos.writeInt(t.size());
					// Each table must be keyed 0 to size-1. A gap gives a null item and a
					// NullPointerException here.
					for (int i = 0; i < t.size(); i++) {
						NameId item = (NameId)t.get(new Integer(i));
						dos.writeUTF(item.name);
						dos.writeInt(item.id);
					}
				}
				else {
					Hashtable t = parent.standingOrderHt;
					if (r > 6) {
						// names come from accountHt, so an account with no entry gets an empty index
						String name = ((NameId)parent.accountHt.get(new Integer(r - 7))).name;
						dos.writeUTF(name);
						t = (Hashtable)parent.transactionHt.get(name);
						if (t == null) t = new Hashtable();
					}
					dos.writeInt(t.size());
					for (int i = 0; i < t.size(); i++) {
						LongId item = (LongId)t.get(new Integer(i));
						dos.writeLong(item.lo);
						dos.writeInt(item.id);
					}
				}
				byte b[] = baos.toByteArray();
				// Records are appended. getIndices fails unless the store holds exactly 7 +
				// numAccounts records, so saving onto records left from earlier makes the next
				// read fail.
				rs.addRecord(b, 0, b.length);
				// The buffer is reset so each record holds only its own bytes.
				baos.reset();
			}
			dos.close();
		}
		catch (IOException e) {
			// Records written before the error stay, and their count then fails the check in
			// getIndices.
			System.err.println(e + " ixs4a");
		}
	}
	
	/**
	 * Reads the indices into the parent's tables. False on any short or missing record, which
	 * makes the caller rebuild every index.
	 */
	boolean getIndices() {
		Hashtable nameTables[] = {parent.accountHt, parent.categoryHt, parent.currencyHt, parent.investmentHt, parent.regularHt};
		int numAccounts = 0;
		rs.setToStart();
		try {
			// The bound grows once record 0 supplies numAccounts.
			for (int r = 0; r < 7 + numAccounts; r++) {
				byte b[] = rs.readRecord();
				if (b == null) return false;
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				if (r == 0) {
					numAccounts = dis.readInt();
					// Catches a truncated or overlong store before any other table is filled.
					if (getNumIndices() != 7 + numAccounts) return false;
				}
				else if (r <= 5) {
					Hashtable t = nameTables[r - 1];
					int n = dis.readInt();
					// Tables are added to, not cleared, so after a false return they may hold part
					// of the data.
					for (int i = 0; i < n; i++) {
						String name = dis.readUTF();
						t.put(new Integer(i), new NameId(name, dis.readInt()));
					}
				}
				else {
					Hashtable t = parent.standingOrderHt;
					if (r > 6) {
						t = new Hashtable();
						// The account name comes from the record, not from accountHt.
						parent.transactionHt.put(dis.readUTF(), t);
					}
					int n = dis.readInt();
					for (int i = 0; i < n; i++) {
						long lo = dis.readLong();
						t.put(new Integer(i), new LongId(lo, dis.readInt()));
					}
				}
				dis.close();
			}
		}
		catch (IOException e) {
			System.err.println(e + " ixs4b");
			return false;
		}
		return true;
	}

	int getSize() {
		return rs.getSize();
	}
}
