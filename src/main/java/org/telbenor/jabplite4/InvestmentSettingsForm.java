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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Subclass of the Android LinearLayout class
public class InvestmentSettingsForm extends LinearLayout {

    JabpLite parent; // Parent activity class for this app
    Spinner decimalPlacesForHoldingSpinner;
    List<String> decimalPlacesForHoldingList;
    int selectedHolding = 0;
    Spinner decimalPlacesForPriceSpinner;
    List<String> decimalPlacesForPriceList;
    int selectedPrice = 0;
    Button okButton;
    Button resetButton;
    Button cancelButton;
 
    // Constructor: save the input parameter in a member; create the elements; initialise them
    public InvestmentSettingsForm(Context context) {
    	super(context);
    	parent = (JabpLite) context;
		// The layout is inflated before any findViewById call below, since those lookups search
		// this view's children.
		inflate(context, R.layout.investmentsettingsformlayout, this);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setLandscapeMode();
		// Records which screen is showing; 23 identifies this form to the parent activity.
		parent.lastUsedScreen = 23;
		parent.getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Display the form header
        TextView header = (TextView) findViewById(R.id.showHeaderText);
        header.setText("Investment settings");

        // Create the decimal places for holding spinner
		decimalPlacesForHoldingSpinner = (Spinner) findViewById(R.id.decimalPlacesForHoldingSpinner);
		// Initialize the decimal places for holding list
		decimalPlacesForHoldingList = new ArrayList<String>();
		// The list position equals the decimal places, so position 2 means 2 decimal places.
		decimalPlacesForHoldingList.add("0");
		decimalPlacesForHoldingList.add("1");
		decimalPlacesForHoldingList.add("2");
		decimalPlacesForHoldingList.add("3");
		// The array adapter uses the decimal places list and a simple drop down layout
		ArrayAdapter<String> dataAdapterHolding = new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, decimalPlacesForHoldingList);
       	// Attach data adapter to this spinner
		decimalPlacesForHoldingSpinner.setAdapter(dataAdapterHolding);
		// The stored holding decimal places is used directly as the list position, so it must be
		// in the range 0 to 3.
		decimalPlacesForHoldingSpinner.setSelection(parent.holdingDecimalPlaces);
		decimalPlacesForHoldingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
				// The position is the number of decimal places, with no offset.
				selectedHolding = position;
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Do nothing
			}
		});
		
        // Create the decimal places for price spinner
		decimalPlacesForPriceSpinner = (Spinner) findViewById(R.id.decimalPlacesForPriceSpinner);
		// Initialize the decimal places for price list
		decimalPlacesForPriceList = new ArrayList<String>();
		// Price decimal places start at 2, so list position = decimal places - 2; for example,
		// position 1 means 3 places.
		decimalPlacesForPriceList.add("2");
		decimalPlacesForPriceList.add("3");
		decimalPlacesForPriceList.add("4");
		decimalPlacesForPriceList.add("5");
		// The array adapter uses the decimal places list and a simple drop down layout
		ArrayAdapter<String> dataAdapterPrice = new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, decimalPlacesForPriceList);
      	// Attach data adapter to this spinner
		decimalPlacesForPriceSpinner.setAdapter(dataAdapterPrice);
		// Subtract 2 to turn the stored price decimal places (2 to 5) into a list position (0 to
		// 3).
		decimalPlacesForPriceSpinner.setSelection(parent.priceDecimalPlaces-2);
		decimalPlacesForPriceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
				// Add the offset back, so selectedPrice is always the real decimal places (2 to
				// 5).
				selectedPrice = position+2;
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Do nothing
			}
		});
		
		// Create the cancel button and assign a OnClick event handler to it
		// When user clicks the button, close the form without changing the settings
		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// The parent settings are not touched, so the stored values keep their current
					// scale.
					Toast.makeText(parent, "Cancelled",Toast.LENGTH_SHORT).show();
					setVisibility(GONE);
					// Switch to hide the investment form and switch to the investment view
					parent.setContentView(parent.iv);
				}
			}
		);
		
		// Create the reset button and assign a OnClick event handler to it
		// When user clicks the button, set the selected decimal places without scaling the stored values and close the form
		resetButton = (Button) findViewById(R.id.resetButton);
		resetButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// Just reset the decimal places and recalculate the investment values
					parent.holdingDecimalPlaces = selectedHolding;
					// The stored integers are not rescaled, so their meaning changes. At 2 places
					// a holding of 1234 shows 12.34; at 3 places the same 1234 shows 1.234.
					parent.priceDecimalPlaces = selectedPrice;
					// The total is rebuilt from zero with calcValue, which runs only after the new
					// decimal places are stored.
					parent.iv.totalValue = 0;
					for(int i=0;i<parent.iv.numItems;i++) {
						Investment investment = parent.iv.is.getInvestmentFromIndex(i);
						parent.iv.totalValue = parent.iv.totalValue + investment.calcValue(investment);
					}
					Toast.makeText(parent, "Settings updated",Toast.LENGTH_LONG).show();
					setVisibility(GONE);
					// Switch to hide the investment form and switch to the investment view
					parent.setContentView(parent.iv);
				}
			}
		);
		
		// Create the ok button and assign a OnClick event handler to it
		// When user clicks the button, scale all the holding and price values into the selected decimal places 
		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// Scale the holding and price according to the selected decimal places
					int existingHoldingDecimalPlaces = parent.holdingDecimalPlaces;
					int existingPriceDecimalPlaces = parent.priceDecimalPlaces;
					int newHoldingDecimalPlaces = selectedHolding;
					int newPriceDecimalPlaces = selectedPrice;
					parent.holdingDecimalPlaces = newHoldingDecimalPlaces;
					parent.priceDecimalPlaces = newPriceDecimalPlaces;
					parent.iv.totalValue = 0;
					for(int i=0;i<parent.iv.numItems;i++) {
						Investment investment = parent.iv.is.getInvestmentFromIndex(i);
						// Holding is an integer scaled by 10^places. From 2 to 3 places, 1234
						// becomes 1234*1000/100 = 12340. Going down truncates: from 2 to 0 places,
						// 1234 becomes 12. The long cast keeps the multiplication from overflowing
						// int before the division.
						investment.holding = (int) ((long) investment.holding * Utilities.pow(10,newHoldingDecimalPlaces)/Utilities.pow(10,existingHoldingDecimalPlaces));
						// Price is scaled by 10^(places-2), so 2 places is the base factor of 1.
						// From 2 to 4 places, 1500 becomes 1500*100/1 = 150000.
						investment.price = (int) ((long) investment.price * Utilities.pow(10,newPriceDecimalPlaces-2)/Utilities.pow(10,existingPriceDecimalPlaces-2));
						// Each rescaled record is written back, so the store and the new settings
						// stay in step.
						parent.iv.is.saveExistingInvestment(investment);
						parent.iv.totalValue = parent.iv.totalValue + investment.calcValue(investment);
					}
					Toast.makeText(parent, "Settings updated",Toast.LENGTH_LONG).show();
					setVisibility(GONE);
					// Switch to hide the investment form and switch to the investment view
					parent.setContentView(parent.iv);
				}
			}
		);
    }
    
	// Updates the form layout for landscape mode
    public void setLandscapeMode() {
       	// If using desktop mode then do nothing
    	if(parent.useDesktopMode) {
    		return;
    	} else {
    		parent.getSupportActionBar().hide();
    	}
    }
    
	// Updates the form layout for portrait mode
    public void setPortraitMode() {

    	// Restores the action bar that landscape mode hid.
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
