/*
 * Saves and restores the parent activity's preference fields as a single record, record 0, in a
 * RecordStore named "Preferences". toByteArray writes the fields in a fixed order through a
 * DataOutputStream. fromByteArray reads them back in that same order and assigns them to the
 * parent, while getPasswordOnly walks the same layout but keeps only a few early fields. Colour
 * values are stored with 0x01000000 added and have it subtracted again on reading. getPreferences
 * loads record 0 when it exists, and savePreferences overwrites it or creates it.
 */
package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
Stores the user preferences held in the main JabpLite Context (parent)
in a single record of the "Preferences" record store

*/
   
public class PreferenceStore
{
	/**
	 * The activity whose public preference fields are written and overwritten directly; the
	 * constructor casts the Context to it.
	 */
	JabpLite parent;
	/**
	 * Holds at most one record, index 0, containing the whole serialized preference set.
	 */
	RecordStore rs;
	
	/**
	 * The record store is opened under the name "Preferences"; lazyWrites is passed through to
	 * pick its file mode.
	 */
	public PreferenceStore(Context c, boolean lazyWrites)
	{
		// The Context must be the JabpLite activity, or this cast throws ClassCastException.
		parent = (JabpLite) c;
    	rs = new RecordStore(parent, "Preferences", lazyWrites);
	}
	
	void closePreferenceStore()
	{
    // Closing is skipped when rs is null, so calling this with no store open does nothing.
    if (rs!=null)
    	{
    	rs.closeRecordStore();
    	}
    }
    
    int getNumPreferences()
    {
    // With no store there are no saved preferences, so on Android two fields are reset to fixed
    // defaults before 0 is returned.
    if (rs==null)
    	{
    	if (parent.isAndroid)
    		{
    		// settings for JabpLite4 Android
    		// height adjustment to 0
    		// create forms in background false
    		parent.heightAdjustment = 0;
    		parent.createFormsInBackground = false;
    		}
    	return 0;
    	}
	// Normally 0 or 1, since savePreferences replaces record 0 rather than appending once a record
	// exists.
	int numRecords = rs.getNumRecords();
    return numRecords;
    }
    
    /**
     * The write order here is the record format: fromByteArray and getPasswordOnly must read the
     * same types in the same order. New fields go at the end so that records saved earlier still
     * line up with every field before them.
     */
    byte [] toByteArray()
    {
    ByteArrayOutputStream bas;
    DataOutputStream dos;
    bas = new ByteArrayOutputStream();
    dos = new DataOutputStream(bas);
    try
	    {
	    // writeUTF throws NullPointerException for a null string, so every String field written
	    // here must be non-null.
	    dos.writeUTF(parent.homeCurrency);
	    dos.writeBoolean(parent.useOnlineBanks);
	    dos.writeInt(parent.fontAdjustment);
	    dos.writeInt(parent.widthAdjustment);
	    // Colours are stored with 0x01000000 added and restored by subtracting it in
	    // fromByteArray; for example, 0x000000 is stored as 0x01000000 and 0xFFFFFF as 0x01FFFFFF.
	    dos.writeInt(parent.colorHeading+0x01000000);
	    dos.writeInt(parent.colorCursor+0x01000000);
	    dos.writeInt(parent.colorBackground+0x01000000);
	    dos.writeBoolean(parent.passwordMode);
	    dos.writeUTF(parent.password);
	    dos.writeInt(parent.dateFormat);
	    dos.writeInt(parent.heightAdjustment);
	    dos.writeBoolean(parent.numericEntry);
	    dos.writeBoolean(parent.allowInputExpressions);
	    dos.writeBoolean(parent.quickStart);
	    dos.writeUTF(parent.lastAccount);
	    dos.writeBoolean(parent.createFormsInBackground);
	    dos.writeBoolean(parent.showFullCanvas);
	    // The constant placeholder keeps every later field at the position existing records
	    // expect.
	    dos.writeBoolean(false); // no longer used
	    dos.writeBoolean(parent.changedKeys);
	    dos.writeBoolean(parent.runningTotal);
	    dos.writeBoolean(parent.isEuropeanNumberFormat);
	    dos.writeBoolean(parent.isGroupingUsed);
	    dos.writeBoolean(parent.syncMode);
	    dos.writeBoolean(parent.showBalanceType);
	    dos.writeBoolean(parent.passwordWhenBackground);
	    dos.writeBoolean(parent.oldStyleChoice);
	    dos.writeInt(parent.holdingDecimalPlaces);
	    dos.writeInt(parent.priceDecimalPlaces);
	    dos.writeInt(parent.accountColumnsPortrait);
	    dos.writeInt(parent.accountColumnsLandscape);
	    dos.writeInt(parent.colorFont+0x01000000);
    	dos.writeInt(parent.colorMessage+0x01000000);
    	dos.writeBoolean(parent.preferCategoryInTransactionView);
	    dos.writeBoolean(parent.showMenuAccountView);
	    dos.writeBoolean(parent.longTapEqualsOneSecond);
	    dos.writeBoolean(parent.showMenuTransactionView);
	    dos.writeBoolean(false); // no longer used
	    dos.writeInt(parent.matchDescriptionNumber);
	    dos.writeInt(parent.lineSpacing);
	    dos.writeBoolean(parent.useCanvasMenu);
	    dos.writeBoolean(parent.autoBackupOnExit);
	    dos.writeBoolean(false); // no longer used
	    dos.writeBoolean(parent.saveStateOnPause);
	    dos.writeBoolean(parent.normalSortOrder);
	    dos.writeBoolean(parent.autoSync);
	    dos.writeBoolean(parent.useBackupEncryption);
	    dos.writeBoolean(parent.usePhoneKeypadForNumbers);
	    dos.writeBoolean(parent.hideAmountsInQuickStart);
	    dos.writeBoolean(parent.copyToDropbox);
	    dos.writeUTF(parent.dropboxDirectory);
	    dos.writeBoolean(parent.saveStateOnHome);
	    dos.writeBoolean(parent.showActionBar); 
	    dos.writeInt(parent.fontSize); 
	    dos.writeUTF(parent.lastQuickStartAccount);
	    dos.writeInt(parent.colorNegative+0x01000000);
	    dos.writeBoolean(parent.useAlertMenu);
	    dos.writeBoolean(parent.showMessageIfAPHelperNotRunning);
	    dos.writeBoolean(parent.askBeforeProcessingStandingOrders);
	    dos.writeBoolean(parent.useFingerprintCheck);
	    dos.writeBoolean(parent.matchDescriptionAnywhere);
	    dos.writeBoolean(parent.hideInactiveAccounts);
	    dos.writeBoolean(parent.showInactiveAccountsWithAsterisk);
	    dos.writeBoolean(parent.enableShortcuts);
	    dos.writeBoolean(parent.allowPendingTransactionsFromOtherDevices);
	    dos.writeBoolean(parent.useBiometricCheck);
	    dos.writeBoolean(parent.reconcileGooglePayTransactions);
	    dos.writeBoolean(parent.reconcileOnlineBankTransactions);
	    dos.writeBoolean(parent.isUsingSingleLine);
	    dos.writeUTF(parent.alphaVantageKey);
	    dos.writeBoolean(parent.uploadJabpLiteSyncToDropbox);
	    
	    // Closing flushes the DataOutputStream into bas before its bytes are taken.
	    dos.close();
		}
 	 	catch (IOException e)
	 	{
	 	}
    // If an IOException was caught, this returns whatever bytes were written before it.
    return bas.toByteArray();
    }
 
    /* reads a preference byte array into the parent's preference fields */
    void fromByteArray(byte [] b)
    {
    ByteArrayInputStream bis;
    DataInputStream dis;
    try
    	{
	    bis = new ByteArrayInputStream(b);
	    dis = new DataInputStream(bis);
	    // Each read must match the type and order used in toByteArray; a mismatch shifts every
	    // later field.
	    parent.homeCurrency = dis.readUTF();
	    parent.useOnlineBanks = dis.readBoolean();
	    parent.fontAdjustment = dis.readInt();
	    parent.widthAdjustment = dis.readInt();
	    parent.colorHeading = (dis.readInt() - 0x01000000);
	    parent.colorCursor = (dis.readInt() - 0x01000000);
	    parent.colorBackground = dis.readInt() - 0x01000000;
	    parent.passwordMode = dis.readBoolean();
	    parent.password = dis.readUTF();
	    parent.dateFormat = dis.readInt();
	    parent.heightAdjustment = dis.readInt();
	    parent.numericEntry = dis.readBoolean();
	   	parent.allowInputExpressions = dis.readBoolean();
	   	parent.quickStart = dis.readBoolean();
	   	parent.lastAccount = dis.readUTF();
	   	parent.createFormsInBackground =  dis.readBoolean();
	   	parent.showFullCanvas = dis.readBoolean();
	   	// The placeholder is read and discarded so the following fields stay aligned.
	   	dis.readBoolean();  // no longer used
	   	parent.changedKeys = dis.readBoolean();
	   	parent.runningTotal = dis.readBoolean();
	   	parent.isEuropeanNumberFormat = dis.readBoolean();
	   	parent.isGroupingUsed = dis.readBoolean();
	   	parent.syncMode = dis.readBoolean();
	   	parent.showBalanceType = dis.readBoolean();
	   	parent.passwordWhenBackground = dis.readBoolean();
	   	parent.oldStyleChoice = dis.readBoolean();
	   	parent.holdingDecimalPlaces = dis.readInt();
	   	parent.priceDecimalPlaces = dis.readInt();
	   	parent.accountColumnsPortrait = dis.readInt();
	   	parent.accountColumnsLandscape = dis.readInt();
	   	parent.colorFont = dis.readInt() - 0x01000000;
	   	parent.colorMessage = dis.readInt() - 0x01000000;
	   	parent.preferCategoryInTransactionView = dis.readBoolean();
	   	parent.showMenuAccountView = dis.readBoolean();
	   	parent.longTapEqualsOneSecond = dis.readBoolean();
	   	parent.showMenuTransactionView = dis.readBoolean();
	 	dis.readBoolean(); // no longer used
	    parent.matchDescriptionNumber = dis.readInt();
	   	parent.lineSpacing = dis.readInt();
	   	parent.useCanvasMenu = dis.readBoolean();
	   	parent.autoBackupOnExit = dis.readBoolean();
	   	dis.readBoolean(); // no longer used
	   	parent.saveStateOnPause = dis.readBoolean();
	   	parent.normalSortOrder = dis.readBoolean();
	   	parent.autoSync = dis.readBoolean();
	   	parent.useBackupEncryption = dis.readBoolean();
	   	parent.usePhoneKeypadForNumbers = dis.readBoolean();
	   	parent.hideAmountsInQuickStart = dis.readBoolean();
    	parent.copyToDropbox = dis.readBoolean();
    	parent.dropboxDirectory = dis.readUTF();
    	parent.saveStateOnHome = dis.readBoolean();
    	parent.showActionBar = dis.readBoolean();
   		parent.fontSize = dis.readInt();
   		parent.lastQuickStartAccount = dis.readUTF();
   		parent.colorNegative = dis.readInt() - 0x01000000;
   		parent.useAlertMenu = dis.readBoolean();
   		parent.showMessageIfAPHelperNotRunning = dis.readBoolean();
   		parent.askBeforeProcessingStandingOrders = dis.readBoolean();
   		parent.useFingerprintCheck = dis.readBoolean();
   		parent.matchDescriptionAnywhere = dis.readBoolean();
   		parent.hideInactiveAccounts = dis.readBoolean();
   		parent.showInactiveAccountsWithAsterisk = dis.readBoolean();
   		parent.enableShortcuts = dis.readBoolean();
   		parent.allowPendingTransactionsFromOtherDevices = dis.readBoolean();
   		parent.useBiometricCheck = dis.readBoolean();
   		parent.reconcileGooglePayTransactions = dis.readBoolean();
   		parent.reconcileOnlineBankTransactions = dis.readBoolean();
   		parent.isUsingSingleLine =  dis.readBoolean();
   		parent.alphaVantageKey = dis.readUTF();
   		parent.uploadJabpLiteSyncToDropbox = dis.readBoolean();
    
    	dis.close();
    	}
    catch (IOException e)
    	{
    	// A record shorter than the current format ends in an EOFException here: fields read
    	// before it keep their new values, and the rest keep their previous values.
    	System.err.println(e +" ps4a");
    	}
    return;
    }
    
    /**
     * Reads only homeCurrency, passwordMode, password and the two decimal-place fields, stepping
     * over the others with reads of matching type.
     */
    void getPasswordOnly(byte [] b)
    {
    ByteArrayInputStream bis;
    DataInputStream dis;
    try
    	{
	    bis = new ByteArrayInputStream(b);
	    dis = new DataInputStream(bis);
	    parent.homeCurrency = dis.readUTF();
	    // This skips useOnlineBanks, then five ints: the font and width adjustments and three
	    // offset colours.
	    dis.readBoolean();
	    dis.readInt();
	    dis.readInt();
	    dis.readInt();
	    dis.readInt();
	    dis.readInt();
	    parent.passwordMode = dis.readBoolean();
	    parent.password = dis.readUTF();
	    // This skips dateFormat and heightAdjustment, then the three booleans numericEntry,
	    // allowInputExpressions and quickStart.
	    dis.readInt();
	    dis.readInt();
	    dis.readBoolean();
	   	dis.readBoolean();
	   	dis.readBoolean();
	   	// The lastAccount string is skipped; the eleven booleans after it include one placeholder.
	   	dis.readUTF();
	  	dis.readBoolean(); 
	  	dis.readBoolean(); 
	  	dis.readBoolean();  
	   	dis.readBoolean();
	   	dis.readBoolean(); 
	   	dis.readBoolean();
	   	dis.readBoolean();
	   	dis.readBoolean();
	   	dis.readBoolean();
	   	dis.readBoolean();
	   	dis.readBoolean();
	   	// Reads holdingDecimalPlaces and priceDecimalPlaces, the first int fields after the eleven
	   	// booleans that follow lastAccount.
	   	parent.holdingDecimalPlaces = dis.readInt();
	   	parent.priceDecimalPlaces = dis.readInt(); 
	   	dis.close();
    	}
    catch (IOException e)
    	{
    	System.err.println(e +" ps4a");
    	}
    return;
    }
      
    void getPreferences()
    {
    // With no record yet, the parent's fields keep the values they already hold.
    if (rs.getNumRecords()==0)
    	return;
    // Record 0 is the only record this class writes.
    byte [] b = rs.getRecord(0);
    fromByteArray(b);
    return;
    }	
    
    /* this saves the current preferences */
    void savePreferences()
    {
    if (rs!=null)
    	{
    	byte [] b = toByteArray();
    	// Overwriting record 0 when it exists keeps the store at a single record instead of
    	// appending a new one on each save.
    	if (rs.getNumRecords() > 0)
    		rs.setRecord(0, b, 0, b.length);
    	else
    		rs.addRecord(b, 0, b.length);
    	}
    return;
    }

	int getSize()
	{
		// Reports the store's size as given by RecordStore.getSize.
		return rs.getSize();
	}
}
