/*
 * Builds one screen that lists every entry in parent.pendingTransactions, sorted by date, with a
 * block of views per entry, so the user can edit the description and reference, pick a category,
 * search the account's history for a matching description, and choose whether to create each
 * entry. Row index x is shared by the parallel view and state arrays and by
 * parent.pendingTransactions.elementAt(x), so the sort must happen before any row is built. The
 * match button keeps its search position in the parent's storeMatchedPosition and matchedString.
 * The Done button writes the edits back, calls parent.newTransaction for each chosen row, clears
 * the pending list and switches to the quick start form or the account view.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PendingTransactionForm extends LinearLayout
{
	/**
	 * Hosting activity, cast from the constructor's context, so this form can only be built with a
	 * JabpLite context; it holds the pending list, the settings and the shared search state.
	 */
	JabpLite parent;
	// The row whose matches parent.storeMatchedPosition pages through.
	int matchRow = -1;
	public PendingTransactionForm(Context context)
	{
		super(context);
		parent = (JabpLite) context;
		View.inflate(context, R.layout.pendingtransactionformlayout, this);
		// Container that every row's views are appended to, in the order they are added below.
		LinearLayout detailForm = (LinearLayout) findViewById(R.id.pendingTransactionFormLayout2);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) setLandscapeMode();
		
		parent.lastUsedScreen = 39;
		// ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the edit fields
		// further down the list can still be reached.
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		int numPendingTransactions = parent.pendingTransactions.size();
		
		// With nothing to process, the constructor shows the quick start form (when lastUsedView
		// is 28) or the account view, creating whichever is null, and returns before building any
		// rows.
		if (numPendingTransactions == 0)
		{
			if (parent.lastUsedView == 28)
			{
				if (parent.qsf == null) parent.qsf = new QuickStartForm(parent);
				parent.setContentView(parent.qsf);
				return;
			}
			if (parent.av == null) parent.av = new AccountView(parent);
			parent.setContentView(parent.av);
			return;
		}
		
		// Sorts the parent's list in place by ascending longDate. Collections.sort is stable, so
		// entries with equal dates keep their earlier order. Every later elementAt(x) relies on
		// this order.
		Collections.sort(parent.pendingTransactions, new Comparator<Transaction>()
		{
			@Override
			public int compare(Transaction t1, Transaction t2)
			{
				return Long.compare(t1.longDate, t2.longDate);
			}
		});
			
		TextView pendingTransactionsTextView = (TextView) findViewById(R.id.pendingTransactionsTextView);
		if (numPendingTransactions == 1) pendingTransactionsTextView.setText("Process 1 pending transaction");
		else pendingTransactionsTextView.setText("Process " + numPendingTransactions + " pending transactions");
		
		List<String> categoryList = new ArrayList<String>();
		CategoryStore cs;
		// Uses the open category view's store when there is one; otherwise it opens a temporary
		// store, which is closed at the end of this block. The order of categoryList fixes the
		// spinner positions used below and in the match button.
		if (parent.cv == null) cs = new CategoryStore(parent, true);
		else cs = parent.cv.cs;
		int numcategories = cs.getNumCategories();
		if (numcategories == 0)
		{
			cs.setUpCategories();
			numcategories = cs.getNumCategories();
		}
		for (int x = 0; x < numcategories; x++)
		{
			Category c = cs.getCategoryFromIndex(x);
			categoryList.add(c.name);
		}
		if (parent.cv == null) cs.closeCategoryStore();
		
		// Parallel arrays indexed by row. The final ones are read by listeners long after the
		// constructor returns.
		TextView[] descriptionTextView = new TextView[numPendingTransactions];
		TextView[] amountTextView = new TextView[numPendingTransactions];
		TextView[] quMatchCategoryNameTextView = new TextView[numPendingTransactions];
		TextView[] sourceTextView = new TextView[numPendingTransactions];
		TextView[] possibleDuplicateTextView = new TextView[numPendingTransactions];
		final EditText [] descriptionEditText = new EditText[numPendingTransactions];
		EditText[] referenceEditText = new EditText[numPendingTransactions];
		ImageButton[] matchButton = new ImageButton[numPendingTransactions];
		RelativeLayout[] relativeLayout = new RelativeLayout[numPendingTransactions];
		Spinner[] catSpinner = new Spinner[numPendingTransactions];
		// Filled only by each spinner's listener. Done copies it into the category of rows that
		// are not transfers.
		final String [] selectedCategory = new String[numPendingTransactions];
		Switch[] createTransactionSwitch = new Switch[numPendingTransactions];
		final boolean [] createTransaction = new boolean[numPendingTransactions];
		View[] spacerLine = new View[numPendingTransactions];
		// Full-width 5-pixel spacer. These three params objects are reused for every row rather
		// than created per row.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
		RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams matchButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		for (int x = 0; x < numPendingTransactions; x++)
		{
			descriptionTextView[x] = new TextView(parent);
			amountTextView[x] = new TextView(parent);
			quMatchCategoryNameTextView[x] = new TextView(parent);
			sourceTextView[x] = new TextView(parent);
			possibleDuplicateTextView[x] = new TextView(parent);
			descriptionEditText[x] = new EditText(parent);
			descriptionEditText[x].setSingleLine(true);
			referenceEditText[x] = new EditText(parent);
			referenceEditText[x].setSingleLine(true);
			
			matchButton[x] = new ImageButton(parent);
			matchButton[x].setImageResource(R.drawable.match_icon_32x32);
			// The listener needs its row index when clicked, so CustomOnClickListener stores x in
			// its id field.
			matchButton[x].setOnClickListener(new CustomOnClickListener(x)
			{
				public void onClick(View v)
				{
					// Each tap continues the search from parent.storeMatchedPosition, checking at
					// most parent.matchDescriptionNumber entries. Repeated taps on one row therefore
					// page through its account's history.
					Transaction storeMatchingTransaction = new Transaction();
					// The search uses the text currently in the edit field, not the transaction's
					// original description.
					storeMatchingTransaction.description = descriptionEditText[id].getText().toString();
					if (storeMatchingTransaction.description.equals(""))
					{
						Toast.makeText(parent, "Blank description", 2000).show();
						return;
					}
					
					AccountStore as;
					if (parent.av == null) as = new AccountStore(parent, true);
					else as = parent.av.as;					
					// Looks up the row's account by name, using the account view's store if open,
					// or else a temporary one that is closed after the search.
					Account ac = as.getAccountFromName(parent.pendingTransactions.elementAt(id).account);
					TransactionStore ts;
					// The open view's store serves only when it holds this row's account.
					if (parent.tv == null || !parent.tv.ts.a.name.equals(ac.name)) ts = new TransactionStore(parent, ac, true);
					else ts = parent.tv.ts;
					int numtransactions = ts.getNumTransactions();
					
					// Another row's search, perhaps in another account, is not continued here.
					if (id != matchRow) parent.storeMatchedPosition = 0;
					matchRow = id;
					
					if (parent.storeMatchedPosition == 0) parent.matchedString = storeMatchingTransaction.description.toUpperCase();
					
					if (storeMatchingTransaction.description.length() < parent.matchedString.length())
					{
						parent.matchedString = storeMatchingTransaction.description.toUpperCase();
						parent.storeMatchedPosition = 0;
					}
					else
					{
						if (!(storeMatchingTransaction.description.toUpperCase().contains(parent.matchedString)))
						{
						    parent.matchedString = storeMatchingTransaction.description.toUpperCase();
						    parent.storeMatchedPosition = 0;
						}
					}
				
					boolean match = false;
					Transaction tempTransaction;
					
					// Caps this tap's window at matchDescriptionNumber entries. With 120
					// transactions, a window of 50 and a position of 100, only positions 100 to
					// 119 are checked.
					int numberToTest = Math.min(numtransactions, (parent.storeMatchedPosition + parent.matchDescriptionNumber));
					tempTransaction = new Transaction();
					if (parent.storeMatchedPosition <= numtransactions)
					{
						for (int trans = parent.storeMatchedPosition; trans < numberToTest; trans++)
						{
							int ix;
							// trans counts positions in search order. When the store is not in
							// normal sort order it maps to the opposite end: with 120 entries,
							// trans 0 reads index 119.
							if (ts.normalSortOrder) ix = trans;
							else ix = numtransactions - trans - 1;
							tempTransaction = ts.getTransactionFromIndex(ix);
							// A stored description shorter than the search string can never
							// contain it or start with it.
							if (parent.matchedString.length() > tempTransaction.description.length()) continue;
							if (parent.matchDescriptionAnywhere)
							{
								if (tempTransaction.description.toUpperCase().contains(parent.matchedString))
								{
							    	// Saves the position just past the hit, so the next tap
							    	// resumes after it.
							    	parent.storeMatchedPosition = trans + 1;
									match = true;
									break;
								}
							}
							else
							{
							    if (tempTransaction.description.toUpperCase().startsWith(parent.matchedString))
							    {
							    	parent.storeMatchedPosition = trans + 1;
								    match = true;
								    break;
							    }
							}
						}
					}
					
					// Closes only the stores that this click opened itself; stores owned by the
					// open views stay open.
					if (parent.tv == null || ts != parent.tv.ts) ts.closeTransactionStore();
					if (parent.av == null) as.closeAccountStore();

					if (match == false)
					{
						// On a miss the position moves on by one window. With 120 entries and a
						// window of 50, taps report "Not matched in 50 entries", then "Not matched
						// in 100 entries", then reset to 0 with "Not matched in this account".
						parent.storeMatchedPosition += parent.matchDescriptionNumber;
						if (parent.storeMatchedPosition >= numtransactions)
						{
							parent.storeMatchedPosition = 0;
							parent.matchedString = "";
							Toast.makeText(parent, "Not matched in this account", 2000).show();
						}
						else Toast.makeText(parent, "Not matched in " + parent.storeMatchedPosition + " entries", 2000).show();
						return;
					}

					Toast.makeText(parent, "Matched", 1000).show();
					// Copies the matched description and selects its category, if it is in
					// categoryList. A spinner whose position changes passes the new name to
					// selectedCategory through its listener. If the category is not found, the
					// spinner keeps its current selection.
					descriptionEditText[id].setText(tempTransaction.description);
					for (int cat = 0; cat < categoryList.size(); cat++)
					{
						if ((tempTransaction.category.equals(categoryList.get(cat))))
			    		{
							catSpinner[id].setSelection(cat);
						    break;
			    		}
					}
				}
			});
			
			relativeLayout[x] = new RelativeLayout(parent);
			catSpinner[x] = new Spinner(parent);
			createTransactionSwitch[x] = new Switch(parent);
			spacerLine[x] = new View(parent);
			
			Transaction transaction = parent.pendingTransactions.elementAt(x);
			String description1 = "Date: " + showDate(transaction.longDate);
			description1 = description1 + "\nAccount: " + transaction.account + "\nDescription:";
			descriptionTextView[x].setText(description1);
			descriptionTextView[x].setTextSize(18);
			descriptionTextView[x].setPadding(0, 50, 0, 0);
			
			descriptionEditText[x].setText(transaction.description);
			descriptionEditText[x].setSingleLine(parent.isUsingSingleLine);
			
			// The amount is shown unsigned with DR when negative and CR otherwise, so zero shows
			// as CR; -12.5 is shown as the formatted 12.5 followed by DR.
			String amount = "\nAmount: " + Utilities.numberToString(Math.abs(transaction.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
			if (transaction.amount < 0) amount = amount + " DR";
			else amount = amount + " CR";
			amount = amount + "\nReference:";
			amountTextView[x].setText(amount);
			amountTextView[x].setTextSize(18);
			referenceEditText[x].setText(transaction.reference);
			referenceEditText[x].setSingleLine(parent.isUsingSingleLine);

			String quMatchCategoryName = "";
			if (transaction.transferFlag)
			{
				quMatchCategoryName = "\nTransfer account: " + transaction.transferAccount;
				quMatchCategoryNameTextView[x].setPadding(0, 0, 0, 20);
			}
			else
			{
				quMatchCategoryName = "\nMatched category:";
				if (transaction.category.equals("None")) quMatchCategoryName = "\nNot matched, choose category:";
			}
			quMatchCategoryNameTextView[x].setText(quMatchCategoryName);
			quMatchCategoryNameTextView[x].setTextSize(18);
			
			ArrayAdapter<String> catadaptor = new ArrayAdapter<String>(parent, R.layout.simple_dropdown_item_1line_18sp, categoryList);
			catSpinner[x].setAdapter(catadaptor);
			// Preselects "None" for an empty category, or else the category with the same name. If
			// neither is found, the spinner stays at its first entry.
			for (int cat = 0; cat < numcategories; cat++)
			{
			    String catname = categoryList.get(cat);
			    if (transaction.category.equals(""))
			    {
			    	if (catname.equals("None")) catSpinner[x].setSelection(cat);
			    }
			    else
			    {
			    	if (catname.equals(transaction.category)) catSpinner[x].setSelection(cat);
			    }
			}
			final int row = x;
			catSpinner[x].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
				{
					selectedCategory[row] = (String) adapterView.getItemAtPosition(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{
					// This assumes selectedCategory[row] was already set by onItemSelected; if
					// not, it is null here.
					if (selectedCategory[row].equals("")) selectedCategory[row] = (String) adapterView.getItemAtPosition(0);
				}
			});

			String source = "";
			switch (Math.abs(transaction.source))
			{
			case 1:
				source = "Source: From Jabp";
				break;
			case 2:
				source = "Source: Google Pay";
				break;
			case 3:
				source = "Source: Google Pay, from secondary device";
				break;
			case 4:
				source = "Source: Google Pay, from watch";
				break;
			case 5:
				source = "Source: Online bank";
				break;
			case 6:
				source = "Source: My Spending (watch)";
				break;
			case 7:
				source = "Source: Alexa";
				break;
			default:
				source = "Source: Unknown";
			}	
			sourceTextView[x].setText(source);
			sourceTextView[x].setTextSize(16);
			sourceTextView[x].setPadding(0,  0,  0, 20);
			
			// Rows default to being created; possible duplicates are switched off further down.
			createTransaction[x] = true;
			createTransactionSwitch[x].setChecked(true);
			createTransactionSwitch[x].setText("Create transaction");
			createTransactionSwitch[x].setPadding(0, 0, 0, 50);
			final int id = x;
			createTransactionSwitch[x].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Keeps createTransaction in step with the switch; Done reads only this
						// array.
						if (isChecked) createTransaction[id] = true;
						else createTransaction[id] = false;
					}
				});
				
			spacerLine[x].setLayoutParams(linearLayoutParams);
			spacerLine[x].setBackgroundColor(Color.parseColor("#2B497B"));
			
			// The order of these addView calls is the on-screen order of each row's block.
			detailForm.addView(descriptionTextView[x]);
			relativeLayout[x].addView(descriptionEditText[x], descriptionParams);
			// matchButtonParams is one params object shared by every row, so rules added here build
			// up on it across rows.
			matchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END, descriptionEditText[x].getId());
			relativeLayout[x].addView(matchButton[x], matchButtonParams);
			
			detailForm.addView(relativeLayout[x]);
			detailForm.addView(amountTextView[x]);
			detailForm.addView(referenceEditText[x]);
			detailForm.addView(quMatchCategoryNameTextView[x]);
			if (!(transaction.transferFlag)) detailForm.addView(catSpinner[x]);
			detailForm.addView(sourceTextView[x]);
			if (transaction.source < 0)
			{
				possibleDuplicateTextView[x].setText("*** This is a possible duplicate transaction ***");
				possibleDuplicateTextView[x].setTextSize(16);
				possibleDuplicateTextView[x].setPadding(0,  0, 0, 50);
				detailForm.addView(possibleDuplicateTextView[x]);
				// Both the flag and the switch are cleared. The listener is already attached, so
				// setChecked(false) also writes false again.
				createTransaction[x] = false;
				createTransactionSwitch[x].setChecked(false);
			}
			detailForm.addView(createTransactionSwitch[x]);
			detailForm.addView(spacerLine[x]);
		}
		
		// The row count is fixed when the form is built; Done reads elementAt(row) for each of
		// these rows.
		final int rowCount = numPendingTransactions;
		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int created = 0;
				int notCreated = 0;
				for (int row = 0; row < rowCount; row++)
				{
					Transaction transaction = parent.pendingTransactions.elementAt(row);
					// The edits are written straight into the pending Transaction objects,
					// including rows that are not created.
					transaction.description = descriptionEditText[row].getText().toString();
					transaction.reference = referenceEditText[row].getText().toString();
					if (!(transaction.transferFlag)) transaction.category = selectedCategory[row];
					if (createTransaction[row])
					{
						// Rows are created in sorted date order, one newTransaction call per row
						// whose switch is on.
						parent.newTransaction(transaction);
						created++;
					}
					else notCreated++;
				}

				Toast.makeText(parent, "Created: " + created + ", not created: " + notCreated, 2000).show();
				
				// Clears the pending list before leaving, then returns to whichever screen the
				// empty-list case at the top would choose.
				parent.pendingTransactions = null;
				if (parent.lastUsedView == 28)
				{
					if (parent.qsf == null) parent.qsf = new QuickStartForm(parent);
					parent.setContentView(parent.qsf);
					return;
				}
				if (parent.av == null) parent.av = new AccountView(parent);
				parent.setContentView(parent.av);
			}
		});
	}
	
	/**
	 * Returns the date as two-digit day, month and year, separated by slashes, reusing the
	 * parent's shared genericDate and cal. When adjustDaylightSavings is set, one hour (3600000
	 * ms) is added first. For example, day 5 of month 3 becomes "05/03/yy" for dateFormat 0 or 2
	 * and "03/05/yy" for 1 or 3. Any other dateFormat returns an empty string.
	 */
	String showDate(long longDate)
	{
		if (parent.adjustDaylightSavings) parent.genericDate.setTime(longDate + 3600000L);
		else parent.genericDate.setTime(longDate);

		parent.cal.setTime(parent.genericDate);

		String day = "";
		String month = "";
		day = day + parent.cal.get(Calendar.DAY_OF_MONTH);
		if (day.length() < 2) day = "0" + day;
		month = month + (parent.cal.get(Calendar.MONTH) + 1);
		if (month.length() < 2) month = "0" + month;
		String year = "";
		year = year + parent.cal.get(Calendar.YEAR);
		// Keeps the last two digits, which assumes a four-digit year.
		year = year.substring(2, 4);
		String date = "";
		if (parent.dateFormat == 0 || parent.dateFormat == 2) date = day + "/" + month + "/" + year; // dmy order
		else if (parent.dateFormat == 1 || parent.dateFormat == 3) date = month + "/" + day + "/" + year; // mdy order

		return date;
	}
	
	/**
	 * Called by the constructor in landscape. It hides the action bar to make room, except in
	 * desktop mode.
	 */
	public void setLandscapeMode()
	{
		if (parent.useDesktopMode) return;
		parent.getSupportActionBar().hide();
	}
	
	/**
	 * OnClickListener here is View's nested interface, inherited through LinearLayout. Subclasses
	 * only supply onClick and read the row index from id.
	 */
	abstract class CustomOnClickListener implements OnClickListener
	{
		int id;
		
		CustomOnClickListener(int x)
		{
			id = x;
		}
		
	    public abstract void onClick(View v);
	}
}
