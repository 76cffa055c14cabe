/*
 * Builds the screen that divides the amount of a transaction or a regular entry among the
 * categories already held in its split store. Each split gets one row: a label, an amount field
 * and a Debit/Credit choice. Whenever the remaining amount is refreshed, getSplitTotal parses
 * every field back into the split amounts, so the store holds whatever was last parsed. On OK the
 * signed splits must add up to the amount. Zero splits are then dropped, a single survivor becomes
 * a plain category, and foreign-currency transaction splits are converted to home currency. The
 * entry is then saved through the parent's views and the previous screen is shown again.
 * Orientation changes move the button bar and divider.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SplitForm extends LinearLayout {

	/**
	 * Hosting activity; the constructor casts the context to it, so the form can only be built
	 * inside that activity.
	 */
	JabpLite parent;
	String action;		//New or Edit
	boolean fromQuickStartForm;
	int type;			//0 = transaction, 1 = regular
	LinearLayout formLayout;
	LinearLayout linearLayout;
	LinearLayout buttonLayout;
	View divider;
	Transaction t;
	String typeString;
	/**
	 * Signed total the splits must reach, negative meaning debit; replaced by ccyAmount when a
	 * non-home currency is selected.
	 */
	int amount;
	SplitStore ss;
	Regular r;
	/**
	 * Supplies the rate used on OK to convert transaction splits to home currency; stays a fresh
	 * Currency when the home currency is selected.
	 */
	Currency ccy;
	/**
	 * One field per split, in the same order as ss, so field j edits ss.getSplit(j).
	 */
	final EditText[] splitAmountEditText;
	/**
	 * Debit/Credit choice per row; getSplitTotal negates the parsed value of each row marked true.
	 */
	final boolean[] isDebit;
	Button cancelButton;
	Button okButton;
	
	/**
	 * o must be a Transaction when typeIndex is 0 and a Regular when it is 1; actionIn selects the
	 * New or Edit save path on OK.
	 */
	public SplitForm(Context context, Object o, int typeIndex, String selectedCurrency, int ccyAmount, boolean quickStart, String actionIn) {
		super(context);
		
		parent = (JabpLite) context;
		action = actionIn;
		fromQuickStartForm = quickStart;
		type = typeIndex;		//0 = transaction 1 = regular
		
		// Inflating must come first, because every findViewById below looks in this layout.
		View.inflate(context, R.layout.splitformlayout, this);
		
		if (fromQuickStartForm){
			parent.getSupportActionBar().hide();
		}
		
		formLayout = (LinearLayout) findViewById(R.id.splitFormLayout);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		buttonLayout = (LinearLayout) findViewById(R.id.splitFormButtonLayout);
		divider = findViewById(R.id.divider);
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		}
		
		parent.lastUsedScreen = 34;
		// Resize mode makes the soft keyboard shrink the form instead of covering the lower rows.
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		TextView showHeaderText = (TextView) findViewById(R.id.showHeaderText);
		showHeaderText.setText("Split form");
			
		if (type == 0){
			t = (Transaction) o;
			typeString = "Transaction";
			amount = t.amount;
			ss = t.ss;
			// One split or fewer is not a split, so the form hides itself and returns to the list
			// view. Construction still carries on below, with no rows when there is no split store.
			if ((!t.splitFlag) || ss.size() <= 1){
				Toast.makeText(parent, "Not set up as a Split", Toast.LENGTH_LONG).show();
				this.setVisibility(GONE);
				parent.setContentView(parent.tv);
			}
		}
		if (type == 1){
			r = (Regular) o;
			typeString = "Regular";
			amount = r.amount;
			ss = r.ss;
			if ((!r.splitFlag) || ss.size() <= 1){
				Toast.makeText(parent, "Not set up as a Split", Toast.LENGTH_LONG).show();
				this.setVisibility(GONE);
				parent.setContentView(parent.tv);
			}
		}
		// A null store becomes empty, so the arrays below have length zero, no rows are built and
		// OK reports "No splits entered".
		if (ss == null) ss = new SplitStore();
		
		ccy = new Currency();
		// For a foreign currency, the rate comes from the parent's open currency store if there is
		// one; otherwise a store is opened only for this lookup.
		if (!selectedCurrency.equals(parent.homeCurrency)){
			CurrencyStore ccys;
			if (parent.ccyv == null){
				ccys = new CurrencyStore(parent, true);
			}
			else {
				ccys = parent.ccyv.ccys;
			}
			ccy = ccys.getCurrencyFromName(selectedCurrency);
			// Closes only a store opened here, leaving the parent's shared store open.
			if (parent.ccyv == null) ccys.closeCurrencyStore();
			amount = ccyAmount;
		}
		
		final TextView remainAmountText = (TextView) findViewById(R.id.remainAmountText);
		
		TextView[] splitLabelText = new TextView[ss.size()];
		splitAmountEditText = new EditText[ss.size()];
		RadioGroup[] debitCreditGroup = new RadioGroup[ss.size()];
		View[] viewSplit = new View[ss.size()];
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 5);
		
		isDebit = new boolean[ss.size()];
		
		for (int j=0;j<splitAmountEditText.length;j++){
			
			splitLabelText[j] = new TextView(parent);
			splitAmountEditText[j] = new EditText(parent);
			debitCreditGroup[j] = new RadioGroup(parent);
			viewSplit[j] = new View(parent);
			
			debitCreditGroup[j].setOrientation(RadioGroup.HORIZONTAL);
			debitCreditGroup[j].setPadding(0, 0, 0, 50);
			
			RadioButton debit = new RadioButton(parent);
			debit.setText("Debit");
			//use an id to associate split amount and split DR/CR
			debit.setId(1000000+j*2);
			RadioButton credit = new RadioButton(parent);
			credit.setText("Credit");
			// Row 2, for example, gets 1000004 for Debit and 1000005 for Credit, so ids from
			// different rows never collide.
			credit.setId(1000000+j*2+1);
			debitCreditGroup[j].addView(debit);
			debitCreditGroup[j].addView(credit);
			
			LinearLayout.LayoutParams paramsEdit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			splitLabelText[j].setLayoutParams(paramsEdit);
			splitLabelText[j].setTextSize(20);
			splitLabelText[j].setPadding(0, 50, 0, 0);
			
			splitAmountEditText[j].setSingleLine(true);
			splitAmountEditText[j].setLayoutParams(paramsEdit);
			splitAmountEditText[j].setInputType(InputType.TYPE_CLASS_NUMBER);
			splitAmountEditText[j].setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			
			// Final copy of j so the listeners below capture this row's index rather than the loop
			// variable.
			final int i = j;
			
			Split s = ss.getSplit(i);
			splitLabelText[i].setText("Enter amount for category " + s.category);
			
			// The phone keypad preference wins. Otherwise plain decimal input is used, or a phone
			// pad when expressions are allowed so operators can be typed; with numericEntry the
			// number type set above stays.
			if (parent.usePhoneKeypadForNumbers) splitAmountEditText[i].setInputType(InputType.TYPE_CLASS_PHONE);
			else {
				if (!parent.numericEntry && !parent.allowInputExpressions) splitAmountEditText[i].setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL);
				if (!parent.numericEntry && parent.allowInputExpressions) splitAmountEditText[i].setInputType(InputType.TYPE_CLASS_PHONE);
			}
			
			// Only the magnitude is shown; the sign is carried by the radio buttons.
			if (s.amount != 0) splitAmountEditText[i].setText(Utilities.numberToString(Math.abs(s.amount), parent.numericEntry, 
					parent.isEuropeanNumberFormat, false));
			
			// An empty split defaults to the same side as the total, e.g. an amount of -500 checks
			// Debit.
			if (s.amount == 0){
				if (amount < 0){
					debit.setChecked(true);
					credit.setChecked(false);
					isDebit[i] = true;
				}
				else {
					debit.setChecked(false);
					credit.setChecked(true);
					isDebit[i] = false;
				}
			}
			if (s.amount < 0){
				debit.setChecked(true);
				credit.setChecked(false);
				isDebit[i] = true;
			}
			if (s.amount > 0){
				debit.setChecked(false);
				credit.setChecked(true);
				isDebit[i] = false;
			}
			
			debitCreditGroup[i].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
	
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId){
					if (checkedId == (1000000+i*2)) isDebit[i] = true;
					if (checkedId == (1000000+i*2+1)) isDebit[i] = false;
					remainAmountText.setText(getRemainAmountString());
				}
			});
			
			splitAmountEditText[i].setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View arg0, boolean hasFocus){
					if (hasFocus){
						// Refreshing also re-parses every field into ss, so the zero count below
						// reflects the current text.
						remainAmountText.setText(getRemainAmountString());
						//a single empty split is filled with the remaining amount
						if (numberOfZeroSplits() == 1){
							// E.g. amount -1000 with the other splits totalling -700 gives -300,
							// shown as 300 with Debit checked; a zero remainder leaves the buttons
							// as they are.
							int remainAmount = amount - getSplitTotal();
							splitAmountEditText[i].setText(Utilities.numberToString(Math.abs(remainAmount), parent.numericEntry, 
									parent.isEuropeanNumberFormat, false));
							if (remainAmount < 0){
								debit.setChecked(true);
								credit.setChecked(false);
								isDebit[i] = true;
							}
							if (remainAmount > 0){
								debit.setChecked(false);
								credit.setChecked(true);
								isDebit[i] = false;
							}
						}
					}
				}
				
			});
			
			viewSplit[i].setLayoutParams(params);
			viewSplit[i].setBackgroundColor(Color.parseColor("#2B497B"));	//Appearance: blue
			
			linearLayout.addView(splitLabelText[i]);
			linearLayout.addView(splitAmountEditText[i]);
			linearLayout.addView(debitCreditGroup[i]);
			linearLayout.addView(viewSplit[i]);
			
		}
		
		// Initial display, which also loads the field values into ss.
		remainAmountText.setText(getRemainAmountString());
		
		cancelButton = (Button) findViewById(R.id.cancelButton);
        // Hides the keyboard, clears the parent's category matching state and returns to the
        // transaction form for type 0, else to the list view.
        cancelButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v){
                InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                parent.showMatchedCategories = "";
                parent.storeMatchedPosition = 0;
                parent.matchedString = "";
                setVisibility(GONE);
                if (type == 0){
                   	parent.setContentView(parent.trf);
                   	parent.trf.setVisibility(VISIBLE);
                }
                else {
                   	parent.setContentView(parent.tv);
                   	parent.tv.setVisibility(VISIBLE);
                }
            }

        });
		
		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
            	if (okButton.getText().equals("OK")){
				
					InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					
					parent.showMatchedCategories = "";
					parent.storeMatchedPosition = 0;
					parent.matchedString = "";
					
					// Checked before totalling, which reaches this point only when the store is
					// empty.
					if (ss.size() == 0){
						Toast.makeText(parent, "No splits entered", Toast.LENGTH_LONG).show();
						return;
					}
					int splitTotal = getSplitTotal();
					// Amounts are reported as raw integers, e.g. splits of -700 against -1000 show
					// "Splits = 700 DR" and "Transaction = 1000 DR".
					if (splitTotal != amount){
						String splitTotalText = "" + Math.abs(splitTotal);
						if (splitTotal < 0) splitTotalText = splitTotalText + " DR";
						else splitTotalText = splitTotalText + " CR";
						String amountText = "" + Math.abs(amount);
						if (amount < 0) amountText = amountText + " DR";
						else amountText = amountText + " CR";
						Toast.makeText(parent, "Splits do not add to " + typeString + 
								"\n" + "Splits = " + splitTotalText + "\n" + typeString + " = " + amountText, Toast.LENGTH_LONG).show();
						return;
					}
					
					//remove 0 splits
					int nS = ss.size();
					SplitStore nonZeroSplits = new SplitStore();
					for (int i=0;i<nS;i++){
						Split s = ss.getSplit(i);
						if (s.amount == 0) continue;
						nonZeroSplits.addSplit(s);
					}
					
					ss = nonZeroSplits;
					
					// A single nonzero split is folded back into an ordinary entry: category set,
					// split flag cleared, store dropped.
					if (ss.size()==1){
						//set it so that just single category
						Split s = ss.getSplit(0);
						if (type == 0){
							t.category = s.category;
							t.splitFlag = false;
							t.ss = null;
						}
						else {
							r.category = s.category;
							r.splitFlag = false;
							r.ss = null;
						}
					}
					else {
						//set splits and we need to manage currency
						if (type == 0){
							// All splits except the last are converted; the last is the home
							// amount minus their sum, so rounding cannot break the total, e.g.
							// -1000 with -333 and -333 converted leaves -334. Regulars keep the
							// entered amounts.
							if (!selectedCurrency.equals(parent.homeCurrency)){
								int n = ss.size();
								int totalAmount = 0;
								for (int i=0;i<n-1;i++){
									Split s = ss.getSplit(i);
									s.amount = Utilities.foreignToHome(s.amount, ccy.rate);
									totalAmount += s.amount;
									ss.setSplit(s, i);
								}
								//get last split by subtraction
								Split s = ss.getSplit(n-1);
								s.amount = t.amount - totalAmount;
								ss.setSplit(s, n-1);
							}
							t.ss = ss;
						}
						else r.ss = ss;
					}
					
					//save
					if (action.equals("New")){
						setVisibility(GONE);
						if (!fromQuickStartForm){
							if (type == 0){
								parent.tv.newTransaction(t);
								Toast.makeText(parent, typeString + " created", Toast.LENGTH_LONG).show();
							}
							else {
								//save regular
								if (parent.tv.rs.lookUpId(r) < 0){
									//create in memory and on file
									r.id = parent.tv.rs.saveNewRegular(r);
									// A regular not yet known to the store is created and given
									// the returned id; in sync mode a 5 record is written, while
									// an update writes a -5 then a 5 record.
									if (parent.syncMode) parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), 5);
									Toast.makeText(parent, typeString + " created", Toast.LENGTH_LONG).show();
								}
								else {
									//edit existing
									parent.tv.rs.saveExistingRegular(r, true, false, parent.tv.rs.lookUpIndex(r));
									if (parent.syncMode) {
										parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), -5);
										parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), 5);
									}
									Toast.makeText(parent, typeString + " updated", Toast.LENGTH_SHORT).show();
								}
							}
							parent.setContentView(parent.tv);
						}
						else {
							// From quick start, the parent creates the transaction and remembers
							// it as the last created one before its quick start form returns.
							parent.newTransaction(t);
							parent.lastCreatedTransaction = t;
							parent.setContentView(parent.qsf);
						}
					}
					
					if (action.equals("Edit")){
						if (type == 0){
							parent.tv.editTransaction(t, false);
							Toast.makeText(parent, typeString + " updated", Toast.LENGTH_SHORT).show();
						}
						else {
							//save regular
							if (parent.tv.rs.lookUpId(r) < 0){
								//create in memory and on file
								r.id = parent.tv.rs.saveNewRegular(r);
								if (parent.syncMode) parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), 5);
								Toast.makeText(parent, typeString + " created", Toast.LENGTH_LONG).show();
							}
							else {
								//edit existing - use delete/create
								parent.tv.rs.deleteRegular(r);
								parent.tv.rs.deleteIndex(r);
								parent.tv.rs.saveNewRegular(r);
								if (parent.syncMode) {
									parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), -5);
									parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), 5);
								}
								
								Toast.makeText(parent, typeString + " updated", Toast.LENGTH_SHORT).show();
							}
						}
						setVisibility(GONE);
						parent.setContentView(parent.tv);
					}
				}
			}
		});
		
	}
	
	/**
	 * Parses each field with stringToNumber or expressionToNumber depending on numericEntry,
	 * negates debit rows, writes the value into its Split and returns the signed sum. E.g. 300
	 * Debit and 200 Credit give -100.
	 */
	int getSplitTotal(){
		
		int n = ss.size();
		int totalAmount = 0;
		
		for (int i=0;i<n;i++){
			Split s = ss.getSplit(i);
			if (parent.numericEntry) s.amount = Utilities.stringToNumber(splitAmountEditText[i].getText().toString(), 0, true, parent.isEuropeanNumberFormat);
			else {
				s.amount = Utilities.expressionToNumber(splitAmountEditText[i].getText().toString(),  parent.isEuropeanNumberFormat);
			}
			if (isDebit[i]) s.amount = -s.amount;
			ss.setSplit(s, i);
			totalAmount += s.amount;
		}
		return totalAmount;
		
	}
	
	/**
	 * Reads the stored amounts, not the fields, so it reflects the last getSplitTotal call.
	 */
	int numberOfZeroSplits(){
		int n = 0;
		for (int i=0;i<ss.size();i++){
			Split s = ss.getSplit(i);
			if (s.amount == 0) n++;
		}
		return n;
	}
	
	/**
	 * Re-totals the splits and shows the magnitude of the remainder with grouping, suffixed DR
	 * when negative and CR otherwise, so zero reads CR. E.g. amount 1000 with splits of 600 leaves
	 * 400 CR.
	 */
	String getRemainAmountString(){
		int remainAmount = amount - getSplitTotal();
		String str = "   Remain: " + Utilities.numberToString(Math.abs(remainAmount), false, 
				parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		if (remainAmount < 0) str += " DR";
		else str += " CR";
		return str;
	}

    /**
     * Outside desktop mode, hides the action bar and puts the button bar at index 0 and the
     * divider at index 1, above the rows. Each view is removed first because a view that still has
     * a parent cannot be added again.
     */
    public void setLandscapeMode(){
		if (parent.useDesktopMode) return;
		parent.getSupportActionBar().hide();
		formLayout.removeView(divider);
		formLayout.removeView(buttonLayout);
		formLayout.addView(buttonLayout, 0);
		formLayout.addView(divider, 1);
	}

	/**
	 * Restores the action bar unless quick start hid it, then appends the divider and then the
	 * buttons at the bottom.
	 */
	public void setPortraitMode(){
		if (!fromQuickStartForm) parent.setActionBar();
		formLayout.removeView(buttonLayout);
		formLayout.removeView(divider);
		formLayout.addView(divider);
		formLayout.addView(buttonLayout);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			setLandscapeMode();
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			setPortraitMode();
		}
	}
	
}
