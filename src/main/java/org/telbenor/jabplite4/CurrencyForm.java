/*
 * A form view that creates, edits or deletes one currency, chosen by the action type passed in,
 * and then hands the screen back to the parent's currency view. The constructor fills the fields
 * from the given Currency, showing its fixed-point rate, and wires the buttons. The action
 * button's label decides which branch runs. Each branch validates the input, changes the shared
 * Currency object in place and calls the currency view's new, edit or delete method. Layout order
 * follows orientation, both at construction and on later configuration changes.
 */
package org.telbenor.jabplite4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyForm extends LinearLayout{
   /**
    * The hosting activity; the constructor casts the context to it, so the form must be created
    * from a JabpLite.
    */
   JabpLite parent;
   
   LinearLayout formLayout,buttonLayout;
   View divider;
   
   /**
    * The currency being worked on; the action handlers change its fields directly before passing
    * it on.
    */
   Currency ccy;
   
   EditText codeEntry,descriptionEntry,thisCurrencyEntry,homeCurrencyEntry;
   ImageButton calculatorImageButtonThisCurrency;
   ImageButton calculatorImageButtonHomeCurrency;
   Button cancelButton,actionButton;
   
   public CurrencyForm(final Context context,Currency ccy,String actionType){
		super(context);
		
		parent = (JabpLite)context;
		
		inflate(context,R.layout.currencyformlayout,this);
		
		
		formLayout=(LinearLayout)findViewById(R.id.currencyFormLayout);
		buttonLayout=(LinearLayout)findViewById(R.id.currencyFormButtonLayout);
		divider=findViewById(R.id.divider);
		
		// Only the starting orientation is checked here; later rotations go through
		// onConfigurationChanged.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		}
		
		parent.lastUsedScreen = 13;
		
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		((TextView)findViewById(R.id.showHeaderText)).setText(actionType + " currency");
		
		// decimal format
		final NumberFormat f = NumberFormat.getInstance(Locale.US);
		f.setGroupingUsed(false);
		f.setMaximumFractionDigits(5);
		f.setMinimumFractionDigits(5);
		
		this.ccy=ccy;
		codeEntry=(EditText)findViewById(R.id.currencyName);
		codeEntry.setText(this.ccy.code);
		codeEntry.setSingleLine(parent.isUsingSingleLine);
		descriptionEntry=(EditText)findViewById(R.id.currencyDescription);
		descriptionEntry.setText(this.ccy.description);
		descriptionEntry.setSingleLine(parent.isUsingSingleLine);
		thisCurrencyEntry=(EditText)findViewById(R.id.thisCurrencyAmount);
		// The rate is an int scaled by 100000; with the home amount starting at 1.00, the two
		// fields state the rate directly.
		thisCurrencyEntry.setText(f.format(this.ccy.rate/100000.0));
		homeCurrencyEntry=(EditText)findViewById(R.id.homeCurrencyAmount);
		homeCurrencyEntry.setText("1.00");

		calculatorImageButtonThisCurrency = 
				(ImageButton)findViewById(R.id.calculatorImageButtonThisCurrency);
		calculatorImageButtonThisCurrency.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				parent.isUsingActivityForResult = true;
				Intent myIntent = new Intent("android.intent.action.MAIN");
				myIntent.putExtra("isEuropeanNumberFormat", parent.isEuropeanNumberFormat);
				myIntent.setComponent(new ComponentName("org.telbenor.jabplite4", "org.telbenor.jabplite4.CalculatorUtility"));
				// Request code 93 marks this-currency amount, unlike 92 from the home-amount
				// button, so the returned result can be told apart.
				parent.startActivityForResult(myIntent, 93);
			}
		});

		calculatorImageButtonHomeCurrency = 
				(ImageButton)findViewById(R.id.calculatorImageButtonHomeCurrency);
		calculatorImageButtonHomeCurrency.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				parent.isUsingActivityForResult = true;
				Intent myIntent = new Intent("android.intent.action.MAIN");
				myIntent.putExtra("isEuropeanNumberFormat", parent.isEuropeanNumberFormat);
				myIntent.setComponent(new ComponentName("org.telbenor.jabplite4", "org.telbenor.jabplite4.CalculatorUtility"));
				parent.startActivityForResult(myIntent, 92);
			}
		});

		// Cancel leaves ccy untouched and only hides the keyboard, this form and its view before
		// restoring the currency list.
		cancelButton=(Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				Toast.makeText(parent,"Cancelled",Toast.LENGTH_SHORT).show();
				setVisibility(GONE);
				parent.setContentView(parent.ccyv);
			}
		});
		
		actionButton=(Button)findViewById(R.id.actionButton);
		// The label set here is what onClick tests, so any other actionType leaves the default
		// text and no branch runs.
		if (actionType.equals("New"))actionButton.setText("Create");
		if (actionType.equals("Edit"))actionButton.setText("Update");
		if (actionType.equals("Delete"))actionButton.setText("Delete");
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);

				// create currency
				if (actionButton.getText().equals("Create")){
					String name = codeEntry.getText().toString().trim();
					if (name.equals("")) {
						Toast.makeText(parent,"Blank currency code",Toast.LENGTH_LONG).show();     		  
						return; 
					}
					// The code must be set first because lookUpIndex matches ccy.code against the
					// sorted name index and returns -1 when absent.
					CurrencyForm.this.ccy.code=name;
					if (parent.ccyv.ccys.lookUpIndex(CurrencyForm.this.ccy)>=0){
						Toast.makeText(parent,name+ " already exists",Toast.LENGTH_LONG).show();
						return;
					}
					CurrencyForm.this.ccy.description=descriptionEntry.getText().toString().trim();
					// The previous rate is kept in oldRate before the new one overwrites rate.
					CurrencyForm.this.ccy.oldRate=CurrencyForm.this.ccy.rate;
					// Validating first means the parses below cannot throw and the division never
					// sees a zero home amount.
					if (!amountsValid()) return;
					double foreign=Double.parseDouble(thisCurrencyEntry.getText().toString());
					double home=Double.parseDouble(homeCurrencyEntry.getText().toString());
					// Worked example: foreign 150 against home 100 stores (int)(150*100000/100) =
					// 150000. The cast truncates toward zero.
					CurrencyForm.this.ccy.rate=(int)(foreign*100000.0/home);
					parent.ccyv.newCurrency(CurrencyForm.this.ccy);
					Toast.makeText(parent,CurrencyForm.this.ccy.code+ " created",Toast.LENGTH_SHORT).show();
					setVisibility(GONE);
					parent.setContentView(parent.ccyv);
				}
				// edit currency
				if (actionButton.getText().equals("Update")){
					// Computed from the code before any rename, so renaming the home currency is
					// still recognised.
					boolean isHomeCurrency = CurrencyForm.this.ccy.code.equals(parent.homeCurrency);
					String oldName = CurrencyForm.this.ccy.code;
					String newName = codeEntry.getText().toString().trim();
					if (newName.equals("")) {
						Toast.makeText(parent,"Blank currency code",Toast.LENGTH_LONG).show();     		  
						return; 
					}
					// Checked before ccy.code is changed, so a bad amount leaves the currency as
					// it was.
					if (!amountsValid()) return;
					CurrencyForm.this.ccy.code=newName;
					// The id is saved and written back before editCurrency so the update goes to
					// the same record.
					int saveId=CurrencyForm.this.ccy.id;  
					// Only a changed name is checked, since an unchanged name would always find
					// its own index entry.
					if (oldName.equals(newName)==false
							&& parent.ccyv.ccys.lookUpIndex(CurrencyForm.this.ccy)>=0){
						Toast.makeText(parent,newName+ " already exists",Toast.LENGTH_LONG).show();
						CurrencyForm.this.ccy.code=oldName;//put back 
						return;
					}
					CurrencyForm.this.ccy.id=saveId;  
					CurrencyForm.this.ccy.description=descriptionEntry.getText().toString().trim();
					CurrencyForm.this.ccy.oldRate=CurrencyForm.this.ccy.rate;
					double foreign=Double.parseDouble(thisCurrencyEntry.getText().toString());
					double home=Double.parseDouble(homeCurrencyEntry.getText().toString());
					CurrencyForm.this.ccy.rate=(int)(foreign*100000.0/home);
					// Because of truncation, 1.000001 against 1 gives (int)100000.1 = 100000 and
					// passes, while 0.99999 against 1 gives 99999 and is refused.
					if (isHomeCurrency && CurrencyForm.this.ccy.rate!=100000) {
						Toast.makeText(parent,"Home currency rate must be 1.00000",Toast.LENGTH_LONG).show();
						return;
					}
					parent.ccyv.editCurrency(CurrencyForm.this.ccy);
					// Keeps parent.homeCurrency equal to the renamed code so the home checks on
					// later edits and deletes still match.
					if (isHomeCurrency){
						parent.homeCurrency = CurrencyForm.this.ccy.code;
					}
					Toast.makeText(parent,CurrencyForm.this.ccy.code+ " updated",Toast.LENGTH_SHORT).show();
					setVisibility(GONE);
					parent.setContentView(parent.ccyv);
				}
				// delete currency	
				if (actionButton.getText().equals("Delete")){
					if (CurrencyForm.this.ccy.code.equals(parent.homeCurrency)) {
				   		Toast.makeText(parent,"Cannot delete home currency",Toast.LENGTH_LONG).show();
				  		return;
				   	}

					// check that there are no accounts using this currency
					AccountStore as = parent.av.as;
					// Rewinds the account store so the scan covers every account; it stops at the
					// first account using this code.
					as.setToStart();
					Account account;
					while ((account=as.readNextAccount())!=null){
						if (account.currency.equals(CurrencyForm.this.ccy.code)) {
							Toast.makeText(parent,"Cannot delete, there are accounts",Toast.LENGTH_LONG).show();     		  
							return; 
						}
					}

					// check that there are no investments using this currency
					InvestmentStore is = 
							(parent.iv==null?new InvestmentStore(parent,true):parent.iv.is); 
					is.setToStart();
					Investment investment;
					while ((investment=is.readNextInvestment())!=null){
						if (investment.currency.equals(CurrencyForm.this.ccy.code)) {
							Toast.makeText(parent,"Cannot delete, there are investments",Toast.LENGTH_LONG).show();     		  
							if (parent.iv==null) is.closeInvestmentStore();
							return; 
						}
					}
					if (parent.iv==null) is.closeInvestmentStore();
					
					parent.ccyv.deleteCurrency(CurrencyForm.this.ccy);
					Toast.makeText(parent,CurrencyForm.this.ccy.code+ " deleted",Toast.LENGTH_SHORT).show();
					setVisibility(GONE);
					parent.setContentView(parent.ccyv);
				}
			}
		});
	}

	/**
	 * Whether both amounts read as numbers in the form's own format, the home amount not zero;
	 * if not, says so.
	 */
	boolean amountsValid(){
		try {
			Double.parseDouble(thisCurrencyEntry.getText().toString());
			// Only unparseable text or a zero home amount fails; -0 also counts as zero, since
			// -0.0 != 0 is false.
			if (Double.parseDouble(homeCurrencyEntry.getText().toString())!=0) return true;
			Toast.makeText(parent,"Home amount cannot be zero",Toast.LENGTH_LONG).show();
		} catch (NumberFormatException e) {
			Toast.makeText(parent,"Invalid amount",Toast.LENGTH_LONG).show();
		}
		return false;
	}
   
   /**
    * Puts the buttons and divider at the top (indexes 0 and 1) and hides the action bar, but does
    * nothing in desktop mode.
    */
   public void setLandscapeMode(){
		if (parent.useDesktopMode) return;
		parent.getSupportActionBar().hide();
		// Each view is removed before being added again, because Android refuses to add a view
		// that already has a parent.
		formLayout.removeView(divider);
		formLayout.removeView(buttonLayout);
		formLayout.addView(buttonLayout,0);
		formLayout.addView(divider,1);
   }
   
   /**
    * Restores the action bar and appends the divider and then the buttons at the end, without
    * checking desktop mode.
    */
   public void setPortraitMode(){
		parent.setActionBar();
		formLayout.removeView(buttonLayout);
		formLayout.removeView(divider);
		formLayout.addView(divider);
		formLayout.addView(buttonLayout);
   }
   
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape or portrait leave the layout as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
	    }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setPortraitMode();
        }
	}
}
