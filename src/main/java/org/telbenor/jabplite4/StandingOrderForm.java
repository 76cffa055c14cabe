/*
 * Builds the standing order editor inside the JabpLite activity and saves what it holds. The
 * constructor fills the spinners, text fields, radio groups and three date pickers from so, then
 * wires the buttons. Create and Update call setDetails to copy the widgets back into so before
 * handing it to parent.sov, while Delete passes so as it came in. Every path but a new transfer
 * ends by showing parent.sov again. In landscape the button row is moved above the fields, and in
 * portrait it goes back below them.
 */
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Form for creating, editing or deleting a standing order; the action button label set from the
 * mode ("New", "Edit" or "Delete") decides what the click handler does. A new transfer goes on
 * to TransferForm for its other account.
 */
public class StandingOrderForm extends LinearLayout {

	LinearLayout formLayout, buttonLayout;
	View divider;
	JabpLite parent;
	StandingOrder so;
	EditText descriptionEntry, amountEntry, referenceEntry, intervalEntry;
	RadioGroup radioGroup, radioGroup3;
	Spinner accountSpinner, categorySpinner, periodSpinner;
	TextView categoryDescription;
	DatePicker startDatePicker, processingDatePicker, endDatePicker;
	ImageButton calculatorImageButton;
	Button cancelButton, actionButton;
	String action = ""; // New, Edit, Delete
	/**
	 * Stays true when the order's amount is zero, as for a blank new order, because neither radio
	 * branch below runs; such an order is then saved as a debit.
	 */
	boolean isDebit = true;
	/**
	 * Mirrors radioGroup3, and on Update is compared with so.transferFlag, which still holds the
	 * value the order was loaded with.
	 */
	boolean isTransfer = false;

	public StandingOrderForm(Context context, StandingOrder so, String actionString) {
		super(context);
		// The context must be the JabpLite activity, or this cast throws a ClassCastException.
		this.parent = (JabpLite) context;
		this.action = actionString;
		inflate(context, R.layout.standingorderformlayout, this);

		formLayout = (LinearLayout) findViewById(R.id.standingOrderFormLayout);
		buttonLayout = (LinearLayout) findViewById(R.id.standingOrderFormButtonLayout);
		divider = findViewById(R.id.divider);

		// Only the orientation at construction is handled here; later turns arrive through
		// onConfigurationChanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		}

		parent.lastUsedScreen = 35;
		// ADJUST_RESIZE shrinks the window above the soft keyboard instead of panning it, so the
		// lower fields and buttons can still be reached.
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		((TextView) findViewById(R.id.showHeaderText)).setText(action + " standing order");

		this.so = so;

		// Every save path and TransferForm return to parent.sov, so it must exist.
		if (parent.sov == null)
			parent.sov = new StandingOrderView(parent);

		// Accounts, defaulting to the order's own account, else the last used one
		List<String> accountList = new ArrayList<>();
		AccountStore as;
		// When the account view is not open, a temporary store is opened here and closed below;
		// otherwise the view's open store is borrowed and must stay open.
		if (parent.av == null)
			as = new AccountStore(parent, true);
		else
			as = parent.av.as;
		int n = as.getNumAccounts();
		for (int i = 0; i < n; i++)
			accountList.add(as.getAccountFromIndex(i).name);
		if (parent.av == null)
			as.closeAccountStore();
		accountSpinner = (Spinner) findViewById(R.id.accountSpinner);
		accountSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, accountList));
		// A blank account marks a new order and falls back to the last used account; if neither
		// name is in the list the spinner stays on its first entry.
		String account = this.so.account.equals("") ? parent.lastAccount : this.so.account;
		if (accountList.contains(account))
			accountSpinner.setSelection(accountList.indexOf(account));

		descriptionEntry = (EditText) findViewById(R.id.standingOrderDescription);
		descriptionEntry.setText(this.so.description);
		descriptionEntry.setSingleLine(parent.isUsingSingleLine);

		amountEntry = (EditText) findViewById(R.id.standingOrderAmount);
		// The phone keypad setting wins; with numericEntry on and no keypad setting, neither
		// branch runs and the layout's own input type stays.
		if (parent.usePhoneKeypadForNumbers == true)
			amountEntry.setInputType(InputType.TYPE_CLASS_PHONE);
		else {
			if (parent.numericEntry == false && parent.allowInputExpressions == false)
				amountEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Expression entry needs more keys than digits and a decimal point, so the phone pad
			// is used.
			if (parent.numericEntry == false && parent.allowInputExpressions == true)
				amountEntry.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		// Only the magnitude is shown; the sign is carried by the debit/credit radio buttons.
		if (this.so.amount != 0)
			amountEntry.setText(Utilities.numberToString(Math.abs(this.so.amount), parent.numericEntry, parent.isEuropeanNumberFormat, false));

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		// Worked cases: -2500 checks debit, 2500 checks credit, and 0 checks nothing, leaving the
		// layout's default button and isDebit at true.
		if (this.so.amount < 0) {
			radioGroup.check(R.id.debit);
			isDebit = true;
		}
		if (this.so.amount > 0) {
			radioGroup.check(R.id.credit);
			isDebit = false;
		}
		// The listener is added after the initial check, so that check does not fire it; isDebit
		// was set by hand above for that reason.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.debit)
					isDebit = true;
				if (checkedId == R.id.credit)
					isDebit = false;
			}
		});

		calculatorImageButton = (ImageButton) findViewById(R.id.calculatorImageButton);
		calculatorImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parent.isUsingActivityForResult = true;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.putExtra("isEuropeanNumberFormat", parent.isEuropeanNumberFormat);
				// The calculator is started by explicit component, so only that activity in this
				// package can answer the intent.
				intent.setComponent(new ComponentName("org.telbenor.jabplite4", "org.telbenor.jabplite4.CalculatorUtility"));
				// The result comes back to the activity under request code 98, into amountEntry.
				parent.startActivityForResult(intent, 98);
			}
		});

		referenceEntry = (EditText) findViewById(R.id.reference);
		referenceEntry.setText(this.so.reference);
		referenceEntry.setSingleLine(parent.isUsingSingleLine);

		// Categories, with "None" for a new order that has none
		List<String> categoryList = new ArrayList<>();
		CategoryStore cs;
		if (parent.cv == null)
			cs = new CategoryStore(parent, true);
		else
			cs = parent.cv.cs;
		n = cs.getNumCategories();
		// An empty store gets its default categories first, so the spinner never opens empty.
		if (n == 0) {
			// no categories stored yet, so set them up
			cs.setUpCategories();
			n = cs.getNumCategories();
		}
		for (int i = 0; i < n; i++)
			categoryList.add(cs.getCategoryFromIndex(i).name);
		if (parent.cv == null)
			cs.closeCategoryStore();
		categoryDescription = (TextView) findViewById(R.id.categoryDescription);
		categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
		categorySpinner.setAdapter(new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, categoryList));
		// A category not found in the list leaves the spinner on its first entry.
		String category = this.so.category.equals("") ? "None" : this.so.category;
		if (categoryList.contains(category))
			categorySpinner.setSelection(categoryList.indexOf(category));

		// A transfer has no category, so the category choice is hidden for it.
		radioGroup3 = (RadioGroup) findViewById(R.id.radioGroup3);
		isTransfer = this.so.transferFlag;
		// The initial check runs before the listener is attached, so showCategory is called
		// directly to set the first visibility.
		radioGroup3.check(isTransfer ? R.id.transferButton : R.id.normalButton);
		showCategory();
		radioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				isTransfer = (checkedId == R.id.transferButton);
				showCategory();
			}
		});

		// A new order starts on the last used date for all three dates.
		if (action.equals("New")) {
			// These three dates overwrite any dates already in so, including those of an order
			// built from a transaction.
			this.so.longStartDate = parent.lastUsedDate.getTime();
			this.so.longProcessingDate = this.so.longStartDate;
			this.so.longEndDate = this.so.longStartDate;
		}
		startDatePicker = setUpDatePicker(R.id.startDatePicker, this.so.longStartDate);
		processingDatePicker = setUpDatePicker(R.id.processingDatePicker, this.so.longProcessingDate);
		endDatePicker = setUpDatePicker(R.id.endDatePicker, this.so.longEndDate);

		// Period codes as StandingOrderStore.nextProcessingDate reads them
		List<String> periodList = new ArrayList<>();
		periodList.add("Yearly");
		periodList.add("Monthly");
		periodList.add("Weekly");
		periodList.add("Daily");
		periodSpinner = (Spinner) findViewById(R.id.periodSpinner);
		periodSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, periodList));
		// so.period is used directly as the spinner position, so it must lie in 0..3.
		periodSpinner.setSelection(this.so.period);

		intervalEntry = (EditText) findViewById(R.id.interval);
		intervalEntry.setText("" + this.so.interval);

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);

				Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();
				setVisibility(View.GONE);
				// The form is hidden first, then the standing order list becomes the content view.
				parent.setContentView(parent.sov);
			}
		});

		actionButton = (Button) findViewById(R.id.actionButton);
		// An action string other than the three known ones leaves the layout's label, and a click
		// then matches no branch below and does nothing.
		if (action.equals("New"))
			actionButton.setText("Create");
		if (action.equals("Edit"))
			actionButton.setText("Update");
		if (action.equals("Delete"))
			actionButton.setText("Delete");
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);

				if (actionButton.getText().equals("Create")) {
					if (!setDetails())
						return;
					// The transfer choice is copied only on Create; on Update it must already
					// match.
					so.transferFlag = isTransfer;
					if (so.transferFlag) {
						// TransferForm asks for the other account and saves the order.
						setVisibility(View.GONE);
						parent.setContentView(new TransferForm(parent, so, 1, false));
						return;
					}
					parent.sov.newStandingOrder(so);
					Toast.makeText(parent, "Standing Order created", Toast.LENGTH_SHORT).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.sov);
				}

				if (actionButton.getText().equals("Update")) {
					// Changing between transfer and non-transfer is refused.
					if (so.transferFlag != isTransfer) {
						Toast.makeText(parent, "Cannot change transfer status\nPlease delete and re-enter", Toast.LENGTH_LONG).show();
						return;
					}
					// The transfer check runs before setDetails, so a refused update leaves so
					// exactly as it was.
					if (!setDetails())
						return;
					parent.sov.editStandingOrder(so);
					Toast.makeText(parent, "Standing Order updated", Toast.LENGTH_SHORT).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.sov);
				}

				if (actionButton.getText().equals("Delete")) {
					// Delete skips setDetails, so any edits made on the form are not copied into
					// so before it is removed.
					parent.sov.deleteStandingOrder(so);
					Toast.makeText(parent, "Standing Order deleted", Toast.LENGTH_SHORT).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.sov);
				}
			}
		});
	}

	/**
	 * Copies the form into so; false, with a message, when the description is blank.
	 */
	boolean setDetails() {
		// Trimming means a description of only spaces is also refused.
		String description = descriptionEntry.getText().toString().trim();
		if (description.equals("")) {
			Toast.makeText(parent, "Blank description", Toast.LENGTH_LONG).show();
			return false;
		}
		so.description = description;
		so.account = (String) accountSpinner.getSelectedItem();
		// The chosen account becomes the default for the next new order (see the fallback in the
		// constructor).
		parent.lastAccount = so.account;
		if (parent.numericEntry)
			so.amount = Utilities.stringToNumber(amountEntry.getText().toString(), 0, true, parent.isEuropeanNumberFormat);
		else
			so.amount = Utilities.expressionToNumber(amountEntry.getText().toString(), parent.isEuropeanNumberFormat);
		// The field holds a magnitude and the sign comes from the radio buttons.
		if (isDebit)
			so.amount = -so.amount;
		// Copied before the category, which a transfer leaves as it was, since its spinner is
		// hidden.
		so.reference = referenceEntry.getText().toString().trim();
		if (!isTransfer)
			so.category = (String) categorySpinner.getSelectedItem();
		so.longStartDate = getDate(startDatePicker, so.longStartDate);
		so.longProcessingDate = getDate(processingDatePicker, so.longProcessingDate);
		so.longEndDate = getDate(endDatePicker, so.longEndDate);
		// The position matches the period codes because periodList is added in that fixed order.
		so.period = periodSpinner.getSelectedItemPosition();
		// Math.max keeps the interval at 1 or more, so an entry of 0 or a negative number is saved
		// as 1.
		so.interval = Math.max(1, Utilities.stringToNumber(intervalEntry.getText().toString(), 1, true, false));
		return true;
	}

	DatePicker setUpDatePicker(int id, long longDate) {
		// Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so no conversion is
		// needed.
		DatePicker datePicker = (DatePicker) findViewById(id);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(longDate);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		return datePicker;
	}

	/**
	 * The time of day carries over from the stored date; only year, month and day change.
	 */
	long getDate(DatePicker datePicker, long longDate) {
		// Calendar.getInstance uses the default time zone, as setUpDatePicker does, so an
		// untouched picker returns the stored value unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(longDate);
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		return calendar.getTime().getTime();
	}

	void showCategory() {
		// GONE also frees the space the category widgets take, unlike INVISIBLE.
		int visibility = isTransfer ? View.GONE : View.VISIBLE;
		categoryDescription.setVisibility(visibility);
		categorySpinner.setVisibility(visibility);
	}

	public void setLandscapeMode() {
		// Desktop mode keeps the portrait arrangement and the action bar in every orientation.
		if (parent.useDesktopMode)
			return;

		// Hiding the action bar gives the fields more height in landscape; setPortraitMode brings
		// it back through parent.setActionBar.
		parent.getSupportActionBar().hide();

		// Both views must be removed before they are re-added, since addView throws an
		// IllegalStateException for a child that already has a parent.
		formLayout.removeView(divider);
		formLayout.removeView(buttonLayout);
		formLayout.addView(buttonLayout, 0);
		formLayout.addView(divider, 1);
	}

	public void setPortraitMode() {
		parent.setActionBar();

		// Re-adding without an index appends, so the divider and then the buttons end up last.
		formLayout.removeView(buttonLayout);
		formLayout.removeView(divider);
		formLayout.addView(divider);
		formLayout.addView(buttonLayout);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Other orientation values, such as undefined, change nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setPortraitMode();
		}
	}
}
