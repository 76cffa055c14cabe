/*
 * Lets the user pick a date range and whether only reconciled transactions qualify, then deletes
 * the matching transactions on a background thread. The amounts of deleted transactions are added
 * to their account's opening balance and to their category totals. The purge and delete-all
 * buttons each act only on a second click, after a warning toast. run closes the stores held by
 * the parent's views and reopens its own. It copies every kept transaction into a temporary file
 * with fresh index entries, then switches files. Orientation changes move the button bar between
 * the top and bottom of the form.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/* This deletes transactions between selected dates, adding their amounts to the opening balances */

public class PurgeForm extends LinearLayout implements Runnable 
	{
	JabpLite parent;
	CategoryStore cs;
	AccountStore as;
	Date fromDate, toDate;
	/**
	 * Set by the first purge click, so the next click runs the purge.
	 */
	boolean warningMessageDisplayed = false;
	boolean deleteAllWarningDisplayed = false;
	/**
	 * Kept in step with the radio group, which the constructor checks as "reconciled only" to
	 * match this default.
	 */
	boolean includeReconciledOnly = true;
	/**
	 * Shared by both date conversions; calendar.set changes only the date, so both dates carry the
	 * current time of day.
	 */
	Calendar calendar;
	Thread thread;
	LinearLayout formLayout;
	LinearLayout buttonLayout;
	View divider;
	DatePicker fromDatePicker;
	DatePicker toDatePicker;
	Button cancelButton, purgeButton, deleteAllDataButton;
	
	public PurgeForm(Context c)
		{
		super(c);
		parent = (JabpLite) c;
		inflate(parent, R.layout.purgeformlayout, this);

		formLayout = (LinearLayout) findViewById(R.id.purgeFormLayout);
        buttonLayout = (LinearLayout) findViewById(R.id.purgeFormButtonLayout);
        divider = findViewById(R.id.divider);

		// set landscape mode as necessary
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setLandscapeMode();

		parent.lastUsedScreen = 27;
		((TextView)findViewById(R.id.showHeaderText)).setText("Purge data");
		
		calendar = Calendar.getInstance();
        fromDatePicker = (DatePicker) findViewById(R.id.fromDatePicker);
        toDatePicker = (DatePicker) findViewById(R.id.toDatePicker);
        
        RadioGroup rg = (RadioGroup) findViewById(R.id.reconciledRadioGroup);
        rg.check(R.id.reconciledOnlyButton);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        	{
        	public void onCheckedChanged(RadioGroup group, int checkedId)
        		{
                // checkedId is the RadioButton selected
            	if (checkedId == R.id.reconciledAllButton)
            		includeReconciledOnly = false;
            	if (checkedId == R.id.reconciledOnlyButton)
            		includeReconciledOnly = true;
        		}
        	});
        
        cancelButton = (Button)findViewById(R.id.cancelButton);
		// Cancelling returns to the account view without changing any data.
		cancelButton.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();
				setVisibility(View.GONE);
				parent.setContentView(parent.av);
				}
			});
        
        purgeButton = (Button)findViewById(R.id.purgeButton);
		purgeButton.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				// The first click only shows a warning; the purge runs on the next click.
				// deleteAllDataButton has a flag of its own, so each button warns first.
				if (warningMessageDisplayed)
					{
					// DatePicker months start at 0, as Calendar.set expects, so the values pass
					// through unchanged.
					calendar.set(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth());
					fromDate = calendar.getTime();
					calendar.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth());
					toDate = calendar.getTime();
					setVisibility(View.GONE);
				    // The progress screen replaces this form before the background thread starts.
				    parent.spf = new ShowProgressForm(parent, 1);
			        parent.setContentView(parent.spf);
					processPurge();
					}
				else
					{
					Toast.makeText(parent, "Warning: this deletes your transactions\n" +
						"between the specified dates.\nClick purge to proceed", Toast.LENGTH_LONG).show();
					warningMessageDisplayed = true;
					}
				}
			});
        
        deleteAllDataButton = (Button)findViewById(R.id.deleteAllDataButton);
        deleteAllDataButton.setOnClickListener(new View.OnClickListener()
	        {
	        public void onClick(View v)
	        	{
				if (deleteAllWarningDisplayed)
					{
					// The flag is set before finishAndQuit so that the quit path can see the
					// delete-all request.
					parent.deleteAllData = true;
					parent.finishAndQuit();
					}
				else
					{
					Toast.makeText(parent, "Warning: this option **Deletes All Data**\n" +
							"Click again to delete all your data\nand quit the program", Toast.LENGTH_LONG).show();
					deleteAllWarningDisplayed = true;
					}
	        	}
	    	});
		}
	
	void processPurge()
		{
		// Each call starts a new thread running run on this form.
		thread = new Thread(this);
		thread.start();
		}
	
	public void run()
		{
		// This flag is cleared only on the normal completion path at the end of the transaction
		// loop.
		parent.busyWithProcess = true;
		parent.show("Starting purge...");
		// The dates are compared as whole day numbers, and both ends are inclusive; if the from
		// date is after the to date, nothing matches and every transaction is kept.
		long fromDays = Utilities.longToDays(fromDate.getTime());
		long toDays = Utilities.longToDays(toDate.getTime());		
		
		// The stores held by the views are closed so that this thread can reopen the files itself;
		// cv and tv are also dropped, while av is kept.
		if (parent.av != null)
			parent.av.as.closeAccountStore();
		
	 	if (parent.cv != null)
	 		{
	 		parent.cv.cs.closeCategoryStore();
	 		parent.cv = null;
	 		}
        
        if (parent.tv != null)
        	{
	    	parent.tv.ts.closeTransactionStore();
	    	parent.tv.rs.closeRegularStore();
	    	parent.tv = null;
        	}
		
		as = new AccountStore(parent, true);		
		cs = new CategoryStore(parent, true);
		// activeRecords is reset to 0 and then incremented once for each kept transaction, so it
		// ends equal to keepCount.
		TransactionStore ts = new TransactionStore(parent, new Account(), true);
		ts.rs.activeRecords = 0;
		// This gives every account name an empty table before any kept transaction is indexed.
		parent.transactionHt = new Hashtable<>();
		int totalCount = 0;
		as.setToStart();
		do
			{
			Account a = as.readNextAccount();
			if (a == null)
				break;
			else
				parent.transactionHt.put(a.name, new Hashtable<>());
			} while (true);

		ts.setToStart();
		int purgeCount = 0;
		int keepCount = 0;
		do
			{
			Transaction t = ts.readNextTransaction();
			// The temporary file holds only kept records, so deletedSpace is 0. The header is
			// written, then the store is closed, then the files are switched.
			if (t == null)
				{
				// finish the kept transactions and switch to the new file
				ts.rs.deletedSpace = 0;
				ts.rs.putHeader();
				ts.closeTransactionStore();
				ts.rs.switchFiles();
				cs.closeCategoryStore();
				as.closeAccountStore();
	   			parent.show("\nTransactions purged: " + purgeCount);
	   			parent.show("\nTransactions kept: " + keepCount);
    			parent.show("\nSuccess: click Done to continue");
    			parent.showDoneButton();
    			parent.busyWithProcess = false;
				return;
				}
			Account a = as.getAccountFromName(t.account);
			// ++totalCount runs first, so both sides use the new count. For 1000, 1000/1000*1000
			// is 1000 and a message is shown; for 1001 it is 1000 and nothing is shown.
			if (++totalCount == (totalCount/1000)*1000)
				parent.show(totalCount + " transactions read");		
				
            long days = Utilities.longToDays(t.longDate);
            // With includeReconciledOnly false every in-range transaction is purged; with it true,
            // only the reconciled ones are.
            if (days >= fromDays && days <= toDays
            	&& (!includeReconciledOnly || (includeReconciledOnly && t.reconciled)))
            	{
				// continue skips the copy below, so a purged transaction never reaches the new
				// file.
				updateOpenBalances(t, a);
            	purgeCount++;
            	continue;
            	}
         	ts.getIndex(a);
			byte [] b = ts.toByteArray(t);
            // The transaction's id becomes its position in the temporary file, and the index
            // entries are built from that new id.
            t.id = ts.rs.writeRecordToTemporary(b);
			ts.addIndex(t);
			ts.setIndex(a);
			ts.rs.activeRecords++;
			keepCount++;
			} while (true);
		}
		
    /**
     * Worked example: an unreconciled transaction of -50 lowers both a.open and a.reconciled by
     * 50, then adds -50 to its category's current total.
     */
    void updateOpenBalances(Transaction t, Account a)
    	{
    	a.open += t.amount;
    	if (!t.reconciled)				// the opening balance counts as reconciled
    		a.reconciled += t.amount;
    	as.saveExistingAccount(a);
		// Transfers change only the account balances; they leave category totals alone.
		if (!t.transferFlag)
        	{
        	// now update the open amount for the current category or split categories
			if (t.splitFlag)
				{
				// For a split transaction, each split's amount goes to its own category rather
				// than the whole amount to one category.
				for (int i=0; i<t.ss.size(); i++)
					{
					Split curSplit = t.ss.getSplit(i);
					Category c = cs.getCategoryFromName(curSplit.category);
					c.current += curSplit.amount;
					cs.saveExistingCategory(c);
					}
				}
			else
				{
				Category c = cs.getCategoryFromName(t.category);
				c.current += t.amount;
				cs.saveExistingCategory(c);
				}
			}
		}
	
	public void setLandscapeMode()
		{
		// In desktop mode the portrait layout and the action bar are left as they are.
		if (parent.useDesktopMode)
			return;
		
		parent.getSupportActionBar().hide();

		// The divider and buttons are removed first so they can be reinserted at the top, buttons
		// at index 0 and divider at 1.
		formLayout.removeView(divider);
	    formLayout.removeView(buttonLayout);
	    formLayout.addView(buttonLayout, 0);
	    formLayout.addView(divider, 1);	    
		}
		
	public void setPortraitMode()
		{
		// This restores the action bar and moves the divider and buttons back to the end of the
		// form.
		parent.setActionBar();
		formLayout.removeView(buttonLayout);
	    formLayout.removeView(divider);
		formLayout.addView(divider);
		formLayout.addView(buttonLayout);			
		}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
		{
    	super.onConfigurationChanged(newConfig);
    	// Orientations other than landscape and portrait leave the layout unchanged.
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	setLandscapeMode();
    	else
    		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    	    	setPortraitMode();    
		}	
	}
