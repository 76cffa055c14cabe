package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Wraps the "Investments" record store. It keeps a name-sorted index in ht, keyed by contiguous
 * Integer positions 0..n-1, each holding a NameId.
 */
public class InvestmentStore {

	RecordStore rs; // Delegate interface to the underlying record store
	JabpLite parent;

	Hashtable ht;

	// Constructor: open the underlying Investments recordStore
	public InvestmentStore(Context context, boolean lazyWrites) {

		parent = (JabpLite) context;
		// ht is the parent's investmentHt table itself, not a copy, so index edits here are seen
		// by the parent.
		this.ht = parent.investmentHt;
		openInvestmentStore(lazyWrites);
	}

	// Delegate to the underlying rms storage recordStore
	void openInvestmentStore(boolean lazyWrites) {
		
		rs = new RecordStore(parent,"Investments",lazyWrites);
	}

	// Delegate to the underlying rms storage recordStore
	void closeInvestmentStore() {
		
		if(rs != null)
			rs.closeRecordStore();
	}

	// Delegate to the underlying rms storage recordStore
	int getNumInvestments() {
	
		return rs.getNumRecords();
	}
	
	// Converts an Investment object to a byte array to be stored in rms
	byte[] toByteArray(Investment investment) {
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
		try {
			// The field order here must match fromByteArray exactly. writeUTF throws on a null
			// string, so name, description and currency must be set.
			dataOutputStream.writeUTF(investment.name);
			dataOutputStream.writeUTF(investment.description);
			dataOutputStream.writeUTF(investment.currency);
			dataOutputStream.writeInt(investment.holding);
			dataOutputStream.writeInt(investment.price);
			dataOutputStream.writeLong(investment.priceLongDate);
			dataOutputStream.close();
		} catch (IOException e) {
			// Do nothing if exception
		}
		// If writing fails, whatever bytes were written so far are returned.
		return byteStream.toByteArray();
	}
		
	// Converts a byte array read from rms to a new Investment object
	Investment fromByteArray(byte[] investmentByteArray) {
		
		// If the data ends early, the fields read so far are kept and the rest keep their
		// defaults.
		Investment investment = new Investment(parent);
		try {
			// Following code converts from a byteArray into a record
			ByteArrayInputStream byteStream = new ByteArrayInputStream(investmentByteArray);
			DataInputStream dataInputStream = new DataInputStream(byteStream);
			investment.name = dataInputStream.readUTF();
			investment.description = dataInputStream.readUTF();
			investment.currency = dataInputStream.readUTF();
			investment.holding = dataInputStream.readInt();
			investment.price = dataInputStream.readInt();
			investment.priceLongDate = dataInputStream.readLong();
			dataInputStream.close();
	   	} catch (IOException e) {
	   		System.err.println(e + " is4a");
	   	}
		return investment;
	}
		
	// Delegate to the underlying rms storage recordStore
	// But return it as an Investment object
	Investment getInvestment(int investmentId) {
	
		Investment investment = new Investment(parent);
		byte[] investmentByteArray = rs.getRecord(investmentId);
		// The id is not part of the stored bytes, so it is set from the record id here.
		investment = fromByteArray(investmentByteArray);
		investment.id = investmentId;
		return investment;
	}

	// Delegate to the underlying rms storage recordStore
	void setToStart() {
	
		rs.setToStart();
	}

	// Delegate to the underlying rms storage recordStore to read the next record from storage
	// then return this as an Investment object
	Investment readNextInvestment() {
	
		Investment investment = new Investment(parent);
		byte[] investmentByteArray = rs.readRecord();
		// A null record means the end of the store has been reached.
		if(investmentByteArray == null) return null;
		// The record id is the file position of the record start, 5 bytes before its data
		int thisInvestmentId = rs.getCurrentFilePosition() - investmentByteArray.length - 5;
		investment = fromByteArray(investmentByteArray);
		investment.id = thisInvestmentId;
		return investment;
	}
		
	// Returns an investment from the table index
	// It looks in the index to find the id of the record to retrieve from rms
	Investment getInvestmentFromIndex(int index) {
		
		NameId nameId = (NameId)ht.get(new Integer(index));
		// The index maps a sorted position to a record id; it is not the record id itself.
		return getInvestment(nameId.id);
	}

	// Returns the named investment, looking in the index to find the id of the record to retrieve from rms
	// If none is found then a new investment with this name is saved and returned
	Investment getInvestmentFromName(String name) {
		
		int numInvestments = getNumInvestments();
		for(int i=0;i<numInvestments;i++) {
			NameId nameId = (NameId)ht.get(new Integer(i));
			if(nameId.name.equals(name)) {
				return getInvestment( ((NameId)ht.get(new Integer(i))).id );
			}
		}
		// Else add the investment to the index and return
		Investment investment = new Investment(parent);
		investment.name = name;
		// saveNewInvestment also inserts the name into the sorted index.
		investment.id = saveNewInvestment(investment);
		// The view's item count is kept in step with the new index entry.
		if(parent.iv != null) parent.iv.numItems++; // increment the itemCount variable defined for the InvestmentView
		return investment;
	}

	// Delegate to the underlying rms storage recordStore
	void deleteInvestment(Investment investment) {
	
		rs.deleteRecord(investment.id);
	}
		
	// Delegate to the underlying rms storage recordStore
	int saveNewInvestment(Investment investment) {
	
		investment.id = rs.getNextRecordID();
		byte[] investmentByteArray = toByteArray(investment);
		rs.addRecord(investmentByteArray,0,investmentByteArray.length);
		addIndex(investment);
		return investment.id;
	}
		
	// Delegate to the underlying rms storage recordStore
	int saveNewInvestmentWithoutIndex(Investment investment) {
	
		// Writes the record only; the caller must add the index entry separately if it is needed.
		investment.id = rs.getNextRecordID();
		byte[] investmentByteArray = toByteArray(investment);
		rs.addRecord(investmentByteArray,0,investmentByteArray.length);
		return investment.id;
	}
		
	// Delegate to the underlying rms storage recordStore
	void saveExistingInvestment(Investment investment) {
	
		byte[] investmentByteArray = toByteArray(investment);
		// The record is replaced in place using its existing id.
		rs.setRecord(investment.id,investmentByteArray,0,investmentByteArray.length);
	}

	// Cycle through all investment names and return the id of the named investment
	// Return 0 if none found
	int lookUpId(Investment investment) {
		
		// The id is also written into the investment; it stays 0 when no name matches.
		investment.id = 0;
		int numberInvestments = ht.size();
		for (int i = 0; i < numberInvestments; i++)
		{
			if(((NameId)ht.get(new Integer(i))).name.equals(investment.name)) {
				investment.id = ((NameId)ht.get(new Integer(i))).id;
				break;
			}
		}
		return investment.id;
	}

	// Cycle through all investment names and return the index of the named investment
	// Return -1 if none found
	int lookUpIndex(Investment investment) {
		
		int numberInvestments = ht.size();
		for (int i = 0; i < numberInvestments; i++)
		{
			if(((NameId)ht.get(new Integer(i))).name.equals(investment.name)) {
				return i;
			}
		}
		return -1;
	}
		
	// Removes investment from the index
	void deleteIndex(Investment investment) {
		
		int thisIndex = lookUpIndex(investment);
		deleteIndex(thisIndex);
	}

	void deleteIndex(int thisIndex) {
		
		int numberNameIds = ht.size();
		// Each later entry shifts down one slot, then the last key is removed, so the keys stay
		// contiguous.
		for (int i = thisIndex; i < numberNameIds - 1; i++)
		{
			NameId nameId = (NameId)ht.get(new Integer(i+1));
			ht.put(new Integer(i), nameId);
		}
		ht.remove(new Integer(numberNameIds - 1));
	}

	void addIndex(Investment investment) {

		// Cycle through all records to find where to add the new index record
		int insertPoint = -1;
		int numberNameIds = ht.size();
		for (int i = 0; i < numberNameIds; i++)
		{
			// Cycle through the records until the investment.name is less than 
			// the name in the current index record
			NameId nameId = (NameId)ht.get(new Integer(i));
			// compareTo is case-sensitive, so the index is ordered by character code, not
			// alphabetically.
			if(investment.name.compareTo(nameId.name) < 0) {
				insertPoint = i;
				break; // i is the index where the investment.name should be inserted in sorted order
			}
		}
		// If not found yet then the new index entry should be added at the end
		if(insertPoint == -1) insertPoint = numberNameIds;
		// Else we insert the new index record into the right insertPoint, moving all others to the right

		if(insertPoint < numberNameIds) {
			// Move each element of the hashtable to the next slot to make space
			for (int i = numberNameIds - 1; i >= insertPoint; i--)
			{
				NameId nameId = (NameId)ht.get(new Integer(i));
				ht.put(new Integer(i+1), nameId);
			}
		}

		// Put the new nameid into the correct index position
		NameId nameId = new NameId(investment.name,investment.id);
		ht.put(new Integer(insertPoint), nameId);
	}
		
	void updateIndex(int thisIndex, Investment investment) {
	
		NameId nameId = new NameId(investment.name,investment.id);
		// Replaces the entry at this position without re-sorting, so the caller must keep the name
		// order.
		ht.put(new Integer(thisIndex), nameId);
	}
		
	// Delegate to the underlying rms recordStore
	int getSize() {
	
		return rs.getSize();
	}
}
