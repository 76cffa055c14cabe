/*
 * Turns a spoken or typed transaction phrase into a saved transaction, adding the account, debit
 * or credit, date and reconciled choices from this form. The constructor fills the account
 * spinner, presets the account and date from the parent activity's last-used values, and wires
 * listeners that update this view's fields. OK parses the text with the parent's parseVoiceInput
 * and applies those fields to the result. If no category was matched, it opens TransactionForm to
 * finish the entry; otherwise it saves at once and returns to QuickStartForm. Orientation changes
 * move the button row to the top or bottom of the form.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VoiceMatchForm extends LinearLayout {

	Calendar calendar;
	JabpLite parent;
	DatePicker datePicker; 
	Spinner accountSpinner;
	EditText voiceMatchEditText;
	Button cancelButton, okButton;
	List<String> accountList;
	String selectedAccount;
	
	/**
	 * Defaults until the user touches the radio groups; the listeners below overwrite them.
	 */
	boolean isReconciled 			= false;
	boolean isDebit 				= true;
	
	LinearLayout formLayout;
	LinearLayout buttonLayout;
	View divider;

	public VoiceMatchForm(Context context) {
		super(context);
		
		// The context must be a JabpLite, or this cast throws ClassCastException.
		parent = (JabpLite) context;
		
		inflate(context, R.layout.voicematchformlayout, this);

        formLayout   	= findViewById(R.id.voiceMatchFormLayout);
        buttonLayout   	= findViewById(R.id.voiceMatchFormButtonLayout);
		divider  		= findViewById(R.id.divider);

		// The first orientation is handled here, because onConfigurationChanged only reports later
		// changes.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();

		}

		parent.lastUsedScreen = 38;
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// header
		((TextView)findViewById(R.id.showHeaderText)).setText("Voice Match");
		
		// account list
		accountSpinner = findViewById(R.id.accountSpinner);
		accountList = new ArrayList<String>();
		
		AccountStore as;
		
		// With no parent.av, this form opens its own store and must close it once the names are
		// copied. Otherwise it borrows av's store and leaves it open.
		if(parent.av == null) {
			as = new AccountStore(parent, true);
		}
		else {
			as = parent.av.as;
		}
		
		int numAccounts = as.getNumAccounts();
		for (int i=0;i<numAccounts;i++) {
			Account a = as.getAccountFromIndex(i);
			accountList.add(a.name);
		}
		if(parent.av == null)
			as.closeAccountStore();
		
		ArrayAdapter<String> accountSpinnerAdapter =  new ArrayAdapter<String>(
				context, R.layout.simple_dropdown_item_1line_18sp, accountList);
		
		accountSpinner.setAdapter(accountSpinnerAdapter);
		
		// set default account to last used
		for(int i=0;i<numAccounts;i++) {
			// Every name is compared, so with duplicate names the last match wins. With no match,
			// the spinner keeps its first entry.
			if(accountList.get(i).equals(parent.lastAccount)) {
				accountSpinner.setSelection(i);
			}
		}
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				// Only this listener sets selectedAccount, which OK later copies into
				// parent.lastAccount.
				selectedAccount = (String) adapterView.getItemAtPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
			
		});
		
		// voice input
		voiceMatchEditText = (EditText) findViewById(R.id.voiceMatchEditText);
		voiceMatchEditText.setText("");
		voiceMatchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) parent.getSystemService(JabpLite.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard up for the voice text field that has just taken focus.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		// amount
		RadioGroup amountRg = (RadioGroup)findViewById(R.id.amountRadioGroup);
		
		amountRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id leaves isDebit unchanged.
				if(checkedId == R.id.debit)
					isDebit = true;
				if(checkedId == R.id.credit)
					isDebit = false;				
			}
		});
		
		
		// date
		datePicker = (DatePicker)findViewById(R.id.datePicker);
		calendar = Calendar.getInstance();
		
        // The calendar keeps this time of day, because OK later changes only its year, month and
        // day.
        calendar.setTime(parent.lastUsedDate);		
		
		datePicker.updateDate(calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DAY_OF_MONTH));
		
		// reconciled
		((RadioGroup)findViewById(R.id.reconciledRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.noButton1)
					isReconciled = false;
				if(checkedId == R.id.yesButton1)
					isReconciled = true;				
			}
		});
		
		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);

				// clean up matches
				parent.showMatchedCategories = "";
				// Clears the parent's match state so the next voice entry starts fresh.
				parent.storeMatchedPosition	 = 0;
				parent.matchedString		 = "";		
				
				Toast.makeText(parent, 
						"Cancelled", Toast.LENGTH_SHORT).show();

				setVisibility(View.GONE);
				parent.setContentView(new QuickStartForm(parent));
			}

		});

		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				
				parent.lastAccount = selectedAccount;
			
				String voiceInput;
				Transaction t;
				
				voiceInput = voiceMatchEditText.getText().toString().trim();

				// The parsed Transaction supplies description, amount, reference and category; the
				// lines below override its sign, date and reconciled flag.
				t = parent.parseVoiceInput(voiceInput, false);				

				// The Debit/Credit choice sets the sign: negative for a debit, positive for a credit.
				t.amount = isDebit ? -Math.abs(t.amount) : Math.abs(t.amount);
				
				// Hour, minute and second stay as taken from lastUsedDate, so the timestamp has
				// the same time of day as that date.
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				
				t.longDate = calendar.getTime().getTime();		
				// Updates the parent's shared Date in place, so the next form opens on this date.
				parent.lastUsedDate.setTime(t.longDate);

				t.reconciled = isReconciled;
				
				// An empty category means parsing matched none. The parsed transaction goes to
				// TransactionForm, and the match state is not cleared on this path.
				if(t.category.equals("")) {
					setVisibility(View.GONE);
					parent.setContentView(new TransactionForm(parent, t, true, "New"));
				}
				else {
					// A result above zero counts as created. Only then are the summary and return
					// to QuickStartForm shown.
					int ret = parent.newTransaction(t);					
					
					// clean up matches
					parent.showMatchedCategories = "";
					parent.storeMatchedPosition	 = 0;
					parent.matchedString		 = "";		
					
					if(ret>0) {
						// The sign becomes a suffix and the amount is shown unsigned; a debit of
						// -12.5 shows as 12.5 followed by DR.
						String debitCredit = (t.amount<0)?" DR":" CR";  
						Toast.makeText(parent, 
								"Transaction created" + 
								"\nDesc: " + t.description + 
								"\nAmount: " + Utilities.numberToString(Math.abs(t.amount), false, 
									parent.isEuropeanNumberFormat, parent.isGroupingUsed) + debitCredit + 
								"\nRef: " + t.reference +
								"\nCat: " + t.category, Toast.LENGTH_LONG).show();

						setVisibility(View.GONE);
						parent.setContentView(new QuickStartForm(parent));
					}
					else {
						// On failure the form stays visible with its entries, so the user can try
						// again.
						Toast.makeText(parent, 
								"Transaction not created", Toast.LENGTH_LONG).show();						
					}
				}
			}

		});
	}
	
	public void setLandscapeMode() {
		// In desktop mode the portrait layout and action bar stay as they are.
		if(parent.useDesktopMode == true) {
			return;
		}
		
		parent.getSupportActionBar().hide();

		// Both views are detached first, so they can be re-added at indexes 0 and 1, with the
		// buttons on top and the divider beneath.
		formLayout.removeView(divider);
		formLayout.removeView(buttonLayout);

		formLayout.addView(buttonLayout, 0);
		formLayout.addView(divider, 1);
	}
	
	public void setPortraitMode() {
		
		// Brings back the action bar hidden in landscape, then appends the divider and buttons at
		// the end of the form.
		parent.setActionBar();
		
		formLayout.removeView(buttonLayout);
		formLayout.removeView(divider);

		formLayout.addView(divider);
		formLayout.addView(buttonLayout);
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		// Orientations other than landscape and portrait leave the layout unchanged.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		}
		else
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setPortraitMode();
		}
	}	
}
