/*
 * Builds one investment form whose widgets and action depend on the mode string: New, Edit, Delete
 * or Price. It is shown in place of the parent activity's investment list. The constructor fills
 * the fields from the given Investment, removes the widgets the mode doesn't use and labels the
 * action button; the button's click handler then picks its branch by reading that label back. Each
 * successful branch writes the entries into the same Investment object, passes it to the list
 * view's create, edit, delete or price method, and switches the content view back to that list.
 * Dates come from a DatePicker through a shared Calendar, and the orientation methods reorder the
 * form's button bar.
 */
package org.telbenor.jabplite4;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//Form for creating, editing, deleting and pricing an investment
public class InvestmentForm extends LinearLayout {
	JabpLite parent;
	LinearLayout formLayout;
	LinearLayout buttonLayout;
	View divider;
	/**
	 * The investment being created, edited, deleted or priced; the action handlers write the
	 * entered values directly into this object before handing it on.
	 */
	Investment inv;
	EditText nameEntry, descriptionEntry;
	TextView holdingText;
	EditText holdingEntry;
	TextView priceText;
	EditText priceEntry;
	TextView valueText;
	EditText valueEntry;
	DatePicker datePicker;
	/**
	 * Shared by the constructor and every action handler. It is set once to the starting date,
	 * then reset from the DatePicker's year, month and day before each save, keeping the time of
	 * day it already held.
	 */
	Calendar calendar;
	TextView lastPriceDateText;
	Spinner spinner;
	List<String> ccyCodes;
	/**
	 * Filled only by the spinner listener; onNothingSelected falls back to the home currency only
	 * while this is still empty.
	 */
	String selectedCcy = "";
	ImageButton calculatorImageButtonPrice;
	ImageButton calculatorImageButtonValue;
	Button cancelButton;
	Button actionButton;
	Button newValueButton;

	public InvestmentForm(Context context, Investment inv, String mode) {
		super(context);
		// The context must be the JabpLite activity, because the form reads its settings and calls
		// back into its investment view through this cast.
		parent = (JabpLite) context;
		View.inflate(context, R.layout.investmentformlayout, this);
		formLayout = findViewById(R.id.investmentFormLayout);
		buttonLayout = findViewById(R.id.investmentFormButtonLayout);
		divider = findViewById(R.id.divider);
		// A form built while already in landscape gets the landscape order at once, since
		// onConfigurationChanged only reacts to later rotations.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		}
		parent.lastUsedScreen = 22;
		// ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the keyboard
		// resizes the form rather than sliding over it.
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		TextView header = (TextView)findViewById(R.id.showHeaderText);
		header.setText(mode + " investment");
		this.inv = inv;
		nameEntry = (EditText)findViewById(R.id.investmentName);
		nameEntry.setText(this.inv.name);
		nameEntry.setSingleLine(parent.isUsingSingleLine);
		descriptionEntry = (EditText)findViewById(R.id.investmentDescription);
		descriptionEntry.setText(this.inv.description);
		descriptionEntry.setSingleLine(parent.isUsingSingleLine);
		String decSt;
		holdingText = (TextView)findViewById(R.id.holdingText);
		// Prompt wording follows holdingDecimalPlaces: 0 asks for an integer, 1 uses the singular
		// "place", and any other count, e.g. 3, gives "up to 3 decimal places".
		if(parent.holdingDecimalPlaces == 0) {
			decSt = "Enter holding as an integer quantity";
			holdingText.setText(decSt);
		}
		else if(parent.holdingDecimalPlaces == 1) {
			decSt = "Enter holding with up to 1 decimal place";
			holdingText.setText(decSt);
		}
		else {
			decSt = "Enter holding with up to " + parent.holdingDecimalPlaces + " decimal places";
			holdingText.setText(decSt);
		}
		holdingEntry = (EditText)findViewById(R.id.holding);
		// A zero holding leaves the field empty; otherwise the stored fixed-point integer is shown
		// as its absolute value with holdingDecimalPlaces digits after the point.
		if(this.inv.holding != 0) {
			holdingEntry.setText(Utilities.decimalToString(
					Math.abs(this.inv.holding), false,
					parent.isEuropeanNumberFormat, parent.isGroupingUsed,
					parent.holdingDecimalPlaces));
		}
		priceText = (TextView)findViewById(R.id.priceText);

		// New mode always leaves the currency out of the prompt, since a new investment's currency
		// is still to be picked in the spinner.
		if(this.inv.currency.equals(parent.homeCurrency) || mode.equals("New")) {
			String priceSt = "Enter price with up to " + parent.priceDecimalPlaces + " decimal places";
			priceText.setText(priceSt);
		}
		else {
			String priceSt = "Enter price in " + this.inv.currency + " with up to " + parent.priceDecimalPlaces + " decimal places";
			priceText.setText(priceSt);
		}
		priceEntry = (EditText)findViewById(R.id.price);
		if(this.inv.price != 0) {
			priceEntry.setText(Utilities.decimalToString(
					Math.abs(this.inv.price), false,
					parent.isEuropeanNumberFormat, parent.isGroupingUsed,
					parent.priceDecimalPlaces));
		}
		valueText = (TextView)findViewById(R.id.valueText);
		if(inv.currency.equals(parent.homeCurrency)) {
			valueText.setText("Enter value with up to 2 decimal places");
		}
		else {
			String ccySt = "Enter value in " + inv.currency + " with up to 2 decimal places";
			valueText.setText(ccySt);
		}
		valueEntry = (EditText)findViewById(R.id.value);
		// The value box is filled only when a price exists; it is kept only in Price mode, where
		// New Value reads it back.
		if(this.inv.price != 0) {
			String valString = Utilities.numberToString(this.inv.calcValue2(this.inv),false,
					parent.isEuropeanNumberFormat, parent.isGroupingUsed);
			valueEntry.setText(valString);
		}

		datePicker = (DatePicker)findViewById(R.id.datePicker);
		calendar = Calendar.getInstance();
		// New and Price start the picker at the app's last used date, while Edit and Delete show
		// the investment's stored price date.
		if(mode.equals("New") || mode.equals("Price")) {
			calendar.setTimeInMillis(parent.lastUsedDate.getTime());
		}
		else {
			calendar.setTimeInMillis(this.inv.priceLongDate);
		}
		datePicker.updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
		lastPriceDateText = (TextView)findViewById(R.id.lastPriceDateText);
		lastPriceDateText.setText("Last price date: " + setFormDate(this.inv.priceLongDate));

		spinner = (Spinner)findViewById(R.id.currencySpinner);
		ccyCodes = new ArrayList<>();
			CurrencyStore ccys;
			boolean isLocal;
			// With no currency view open, a temporary store is opened and then closed once its
			// codes are copied; otherwise the open view's store is borrowed and left open, as it
			// belongs to that view.
			if(parent.ccyv == null) {
				ccys = new CurrencyStore(parent, true);
				isLocal = true;
			}
			else {
				ccys = parent.ccyv.ccys;
				isLocal = false;
			}
		int numCcys = ccys.getNumCurrencies();
		for(int i = 0; i < numCcys; i++) {
			Currency ccy = ccys.getCurrencyFromIndex(i);
			ccyCodes.add(ccy.code);
		}
		if(isLocal) {
			ccys.closeCurrencyStore();
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>
				(context,R.layout.simple_dropdown_item_1line_18sp,ccyCodes);
		spinner.setAdapter(dataAdapter);
			// New selects the home currency and the other modes select the investment's own; if no
			// code matches, the spinner keeps its default first entry.
			for(int i = 0; i < numCcys; i++) {
			String ccySt = ccyCodes.get(i);
			if(mode.equals("New")) {
				if(ccySt.equals(parent.homeCurrency)) {
					spinner.setSelection(i);
				}
			}
			else {
				if(ccySt.equals(this.inv.currency)) {
					spinner.setSelection(i);
				}
			}
		}
			// Create and Update copy selectedCcy into inv.currency, so the currency saved is
			// whatever this listener last recorded.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view,int position, long rowId) {
					selectedCcy = (String)(adapterView.getItemAtPosition(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					if(selectedCcy.equals("")) {
						selectedCcy = parent.homeCurrency;
					}
				}
			});

		// Price mode keeps only the price, value and date inputs. Name, description, holding entry
		// and the currency spinner are removed, and holding and currency become read-only labels.
		if(mode.equals("Price")) {
			TextView nameText = (TextView)findViewById(R.id.investmentNameText);
			nameText.setText("New price for investment: " + this.inv.name);
			ViewManager vm = (ViewManager) nameEntry.getParent();
			vm.removeView(nameEntry);
			TextView descriptionText = (TextView)findViewById(R.id.investmentDescriptionText);
			vm = (ViewManager) descriptionText.getParent();
			vm.removeView(descriptionText);
			vm = (ViewManager) descriptionEntry.getParent();
			vm.removeView(descriptionEntry);
			holdingText.setText("Holding: " + Utilities.decimalToString(Math.abs(this.inv.holding),
					false,parent.isEuropeanNumberFormat, parent.isGroupingUsed, parent.holdingDecimalPlaces));
			vm = (ViewManager) holdingEntry.getParent();
			vm.removeView(holdingEntry);
			vm = (ViewManager) findViewById(R.id.currencyText).getParent();
			vm.removeView(findViewById(R.id.currencyText));
			vm = (ViewManager) spinner.getParent();
			vm.removeView(spinner);
			TextView currencyText = (TextView)findViewById(R.id.currencyText2);
			currencyText.setText("Currency: " + this.inv.currency);
		}
		else {
			// The other modes drop the value entry, the last price date and the read-only currency
			// label, leaving the editable fields.
			ViewManager vm = (ViewManager) valueText.getParent();
			vm.removeView(valueText);
			vm = (ViewManager) valueEntry.getParent();
			vm.removeView(valueEntry);
			vm = (ViewManager) lastPriceDateText.getParent();
			vm.removeView(lastPriceDateText);
			TextView currencyText = (TextView)findViewById(R.id.currencyText2);
			vm = (ViewManager) currencyText.getParent();
			vm.removeView(currencyText);
		}

		// Both calculator buttons launch the same CalculatorUtility activity with the number
		// format flag. The request code, 96 here and 95 for the value button, is what tells the
		// two launches apart when the result comes back.
		calculatorImageButtonPrice = (ImageButton)findViewById(R.id.calculatorImageButtonPrice);
		calculatorImageButtonPrice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				parent.isUsingActivityForResult = true;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.putExtra("isEuropeanNumberFormat",parent.isEuropeanNumberFormat);
				intent.setComponent(new ComponentName("org.telbenor.jabplite4",
						"org.telbenor.jabplite4.CalculatorUtility"));
				parent.startActivityForResult(intent, 96);
			}
		});
		calculatorImageButtonValue = (ImageButton)findViewById(R.id.calculatorImageButtonValue);
		calculatorImageButtonValue.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				parent.isUsingActivityForResult = true;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.putExtra("isEuropeanNumberFormat",parent.isEuropeanNumberFormat);
				intent.setComponent(new ComponentName("org.telbenor.jabplite4",
						"org.telbenor.jabplite4.CalculatorUtility"));
				parent.startActivityForResult(intent, 95);
			}
		});
		// Cancel hides the keyboard and returns to the investment list without writing any field
		// of inv.
		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)parent.getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				Toast.makeText(parent, "Cancelled", 2000).show();
				setVisibility(View.GONE);
				parent.setContentView(parent.iv);
			}
		});
		actionButton = (Button)findViewById(R.id.actionButton);
		newValueButton = (Button)findViewById(R.id.newValueButton);
		// The label set here decides which branch the action handler runs, so these texts must
		// match the strings compared there; only Price mode makes New Value visible.
		if (mode.equals("New")) {
			actionButton.setText("Create");
		}
		if (mode.equals("Edit")) {
			actionButton.setText("Update");
		}
		if (mode.equals("Delete")) {
			actionButton.setText("Delete");
		}
		if (mode.equals("Price")) {
			actionButton.setText("New Price");
			newValueButton.setVisibility(View.VISIBLE);
		}
		actionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)parent.getSystemService(
						Service.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				// Create rejects a blank name and any name that lookUpIndex already finds. The
				// check comes after inv.name is set because the lookup takes the Investment
				// itself.
				if (actionButton.getText().equals("Create")) {
					String invName = nameEntry.getText().toString().trim();
					if(invName.equals("")) {
						Toast.makeText(parent, "Blank name", 1000).show();
						return;
					}
					inv.name = invName;
					if (parent.iv.is.lookUpIndex(inv) >= 0) {
						Toast.makeText(parent, invName + " already exists", 2000).show();
						return;
					}
					inv.description = descriptionEntry.getText().toString().trim();
					int oldNum = inv.holding;
					inv.holding = Utilities.stringToDecimal(
							holdingEntry.getText().toString(),
							oldNum, false,
							parent.isEuropeanNumberFormat,
							parent.holdingDecimalPlaces);
					oldNum = inv.price;
					inv.price = Utilities.stringToDecimal(
							priceEntry.getText().toString(),
							oldNum, false,
							parent.isEuropeanNumberFormat,
							parent.priceDecimalPlaces);
					// Only the calendar date changes here; the time of day stays from the
					// Calendar's earlier value, and the resulting millisecond stamp becomes the
					// price date.
					calendar.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());
					inv.priceLongDate = calendar.getTime().getTime();
					inv.currency = selectedCcy;
					parent.iv.newInvestment(inv);
					Toast.makeText(parent, inv.name + " created", 1000).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.iv);
				}
				// The label never changes after construction, so only one branch matches per
				// click. Update also rejects a blank name before checking for duplicates.
				if (actionButton.getText().equals("Update")) {
					String oldInvName = inv.name;
					String invName = nameEntry.getText().toString().trim();
					if(invName.equals("")) {
						Toast.makeText(parent, "Blank name", 2000).show();
						return;
					}
					inv.name = invName;
					// The lookup may overwrite inv.id, so the original id is restored afterwards
					int id = inv.id;
					// The duplicate check runs only when the name has changed, so an unchanged
					// name does not match the investment's own entry.
					if (!oldInvName.equals(invName)) {
						if (parent.iv.is.lookUpIndex(inv) >= 0) {
							Toast.makeText(parent, invName + " already exists", 2000).show();
							inv.name = oldInvName;
							return;
						}
					}
					inv.id = id;
					if (nameEntry.getText().toString().trim().equals("")) {
						Toast.makeText(parent, "Blank description", 2000).show();
						return;
					}
					inv.description = descriptionEntry.getText().toString().trim();
					int oldNum = inv.holding;
					inv.holding = Utilities.stringToDecimal(
							holdingEntry.getText().toString(),
							oldNum, false,
							parent.isEuropeanNumberFormat,
							parent.holdingDecimalPlaces);
					oldNum = inv.price;
					inv.price = Utilities.stringToDecimal(
							priceEntry.getText().toString(),
							oldNum, false,
							parent.isEuropeanNumberFormat,
							parent.priceDecimalPlaces);
					calendar.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());
					inv.priceLongDate = calendar.getTime().getTime();
					inv.currency = selectedCcy;
					parent.iv.editInvestment(inv);
					Toast.makeText(parent, inv.name + " updated", 1000).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.iv);
				}
				// Delete reads no fields; the investment is removed exactly as it was loaded.
				if(actionButton.getText().equals("Delete")) {
					parent.iv.deleteInvestment(inv);
					Toast.makeText(parent, "Investment deleted", 1000).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.iv);
				}
				// New Price saves only the price and date; the holding and currency stay as
				// stored.
				if(actionButton.getText().equals("New Price")) {
					int oldNum = inv.price;
					inv.price = Utilities.stringToDecimal(
							priceEntry.getText().toString(),
							oldNum, false,
							parent.isEuropeanNumberFormat,
							parent.priceDecimalPlaces);
					if(inv.price < 0) {
						Toast.makeText(parent, "Price cannot be negative", 2000).show();
						return;
					}
					calendar.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());
					inv.priceLongDate = calendar.getTime().getTime();

					parent.iv.priceInvestment(inv);
					Toast.makeText(parent, inv.name + " updated",1000).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.iv);
				}
			}
		});
		newValueButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)parent.getSystemService(
						Service.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				if(newValueButton.getText().equals("New Value")) {
					int value = Utilities.stringToNumber(valueEntry.getText().toString(),0,false,parent.isEuropeanNumberFormat);
					if(value < 0) {
						Toast.makeText(parent, "Value cannot be negative", 2000).show();
						return;
					}
					// No price gives a value to a holding of zero
					if(inv.holding == 0) {
						Toast.makeText(parent, "Holding is zero", 2000).show();
						return;
					}
					// Price derived from the entered value (2 decimal places) divided by the holding
					long holding = inv.holding;
					// Worked example with priceDecimalPlaces 2, holdingDecimalPlaces 0, holding 3
					// and a value stored as 15000 (150.00). The steps are 100 * 1 * 15000 =
					// 1500000, divided by 3 gives 500000, divided by 100 gives 5000, which is a
					// price of 50.00. Casting value to long keeps the scaled product in long
					// arithmetic before the divisions.
					long newPrice = Utilities.pow(10,parent.priceDecimalPlaces);
					newPrice *= Utilities.pow(10,parent.holdingDecimalPlaces) * (long) value;
					// The result is truncated toward zero rather than rounded.
					newPrice /= holding;
					newPrice /= 100L;
					inv.price = (int)newPrice;

					calendar.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());
					inv.priceLongDate = calendar.getTime().getTime();

					parent.iv.priceInvestment(inv);
					Toast.makeText(parent, inv.name + " updated",1000).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.iv);

				}

			}
		});
	}

//Turn date number into MM/DD/YY or DD/MM/YY format
	String setFormDate(long dayMillis) {
		String dayStr, monthStr, yearStr;
		// Settings 0 and 1 are treated as 2 and 3. Format 2 gives DD/MM/YY and 3 gives MM/DD/YY;
		// any other setting returns an empty string.
		int dateFormat = parent.dateFormat;
		if(dateFormat < 2) {
			dateFormat += 2;
		}
		// With adjustDaylightSavings on, an hour is added before the fields are read, so a stamp
		// at 23:30 is read as 00:30 on the next day.
		if(parent.adjustDaylightSavings) {
			parent.genericDate.setTime(dayMillis + 60*60*1000L);
		}
		else {
			parent.genericDate.setTime(dayMillis);
		}
		// Uses the parent's shared Date and Calendar, so whatever they held before is overwritten.
		parent.cal.setTime(parent.genericDate);
		dayStr = "" + parent.cal.get(Calendar.DAY_OF_MONTH);
		if(dayStr.length() < 2) {
			dayStr = "0" + dayStr;
		}
		monthStr = "" + (parent.cal.get(Calendar.MONTH)+1);
		if(monthStr.length() < 2) {
			monthStr = "0" + monthStr;
		}
		yearStr = "" + parent.cal.get(Calendar.YEAR);
		// Keeps the last two digits of a four-digit year, so 2024 becomes "24" and 5 March 2024
		// formats as 05/03/24 or 03/05/24.
		yearStr = yearStr.substring(2,4);

		if(dateFormat == 2) {
			dayStr += "/" + monthStr + "/" + yearStr;
			return dayStr;
		}
		if(dateFormat == 3) {
			dayStr = monthStr + "/" + dayStr + "/" + yearStr;
			return dayStr;
		}
		return "";
	}

	/**
	 * In desktop mode nothing changes. Otherwise the action bar is hidden and the buttons and
	 * divider move to the top. Each is removed before being re-added because a view cannot be
	 * added while it still has a parent.
	 */
	public void setLandscapeMode() {
		if(parent.useDesktopMode) {
			return;
		}
		parent.getSupportActionBar().hide();
		formLayout.removeView(divider);
		formLayout.removeView(buttonLayout);
		formLayout.addView(buttonLayout,0);
		formLayout.addView(divider,1);
	}

	/**
	 * Restores the action bar and appends the divider and then the buttons at the end of the form,
	 * undoing the landscape order.
	 */
	public void setPortraitMode() {
		parent.setActionBar();
		formLayout.removeView(buttonLayout);
		formLayout.removeView(divider);
		formLayout.addView(divider);
		formLayout.addView(buttonLayout);
	}

	/**
	 * Orientations other than landscape and portrait leave the layout as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE) setLandscapeMode();
		else if(newConfig.orientation== Configuration.ORIENTATION_PORTRAIT) setPortraitMode();;
	}


}
