/*
 * Appends sync records to a record store named "JabpSync" and reads them back in order after
 * setToStart. readNextSyncRecord returns each stored record whole, so readers must parse the
 * header saveSyncRecord wrote.
 */
package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SyncStore {

	Context parent;
	RecordStore rs;
	
	public SyncStore(Context parent, boolean lazyWrites) {
		super();
		this.parent = parent;
		openSyncStore(lazyWrites);
	}

	void openSyncStore(boolean lazyWrites) {				
		rs = new RecordStore(parent, "JabpSync", lazyWrites);						 		
	}

	void closeSyncStore() {
		if (rs		!=	null) rs.closeRecordStore();
	}
	
	void deleteSyncStore() {
		rs.deleteRecordStore();		
	}

	int getNumSyncRecords() {
		return rs.getNumRecords();
	}
	
	void setToStart() {
		rs.setToStart();
	}

	int getCurrentFilePosition() {
		return rs.getCurrentFilePosition();
	}

	
	byte[] readNextSyncRecord() {
		
		byte		b[] = rs.readRecord();
			
		if (b == null) {
			return null;
		}
		else {
			return b;
		}
	}

	/**
	 * Each record is a 4-byte dataType, a 4-byte payload length, then the payload, so a 10-byte
	 * payload is stored as 18 bytes.
	 */
	void saveSyncRecord(byte[] b, int dataType) {
		byte[] newB;
		int dataLen = b.length;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);        
		try {
			dos.writeInt(dataType);
			dos.writeInt(dataLen);
			dos.write(b, 0, dataLen);
			dos.close();				
		}
		catch (IOException ex) {}
		newB = baos.toByteArray();
		
		rs.addRecord(newB, 0, newB.length);
	}
}
