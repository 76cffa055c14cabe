package org.telbenor.jabplite4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Form for creating, editing or deleting a category; the mode ("New", "Edit" or
 * "Delete") decides the action button label, which the click handler tests.
 */
public class CategoryForm extends LinearLayout{
	JabpLite parent;
	Category c;
	EditText nameEntry;
	EditText descriptionEntry;
	EditText openBalanceEntry;
	ImageButton calculatorImageButton;
	Button cancelButton;
	Button actionButton;
	boolean isDebit=true;
	boolean fromTransactionForm=false;
	boolean warningMessageDisplayed=false;

	LinearLayout formLayout;
	LinearLayout buttonLayout;

	View divider;
	
	public CategoryForm(Context context, Category c, boolean fromTransactionForm, String mode){   
		super(context);

		// Put reference to JabpLite so we can call back
		parent=(JabpLite)context;

		// Create layout from template
		inflate(context, R.layout.categoryformlayout,this);

		formLayout=(LinearLayout)findViewById(R.id.categoryFormLayout);
		buttonLayout=(LinearLayout)findViewById(R.id.categoryFormButtonLayout);
		divider=findViewById(R.id.divider);

		Configuration config=getResources().getConfiguration();
		if(config.orientation==Configuration.ORIENTATION_LANDSCAPE){
			setLandscapeMode();
		}

		parent.lastUsedScreen=12;
		// Resize mode keeps the fields and buttons above the soft keyboard instead of letting it
		// cover them.
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		TextView tv;
		tv=(TextView)findViewById(R.id.showHeaderText);
		tv.setText(mode+" category");
		
		this.c=c;
		this.fromTransactionForm=fromTransactionForm;

		// The cancel and action handlers return to parent.cv, so it must exist before either can
		// be clicked.
		if(parent.cv==null)parent.cv=new CategoryView(parent);

		// Set up name (editable)
		nameEntry=(EditText)findViewById(R.id.categoryName);
		nameEntry.setText(c.name);

		nameEntry.setSingleLine(parent.isUsingSingleLine);
		
		// Set up description (editable)
		descriptionEntry=(EditText)findViewById(R.id.categoryDescription);
		descriptionEntry.setText(c.description);
		descriptionEntry.setSingleLine(parent.isUsingSingleLine);

		// Set up open balance (numeric)
		openBalanceEntry=(EditText)findViewById(R.id.openBalance);

		// The phone keypad setting overrides the other options; with numericEntry on, the field
		// keeps its layout input type.
		if(parent.usePhoneKeypadForNumbers){
			openBalanceEntry.setInputType(InputType.TYPE_CLASS_PHONE);
		}else{
			if((parent.numericEntry==false)&&(parent.allowInputExpressions==false))
				openBalanceEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if((parent.numericEntry==false)&&(parent.allowInputExpressions==true))
				openBalanceEntry.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		
		// Only show a non-zero opening balance, sign is handled by debit/credit
		if(c.open!=0)openBalanceEntry.setText(Utilities.numberToString(Math.abs(c.open),parent.numericEntry,parent.isEuropeanNumberFormat, false));

		// Determine whether debit or credit
		RadioGroup rg=(RadioGroup)findViewById(R.id.radioGroup1);
		// A zero balance checks neither button and leaves isDebit true, so a typed amount is saved
		// as a debit unless credit is chosen.
		if(c.open<0){rg.check(R.id.debit);isDebit=true;}
		if(c.open>0){rg.check(R.id.credit);isDebit=false;}

		// Handle changes to debit/credit
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup g, int id){
				if(id==R.id.debit)isDebit=true;
				if(id==R.id.credit)isDebit=false;
			}
		});

		// Setup listener for calculator button.
		calculatorImageButton=(ImageButton)findViewById(R.id.calculatorImageButton);
		calculatorImageButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Start calculator app
				parent.isUsingActivityForResult=true;
				Intent intent=new Intent(Intent.ACTION_MAIN);

				// Code to pass flag to calculator app
				intent.putExtra("isEuropeanNumberFormat", parent.isEuropeanNumberFormat);

				intent.setComponent(new ComponentName("org.telbenor.jabplite4","org.telbenor.jabplite4.CalculatorUtility"));
				// The result comes back to the activity under request code 94;
				// isUsingActivityForResult is set so the activity can tell the pause is for this
				// call.
				parent.startActivityForResult(intent,94);
			}
		});

		// Setup listener for cancel button
		cancelButton=(Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				InputMethodManager imm=(InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(CategoryForm.this.getWindowToken(), 0);
				Toast.makeText(parent,"Cancelled",Toast.LENGTH_SHORT).show();

				setVisibility(View.GONE);
				parent.setContentView(parent.cv);
			}
		});

		// Setup listener for action button and save/update if appropriate
		actionButton=(Button)findViewById(R.id.actionButton);
		// The handler compares the button text with these exact labels, so changing a label here
		// changes which branch runs.
		if(mode.equals("New"))actionButton.setText("Create");
		if(mode.equals("Edit"))actionButton.setText("Update");
		if(mode.equals("Delete"))actionButton.setText("Delete");
		actionButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				InputMethodManager imm=(InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(CategoryForm.this.getWindowToken(), 0);

				// If this is create do some data validation
				if(actionButton.getText().equals("Create")){
					// Check for blank name
					String name=nameEntry.getText().toString().trim();
					if(name.equals("")){
						Toast.makeText(parent,"Blank name",Toast.LENGTH_LONG).show();
						return;
					}
					
					// Check for existing name
					c.name=name;
					if(parent.cv.cs.lookUpIndex(c)>=0){
						Toast.makeText(parent,name+" already exists",Toast.LENGTH_LONG).show();
						return;
					}
					
					// If we've got this far we're OK
					// Do rest of setup
					c.description=descriptionEntry.getText().toString().trim();

					if(parent.numericEntry){
						// Expressions are only evaluated when numericEntry is off; with it on, the
						// text is parsed as a plain number.
						c.open=Utilities.stringToNumber(openBalanceEntry.getText().toString(),0, true, parent.isEuropeanNumberFormat);
					}else{
						c.open=Utilities.expressionToNumber(openBalanceEntry.getText().toString(),parent.isEuropeanNumberFormat);
					}
					// Debits are stored negative, for example 12.50 entered as a debit is stored
					// as -1250 if amounts are kept in hundredths.
					if(isDebit)c.open=-c.open;
					// A new category has no transactions yet, so its current balance starts equal
					// to its opening balance.
					c.current=c.open;

					// Create category.
					parent.cv.newCategory(c);
					Toast.makeText(parent,c.name+" created",Toast.LENGTH_SHORT).show();

					setVisibility(View.GONE);

					// Return either to TransactionForm or CategoryView
					if(fromTransactionForm){
						// Create temporary transaction, copy existing transaction, update details and replace transaction form
						Transaction t=new Transaction();
						// The transaction being edited is copied with the new category filled in,
						// and the form is rebuilt from that copy.
						t.clone(parent.trf.t);
						t.category=c.name;
						parent.setContentView(new TransactionForm(parent,t,false,"New"));
					}else{
						// Return to category view
						parent.setContentView(parent.cv);
					}
				}

				// If this is update do some data validation
				if(actionButton.getText().equals("Update")){
					// Check for blank name
					String oldName=c.name;
					String newName=nameEntry.getText().toString().trim();
					if(newName.equals("")){
						Toast.makeText(parent,"Blank name",Toast.LENGTH_LONG).show();
						return;
					}
					
					// Check for existing name if name is being changed
					c.name=newName;
					// lookUpId resets c.id to 0 on a miss, so the id is kept here and restored
					// afterwards.
					int keepId=c.id;
					if(!oldName.equals(newName)){
						if(parent.cv.cs.lookUpIndex(c)>=0){
							Toast.makeText(parent,newName+" already exists",Toast.LENGTH_LONG).show();
							// The old name is put back so the category is left unchanged when the
							// update is rejected.
							c.name=oldName;
							return;
						}
					}

					// If we've got this far we're OK
					// Do rest of setup

					// Pick up id
					c.id=keepId;

					// Update details
					c.description=descriptionEntry.getText().toString().trim();
					int oldOpen=c.open;

					if(parent.numericEntry){
						c.open=Utilities.stringToNumber(openBalanceEntry.getText().toString(),0, true, parent.isEuropeanNumberFormat);
					}else{
						c.open=Utilities.expressionToNumber(openBalanceEntry.getText().toString(),parent.isEuropeanNumberFormat);
					}

					if(isDebit)c.open=-c.open;

					// Only the change in opening balance is applied, so movements already in
					// current are kept. Example: open -100 to -300 with current -500 gives -700.
					c.current=c.current+(c.open-oldOpen);

					// Update category in database
					parent.cv.editCategory(c);
					Toast.makeText(parent,c.name+" updated",Toast.LENGTH_SHORT).show();

					setVisibility(View.GONE);
				}

				// If this is delete
				if(actionButton.getText().equals("Delete")){ // if is delete, check that category isnt "None", else ignore and show error
					// "None" is the category that deleted references fall back to, so it cannot be
					// deleted.
					if(c.name.equals("None")){
						Toast.makeText(parent,"Cannot delete category None",Toast.LENGTH_LONG).show();
						parent.setContentView(parent.cv);
					}else{
						// Two stage process so clicking once won't delete
						if(warningMessageDisplayed){
							// Delete confirmed
							parent.cv.deleteCategory(c);
							Toast.makeText(parent,c.name+" deleted",Toast.LENGTH_SHORT).show();
							setVisibility(View.GONE);
						}else{
							// Display the warning message
							Toast.makeText(parent,"References to "+c.name+"\nwill be replaced by 'None'\nClick Delete to proceed",Toast.LENGTH_LONG).show();
							warningMessageDisplayed=true;
						}
					}
				}
			}  
		});
	}

	public void setLandscapeMode(){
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
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			setLandscapeMode();
		}else{
			if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
				setPortraitMode();
			}
		}
	}

}
