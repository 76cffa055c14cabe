package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

// Subclass of the Android LinearLayout class
public class MoveForm extends LinearLayout {

    JabpLite parent; // Parent activity class for this app
    String selectedAccount = "";
    Spinner accountSpinner;
    List<String> accountList;
    Button okButton;
    Button cancelButton;
	Transaction t;

	// Constructor: save the input parameter in a member; create the elements; initialise them
    public MoveForm(Context context, Transaction transaction) {
    	super(context);
    	parent = (JabpLite) context;
		inflate(context, R.layout.moveformlayout, this);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setLandscapeMode();
		// Records which screen is showing; 24 identifies this form to the parent activity.
		parent.lastUsedScreen = 24;
		parent.getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		this.t = transaction;

        // Create the accounts spinner
		accountSpinner = findViewById(R.id.accountSpinner);
		// Initialize the account list
		accountList = new ArrayList<String>();
		// Append all the account names to the accounts list
        AccountStore as;
        // If the account view is not open then the AccountStore is opened here
        if(parent.av == null) {
        	as = new AccountStore(parent, true);
        } else {
        	as = parent.av.as;
        }
		int numAccounts = as.getNumAccounts();
		for(int i=0;i<numAccounts;i++) {
			Account account = as.getAccountFromIndex(i);
			accountList.add(account.name);
			// The first account is the default choice; if there are no accounts, selectedAccount
			// stays "".
			if(i == 0) selectedAccount = as.getAccountFromIndex(i).name;
		}
		// The array adapter uses the account list and a simple drop down layout
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, accountList);
      	// Attach data adapter to this spinner
		accountSpinner.setAdapter(dataAdapter);
        // Closes only the store opened above; the account view's own store is left open.
        if(parent.av == null) 
        	as.closeAccountStore();
		
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
			    // Remember the name of the selected account
				selectedAccount = (String) adapterView.getItemAtPosition(position);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Another interface callback
			}
		});
		
		// Create the cancel button and assign a OnClick event handler to it
		// When user clicks the button, close the form without moving the transaction
		cancelButton = findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();
					setVisibility(GONE);
					// Switch to hide the move form and switch to the transaction view
					parent.setContentView(parent.tv);
				}
			}
		);
		
		// Create the ok button and assign a OnClick event handler to it
		// When user clicks the button, move the transaction to the selected account and close the form
		okButton = findViewById(R.id.okButton);
		okButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// The move runs only while the button text is exactly "OK".
					if(okButton.getText().equals("OK")) {
					
						// If the selected transaction is already in this account then move not allowed
						if(selectedAccount.equals(t.account) || selectedAccount.equals(t.transferAccount)) {
							Toast.makeText(parent, "Use another account", Toast.LENGTH_LONG).show();
						} else {
							parent.tv.moveTransaction(t,selectedAccount);
							Toast.makeText(parent, "Moved to " + selectedAccount, Toast.LENGTH_LONG).show();
							setVisibility(GONE);
							// Switch to hide the move form and switch to the transaction view
							parent.setContentView(parent.tv);
						}
					}
				}
			}
		);
    }
    
	// Updates the form layout for landscape mode
    public void setLandscapeMode() {
    	
    	// Hide the actionbar.
    	parent.getSupportActionBar().hide();
    }
    
	// Updates the form layout for portrait mode
    public void setPortraitMode() {

    	parent.setActionBar();
    }
    
	// Switch form layout when mobile device orientation changed
    @Override
   	public void onConfigurationChanged(Configuration newConfiguration) {
       	super.onConfigurationChanged(newConfiguration);
       	if( newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
       		setLandscapeMode();
       	} else if( newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
       		setPortraitMode();
    	}
    }
}
