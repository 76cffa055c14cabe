/*
 * Shows a form for creating, editing or deleting one Regular record, filling its fields from the
 * Regular passed in and writing the user's changes back into that same object. The constructor
 * wires two radio groups: one sets the debit or credit sign, the other chooses normal, transfer or
 * split entry. setUpCategoryList rebuilds the category controls whenever the entry type changes: a
 * spinner for one category, a multi-choice list for splits, and neither for transfers. The action
 * button parses the entry fields, then either hands the Regular to TransferForm or SplitForm, or
 * saves it straight to parent.tv.rs, adding sync records when syncMode is on. Orientation changes
 * move the button bar between the top and bottom of the form.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor, the radio listeners and the action button share state through these fields.
 * isDebit, isTransfer and isSplit mirror the radio choices, and setUpCategoryList replaces
 * categoryList, categoryListView, categorySpinner and selectedCategory on every call.
 */
public class RegularForm2 extends LinearLayout {

	LinearLayout formLayout, buttonLayout;
	View divider;
	JabpLite parent;
	Regular regular;
	EditText descriptionEntry, amountEntry, referenceEntry;
	RadioGroup radioGroup, radioGroup3;
	Button cancelButton, actionButton;
	/**
	 * Set once by the constructor. It picks the action button label, and setUpCategoryList reads
	 * it to choose the default spinner entry.
	 */
	String action = ""; // New, Edit, Delete
	boolean isDebit = true;
	boolean isTransfer = false;
	boolean isSplit = false;
	List<String> categoryList;
	ListView categoryListView;
	Spinner categorySpinner;
	TextView categoryDescription;
	String selectedCategory;

	/**
	 * The context is cast to JabpLite, so it must be one. The Regular is edited in place, so every
	 * field the action button changes is visible to the caller's object.
	 */
	public RegularForm2(Context context, Regular regular, String actionString) {
		super(context);
		this.parent = (JabpLite) context;
		this.action = actionString;
		inflate(context, R.layout.regularform2layout, this);

		formLayout = (LinearLayout) findViewById(R.id.regularForm2Layout);
		buttonLayout = (LinearLayout) findViewById(R.id.regularForm2ButtonLayout);
		divider = findViewById(R.id.divider);
		// Only landscape changes the layout at build time. Portrait keeps the order given in the
		// layout resource.
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		}

		parent.lastUsedScreen = 30;
		// ADJUST_RESIZE lets the window shrink when the soft keyboard opens, so the lower fields
		// and buttons stay reachable.
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		((TextView) findViewById(R.id.showHeaderText)).setText(action + " regular");

		this.regular = regular;

		descriptionEntry = (EditText) findViewById(R.id.regularDescription);
		descriptionEntry.setText(this.regular.description);
		descriptionEntry.setSingleLine(parent.isUsingSingleLine);

		amountEntry = (EditText) findViewById(R.id.regularAmount);
		// The phone keypad flag wins over everything else. Otherwise a decimal number keyboard is
		// used when expressions are off, and the phone keypad when they are on. When numericEntry
		// is true, the input type from the layout is left unchanged.
		if (parent.usePhoneKeypadForNumbers == true)
			amountEntry.setInputType(InputType.TYPE_CLASS_PHONE);
		else {
			if (parent.numericEntry == false && parent.allowInputExpressions == false)
				amountEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if (parent.numericEntry == false && parent.allowInputExpressions == true)
				amountEntry.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		// Only the magnitude is shown, because the sign lives in the debit/credit radio group. For
		// example, an amount of -20 shows 20 with Debit checked, and an amount of 0 leaves the
		// field blank.
		if (this.regular.amount != 0)
			amountEntry.setText(Utilities.numberToString(Math.abs(this.regular.amount), parent.numericEntry, parent.isEuropeanNumberFormat, false));

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		// A zero amount checks neither branch, so the radio group keeps its layout default while
		// isDebit stays at its initial true.
		if (this.regular.amount < 0) {
			radioGroup.check(R.id.debit);
			isDebit = true;
		}
		if (this.regular.amount > 0) {
			radioGroup.check(R.id.credit);
			isDebit = false;
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.debit)
					isDebit = true;
				if (checkedId == R.id.credit)
					isDebit = false;
			}
		});

		referenceEntry = (EditText) findViewById(R.id.reference);
		referenceEntry.setText(this.regular.reference);
		referenceEntry.setSingleLine(parent.isUsingSingleLine);

		radioGroup3 = (RadioGroup) findViewById(R.id.radioGroup3);
		// When both flags are set, transferFlag takes precedence over splitFlag, and only one
		// button is checked.
		if (this.regular.transferFlag)
			radioGroup3.check(R.id.transferButton);
		else {
			if (this.regular.splitFlag)
				radioGroup3.check(R.id.splitButton);
			else
				radioGroup3.check(R.id.normalButton);
		}
		// The flags are copied before setUpCategoryList runs, because that method reads them to
		// decide which category control to show.
		isTransfer = this.regular.transferFlag;
		isSplit = this.regular.splitFlag;

		setUpCategoryList();

		// This listener is attached after the initial check above, so setting up the form does not
		// trigger a second rebuild. Each choice clears the other flag and rebuilds the category
		// controls.
		radioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.normalButton) {
					isSplit = false;
					isTransfer = false;
				}
				if (checkedId == R.id.transferButton) {
					isTransfer = true;
					isSplit = false;
				}
				if (checkedId == R.id.splitButton) {
					isTransfer = false;
					isSplit = true;
				}
				setUpCategoryList();
			}
		});

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the keyboard before the form leaves the screen. The Regular itself is not
				// touched on cancel.
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);

				Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();
				setVisibility(View.GONE);
				// Returns to parent.av when parent.tv is null, and to parent.tv otherwise.
				if (parent.tv == null)
					parent.setContentView(parent.av);
				else
					parent.setContentView(parent.tv);
			}
		});

		actionButton = (Button) findViewById(R.id.actionButton);
		// The label set here also decides which branch onClick runs, since onClick compares the
		// button text rather than the action field.
		if (action.equals("New")) {
			actionButton.setText("Create");
		}
		if (action.equals("Edit")) {
			actionButton.setText("Update");
		}
		if (action.equals("Delete")) {
			actionButton.setText("Delete");
		}
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);

				// In the Create branch, a blank description stops the save before any field of the
				// Regular is changed.
				if (actionButton.getText().equals("Create")) {
					String description = descriptionEntry.getText().toString().trim();
					if (description.equals("")) {
						Toast.makeText(parent, "Blank description", Toast.LENGTH_LONG).show();
						return;
					}
					regular.description = description;
					// With numericEntry the text is parsed as a plain number; otherwise it is
					// evaluated as an expression. The sign is applied afterwards, so entering 20
					// with Debit checked stores -20.
					if (parent.numericEntry)
						regular.amount = Utilities.stringToNumber(amountEntry.getText().toString(), 0, true, parent.isEuropeanNumberFormat);
					else
						regular.amount = Utilities.expressionToNumber(amountEntry.getText().toString(), parent.isEuropeanNumberFormat);
					if (isDebit)
						regular.amount = -regular.amount;
					regular.reference = referenceEntry.getText().toString().trim();
					regular.transferFlag = isTransfer;
					regular.splitFlag = isSplit;
					// A transfer is not saved here: TransferForm receives the filled-in Regular
					// and takes over from this point.
					if (regular.transferFlag) {
						parent.setContentView(new TransferForm(parent, regular, 2, false));
						return;
					}
					if (regular.splitFlag) {
						SplitStore ss = new SplitStore();
						// Collects the checked categories in list order; each Split gets only a
						// category name, with no amount yet.
						for (int position = 0; position < categoryList.size(); position++) {
							if (categoryListView.isItemChecked(position)) {
								Split s = new Split();
								s.category = (String) categoryListView.getItemAtPosition(position);
								ss.addSplit(s);
							}
						}
						if (ss.size() == 0) {
							Toast.makeText(parent, "No category selected", Toast.LENGTH_LONG).show();
							return;
						}
						// With exactly one category checked, the split is dropped and the Regular
						// is saved as a plain single-category regular. Both this path and the
						// others below use parent.tv, so it must be non-null here.
						if (ss.size() == 1) {
							regular.splitFlag = false; // reset to single-category regular
							regular.category = ss.getSplit(0).category;
							setVisibility(View.GONE);
							// A negative lookUpId means the Regular is not stored yet, so it is
							// saved as new with sync record code 5. Otherwise the old record and
							// its index are deleted and the Regular is saved again, getting a
							// fresh id, with sync codes -5 then 5.
							if (parent.tv.rs.lookUpId(regular) < 0) {
								regular.id = parent.tv.rs.saveNewRegular(regular);
								if (parent.syncMode)
									parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
								Toast.makeText(parent, "Regular created", Toast.LENGTH_LONG).show();
							} else {
								parent.tv.rs.deleteRegular(regular);
								parent.tv.rs.deleteIndex(regular);
								regular.id = parent.tv.rs.saveNewRegular(regular);
								if (parent.syncMode) {
									parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), -5);
									parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
								}
								Toast.makeText(parent, "Regular already exists - updated", Toast.LENGTH_LONG).show();
							}
							parent.setContentView(parent.tv);
							return;
						}
						// With two or more categories, the amount-less splits are attached and
						// SplitForm opens in "New" mode. SplitForm then handles the per-category
						// amounts and the save, so nothing is stored here.
						regular.ss = ss;
						setVisibility(View.GONE);
						parent.sf = new SplitForm(parent, regular, 1, parent.homeCurrency, 0, false, "New");
						parent.setContentView(parent.sf);
					} else {
						// selectedCategory is only assigned by the spinner's listener, so the
						// value saved here is the last item the spinner reported.
						regular.category = selectedCategory;
						setVisibility(View.GONE);
						if (parent.tv.rs.lookUpId(regular) < 0) {
							regular.id = parent.tv.rs.saveNewRegular(regular);
							if (parent.syncMode)
								parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
							Toast.makeText(parent, "Regular created", Toast.LENGTH_LONG).show();
						} else {
							parent.tv.rs.deleteRegular(regular);
							parent.tv.rs.deleteIndex(regular);
							regular.id = parent.tv.rs.saveNewRegular(regular);
							if (parent.syncMode) {
								parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), -5);
								parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
							}
							Toast.makeText(parent, "Regular already exists - updated", Toast.LENGTH_LONG).show();
						}
						parent.setContentView(parent.tv);
					}
				}

				// The Update branch parses the description and amount with the same rules as
				// Create.
				if (actionButton.getText().equals("Update")) {
					String description = descriptionEntry.getText().toString().trim();
					if (description.equals("")) {
						Toast.makeText(parent, "Blank description", Toast.LENGTH_LONG).show();
						return;
					}
					regular.description = description;
					if (parent.numericEntry)
						regular.amount = Utilities.stringToNumber(amountEntry.getText().toString(), 0, true, parent.isEuropeanNumberFormat);
					else
						regular.amount = Utilities.expressionToNumber(amountEntry.getText().toString(), parent.isEuropeanNumberFormat);
					if (isDebit)
						regular.amount = -regular.amount;
					regular.reference = referenceEntry.getText().toString().trim();

					// Switching between transfer and non-transfer is refused in either direction.
					// Only description, amount and reference have been written to the Regular at
					// this point.
					if (regular.transferFlag && !isTransfer || !regular.transferFlag && isTransfer) {
						Toast.makeText(parent, "Cannot change transfer status\nPlease delete and re-enter", Toast.LENGTH_LONG).show();
						return;
					}

					// A transfer keeps its category and split data; only the re-parsed
					// description, amount and reference are saved again.
					if (regular.transferFlag) {
						// can just update regular itself
						parent.tv.rs.deleteRegular(regular);
						parent.tv.rs.deleteIndex(regular);
						regular.id = parent.tv.rs.saveNewRegular(regular);
						if (parent.syncMode) {
							parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), -5);
							parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
						}
						Toast.makeText(parent, "Regular updated", Toast.LENGTH_LONG).show();
						parent.setContentView(parent.tv);
						return;
					}
					regular.splitFlag = isSplit;
					if (regular.splitFlag) {
						SplitStore ss = new SplitStore();
						for (int position = 0; position < categoryList.size(); position++) {
							if (categoryListView.isItemChecked(position)) {
								Split s = new Split();
								s.category = (String) categoryListView.getItemAtPosition(position);
								ss.addSplit(s);
							}
						}
						if (ss.size() == 0) {
							Toast.makeText(parent, "No category selected", Toast.LENGTH_LONG).show();
							return;
						}
						if (ss.size() == 1) {
							regular.splitFlag = false; // reset to single-category regular
							regular.category = ss.getSplit(0).category;
							if (parent.tv.rs.lookUpId(regular) < 0) {
								regular.id = parent.tv.rs.saveNewRegular(regular);
								if (parent.syncMode)
									parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
								Toast.makeText(parent, "New Regular created", Toast.LENGTH_LONG).show();
							} else {
								parent.tv.rs.deleteRegular(regular);
								parent.tv.rs.deleteIndex(regular);
								regular.id = parent.tv.rs.saveNewRegular(regular);
								if (parent.syncMode) {
									parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), -5);
									parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
								}
								Toast.makeText(parent, "Regular updated", Toast.LENGTH_LONG).show();
							}
							setVisibility(View.GONE);
							parent.setContentView(parent.tv);
							return;
						}
						// With two or more categories, any category the old split set already had
						// keeps its amount. For example, old splits Food 30 and Fuel 20, with Food
						// and Rent now checked, give Food 30 and Rent with a new Split's default
						// amount.
						regular.splitFlag = true;
						if (regular.ss != null) {
							for (int i = 0; i < ss.size(); i++) {
								Split s = ss.getSplit(i);
								for (int ii = 0; ii < regular.ss.size(); ii++) {
									Split p = regular.ss.getSplit(ii);
									if (s.category.equals(p.category)) {
										s.amount = p.amount;
										ss.setSplit(s, i);
									}
								}
							}
						}
						regular.ss = ss;
						setVisibility(View.GONE);
						parent.setContentView(new SplitForm(parent, regular, 1, parent.homeCurrency, 0, false, "Edit"));

					} else {
						regular.category = selectedCategory;
						if (parent.tv.rs.lookUpId(regular) < 0) {
							regular.id = parent.tv.rs.saveNewRegular(regular);
							if (parent.syncMode)
								parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
							Toast.makeText(parent, "Regular created", Toast.LENGTH_LONG).show();
						} else {
							parent.tv.rs.deleteRegular(regular);
							parent.tv.rs.deleteIndex(regular);
							regular.id = parent.tv.rs.saveNewRegular(regular);
							if (parent.syncMode) {
								parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), -5);
								parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), 5);
							}
							Toast.makeText(parent, "Regular updated", Toast.LENGTH_LONG).show();
						}
						setVisibility(View.GONE);
						parent.setContentView(parent.tv);
					}
				}

				// The -5 sync record is built from the Regular before it is removed from the store
				// and its index.
				if (actionButton.getText().equals("Delete")) {
					if (parent.syncMode)
						parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(regular), -5);
					parent.tv.rs.deleteRegular(regular);
					parent.tv.rs.deleteIndex(regular);
					Toast.makeText(parent, "Regular deleted", Toast.LENGTH_LONG).show();
					setVisibility(View.GONE);
					parent.setContentView(parent.tv);
				}

			}
		});

	}

	/**
	 * setUpCategoryList lays out the category controls for the current isTransfer and isSplit
	 * flags. Each hidden control is also shrunk to height 0 because INVISIBLE alone still keeps
	 * its space. Category names come from the open category view's store when parent.cv exists;
	 * otherwise a temporary store is opened and closed here. An empty store is filled by
	 * setUpCategories first.
	 */
	void setUpCategoryList() {
		int i;
		Category c;

		if (isTransfer) {
			categoryDescription = (TextView) findViewById(R.id.categoryDescription);
			categoryDescription.setVisibility(View.INVISIBLE);
			contractTextViewHeight(categoryDescription);

			categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
			categorySpinner.setVisibility(View.INVISIBLE);
			contractSpinnerHeight(categorySpinner);

			categoryListView = (ListView) findViewById(R.id.categoryListView);
			categoryListView.setVisibility(View.INVISIBLE);
			contractListViewHeight(categoryListView);

			return;
		}
		categoryDescription = (TextView) findViewById(R.id.categoryDescription);
		categoryDescription.setVisibility(View.VISIBLE);
		expandTextViewHeight(categoryDescription);

		// Split mode uses a multi-choice list and collapses the spinner.
		if (isSplit) {
			categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
			categorySpinner.setVisibility(View.INVISIBLE);
			contractSpinnerHeight(categorySpinner);

			categoryListView = (ListView) findViewById(R.id.categoryListView);
			categoryListView.setVisibility(View.VISIBLE);

			categoryList = new ArrayList<String>();

			CategoryStore cs;
			// A store opened here is closed below, but the store borrowed from parent.cv stays
			// open.
			if (parent.cv == null)
				cs = new CategoryStore(parent, true);
			else
				cs = parent.cv.cs;

			int n = cs.getNumCategories();
			if (n == 0) {
				// no categories stored yet, so set them up
				cs.setUpCategories();
				n = cs.getNumCategories();
			}

			for (i = 0; i < n; i++) {
				c = cs.getCategoryFromIndex(i);
				categoryList.add(c.name);
			}

			if (parent.cv == null)
				cs.closeCategoryStore();

			// The multiple-choice item layout together with CHOICE_MODE_MULTIPLE lets the action
			// button read the ticks through isItemChecked.
			ArrayAdapter<String> aa = new ArrayAdapter<String>(parent, R.layout.simple_list_item_multiple_choice_18sp, categoryList);
			categoryListView.setAdapter(aa);
			categoryListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			expandListViewHeight(categoryListView);

			// A split Regular ticks every category in its split set. A non-split Regular ticks its
			// single category, so switching from normal to split keeps the current category
			// selected.
			if (regular.splitFlag) {
				if (regular.ss == null)
					regular.ss = new SplitStore();
				if (regular.ss.size() > 0) {
					for (i = 0; i < n; i++) {
						String categoryName = categoryList.get(i);
						for (int i2 = 0; i2 < regular.ss.size(); i2++) {
							Split s = regular.ss.getSplit(i2);
							String category = s.category;
							if (categoryName.equals(category))
								categoryListView.setItemChecked(i, true);
						}
					}
				}
			} else {
				for (i = 0; i < n; i++) {
					String categoryName = categoryList.get(i);
					if (categoryName.equals(regular.category)) {
						categoryListView.setItemChecked(i, true);
					}
				}
			}
		} else { // the set up of categories for non-split
			categoryListView = (ListView) findViewById(R.id.categoryListView);
			categoryListView.setVisibility(View.INVISIBLE);
			contractListViewHeight(categoryListView);

			categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
			categorySpinner.setVisibility(View.VISIBLE);

			categoryList = new ArrayList<String>();

			CategoryStore cs;
			if (parent.cv == null)
				cs = new CategoryStore(parent, true);
			else
				cs = parent.cv.cs;

			int n = cs.getNumCategories();
			if (n == 0) {
				// no categories stored yet, so set them up
				cs.setUpCategories();
				n = cs.getNumCategories();
			}

			for (i = 0; i < n; i++) {
				c = cs.getCategoryFromIndex(i);
				categoryList.add(c.name);
			}

			if (parent.cv == null)
				cs.closeCategoryStore();

			ArrayAdapter<String> aa = new ArrayAdapter<String>(parent, R.layout.simple_dropdown_item_1line_18sp, categoryList);
			categorySpinner.setAdapter(aa);
			expandSpinnerHeight(categorySpinner);

			// For New, a blank category selects "None" when that name exists, and any other
			// category selects its match. For Edit, a split Regular switched to normal uses its
			// first split's category. When no name matches, the spinner keeps its first position.
			if (action.equals("New")) {
				for (i = 0; i < n; i++) {
					String name = categoryList.get(i);
					if (regular.category.equals("")) {
						if (name.equals("None"))
							categorySpinner.setSelection(i);
					} else if (name.equals(regular.category))
						categorySpinner.setSelection(i);
				}
			} else {
				for (i = 0; i < n; i++) {
					String name = categoryList.get(i);
					if (regular.splitFlag) {
						if (name.equals(regular.ss.getSplit(0).category))
							categorySpinner.setSelection(i);
					} else if (name.equals(regular.category))
						categorySpinner.setSelection(i);
				}
			}

			// This listener is the only place that sets selectedCategory, which the action button
			// reads for non-split saves.
			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
					selectedCategory = (String) av.getItemAtPosition(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> av) {
					if (selectedCategory.equals(""))
						selectedCategory = (String) av.getItemAtPosition(0);
				}
			});

		}
	}

	/**
	 * Gives the list a fixed height large enough for every row, so the whole list shows inside the
	 * form. measure(0, 0) uses unspecified specs, and the measured height is taken as one row's
	 * height. For example, 10 rows of 60 px with 2 px dividers give 600 + 18 = 618 px. A list with
	 * no adapter is left unchanged.
	 */
	public static void expandListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		listView.measure(0, 0);
		int height = listView.getMeasuredHeight() * listAdapter.getCount();
		height += listView.getDividerHeight() * (listAdapter.getCount() - 1);
		params.height = height;
		listView.setLayoutParams(params);
	}

	/**
	 * Height 0 collapses the list so it takes no space while invisible.
	 */
	public static void contractListViewHeight(ListView listView) {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = 0;
		listView.setLayoutParams(params);
	}

	/**
	 * Measuring with unspecified specs gives the spinner's natural height. That height is then
	 * fixed, undoing an earlier contractSpinnerHeight.
	 */
	public void expandSpinnerHeight(Spinner spinner) {
		ViewGroup.LayoutParams params = spinner.getLayoutParams();
		spinner.measure(0, 0);
		params.height = spinner.getMeasuredHeight();
		spinner.setLayoutParams(params);
	}

	public void contractSpinnerHeight(Spinner spinner) {
		ViewGroup.LayoutParams params = spinner.getLayoutParams();
		params.height = 0;
		spinner.setLayoutParams(params);
	}

	/**
	 * Restores the text view's natural height after contractTextViewHeight set it to 0.
	 */
	public void expandTextViewHeight(TextView textView) {
		ViewGroup.LayoutParams params = textView.getLayoutParams();
		textView.measure(0, 0);
		params.height = textView.getMeasuredHeight();
		textView.setLayoutParams(params);
	}

	public void contractTextViewHeight(TextView textView) {
		ViewGroup.LayoutParams params = textView.getLayoutParams();
		params.height = 0;
		textView.setLayoutParams(params);
	}

	/**
	 * In desktop mode the layout is left unchanged. Otherwise the action bar is hidden and the
	 * button bar and divider are moved to positions 0 and 1, above the form fields.
	 */
	public void setLandscapeMode() {
		if (parent.useDesktopMode)
			return;

		parent.getSupportActionBar().hide();

		formLayout.removeView(divider);
		formLayout.removeView(buttonLayout);
		formLayout.addView(buttonLayout, 0);
		formLayout.addView(divider, 1);
	}

	/**
	 * Reverses setLandscapeMode: the action bar is restored and the divider, then the buttons, are
	 * appended at the bottom. Unlike landscape mode, this is not skipped in desktop mode.
	 */
	public void setPortraitMode() {
		parent.setActionBar();

		formLayout.removeView(buttonLayout);
		formLayout.removeView(divider);
		formLayout.addView(divider);
		formLayout.addView(buttonLayout);
	}

	/**
	 * Orientation values other than landscape or portrait leave the current arrangement as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setPortraitMode();
		}
	}
}
