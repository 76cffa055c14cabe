package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class CurrencyStore {
	RecordStore rs;
	JabpLite parent;
	/**
	 * The index maps positions 0..n-1 to NameId entries kept sorted by code, and it is shared with
	 * the parent through currencyHt.
	 */
	Hashtable ht; // think of this as a file index

	public CurrencyStore(Context context,boolean lazyWrites){
		parent = (JabpLite)context;
		this.ht=parent.currencyHt;
		openCurrencyStore(lazyWrites);
	}

	void openCurrencyStore(boolean lazyWrites){
		rs = new RecordStore(parent,"Currencies",lazyWrites);
	}

	void closeCurrencyStore(){
		if (rs!=null)rs.closeRecordStore();
	}

	int getNumCurrencies(){
		return rs.getNumRecords();
	}

	//Create a byte array that represents this currency.
	byte[] toByteArray(Currency ccy){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(baos);
		try {
			daos.writeUTF(ccy.code);
			daos.writeUTF(ccy.description);
			daos.writeInt(ccy.rate);
			daos.writeInt(ccy.oldRate);
			daos.close();
		} catch (IOException e) {}
		return baos.toByteArray();
	}

	//Create an Currency based on this byte array.	
	Currency fromByteArray(byte[] b){
		Currency ccy = new Currency();
		try {
			DataInputStream dais = new DataInputStream(new ByteArrayInputStream(b));  
			ccy.code=dais.readUTF();
			ccy.description=dais.readUTF();
			ccy.rate=dais.readInt();
			ccy.oldRate=dais.readInt();
			dais.close();
		} catch (IOException e) {
			System.err.println(e + " ccy4a");
		}
		return ccy;
	}

	//Read a user currency record.
	Currency getCurrency(int recID){
		Currency ccy = new Currency();
		byte[] buffer = rs.getRecord(recID);
		ccy = fromByteArray(buffer);
		ccy.id=recID;
		return ccy;
	}

	//Get ready to read sequentially
	void setToStart(){
		rs.setToStart();
	}

	//Read a user currency record.
	Currency readNextCurrency(){
		Currency ccy = new Currency();
		byte[] buffer = rs.readRecord();
		if (buffer==null)return null;
		// The record id is the byte offset where the record starts: the current position minus the
		// data length minus a 5-byte header. For example, position 120 after a 15-byte record
		// gives id 100.
		int recID = (rs.getCurrentFilePosition() - buffer.length -5);
		ccy = fromByteArray(buffer);
		ccy.id=recID;
		return ccy;	
	}

	//Read the currency using the index.
	Currency getCurrencyFromIndex(int index){

		// The key is an Integer position, so the index must hold a contiguous range starting at 0.
		NameId ni = (NameId)ht.get(new Integer(index));

		return getCurrency(ni.id);

	}

	//Read a user currency record.
	Currency getCurrencyFromName(String name){
		// The loop bound is the record count, not the index size, so the two must match or ht.get
		// returns null.
		int currencies=getNumCurrencies();
		for(int i = 0; i < currencies; i++){
			if (((NameId)ht.get(new Integer(i))).name.equals(name)){
				// if exists then do standard look up
				return getCurrency(((NameId)ht.get(new Integer(i))).id);	
			}
		}

		// blank currency for proposed new currency
		Currency ccy = new Currency();
		ccy.code = name; 

		// we must save now as we need id
		int recId = saveNewCurrency(ccy);
		ccy.id=recId;

		// need to add to currency view lookup

		if (parent.ccyv!=null)parent.ccyv.numItems++;

		return ccy;
	}

	boolean doesCurrencyNameExist(String name){
		int currencies=getNumCurrencies();
		for(int i = 0; i < currencies; i++){
			if (((NameId)ht.get(new Integer(i))).name.equals(name)){
				return true;
			}
		}
		return false;
	}

	//Delete an existing currency.
	void deleteCurrency(Currency ccy) {
		//remove old currency
		rs.deleteRecord(ccy.id);
	}

	//Save a new currency.
	int saveNewCurrency(Currency ccy){
		//get an available recordID and save object
		ccy.id=rs.getNextRecordID();
		byte[] buffer = toByteArray(ccy);
		rs.addRecord(buffer,0,buffer.length);
		addIndex(ccy);
		return ccy.id;
	}

	//Save an existing currency.
	void saveExistingCurrency(Currency ccy){
		byte[] buffer = toByteArray(ccy);
		rs.setRecord(ccy.id,buffer,0,buffer.length);
	}

	//Look up a currency in the index and update its id.
	int lookUpId(Currency ccy){
		ccy.id=0;
		int currencies=ht.size();
		for(int i = 0; i < currencies; i++){
			if (((NameId)ht.get(new Integer(i))).name.equals(ccy.code)){
				// ht.get(i) autoboxes i into an Integer, so it uses the same key as the line
				// above.
				ccy.id=((NameId)ht.get(i)).id;
				break;
			}
		}
		return ccy.id;
	}

	//Look up a currency in the index and return its position.
	int lookUpIndex(Currency ccy){
		int currencies=ht.size();
		for(int i = 0; i < currencies; i++){
			if (((NameId)ht.get(new Integer(i))).name.equals(ccy.code)){
				return i;
			}
		}
		return -1;
	}

	void deleteIndex(int index){
		int currencies=ht.size();
		// Each later entry shifts down by one to close the gap, and then the last key is removed,
		// so the positions stay contiguous. For example, deleting index 1 of 4 moves 2 to 1 and 3
		// to 2, then removes 3.
		for(int i = index; i < currencies-1; i++){
			NameId ni = (NameId)ht.get(new Integer(i+1));
			ht.put(new Integer(i),ni);
		}
		ht.remove(new Integer(currencies-1));
	}

	//Add a currency to an index.
	void addIndex(Currency ccy){
		int currencies=ht.size();
		int index;
		
		// figure out where it belongs
		boolean found = false;
		for(index = 0; index < currencies; index++){
			NameId ni = (NameId)ht.get(new Integer(index));
			// compareTo orders by UTF-16 code values, so uppercase codes sort before lowercase
			// ones. Equal codes are placed after existing ones.
			if (ccy.code.compareTo(ni.name)<0){
				found = true; break;
			}
		}
		if (!found)index = currencies;

		// create a gap
		if (index<currencies)
			for(int i = currencies-1; i >= index; i--){
				NameId ni = (NameId)ht.get(new Integer(i));
				ht.put(new Integer(i+1),ni);
			}

		// add it in the gap
		NameId ni = new NameId(ccy.code, ccy.id);
		ht.put(new Integer(index),ni);
	}
	
	int getSize(){
		return rs.getSize();
	}
}
