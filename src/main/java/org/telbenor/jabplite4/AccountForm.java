package org.telbenor.jabplite4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Form for creating, editing or deleting an account; the mode ("New", "Edit" or
 * "Delete") decides the action button label, which the click handler tests.
 */
public class AccountForm extends LinearLayout{
	JabpLite parent;
	Account a;
	EditText nameEntry;
	EditText descriptionEntry;
	EditText openBalanceEntry;
	Spinner currencySpinner;
	Spinner typeSpinner;
	ImageButton calculatorImageButton;
	Button cancelButton;
	Button actionButton;
	boolean isDebit=true;
	boolean warningMessageDisplayed=false;

	LinearLayout formLayout;
	LinearLayout buttonLayout;

	View divider;

	public AccountForm(Context context, Account a, String mode){
		super(context);

		// Put reference to JabpLite so we can call back
		parent=(JabpLite)context;

		// Create layout from template
		inflate(context, R.layout.accountformlayout,this);

		formLayout=(LinearLayout)findViewById(R.id.accountFormLayout);
		buttonLayout=(LinearLayout)findViewById(R.id.accountFormButtonLayout);
		divider=findViewById(R.id.divider);

		Configuration config=getResources().getConfiguration();
		if(config.orientation==Configuration.ORIENTATION_LANDSCAPE){
			setLandscapeMode();
		}

		parent.lastUsedScreen=10;
		// Resize the window for the soft keyboard so the buttons move up with the form instead of
		// being covered.
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		TextView tv;
		tv=(TextView)findViewById(R.id.showHeaderText);
		tv.setText(mode+" account");

		this.a=a;

		// Set up name (editable)
		nameEntry=(EditText)findViewById(R.id.accountName);
		nameEntry.setText(a.name);
		nameEntry.setSingleLine(parent.isUsingSingleLine);

		// Set up description (editable)
		descriptionEntry=(EditText)findViewById(R.id.accountDescription);
		descriptionEntry.setText(a.description);
		descriptionEntry.setSingleLine(parent.isUsingSingleLine);

		// Set up open balance (numeric)
		openBalanceEntry=(EditText)findViewById(R.id.openBalance);
		// When numericEntry is set, neither branch applies and the layout's own input type stays.
		if(parent.usePhoneKeypadForNumbers){
			openBalanceEntry.setInputType(InputType.TYPE_CLASS_PHONE);
		}else{
			if((parent.numericEntry==false)&&(parent.allowInputExpressions==false))
				openBalanceEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if((parent.numericEntry==false)&&(parent.allowInputExpressions==true))
				openBalanceEntry.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		// Only show a non-zero opening balance, sign is handled by debit/credit
		if(a.open!=0)openBalanceEntry.setText(Utilities.numberToString(Math.abs(a.open),parent.numericEntry,parent.isEuropeanNumberFormat, false));

		RadioGroup rg=(RadioGroup)findViewById(R.id.radioGroup1);
		// A zero balance checks neither button here, and isDebit keeps its initial true.
		if(a.open<0){rg.check(R.id.debit);isDebit=true;}
		if(a.open>0){rg.check(R.id.credit);isDebit=false;}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup g, int id){
				if(id==R.id.debit)isDebit=true;
				if(id==R.id.credit)isDebit=false;
			}
		});

		// Currency codes, defaulting to the home currency for a new account
		List<String> ccyCodes=new ArrayList<>();
		CurrencyStore ccys;
		// With no currency view open, a store is opened only to read the codes and is closed again
		// at once. The view's own store is left open because the view owns it.
		if(parent.ccyv==null)ccys=new CurrencyStore(parent,true);
		else ccys=parent.ccyv.ccys;
		int numCcys=ccys.getNumCurrencies();
		for(int i=0;i<numCcys;i++)ccyCodes.add(ccys.getCurrencyFromIndex(i).code);
		if(parent.ccyv==null)ccys.closeCurrencyStore();
		String ccy=mode.equals("New")?parent.homeCurrency:a.currency;
		// An account may carry a code that is no longer in the currency list; it is kept.
		if(!ccyCodes.contains(ccy))ccyCodes.add(ccy);
		currencySpinner=(Spinner)findViewById(R.id.currencySpinner);
		currencySpinner.setAdapter(new ArrayAdapter<>(context,R.layout.simple_dropdown_item_1line_18sp,ccyCodes));
		// ccy was added above if it was missing, so indexOf never returns -1 here.
		currencySpinner.setSelection(ccyCodes.indexOf(ccy));

		// Account types; any other type an existing account has is kept as a choice
		List<String> types=new ArrayList<>();
		types.add("Bank");
		types.add("Credit Card");
		types.add("Cash");
		types.add("Asset");
		types.add("Liability");
		types.add("Inactive");
		// An empty type is not added. The spinner then keeps its first entry, "Bank", because no
		// selection is set below.
		if(!a.type.equals("")&&!types.contains(a.type))types.add(a.type);
		typeSpinner=(Spinner)findViewById(R.id.accountTypeSpinner);
		typeSpinner.setAdapter(new ArrayAdapter<>(context,R.layout.simple_dropdown_item_1line_18sp,types));
		if(types.contains(a.type))typeSpinner.setSelection(types.indexOf(a.type));

		// Setup listener for calculator button.
		calculatorImageButton=(ImageButton)findViewById(R.id.calculatorImageButton);
		calculatorImageButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				parent.isUsingActivityForResult=true;
				Intent intent=new Intent(Intent.ACTION_MAIN);
				intent.putExtra("isEuropeanNumberFormat", parent.isEuropeanNumberFormat);
				intent.setComponent(new ComponentName("org.telbenor.jabplite4","org.telbenor.jabplite4.CalculatorUtility"));
				// The result comes back to the activity under request code 97, into openBalanceEntry.
				parent.startActivityForResult(intent,97);
			}
		});

		// Setup listener for cancel button
		cancelButton=(Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				InputMethodManager imm=(InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(AccountForm.this.getWindowToken(), 0);
				Toast.makeText(parent,"Cancelled",Toast.LENGTH_SHORT).show();

				// The form is hidden before the account view replaces it, as in the action
				// branches below.
				setVisibility(View.GONE);
				parent.setContentView(parent.av);
			}
		});

		// Setup listener for action button and save/update if appropriate
		actionButton=(Button)findViewById(R.id.actionButton);
		// The click handler tells the modes apart by these labels, so they must match the strings
		// it tests.
		if(mode.equals("New"))actionButton.setText("Create");
		if(mode.equals("Edit"))actionButton.setText("Update");
		if(mode.equals("Delete"))actionButton.setText("Delete");
		actionButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				InputMethodManager imm=(InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(AccountForm.this.getWindowToken(), 0);

				// The labels are tested in turn rather than with else. Only one branch runs
				// because each returns, or leaves the label unchanged.
				if(actionButton.getText().equals("Create")){
					String name=nameEntry.getText().toString().trim();
					if(name.equals("")){
						Toast.makeText(parent,"Blank name",Toast.LENGTH_LONG).show();
						return;
					}

					if(parent.av.as.doesAccountNameExist(name)){
						Toast.makeText(parent,name+" already exists",Toast.LENGTH_LONG).show();
						return;
					}

					a.name=name;
					// setDetails sets a.open, so it must run before the balances are copied from
					// it.
					setDetails();
					// A new account has no transactions yet, so all its balances start at the
					// opening balance.
					a.current=a.open;
					a.today=a.open;
					a.reconciled=a.open;

					parent.av.newAccount(a);
					Toast.makeText(parent,a.name+" created",Toast.LENGTH_SHORT).show();

					setVisibility(View.GONE);
					parent.setContentView(parent.av);
				}

				if(actionButton.getText().equals("Update")){
					String oldName=a.name;
					String newName=nameEntry.getText().toString().trim();
					if(newName.equals("")){
						Toast.makeText(parent,"Blank name",Toast.LENGTH_LONG).show();
						return;
					}

					// Check for existing name if name is being changed
					if(!oldName.equals(newName)&&parent.av.as.doesAccountNameExist(newName)){
						Toast.makeText(parent,newName+" already exists",Toast.LENGTH_LONG).show();
						return;
					}
					a.name=newName;

					// Read before setDetails, which overwrites a.open. For example, changing open
					// from -100 to -150 with current at 500 gives 500 + (-50) = 450.
					int oldOpen=a.open;
					setDetails();
					// Only the change in opening balance is applied, so the movements already in
					// the balances are kept.
					a.current=a.current+(a.open-oldOpen);
					a.today=a.today+(a.open-oldOpen);
					a.reconciled=a.reconciled+(a.open-oldOpen);

					// editAccount shows the account view itself, or the progress form of a rename.
					setVisibility(View.GONE);
					parent.av.editAccount(a);
					Toast.makeText(parent,a.name+" updated",Toast.LENGTH_SHORT).show();
				}

				if(actionButton.getText().equals("Delete")){
					// Two stage process so clicking once won't delete
					if(warningMessageDisplayed){
						// The form is hidden before deleteAccount, which may show another view.
						setVisibility(View.GONE);
						parent.av.deleteAccount(a);
						Toast.makeText(parent,a.name+" deleted",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(parent,"Entries and standing orders of "+a.name+"\nwill be deleted\nClick Delete to proceed",Toast.LENGTH_LONG).show();
						warningMessageDisplayed=true;
					}
				}
			}
		});
	}

	/**
	 * Copies description, opening balance, currency and type from the form into a.
	 */
	void setDetails(){
		a.description=descriptionEntry.getText().toString().trim();
		if(parent.numericEntry){
			// The entry is read as a size. Its sign comes only from isDebit, so "25" under Debit
			// is stored as -25.
			a.open=Utilities.stringToNumber(openBalanceEntry.getText().toString(),0, true, parent.isEuropeanNumberFormat);
		}else{
			a.open=Utilities.expressionToNumber(openBalanceEntry.getText().toString(),parent.isEuropeanNumberFormat);
		}
		// Debits are stored negative
		if(isDebit)a.open=-a.open;
		// The spinner always holds the chosen code, because ccy was added to the list when
		// missing.
		a.currency=(String)currencySpinner.getSelectedItem();
		a.type=(String)typeSpinner.getSelectedItem();
	}

	public void setLandscapeMode(){
		// In desktop mode the action bar and the layout order stay as they are.
		if(parent.useDesktopMode)return;
		parent.getSupportActionBar().hide();
		// In landscape the buttons and divider go to the top so they stay visible above the
		// keyboard.
		formLayout.removeView(divider);
		formLayout.removeView(buttonLayout);
		formLayout.addView(buttonLayout,0);
		formLayout.addView(divider,1);
	}

	public void setPortraitMode(){
		parent.setActionBar();
		formLayout.removeView(buttonLayout);
		formLayout.removeView(divider);
		formLayout.addView(divider);
		formLayout.addView(buttonLayout);
	}

	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape and portrait leave the layout unchanged.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			setLandscapeMode();
		}else{
			if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
				setPortraitMode();
			}
		}
	}

}
