/*
 * Builds a read-only detail screen: it inflates one layout, fills a header and a single text view
 * according to an integer type code, and wires a Done button that hides the form and returns the
 * parent activity to its last used view. Codes 0 to 6 and 8 format a passed record: account,
 * category, transaction, standing order, investment, currency, found transaction and regular. Code
 * 7 gathers app statistics by borrowing or temporarily opening each data store, code 9 lists
 * keyboard shortcuts, and code 10 tabulates monthly balances from the parent's balances-by-month
 * form. Formatting reads number and date settings from the parent, and showDate reuses the
 * parent's shared date and calendar objects. Orientation changes show or hide the parent's action
 * bar.
 */
package org.telbenor.jabplite4;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class GenericShowForm extends LinearLayout {
	
	/**
	 * Set by casting the constructor's context to the activity, so the form only works when
	 * created from that activity; otherwise the cast throws ClassCastException. Every formatting
	 * setting, the shared date objects and the stores are reached through it.
	 */
	JabpLite parent;

	/**
	 * Selects the branch of the constructor's switch; each case's header text says what it shows.
	 * A value outside 0 to 10 appends nothing and leaves the header as the layout defines it.
	 */
	int type;
	/**
	 * At most one of these record fields is set, by the case matching type; codes 7, 9 and 10 set
	 * none.
	 */
	Account account;
	Category category;
	Transaction transaction;
	StandingOrder standingOrder;
	Regular regular;
	Investment investment;
	Currency currency;
	
	Button doneButton;
	
	/**
	 * inputObject must be of the class its type code expects, or the cast in that case throws
	 * ClassCastException; codes 7, 9 and 10 ignore it.
	 */
	public GenericShowForm(Context context, Object inputObject, int type) {
		super(context);
		parent = (JabpLite) context;
		// Inflation must come before the findViewById calls below, which would otherwise find no
		// views.
		inflate(context, R.layout.genericshowformlayout, this);
		// onConfigurationChanged only reacts to later rotations, so the orientation already in
		// force at creation is applied here.
		if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			setLandscapeMode();
        parent.lastUsedScreen = 20;
        // Resize the layout when the keyboard is shown
        parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.type=type;
		
		// Each case assigns inputObject to the relevant field, sets the header
		// text and appends the object's details to showView
		TextView headerView = (TextView)findViewById(R.id.showHeaderText);
		TextView showView = (TextView)findViewById(R.id.showText);
		
		switch(this.type) {
		case 0:
			account = (Account) inputObject;
			headerView.setText("Show Account");
			
			showView.append("Name: " + account.name + "\n");
			showView.append("\nDescription: " + account.description);
			// Amounts are shown unsigned, with a DR suffix when negative and CR otherwise, so zero
			// reads as CR; a stored -1250 is formatted from 1250 and tagged DR. The same pattern
			// repeats for every amount below.
			showView.append("\n\nOpening balance: " + Utilities.numberToString(Math.abs(account.open), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (account.open < 0)
				showView.append(" DR");
			else
				showView.append(" CR");
			showView.append("\n\nCurrent balance: " + Utilities.numberToString(Math.abs(account.current), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (account.current < 0)
				showView.append(" DR");
			else
				showView.append(" CR");
			showView.append("\n\nToday balance: " + Utilities.numberToString(Math.abs(account.today), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (account.today < 0)
				showView.append(" DR");
			else
				showView.append(" CR");
			showView.append("\n\nReconciled balance: " + Utilities.numberToString(Math.abs(account.reconciled), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (account.reconciled < 0)
				showView.append(" DR");
			else
				showView.append(" CR");
			showView.append("\n\nCurrency: " + account.currency);
			showView.append("\n\nType: " + account.type);
			// The entry count appears only when the parent's transaction table holds an entry
			// under this account's name; that entry is cast to a Hashtable and its size is
			// reported.
			if (parent.transactionHt.containsKey(account.name))
				showView.append("\n\nNumber of entries: " + ((Hashtable) parent.transactionHt.get(account.name)).size());
			showView.append("\n\nInternal record position: " + account.id);
			break;
		case 1:
			category = (Category) inputObject;
			headerView.setText("Show Category");

			showView.append("Name: " + category.name + "\n");
			showView.append("\nDescription: " + category.description);
			showView.append("\n\nOpening balance: " + Utilities.numberToString(Math.abs(category.open), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (category.open < 0) {
				showView.append( " DR");
			} else {
				showView.append(" CR");
			}
			showView.append("\n\nCurrent balance: " + Utilities.numberToString(Math.abs(category.current), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (category.current < 0) {
				showView.append(" DR");
			} else {
				showView.append(" CR");
			}
			showView.append("\n\nInternal record position: " + category.id);
			break;
		case 2:
			transaction = (Transaction) inputObject;
			headerView.setText("Show Transaction");
			
			showView.append("Account: " + transaction.account);
			showView.append("\n\nDescription: " + transaction.description);
			showView.append("\n\nAmount: " + Utilities.numberToString(Math.abs(transaction.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (transaction.amount < 0) {
				showView.append(" DR");
			} else {
				showView.append(" CR");
			}
			showView.append("\n\nReference: " + transaction.reference);
			
			// A split transaction has no single category; its categories are listed per split
			// further down instead.
			if (!transaction.splitFlag) showView.append("\n\nCategory: " + transaction.category);
			
			// showDate turns the stored millisecond time into a short day/month/year string
			// following the parent's date format setting.
			showView.append("\n\nDate: " + showDate(transaction.longDate));
			showView.append("\n\nReconciled: ");
			if (transaction.reconciled) {
				showView.append("Yes");
			} else {
				showView.append("No");
			}
			showView.append("\n\nTransfer: ");
			if (transaction.transferFlag) {
				showView.append("Yes (" + transaction.transferAccount + ")");
			} else {
				showView.append("No");
			}
			showView.append("\n\nSplit: ");
			if (transaction.splitFlag) {
				showView.append("Yes");
			} else {
				showView.append("No");
			}
			// Each split adds its own category and amount lines, using the same DR/CR convention
			// as the main amount; an empty split list adds nothing.
			if (transaction.splitFlag) {
				for (int i = 0; i < transaction.ss.size(); i++) {
					Split sp = transaction.ss.getSplit(i);
					showView.append("\n\nCategory: " + sp.category + "\nAmount: " + Utilities.numberToString(Math.abs(sp.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
					if (sp.amount < 0) {
						showView.append(" DR");
					} else {
						showView.append(" CR");
					}
				}
			}
			showView.append("\n\nInternal record position: " + transaction.id);
			break;
		case 3:
			standingOrder = (StandingOrder) inputObject;
			headerView.setText("Show Standing Order");
			
			showView.append("Description: " + standingOrder.description);
			showView.append("\n\nAmount: " + Utilities.numberToString(Math.abs(standingOrder.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (standingOrder.amount < 0) {
				showView.append(" DR");
			} else {
				showView.append(" CR");
			}
			showView.append("\n\nReference: " + standingOrder.reference);
			showView.append("\n\nCategory: " + standingOrder.category);
			showView.append("\n\nAccount: " + standingOrder.account);
			showView.append("\n\nStart date: " + showDate(standingOrder.longStartDate));
			showView.append("\n\nProcessing date: " + showDate(standingOrder.longProcessingDate));
			showView.append("\n\nEnd date: " + showDate(standingOrder.longEndDate));
			showView.append("\n\nPeriod: ");
			// Period codes outside 0 to 3 append nothing, leaving the label empty.
			switch (standingOrder.period) {
			case 0:
				showView.append("Yearly");
				break;
			case 1:
				showView.append("Monthly");
				break;
			case 2:
				showView.append("Weekly");
				break;
			case 3:
				showView.append("Daily");
				break;
			}
			showView.append("\n\nInterval: " + standingOrder.interval);
			showView.append("\n\nTransfer: ");
			if (standingOrder.transferFlag) {
				showView.append("Yes (" + standingOrder.transferAccount +")");
			} else {
				showView.append("No");
			}
			showView.append("\n\nInternal record position: " + standingOrder.id);
			break;
		case 4:
			investment = (Investment) inputObject;
			headerView.setText("Show Investment");

			showView.append("Investment name: " + investment.name + "\n");
			showView.append("\nDescription: " + investment.description);
			showView.append("\n\nHolding: " + Utilities.decimalToString(investment.holding, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed, parent.holdingDecimalPlaces));
			// equals is called on the investment's currency, so that field must be non-null. When
			// it matches the home currency, one price and one value are shown. Otherwise the price
			// and the calcValue2 result are labelled with the investment's currency, and the
			// calcValue result with the home currency.
			if (investment.currency.equals(parent.homeCurrency)) {
				showView.append("\n\nPrice: " + Utilities.decimalToString(investment.price, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed, parent.priceDecimalPlaces));
				showView.append("\n\nValue: " + Utilities.numberToString(investment.calcValue(investment), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			} else {
				showView.append("\n\nPrice in " + investment.currency + ": " + Utilities.decimalToString(investment.price, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed, parent.priceDecimalPlaces));
				showView.append("\n\nValue in " + investment.currency + ": " + Utilities.numberToString(investment.calcValue2(investment), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
				showView.append("\n\nValue in " + parent.homeCurrency + ": " + Utilities.numberToString(investment.calcValue(investment), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			}
			showView.append("\n\nDate: " + showDate(investment.priceLongDate));
			showView.append("\n\nCurrency: " + investment.currency);
			showView.append("\n\nInternal record position: " + investment.id);
			break;
		case 5:
			currency = (Currency) inputObject;
			headerView.setText("Show Currency");

			showView.append("Currency code: " + currency.code + "\n");
			showView.append("\nDescription: " + currency.description);
			// Rates use their own formatter, which takes no grouping flag.
			showView.append("\n\nCurrent rate: " + Utilities.rateToString(currency.rate, false, parent.isEuropeanNumberFormat));
			showView.append("\n\nPrevious rate: " + Utilities.rateToString(currency.oldRate, false, parent.isEuropeanNumberFormat));
			showView.append("\n\nInternal record position: " + currency.id);
			break;
		case 6:
			transaction = (Transaction) inputObject;
			// Same content as code 2 under its own header.
			headerView.setText("Show Found Transaction");
			
			showView.append(("Account: " + transaction.account));
			showView.append("\n\nDescription: " + transaction.description);
			showView.append("\n\nAmount: " + Utilities.numberToString(Math.abs(transaction.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (transaction.amount < 0) {
				showView.append(" DR");
			} else {
				showView.append(" CR");
			}
			showView.append("\n\nReference: " + transaction.reference);
			
			if (!transaction.splitFlag) showView.append("\n\nCategory: " + transaction.category);
			
			showView.append("\n\nDate: " + showDate(transaction.longDate));
			showView.append("\n\nReconciled: ");
			if (transaction.reconciled) {
				showView.append("Yes");
			} else {
				showView.append("No");
			}
			showView.append("\n\nTransfer: ");
			if (transaction.transferFlag) {
				showView.append("Yes (" + transaction.transferAccount + ")");
			} else {
				showView.append("No");
			}
			showView.append("\n\nSplit: ");
			if (transaction.splitFlag) {
				showView.append("Yes");
			} else {
				showView.append("No");
			}
			if (transaction.splitFlag) {
				for (int i = 0; i < transaction.ss.size(); i++) {
					Split sp = transaction.ss.getSplit(i);
					showView.append("\n\nCategory: " + sp.category + "\nAmount: " + Utilities.numberToString(Math.abs(sp.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
					if (sp.amount < 0) {
						showView.append(" DR");
					} else {
						showView.append(" CR");
					}
				}
			}
			break;
		case 7:
			headerView.setText("JabpLite4 information");
			
			// Work out any wasted space in each store
			int reclaimableSpace = parent.av.as.rs.deletedSpace;

		    showView.append(parent.av.as.ht.size() + " Accounts");
		    // ht2 holding fewer entries than ht is reported as inactive or hidden accounts; when
		    // the sizes match nothing is added.
		    int inactiveAccounts = parent.av.as.ht.size() - parent.av.as.ht2.size();
		    if (inactiveAccounts > 0) {
				showView.append(" (" + inactiveAccounts + " inactive/hidden)");
		    }

		    TransactionStore ts;
		    RegularStore rs;
		    
		    // Open temporary stores when the transaction view has none
		    if (parent.tv == null) {
		        // Stores opened here get the extra true argument. Each one is read for
		        // deletedSpace and its count and then closed before the next store type is
		        // handled, so no temporary store outlives this case.
		        ts = new TransactionStore(parent, new Account(), true);
		        rs = new RegularStore(parent, true);
		    } else {
		        ts = parent.tv.ts;
		        rs = parent.tv.rs;
		    }
		    
		    // Deleted space must be read while the stores are still open, before the close below.
		    reclaimableSpace += ts.rs.deletedSpace + rs.rs.deletedSpace;

		    showView.append("\n"+ts.getNumAllTransactions()+" Transactions");
		    showView.append("\n"+rs.getNumRegulars()+" Regulars");

		    // Close ts and rs if they were opened here
		    if (parent.tv == null) {
		        ts.closeTransactionStore();
		        rs.closeRegularStore();
		    }

		    CategoryStore cs;
		    // Same borrow-or-open pattern as the transaction stores: an existing view's store is
		    // reused and left open, while a temporary one is closed once counted.
		    if (parent.cv == null) {
		        cs = new CategoryStore(parent, true);
		    } else {
		        cs = parent.cv.cs;
		    }
		    
		    reclaimableSpace += cs.rs.deletedSpace;

		    showView.append("\n"+cs.getNumCategories()+" Categories");

		    // Close cs if it was opened here
		    if (parent.cv == null) {
		        cs.closeCategoryStore();
		    }

		    StandingOrderStore sos;
		    if (parent.sov == null) {
		        sos = new StandingOrderStore(parent, true);
		    } else {
		        sos = parent.sov.sos;
		    }

		    reclaimableSpace += sos.rs.deletedSpace;

		    showView.append("\n"+sos.getNumStandingOrders()+" Standing Orders");

		    // Close sos if it was opened here
		    if (parent.sov == null) {
		        sos.closeStandingOrderStore();
		    }
		    
		    InvestmentStore is;
		    // The investment and currency stores follow the same pattern, each keyed on whether
		    // its own view exists on the parent.
		    if (parent.iv == null) {
		        is = new InvestmentStore(parent, true);
		    } else {
		        is = parent.iv.is;
		    }
		    
		    reclaimableSpace += is.rs.deletedSpace;

		    showView.append("\n"+is.getNumInvestments()+" Investments");

		    // Close is if it was opened here
		    if (parent.iv == null) {
		        is.closeInvestmentStore();
		    }
		    
		    CurrencyStore ccys;
		    if (parent.ccyv == null) {
		        ccys = new CurrencyStore(parent, true);
		    } else {
		        ccys = parent.ccyv.ccys;
		    }
		    
		    reclaimableSpace += ccys.rs.deletedSpace;

		    showView.append("\n"+ccys.getNumCurrencies()+" Currencies");

		    // Close ccys if it was opened here
		    if (parent.ccyv == null) {
		        ccys.closeCurrencyStore();
		    }
		    
		    // The sync count appears only when a sync object exists and reports at least one
		    // record, with singular wording for exactly one.
		    if (parent.sync != null) {
			    int numberOfSyncRecords = parent.sync.getNumSyncRecords();
			    if (numberOfSyncRecords == 1) {
	    		    showView.append("\n\n1 record to sync");
			    }
			    if (numberOfSyncRecords > 1) {
	    		    showView.append("\n\n" + numberOfSyncRecords + " records to sync");
			    }
		    }
		    
		    // The import/export form is created once and kept on the parent, so later opens of
		    // this screen reuse it instead of building another.
		    if (parent.ief==null) {
		    	parent.ief = new ImportExportForm(parent, false);
		    }
		    showView.append("\n\nImport / Export directory: " + parent.ief.root + parent.ief.directory);
		       
		    // Find the overall folder size, excluding the backups folder.
		    File f = new File(parent.getDir("Accounts", Context.MODE_PRIVATE).getParent());
		    long overallFolderSize = folderSizeExcludingBackups(f);

		    showView.append("\n\nOverall file size (excludes backups): " + overallFolderSize + " bytes");
		    showView.append("\nReclaimable space (use Recreate Balances to reclaim): " + reclaimableSpace + " bytes");
		    
	    	// Scans every running service, since Integer.MAX_VALUE lifts the limit on how many are
	    	// returned, and stops at the first whose class name matches the listener.
	    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        boolean gpHelperServiceRunning = false;
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if (service.service.getClassName().equals("org.telbenor.jabplite4.APNotificationListener")) {
	            	gpHelperServiceRunning = true;
	                break;
	            }
	        }
	        
        	// On devices reporting release 4.3, no service status line is added at all.
        	if (!Build.VERSION.RELEASE.equals("4.3")) {
	            if (gpHelperServiceRunning) {
	            	showView.append("\n\nGPHelper service is running");
	            } else {
	            	showView.append("\n\nGPHelper service is not running");
	            }
        	}
        	
	        showView.append("\n\nManufacturer: " + Build.MANUFACTURER);
        	showView.append("\nModel: " + Build.MODEL);
        	showView.append("\nAndroid version: " + Build.VERSION.RELEASE);
        	// Width and height come from the accounts view, not from display metrics.
        	showView.append("\nDisplay size: " + parent.av.width + " x " + parent.av.height + " (to Java)");
        	
    		android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
    		ActivityManager activityManager = (ActivityManager) parent.getSystemService(Context.ACTIVITY_SERVICE);
    		activityManager.getMemoryInfo(mi);
    		// Whole mebibytes, truncated at 1048576 bytes each, so 1572864 available bytes show as
    		// 1MB.
    		long availableMegs = mi.availMem / 1048576L;
    		long totalMegs = mi.totalMem / 1048576L;
    		// Multiplying before dividing keeps the percentage exact in integer maths, and the
    		// long type keeps availMem * 100 from overflowing; 3 GiB free of 4 GiB gives 75.
    		long percentAvailable = mi.availMem * 100 / mi.totalMem;
    		
    		showView.append("\nAvailable memory: " + availableMegs + "MB");
    		showView.append("\nTotal memory: " + totalMegs + "MB");
    		showView.append("\nPercentage available: " + percentAvailable + "%");
		    break;
		case 8:
			regular = (Regular) inputObject;
			headerView.setText("Show Regular");

			showView.append("Description: " + regular.description);

			showView.append("\n\nAmount: " + Utilities.numberToString(Math.abs(regular.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
			if (regular.amount < 0) {
				showView.append(" DR");
			} else {
				showView.append(" CR");
			}
			showView.append("\n\nReference: " + regular.reference);

			// A regular shows the same amount, category, transfer and split details as a
			// transaction, without the date or reconciled status.
			if (!regular.splitFlag) showView.append("\n\nCategory: " + regular.category);

			showView.append("\n\nTransfer: ");
			if (regular.transferFlag) {
				showView.append("Yes (" + regular.transferAccount + ")");
			} else {
				showView.append("No");
			}
			showView.append("\n\nSplit: ");
			if (regular.splitFlag) {
				showView.append("Yes");
			} else {
				showView.append("No");
			}
			if (regular.splitFlag) {
				for (int i = 0; i < regular.ss.size(); i++) {
					Split sp = regular.ss.getSplit(i);
					showView.append("\n\nCategory: " + sp.category + "\nAmount: " + Utilities.numberToString(Math.abs(sp.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
					if (sp.amount < 0) {
						showView.append(" DR");
					} else {
						showView.append(" CR");
					}
				}
			}
			showView.append("\n\nInternal record position: " + regular.id);
			break;
		case 9:
		    headerView.setText("JabpLite4 keyboard shortcuts");

			// Static text only; no store or record is read for this code.
			showView.append("Note: these shortcuts also work in Jabp4\n");
			
			showView.append("\nNavigation"); 
			showView.append("\n");
			showView.append("\nHome key        Go to top of list");
			showView.append("\nEnd key            Go to bottom of list");
			showView.append("\nPage up            Up one page");
			showView.append("\nCursor left         Up one page");
			showView.append("\nPage down       Down one page");
			showView.append("\nCursor right      Down one page");
			showView.append("\nCursor up         Up one line");
			showView.append("\nCursor down    Down one line");

			showView.append("\n");
			showView.append("\n"+ "All views");
			showView.append("\n");
			showView.append("\nh" + "   " + "Go to Home screen (Accounts View)");
			showView.append("\nn" + "   " + "New item");
			showView.append("\ne" + "   " + "Edit item");
			showView.append("\nd" + "   " + "Delete item");
			showView.append("\ns" + "   " + "Show item details");
			showView.append("\nv" + "   " + "Switch views");
			showView.append("\nk" + "   " + "Show keyboard shortcuts");

			showView.append("\n");
			showView.append("\n"+ "Account view");
			showView.append("\n");
			showView.append("\nt" + "   " + "Transaction list");
			showView.append("\n1-9" + "   " + "Go to Transactions view of this numbered account");
			
			showView.append("\n");
			showView.append("\n"+ "Transaction view");
			showView.append("\n");
			showView.append("\ng" + "   " + "Go to date");
			showView.append("\nl" + "    " + "Select Regular transaction");
			showView.append("\nc" + "   " + "Copy transaction");
			showView.append("\nm" + "  " + "Move transaction to another account");
			showView.append("\nr" + "    " + "Reconcile transaction");
			showView.append("\n+" + "   " + "Increment date");
			showView.append("\n-" + "    " + "Decrement date");
			showView.append("\n1-9" + "   " + "Go to Transactions view of this numbered account");
			

			showView.append("\n");
			showView.append("\n"+ "Category view");
			showView.append("\n");
			showView.append("\nf" + "   " + "Find transactions for this category");
			showView.append("\nt" + "   " + "Top Expenses");

			showView.append("\n");
			showView.append("\n"+ "Standing Order view");
			showView.append("\n");
			showView.append("\np" + "   " + "Process now");
			
			showView.append("\n");
			showView.append("\n"+ "Investment view");
			showView.append("\n");
			showView.append("\np" + "   " + "Update Price");
			
		    break;
		case 10:
			headerView.setText("Account Balances By Month");

			// With useAllAccounts set, one line replaces the list. Otherwise the selected account
			// names are joined with commas in their stored order, so A and B give Accounts: A, B.
			if (parent.abbmf.useAllAccounts) {
				showView.append("Balances for all accounts");
			} else {
				String accountsDisplay = "Accounts: ";
				String strSep = ", ";
				for (int i = 0; i < parent.abbmf.selectedAccounts.size(); i++) {
					if (i > 0) accountsDisplay = accountsDisplay + strSep;
					accountsDisplay = accountsDisplay + parent.abbmf.selectedAccounts.elementAt(i);
				}
				showView.append(accountsDisplay);
			}

			showView.append("\nBalances as at end of month\n");
			// Monospace keeps the columns padded by the %17s and %11s formats aligned.
			showView.setTypeface(Typeface.MONOSPACE);

			// Calendar months are zero-based, hence the +1; cFrom supplies the first row's month
			// and year.
			int displayMonth = parent.abbmf.cFrom.get(GregorianCalendar.MONTH) + 1;
			int displayYear = parent.abbmf.cFrom.get(GregorianCalendar.YEAR);
			int lengthTotalsArray = parent.abbmf.totals.length;
			// endDateInt is 1 when the end date is a month's last day, so the final entry of
			// totals is a complete month. Otherwise includeLastInt becomes 1 and that last entry
			// is treated as partial.
			int endDateInt = parent.abbmf.isEndDateLastDayOfMonth() ? 1 : 0;
			int includeLastInt = 1 - endDateInt;
			
			
			int totalBalance;
			int totalBalanceExcluding3;
			int totalBalanceExcluding6;
			int totalBalanceExcluding12;
			totalBalance = 0;
			totalBalanceExcluding3 = 0;
			totalBalanceExcluding6 = 0;
			totalBalanceExcluding12 = 0;
			// Each row shows totalBalance, the sum of the totals entries so far. The excluding
			// sums stop 3, 6 or 12 entries, plus the partial one, before the end, so subtracting
			// them later leaves only those trailing complete months. With five entries and a
			// complete last month, totals[0] and totals[1] go into totalBalanceExcluding3, leaving
			// totals[2] to totals[4] for the 3-month average.
			for (int i=0; i<lengthTotalsArray; i++) {
				totalBalance+=parent.abbmf.totals[i];
				if (i<lengthTotalsArray-3-includeLastInt) {
					totalBalanceExcluding3+=parent.abbmf.totals[i];
				}
				if (i<lengthTotalsArray-6-includeLastInt) {
					totalBalanceExcluding6+=parent.abbmf.totals[i];
				}
				if (i<lengthTotalsArray-12-includeLastInt) {
					totalBalanceExcluding12+=parent.abbmf.totals[i];
				}
				String monthLabel;
				monthLabel = displayMonth + "/" + displayYear;
				// A single-digit month gets a leading zero, so month 3 starts the label with 03/.
				if (displayMonth<10) {
					monthLabel = "0" + monthLabel;
				}
				showView.append("\n" + monthLabel + String.format("%1$17s", Utilities.numberToString(totalBalance, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed)));
				displayMonth++;
				// After December the month wraps to 1, the year advances and a blank line
				// separates the years.
				if (displayMonth>12) {
					displayMonth=1;
					displayYear++;
					showView.append("\n");
				}
			}
					
			// If the last period is not complete, subtract it from the total
			if (endDateInt==0) {
				// Removing the partial month makes totalBalance minus an excluding sum cover only
				// complete months. With five entries and includeLastInt 1, only totals[0] goes
				// into totalBalanceExcluding3, and after this step the difference is totals[1] to
				// totals[3].
				totalBalance-=parent.abbmf.totals[lengthTotalsArray-1];
				lengthTotalsArray--;				// the averages below count complete months only
			}
			showView.append("\n\nAverage monthly deltas:\n");
			// Each average needs more complete months than its window. Integer division truncates
			// toward zero, so a difference of -100 over 3 shows -33.
			if (lengthTotalsArray>3) {
				showView.append("\nLast 3 mths: " + String.format("%1$11s", Utilities.numberToString(((totalBalance-totalBalanceExcluding3)/3), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed)));
			}
			if (lengthTotalsArray>6) {
				showView.append("\nLast 6 mths: " + String.format("%1$11s", Utilities.numberToString(((totalBalance-totalBalanceExcluding6)/6), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed)));
			}
			if (lengthTotalsArray>12) {
				showView.append("\nLast 12 mths:" + String.format("%1$11s", Utilities.numberToString(((totalBalance-totalBalanceExcluding12)/12), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed)));
			}
			// Whole-period average drops the first month's running total, so it spans the months
			// after the first; it needs at least one of them.
			if (lengthTotalsArray>1) {
				// Four complete months with totals 10, 20, 30 and 40 give (100 - 10) / 3 = 30.
				showView.append("\nWhole period:" + String.format("%1$11s", Utilities.numberToString((totalBalance-parent.abbmf.totals[0])/(lengthTotalsArray-1), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed)));
			}
			
			// Add message in case of last partial period excluded
			if (endDateInt==0) {
				showView.append("\n\nLast incomplete month excluded");
			}
			break;
		}
		doneButton = (Button) findViewById(R.id.doneButton);
		// Done hides this form first and then asks the parent to restore the screen it was on
		// before.
		doneButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setVisibility(View.GONE);
				parent.goToLastUsedView();
			}
		});
	}

	/** Finds the size of a folder by adding together all the files, **/
	/** skipping any path that contains "Backups".                   **/
    public static long folderSizeExcludingBackups(File directory) {
        // The Backups test looks at the whole path string, so a match in any folder name along the
        // path also excludes a file, and an excluded folder's contents are never visited.
        // Directory entries add nothing themselves; only file lengths are summed through the
        // recursion.
        long length = 0;
        for (File file : directory.listFiles()) {
            if (!file.toString().contains("Backups")) {
                if (file.isFile())
                    length += file.length();
                else
                    length += folderSizeExcludingBackups(file);
            }
        }
        return length;
    }
	
	/**
	 * Writes into the parent's shared Date and Calendar, overwriting their state on each call.
	 * With adjustDaylightSavings set, one hour (3600000 ms) is added before conversion.
	 */
	String showDate(long dt) {
		if (parent.adjustDaylightSavings) {
		    parent.genericDate.setTime(dt + 3600000L);
		} else {
		    parent.genericDate.setTime(dt);
		}
		parent.cal.setTime(parent.genericDate);
		int calDate = parent.cal.get(Calendar.DAY_OF_MONTH);
		String date = calDate + "";
		// Pads to two digits, so day 7 becomes 07; the same rule pads the month below.
		if (date.length() < 2)
			date = "0" + date;
		int calMonth = parent.cal.get(Calendar.MONTH);
		int realMonth = 1 + calMonth;
		String month = realMonth + "";
		if (month.length() < 2)
			month = "0" + month;
		String year = parent.cal.get(Calendar.YEAR)+"";
		// Keeps the third and fourth characters of the year string, so a four-digit year yields
		// its last two digits; a shorter year string would make substring throw.
		year = year.substring(2,4);
		// Formats 0 and 2 put the day first and formats 1 and 3 the month first, both with a
		// two-digit year; any other format code returns an empty string.
		if (parent.dateFormat==0 || parent.dateFormat==2)
			return date + "/" + month + "/" + year;
		if (parent.dateFormat==1 || parent.dateFormat==3)
			return month + "/" + date + "/" + year;
		return "";
	}
	
    /**
     * Runs at creation and on each rotation to landscape; with desktop mode on, the action bar is
     * left as it is.
     */
    public void setLandscapeMode() {
    	// Don't do anything if desktop mode is enabled
    	if (parent.useDesktopMode) return;
    	
    	// ActionBar
    	parent.getSupportActionBar().hide();
    }

    /**
     * Runs only on a rotation to portrait; the constructor never calls it, so a form created in
     * portrait leaves the action bar as the parent had it.
     */
    public void setPortraitMode() {
    	parent.setActionBar();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Orientations other than landscape and portrait, such as undefined, change nothing after
		// the superclass call.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
		    setLandscapeMode();
		} else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
		    setPortraitMode();
		}
	}

}
