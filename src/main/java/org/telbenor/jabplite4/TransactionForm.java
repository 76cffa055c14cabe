/*
 * Builds and runs a form that creates, copies, edits or deletes one transaction, inflating a
 * layout into this LinearLayout and binding its widgets to the Transaction held in t. The
 * constructor fills the widgets from t and from settings on the JabpLite host. Listeners keep the
 * mode fields and the selected account, currency and category in step with the user's choices. The
 * action button copies those values back into t, converts a foreign amount to home currency, and
 * hands control to the transaction view, the quick-start screen, a TransferForm or a SplitForm.
 * setUpCategoryList swaps between a category spinner, a multiple-choice list for splits, or
 * neither for transfers, and the account, currency, category and transaction stores are borrowed
 * from an open host view when one exists, otherwise opened and closed around each use.
 */
package org.telbenor.jabplite4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * User input reaches t only when the action, Match or new-category button is pressed; between
 * presses the fields below hold the user's choices.
 */
public class TransactionForm extends LinearLayout {

    /**
     * The transaction passed in, held by reference, so whatever is written into it here is seen by
     * the caller and by the forms t is handed to.
     */
    Transaction t;
    /**
     * Tracks radioGroup; it starts true and stays true for a zero amount, because the constructor
     * checks a debit or credit button only when the amount is nonzero.
     */
    boolean isDebit;
    /**
     * Tracks radioGroup2; it starts from t.reconciled and is read back into t only by Create and
     * Update.
     */
    boolean isReconciled;
    /**
     * isTransfer and isSplit track radioGroup3; the listener never sets both, though both start as
     * copies of t's flags.
     */
    boolean isTransfer;
    boolean isSplit;
    /**
     * Compared against the literals "New", "Copy", "Edit" and "Delete" to choose defaults and
     * which buttons are added; any other value adds no action button.
     */
    String action;

    /**
     * Starts at t's timestamp; later only year, month and day are set from the DatePicker, so the
     * time of day of the original timestamp carries into the saved date.
     */
    Calendar calendar;

    /**
     * The constructor casts its context to JabpLite, so passing any other Context throws
     * ClassCastException.
     */
    JabpLite parent;
    /**
     * These three start empty and are filled by their spinners' listeners; an empty value is
     * replaced only when a spinner reports that nothing is selected.
     */
    String selectedAccount;
    String selectedCurrency;
    String selectedCategory;

    /**
     * When true the form shows an account spinner, hides the action bar and returns to the
     * quick-start screen instead of the transaction view.
     */
    boolean fromQuickStartForm;

    /**
     * setLandscapeMode and setPortraitMode reorder these three inside formLayout to put the
     * buttons above or below the fields.
     */
    LinearLayout formLayout;
    LinearLayout buttonLayout;
    View divider;

    /**
     * Only one of categorySpinner and categoryListView is shown at a time; categoryList holds the
     * names in whichever adapter setUpCategoryList built last, and the split code reads checked
     * rows by these indexes.
     */
    TextView categoryDescription;
    Spinner categorySpinner;
    ListView categoryListView;
    List<String> categoryList;

    /**
     * Present only in quick-start mode; otherwise it is removed from the layout together with its
     * label.
     */
    Spinner accountSpinner;
    List<String> accountList;

    /**
     * Lists every currency code; the selection decides whether the entered amount is converted to
     * home currency on save.
     */
    Spinner currencySpinner;
    List<String> currencyList;
    TextView currencyDescription;

    EditText descriptionEntry;
    EditText amountEntry;
    EditText referenceEntry;

    RadioGroup radioGroup;
    RadioGroup radioGroup2;
    RadioGroup radioGroup3;
    DatePicker datePicker;

    /**
     * Only cancelButton comes from the layout; the other four are created in code and added to
     * buttonLayout according to the action.
     */
    Button cancelButton;
    Button actionButton;
    Button matchButton;
    Button newCategoryButton;
    Button deleteNoSyncButton;

    ImageButton calculatorImageButton;

    /**
     * The constructor fills every widget and attaches every listener; nothing is saved until a
     * button is pressed.
     */
    public TransactionForm(Context context, Transaction transactionIn, boolean fromQuickStartForm, String actionIn)
    {
        super(context);

        // Defaults used when t gives no sign or flags; they are overwritten from t further down.
        isDebit = true;
        isReconciled = false;
        isTransfer = false;
        isSplit = false;

        selectedAccount = "";
        selectedCategory = "";
        selectedCurrency = "";

        parent = (JabpLite)context;

        action = actionIn;

        this.fromQuickStartForm = fromQuickStartForm;

        // Inflates into this view so the findViewById calls below search the form's own children.
        View.inflate(context, R.layout.transactionformlayout, this);

        // Quick start hides the action bar here; setPortraitMode skips restoring it for the same
        // mode.
        if (this.fromQuickStartForm){
            parent.getSupportActionBar().hide();
        }

        formLayout = (LinearLayout)findViewById(R.id.transactionFormLayout);
        buttonLayout = (LinearLayout)findViewById(R.id.transactionFormButtonLayout);
        divider = findViewById(R.id.divider);

        // The starting orientation is applied here because onConfigurationChanged reacts only to
        // later changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            setLandscapeMode();
        }

        // Stores a fixed code for this screen in the host's lastUsedScreen.
        parent.lastUsedScreen = 36;

        // Adjust-resize shrinks the window when the soft keyboard opens, so fields near the bottom
        // stay reachable instead of being covered.
        parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        TextView tv = (TextView) findViewById(R.id.showHeaderText);

        TextView accountDescription = (TextView) findViewById(R.id.accountDescription);

        accountSpinner = (Spinner) findViewById(R.id.accountSpinner);

        descriptionEntry = (EditText) findViewById(R.id.transactionDescription);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        datePicker = (DatePicker) findViewById(R.id.datePicker);

        amountEntry = (EditText) findViewById(R.id.transactionAmount);

        radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
        radioGroup3 = (RadioGroup) findViewById(R.id.radioGroup3);

        // The header shows the action, e.g. "Edit transaction" for action "Edit".
        tv.setText(action + " transaction");

        t = transactionIn;

        // Uses t's own account when it has one.
        selectedAccount = t.account;
        // With no braces, the whole if/else below is this if's body, so the fallback runs only
        // when t.account is empty.
        if (selectedAccount.equals(""))

            if (fromQuickStartForm){
                // In quick start the last quick-start account is preferred, falling back to the
                // last account used anywhere when that is empty.
                if (parent.lastQuickStartAccount.equals("")){
                    selectedAccount = parent.lastAccount;
                }else{
                    selectedAccount = parent.lastQuickStartAccount;
                }
            }else{
                selectedAccount = parent.lastAccount;
            }

        // Quick start lets the user pick the account, so the spinner lists every account by name
        // in store order.
        if (fromQuickStartForm){
            accountList = new ArrayList<>();

            AccountStore ats;
            // Borrows the store of the open account view when there is one; otherwise opens a
            // private store and closes it right after reading.
            if (parent.av == null){
                ats = new AccountStore(parent, true);
            }else{
                ats = parent.av.as;
            }

            int na = ats.getNumAccounts();

            for (int i = 0; i < na; i++) {
                Account a = ats.getAccountFromIndex(i);
                accountList.add(a.name);
            }

            if (parent.av == null){
                ats.closeAccountStore();
            }

            ArrayAdapter<String> accountAdapter = new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, accountList);

            accountSpinner.setAdapter(accountAdapter);

            // Selects the entry matching selectedAccount; with no match the spinner keeps its
            // first entry, and a duplicate name leaves the last match selected.
            for (int i = 0; i < na; i++) {
                String accountName = accountList.get(i);
                if (accountName.equals(selectedAccount)) {
                    accountSpinner.setSelection(i);
                }
            }

            // Spinner also reports its initial selection after layout, so this runs once on its
            // own and again on each change.
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                    selectedAccount = (String)parentView.getItemAtPosition(position);
                    AccountStore ats;
                    if (parent.av == null){
                        ats = new AccountStore(parent, true);
                    }else{
                        ats = parent.av.as;
                    }
                    // A Cash account forces reconciled to yes and any other type forces no;
                    // checking the button also updates isReconciled through radioGroup2's
                    // listener.
                    Account a = ats.getAccountFromName(selectedAccount);
                    if (a.type.equals("Cash")) {
                        t.reconciled = true;
                        radioGroup2.check(R.id.yesButton1);
                    }else{
                        t.reconciled = false;
                        radioGroup2.check(R.id.noButton1);
                    }
                    // Closes only a store opened in this handler, never the one borrowed from the
                    // account view.
                    if (parent.av == null){
                        ats.closeAccountStore();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    // Falls back to the first account so selectedAccount is never left empty when
                    // the spinner loses its selection.
                    if (selectedAccount.equals("")){
                        selectedAccount = (String)parentView.getItemAtPosition(0);
                    }
                }

            });

        }else{
            ((ViewManager)accountDescription.getParent()).removeView(accountDescription);
            ((ViewManager)accountSpinner.getParent()).removeView(accountSpinner);
        }

        descriptionEntry.setText(t.description);
        // Follows the host's single-line setting; the reference field below does the same.
        descriptionEntry.setSingleLine(parent.isUsingSingleLine);

        // The phone keypad setting overrides everything; otherwise plain numeric entry gets a
        // decimal number keyboard, and expression entry gets the phone layout, which offers more
        // symbols than the number keyboard.
        if (parent.usePhoneKeypadForNumbers){
            amountEntry.setInputType(InputType.TYPE_CLASS_PHONE);
        }else{
            // When numericEntry is true and the phone keypad is off, neither branch runs and the
            // layout's own input type is kept.
            if (!parent.numericEntry && !parent.allowInputExpressions){
                amountEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            if (!parent.numericEntry && parent.allowInputExpressions){
                amountEntry.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        }

        // Shows the unsigned amount and moves the sign to the debit/credit buttons, so -1250 and
        // 1250 display the same text; zero leaves the field blank.
        if (t.amount != 0){
            amountEntry.setText(Utilities.numberToString(Math.abs(t.amount), parent.numericEntry, parent.isEuropeanNumberFormat, false));
        }

        // A zero amount checks neither button here, so the layout's default check and isDebit true
        // stand.
        if (t.amount < 0) {
            radioGroup.check(R.id.debit);
            isDebit = true;
        }
        if (t.amount > 0) {
            radioGroup.check(R.id.credit);
            isDebit = false;
        }
        // Only isDebit changes here; the amount text is not touched, and the sign is applied when
        // a button is pressed.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.debit) {
                    isDebit = true;
                }
                if (checkedId == R.id.credit) {
                    isDebit = false;
                }
            }
        });

        referenceEntry = (EditText) findViewById(R.id.reference);
        referenceEntry.setText(t.reference);
        referenceEntry.setSingleLine(parent.isUsingSingleLine);

        // New and Copy always start at the host's last used date, replacing any date t carried in,
        // including a matched transaction's date.
        if (action.equals("New") || action.equals("Copy")) {
            t.longDate = parent.lastUsedDate.getTime();
        }

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(t.longDate);

        // Calendar.MONTH and DatePicker months are both zero-based, so the month passes through
        // unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // For new and copied entries a Cash account is marked reconciled; this never clears a
        // reconciled flag that t already has.
        if ((action.equals("New") || action.equals("Copy")) && !selectedAccount.equals("")){

            AccountStore ats;
            if (parent.av == null){
                ats = new AccountStore(parent, true);
            }else{
                ats = parent.av.as;
            }

            Account a = ats.getAccountFromName(selectedAccount);
            if (a.type.equals("Cash")) {
                t.reconciled = true;
            }

            if (parent.av == null){
                ats.closeAccountStore();
            }
        }

        // These checks run before the listener is attached, so they do not fire it; isReconciled
        // is copied from t directly.
        if (t.reconciled){
            radioGroup2.check(R.id.yesButton1);
        }else{
            radioGroup2.check(R.id.noButton1);
        }
        isReconciled = t.reconciled;
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.noButton1) {
                    isReconciled = false;
                }
                if (checkedId == R.id.yesButton1) {
                    isReconciled = true;
                }
            }
        });

        // If t has both flags set, transfer takes precedence in the radio group, while isSplit
        // still copies the split flag.
        if (t.transferFlag){
            radioGroup3.check(R.id.transferButton);
        }else if (t.splitFlag){
            radioGroup3.check(R.id.splitButton);
        }else{
            radioGroup3.check(R.id.normalButton);
        }
        isTransfer = t.transferFlag;
        isSplit = t.splitFlag;

        // Builds the category widgets for the starting mode; radioGroup3 was checked before its
        // listener existed, so this call is needed for the first build.
        setUpCategoryList();

        // Each mode change rebuilds the category widgets, which also refreshes categoryList from
        // the store.
        radioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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

        currencyDescription = (TextView) findViewById(R.id.currencyDescription);
        currencySpinner = (Spinner) findViewById(R.id.currencySpinner);

        // Lists every currency code in store order, borrowing the currency view's store when it is
        // open, as with accounts.
        currencyList = new ArrayList<>();

        CurrencyStore ccys;
        if (parent.ccyv == null){
            ccys = new CurrencyStore(parent, true);
        }else{
            ccys = parent.ccyv.ccys;
        }

        int nc = ccys.getNumCurrencies();

        for (int i = 0; i < nc; i++) {
            Currency ccy = ccys.getCurrencyFromIndex(i);
            currencyList.add(ccy.code);
        }

        if (parent.ccyv == null) {
            ccys.closeCurrencyStore();
        }

        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, currencyList);

        currencySpinner.setAdapter(currencyAdapter);

        // Picks the starting currency: a New entry from quick start uses the home currency, any
        // other New entry uses its account's currency, and Copy, Edit and Delete use the home
        // currency, matching the amount shown, which Create and Update store converted to home
        // currency.
        for (int i = 0; i < nc; i++) {
            String currencyName = currencyList.get(i);

            if (action.equals("New")){

                if (fromQuickStartForm){
                    if (currencyName.equals(parent.homeCurrency)){
                        currencySpinner.setSelection(i);
                    }
                }else{
                    if (currencyName.equals(parent.av.as.getAccountFromName(t.account).currency)){
                        currencySpinner.setSelection(i);
                    }
                }

            }else{

                if (currencyName.equals(parent.homeCurrency)){
                    currencySpinner.setSelection(i);
                }

            }
        }

        // The initial selection report sets selectedCurrency, which Create and Update compare
        // against the home currency.
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                selectedCurrency = (String)parentView.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // If nothing is ever selected, falls back to the home currency in quick start and
                // to the account's currency otherwise.
                if (selectedCurrency.equals("")){
                    if (fromQuickStartForm){
                        selectedCurrency = parent.homeCurrency;
                    }else{
                        selectedCurrency = parent.av.as.getAccountFromName(t.account).currency;
                    }
                }
            }

        });

        // Launches the calculator as a separate activity for a result, passing the number format
        // so it reads entries the same way; the result arrives at the host activity, not at this
        // view.
        calculatorImageButton = (ImageButton)findViewById(R.id.calculatorImageButton);

        calculatorImageButton.setOnClickListener(new View.OnClickListener() {
                                                     public void onClick(View v) {

                                                         // The host checks this flag; Cancel and the action
                                                         // button clear it again.
                                                         parent.isUsingActivityForResult = true;

                                                         Intent intent = new Intent(Intent.ACTION_MAIN);
                                                         intent.putExtra("isEuropeanNumberFormat",parent.isEuropeanNumberFormat);
                                                         intent.setComponent(new ComponentName("org.telbenor.jabplite4", "org.telbenor.jabplite4.CalculatorUtility"));
                                                         parent.startActivityForResult(intent, 99);
                                                     }
                                                 }
        );

        // Cancel discards every entry and resets the match state, so the next Match starts from
        // the first entry again.
        cancelButton = (Button)findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                parent.isUsingActivityForResult = false;

                // Hides the soft keyboard before the view is replaced so it does not stay over the
                // next screen.
                InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                parent.showMatchedCategories = "";
                parent.storeMatchedPosition = 0;
                parent.matchedString = "";

                Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();

                setVisibility(GONE);
                if (fromQuickStartForm){
                    // Quick start returns to a fresh QuickStartForm; otherwise the existing
                    // transaction view is shown again.
                    parent.setContentView(new QuickStartForm(parent));
                }else{
                    parent.setContentView(parent.tv);
                }

            }
        });

        // Buttons created in code use the small button style so that several fit in one row.
        actionButton = new Button(parent, null, android.R.attr.buttonStyleSmall);

        matchButton = new Button(parent, null, android.R.attr.buttonStyleSmall);
        matchButton.setText("Match");

        newCategoryButton = new Button(parent, null, android.R.attr.buttonStyleSmall);
        newCategoryButton.setText("New Cat");

        deleteNoSyncButton = new Button(parent, null, android.R.attr.buttonStyleSmall);
        deleteNoSyncButton.setText("Delete (no sync)");

        // New and Copy get Match and Create, plus New Cat outside quick start; Edit gets Update;
        // Delete gets Delete, plus Delete (no sync) when the host is in sync mode.
        if (action.equals("New") || action.equals("Copy")){
            if (!fromQuickStartForm){
                buttonLayout.addView(newCategoryButton);
            }
            buttonLayout.addView(matchButton);
            actionButton.setText("Create");
            buttonLayout.addView(actionButton);
        }
        if (action.equals("Edit")){
            actionButton.setText("Update");
            buttonLayout.addView(actionButton);
        }
        if (action.equals("Delete")){
            actionButton.setText("Delete");
            buttonLayout.addView(actionButton);
            if (parent.syncMode){
                buttonLayout.addView(deleteNoSyncButton);
            }
        }

        // With enlarged system fonts the labels are shortened so the row still fits; Create,
        // Update and Delete keep their full text because the click handler compares against it.
        if (getResources().getConfiguration().fontScale > 1.0f){
            cancelButton.setText("X");
            matchButton.setText("Mat");
            newCategoryButton.setText("Cat");
            deleteNoSyncButton.setText("Del NS");
        }

        // Dispatches on the button's own label, set once above to Create, Update or Delete, so
        // only one of the three branches below runs.
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                parent.isUsingActivityForResult = false;

                String s;

                InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                // Create path: validate, copy the widgets into t, then save directly or hand off
                // to a transfer or split form.
                if (actionButton.getText().equals("Create")){

                    // Only quick start takes the account from the spinner; otherwise t keeps the
                    // account it came with.
                    if (fromQuickStartForm){
                        t.account = selectedAccount;
                    }

                    // Remembers the account for both the normal and the quick-start fallbacks in
                    // the constructor.
                    parent.lastAccount = t.account;
                    parent.lastQuickStartAccount = t.account;

                    // A blank or whitespace-only description stops the save with a message,
                    // leaving the form open.
                    s = descriptionEntry.getText().toString().trim();
                    if (s.equals("")){
                        Toast.makeText(parent, "Blank description", Toast.LENGTH_LONG).show();
                        return;
                    }
                    t.description = s;

                    // Typing "." or "," switches the host to expression parsing and sets its
                    // decimal style before parsing, so e.g. "12,50" is read with comma decimals
                    // through expressionToNumber.
                    checkForNumericInputType(amountEntry.getText().toString());

                    if (parent.numericEntry){
                        t.amount = Utilities.stringToNumber(amountEntry.getText().toString(), 0, true, parent.isEuropeanNumberFormat);
                    }else{
                        t.amount = Utilities.expressionToNumber(amountEntry.getText().toString(), parent.isEuropeanNumberFormat);
                    }

                    // The entry is treated as unsigned; a debit negates it, so entering 500 as a
                    // debit stores -500.
                    if (isDebit) {
                        t.amount = -t.amount;
                    }

                    t.reference = referenceEntry.getText().toString().trim();

                    // amount in the selected foreign currency, before conversion to home currency
                    int foreignAmount = 0;

                    // A non-home currency records the original amount in the reference and
                    // converts t.amount to home currency with the currency's rate.
                    if (!selectedCurrency.equals(parent.homeCurrency)){

                        // The reference gets the code and the unsigned foreign amount as formatted
                        // by numberToString, with any existing reference kept after a "|", e.g.
                        // "EUR <amount>|inv".
                        if (t.reference.equals("")){
                            t.reference = selectedCurrency + " " + Utilities.numberToString(Math.abs(t.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
                        }else{
                            t.reference = selectedCurrency + " " + Utilities.numberToString(Math.abs(t.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed) + "|" + t.reference;
                        }

                        CurrencyStore ccys;
                        if (parent.ccyv == null){
                            ccys = new CurrencyStore(parent, true);
                        }else{
                            ccys = parent.ccyv.ccys;
                        }

                        Currency ccy = ccys.getCurrencyFromName(selectedCurrency);

                        // Keeps the signed foreign amount for SplitForm before t.amount is
                        // replaced by the converted home value.
                        foreignAmount = t.amount;
                        t.amount = Utilities.foreignToHome(t.amount, ccy.rate);

                        if (parent.ccyv == null) {
                            ccys.closeCurrencyStore();
                        }

                    }

                    // Only the date fields change, so calendar keeps its time of day from t's
                    // earlier timestamp.
                    calendar.set(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth());
                    t.longDate = calendar.getTime().getTime();

                    // Updating the host's last used date makes the next New or Copy default to
                    // this date.
                    parent.lastUsedDate.setTime(t.longDate);

                    // The radio-group states are written into t only now, just before the branch
                    // that depends on them.
                    t.reconciled = isReconciled;
                    t.transferFlag = isTransfer;
                    t.splitFlag = isSplit;

                    // A transfer is handed to TransferForm unsaved, and the match state is left as
                    // it is.
                    if (t.transferFlag){

                        parent.setContentView(new TransferForm(parent, t, 0, fromQuickStartForm));
                        return;

                    }else if(t.splitFlag){

                        // Builds the split list from the ticked categories in list order; amounts
                        // are filled next from t's old splits where the category names match.
                        SplitStore ss = new SplitStore();

                        for (int i = 0; i < categoryList.size(); i++){
                            if (categoryListView.isItemChecked(i)){
                                Split sp = new Split();
                                sp.category = (String)categoryListView.getItemAtPosition(i);
                                ss.addSplit(sp);
                            }
                        }
                        carrySplitAmounts(ss);

                        // No ticked category blocks the save; exactly one turns the transaction
                        // into an ordinary one with that category; two or more go to SplitForm.
                        if (ss.size() == 0){
                            Toast.makeText(parent, "No category selected", Toast.LENGTH_LONG).show();
                            return;
                        }else if (ss.size() == 1){

                            t.splitFlag = false;
                            t.category = ss.getSplit(0).category;

                            // Clears the match state so a later Match starts fresh.
                            parent.showMatchedCategories = "";
                            parent.storeMatchedPosition = 0;
                            parent.matchedString = "";

                            setVisibility(GONE);
                            if (fromQuickStartForm){
                                // Quick start saves through the host and returns to its stored
                                // quick-start view; otherwise the transaction view saves and is
                                // shown again.
                                parent.newTransaction(t);
                                parent.lastCreatedTransaction = t;
                                parent.setContentView(parent.qsf);
                            }else{
                                parent.tv.newTransaction(t);
                                parent.setContentView(parent.tv);
                            }

                            Toast.makeText(parent, "Transaction created", Toast.LENGTH_SHORT).show();
                            return;

                        }else{

                            // The new split list replaces t's old one; SplitForm receives the
                            // foreign currency and amount so splits can be entered in that
                            // currency.
                            t.ss = ss;

                            setVisibility(GONE);
                            parent.sf = new SplitForm(parent, t, 0, selectedCurrency, foreignAmount, fromQuickStartForm, "New");
                            parent.setContentView(parent.sf);
                            return;

                        }

                    }else{
                        // A normal entry takes the spinner's category.
                        t.category = selectedCategory;
                    }

                    parent.showMatchedCategories = "";
                    parent.storeMatchedPosition = 0;
                    parent.matchedString = "";

                    setVisibility(GONE);
                    if (fromQuickStartForm){
                        parent.newTransaction(t);
                        parent.lastCreatedTransaction = t;
                        parent.setContentView(parent.qsf);
                    }else{
                        parent.tv.newTransaction(t);
                        parent.setContentView(parent.tv);
                    }

                    Toast.makeText(parent, "Transaction created", Toast.LENGTH_SHORT).show();

                }

                // Update repeats Create's parsing and conversion but leaves the account and the
                // remembered accounts unchanged.
                if (actionButton.getText().equals("Update")){

                    s = descriptionEntry.getText().toString().trim();
                    if (s.equals("")){
                        Toast.makeText(parent, "Blank description", Toast.LENGTH_LONG).show();
                        return;
                    }
                    t.description = s;

                    checkForNumericInputType(amountEntry.getText().toString());

                    if (parent.numericEntry){
                        t.amount = Utilities.stringToNumber(amountEntry.getText().toString(), 0, true, parent.isEuropeanNumberFormat);
                    }else{
                        t.amount = Utilities.expressionToNumber(amountEntry.getText().toString(), parent.isEuropeanNumberFormat);
                    }

                    if (isDebit) {
                        t.amount = -t.amount;
                    }

                    t.reference = referenceEntry.getText().toString().trim();

                    // amount in the selected foreign currency, before conversion to home currency
                    int foreignAmount = 0;

                    // Same foreign-currency handling as in Create: the reference gains the code
                    // and unsigned foreign amount, and t.amount becomes the home value.
                    if (!selectedCurrency.equals(parent.homeCurrency)){

                        if (t.reference.equals("")){
                            t.reference = selectedCurrency + " " + Utilities.numberToString(Math.abs(t.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
                        }else{
                            t.reference = selectedCurrency + " " + Utilities.numberToString(Math.abs(t.amount), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed) + "|" + t.reference;
                        }

                        CurrencyStore ccys;
                        if (parent.ccyv == null){
                            ccys = new CurrencyStore(parent, true);
                        }else{
                            ccys = parent.ccyv.ccys;
                        }

                        Currency ccy = ccys.getCurrencyFromName(selectedCurrency);

                        foreignAmount = t.amount;
                        t.amount = Utilities.foreignToHome(t.amount, ccy.rate);

                        if (parent.ccyv == null) {
                            ccys.closeCurrencyStore();
                        }

                    }

                    calendar.set(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth());
                    t.longDate = calendar.getTime().getTime();

                    parent.lastUsedDate.setTime(t.longDate);

                    t.reconciled = isReconciled;

                    // Rejects any change between transfer and non-transfer in either direction;
                    // the message asks for delete and re-entry instead.
                    if (((t.transferFlag) && (!isTransfer)) || ((!t.transferFlag) && (isTransfer))){
                        Toast.makeText(parent, "Cannot change transfer status\nPlease delete and re-enter", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A transfer edit saves t directly without touching its category or split
                    // flag.
                    if (t.transferFlag){

                        parent.tv.editTransaction(t, false);
                        Toast.makeText(parent, "Transaction updated", Toast.LENGTH_SHORT).show();
                        setVisibility(GONE);
                        parent.setContentView(parent.tv);
                        return;

                    }else{
                        // Only for non-transfers is the split flag taken from the radio group.
                        t.splitFlag = isSplit;

                        if (t.splitFlag){

                            SplitStore ss = new SplitStore();

                            for (int i = 0; i < categoryList.size(); i++){
                                if (categoryListView.isItemChecked(i)){
                                    Split sp = new Split();
                                    sp.category = (String)categoryListView.getItemAtPosition(i);
                                    ss.addSplit(sp);
                                }
                            }

                            // As in Create: none blocks the save, one becomes a plain category
                            // saved at once, and two or more open SplitForm in "Edit" mode.
                            if (ss.size() == 0){
                                Toast.makeText(parent, "No category selected", Toast.LENGTH_LONG).show();
                                return;
                            }else if (ss.size() == 1){
                                t.splitFlag = false;
                                t.category = ss.getSplit(0).category;
                                parent.tv.editTransaction(t, false);
                                Toast.makeText(parent, "Transaction updated", Toast.LENGTH_SHORT).show();
                                setVisibility(GONE);
                                parent.setContentView(parent.tv);
                                return;

                            }else{
                                // Copies amounts from t's existing splits into same-named new
                                // splits before t.ss is replaced.
                                carrySplitAmounts(ss);

                                t.ss = ss;

                                setVisibility(GONE);
                                parent.sf = new SplitForm(parent, t, 0, selectedCurrency, foreignAmount, fromQuickStartForm, "Edit");
                                parent.setContentView(parent.sf);
                                return;
                            }

                        }else{
                            // A normal edit takes the spinner's category and saves at once.
                            t.category = selectedCategory;
                            parent.tv.editTransaction(t, false);
                            Toast.makeText(parent, "Transaction updated", Toast.LENGTH_SHORT).show();
                            setVisibility(GONE);
                            parent.setContentView(parent.tv);
                        }

                    }
                }

                // Deletion uses the transaction as passed in; edits made in the fields are not
                // written to t first.
                if (actionButton.getText().equals("Delete")) {

                    parent.tv.deleteTransaction(t);
                    Toast.makeText(parent, "Transaction deleted", Toast.LENGTH_SHORT).show();
                    setVisibility(GONE);
                    parent.setContentView(parent.tv);

                }

            }
        });

        // Searches this account's transactions for one whose description matches the typed text,
        // scanning at most matchDescriptionNumber entries per press. The host's
        // storeMatchedPosition and matchedString remember where to resume, so repeated presses
        // step through later matches.
        matchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int b;
                Transaction transaction = new Transaction();
                int max;
                boolean found = false;

                // Quick start searches the account chosen in the spinner, so it is written into t
                // first.
                if (fromQuickStartForm){
                    t.account = selectedAccount;
                }

                // The description is used untrimmed here, unlike Create and Update.
                t.description = descriptionEntry.getText().toString();

                if (t.description.equals("")){
                    Toast.makeText(parent, "Blank description", Toast.LENGTH_LONG).show();
                    return;
                }

                AccountStore ats;
                if (parent.av == null){
                    ats = new AccountStore(parent, true);
                }else{
                    ats = parent.av.as;
                }

                // The transaction view's store is borrowed when open; otherwise a store is opened
                // for this account and closed after the scan.
                Account account = ats.getAccountFromName(t.account);

                TransactionStore tst;
                if (parent.tv == null){
                    tst = new TransactionStore(parent, account, true);
                }else{
                    tst = parent.tv.ts;
                }

                int nt = tst.getNumTransactions();

                // At position zero the search text is reset to the upper-cased description.
                if (parent.storeMatchedPosition == 0){
                    parent.matchedString = t.description.toUpperCase();
                }

                // The search restarts from zero when the text is shorter than, or no longer
                // contains, the stored search text. A longer text that still contains it keeps
                // both, so after matching "GAS" the prefilled description "GAS STATION" makes the
                // next press continue searching "GAS" from after the last hit.
                if (t.description.length() < parent.matchedString.length()){
                    parent.matchedString = t.description.toUpperCase();
                    parent.storeMatchedPosition = 0;
                }else if (!t.description.toUpperCase().contains(parent.matchedString)){
                    parent.matchedString = t.description.toUpperCase();
                    parent.storeMatchedPosition = 0;
                }

                // Bounds this press's window, e.g. 120 entries, position 40 and window 50 scan
                // indexes 40 to 89.
                max = Math.min(nt, parent.storeMatchedPosition + parent.matchDescriptionNumber);

                for (b = parent.storeMatchedPosition; b < max; b++){

                    // Maps b to a store index: forward under normal sort order, otherwise from the
                    // last index backward, so each press scans in the order the list is sorted.
                    if (tst.normalSortOrder){
                        transaction = tst.getTransactionFromIndex(b);
                    }else{
                        transaction = tst.getTransactionFromIndex(nt - 1 - b);
                    }

                    // Skips descriptions shorter than the search text, which can match neither
                    // way.
                    if (parent.matchedString.length() <= transaction.description.length()){
                        // Matches anywhere in the description or only at its start, both compared
                        // in upper case.
                        if (parent.matchDescriptionAnywhere){
                            if (transaction.description.toUpperCase().contains(parent.matchedString)){
                                found = true;
                                break;
                            }
                        }else{
                            if (transaction.description.toUpperCase().startsWith(parent.matchedString)){
                                found = true;
                                break;
                            }
                        }
                    }

                }

                // Closes only stores opened by this handler, and only after the scan is finished.
                if (parent.tv == null){
                    tst.closeTransactionStore();
                }
                if (parent.av == null){
                    ats.closeAccountStore();
                }

                // The matched transaction becomes the template for a new form in "New" mode, with
                // the last used date, a reconciled flag from the account type, and a zero amount
                // when quick start hides amounts.
                if (found){

                    transaction.longDate = parent.lastUsedDate.getTime();
                    if (fromQuickStartForm && parent.hideAmountsInQuickStart){
                        transaction.amount= 0;
                    }
                    transaction.reconciled = false;
                    if (account.type.equals("Cash")) {
                        transaction.reconciled = true;
                    }
                    // The next press resumes just after the hit.
                    parent.storeMatchedPosition = b + 1;

                    Toast.makeText(parent, "Matched", Toast.LENGTH_SHORT).show();

                    // The new form replaces this one, so only the description typed here is
                    // carried forward, through the match itself.
                    parent.trf = new TransactionForm(parent, transaction, fromQuickStartForm, "New");
                    parent.setContentView(parent.trf);

                }else{

                    // With no hit the position advances by one window. Passing the end resets the
                    // search with "Not matched in this account", e.g. 90 + 50 = 140 ≥ 120;
                    // otherwise it reports the number of entries searched, e.g. 40 + 50 = 90.
                    parent.storeMatchedPosition = parent.storeMatchedPosition + parent.matchDescriptionNumber;

                    if (parent.storeMatchedPosition >= nt){

                        parent.storeMatchedPosition = 0;
                        parent.matchedString = "";

                        Toast.makeText(parent, "Not matched in this account", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(parent, "Not matched in " + parent.storeMatchedPosition + " entries", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Saves the current description, signed amount, date and reference into t, then opens a
        // blank CategoryForm.
        newCategoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                t.description = descriptionEntry.getText().toString().trim();
                // Parsed with stringToNumber with the European flag fixed to false, and without
                // any currency conversion.
                t.amount = Utilities.stringToNumber(amountEntry.getText().toString(), 0, true, false);
                if (isDebit) {
                    t.amount = -t.amount;
                }
                calendar.set(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth());
                t.longDate = calendar.getTime().getTime();

                parent.lastUsedDate.setTime(t.longDate);

                t.reference = referenceEntry.getText().toString().trim();

                Category ct = new Category();
                parent.setContentView(new CategoryForm(parent, ct, true, "New"));

            }
        });

        // Shown only in sync mode; it passes false as the second argument to deleteTransaction.
        deleteNoSyncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                parent.tv.deleteTransaction(t, false);
                Toast.makeText(parent, "Transaction deleted", Toast.LENGTH_SHORT).show();
                setVisibility(GONE);
                parent.setContentView(parent.tv);

            }
        });

    }

    /**
     * Shows the category widgets for the current mode: none for a transfer, a multiple-choice list
     * for a split, a single spinner otherwise. Hidden widgets are set INVISIBLE and given zero
     * height, because INVISIBLE alone would still take up layout space.
     */
    void setUpCategoryList(){

        if (isTransfer){

            categoryDescription = (TextView) findViewById(R.id.categoryDescription);
            categoryDescription.setVisibility(View.INVISIBLE);
            contractTextViewHeight(categoryDescription);

            categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
            categorySpinner.setVisibility(View.INVISIBLE);
            contractSpinnerHeight(categorySpinner);

            categoryListView = (ListView) findViewById(R.id.categoryListView);
            categoryListView.setVisibility(View.INVISIBLE);
            contractListViewHeight(categoryListView);

        }else{

            // Split and normal modes both show the category label, re-measured to its natural
            // height.
            categoryDescription = (TextView) findViewById(R.id.categoryDescription);
            categoryDescription.setVisibility(View.VISIBLE);
            expandTextViewHeight(categoryDescription);

            // Split mode lists every category with a checkbox, so several can be ticked.
            if (isSplit){

                categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
                categorySpinner.setVisibility(View.INVISIBLE);
                contractSpinnerHeight(categorySpinner);

                categoryListView = (ListView) findViewById(R.id.categoryListView);
                categoryListView.setVisibility(View.VISIBLE);

                categoryList = new ArrayList<>();

                CategoryStore cs;
                if (parent.cv == null){
                    cs = new CategoryStore(parent, true);
                }else{
                    cs = parent.cv.cs;
                }

                // An empty category store is first filled by setUpCategories and then counted
                // again, so the list always has entries to show.
                int numCat = cs.getNumCategories();
                if (numCat == 0) {
                    cs.setUpCategories();
                    numCat = cs.getNumCategories();
                }

                for (int i = 0; i < numCat; i++) {
                    Category cat = cs.getCategoryFromIndex(i);
                    categoryList.add(cat.name);
                }

                if (parent.cv == null) {
                    cs.closeCategoryStore();
                }

                // The list is given the height of all its rows, so every category shows without
                // the list scrolling by itself.
                ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(parent, R.layout.simple_list_item_multiple_choice_18sp, categoryList);

                categoryListView.setAdapter(categoryAdapter);

                categoryListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                expandListViewHeight(categoryListView);

                // Decided by t's saved split flag, not isSplit: an existing split ticks the
                // category of every split, while a normal transaction switched to split ticks its
                // one category.
                if (t.splitFlag){

                    // An absent split list is replaced by an empty one, which t keeps afterwards.
                    if (t.ss == null){
                        t.ss = new SplitStore();
                    }

                    if (t.ss.size() > 0){
                        for (int i = 0; i < numCat; i++) {
                            String categoryName = categoryList.get(i);
                            for (int j = 0; j < t.ss.size(); j++){
                                if (categoryName.equals(t.ss.getSplit(j).category)){
                                    categoryListView.setItemChecked(i, true);
                                }
                            }
                        }
                    }

                }else{
                    // A category already picked in the spinner is copied into t.category, so
                    // switching from normal to split keeps that choice ticked.
                    if (!selectedCategory.equals("")){
                        t.category = selectedCategory;
                    }
                    for (int i = 0; i < numCat; i++) {
                        String categoryName = categoryList.get(i);
                        if (categoryName.equals(t.category)) {
                            categoryListView.setItemChecked(i, true);
                        }
                    }
                }

            }else{

                // Normal mode: the list is collapsed and a single-choice spinner shows every
                // category.
                categoryListView = (ListView)findViewById(R.id.categoryListView);
                categoryListView.setVisibility(View.INVISIBLE);
                contractListViewHeight(categoryListView);

                categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
                categorySpinner.setVisibility(View.VISIBLE);

                categoryList = new ArrayList<>();

                CategoryStore cs;
                if (parent.cv == null){
                    cs = new CategoryStore(parent, true);
                }else{
                    cs = parent.cv.cs;
                }

                int numCat = cs.getNumCategories();
                if (numCat == 0) {
                    cs.setUpCategories();
                    numCat = cs.getNumCategories();
                }

                for (int i = 0; i < numCat; i++) {
                    Category cat = cs.getCategoryFromIndex(i);
                    categoryList.add(cat.name);
                }

                if (parent.cv == null) {
                    cs.closeCategoryStore();
                }

                ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(parent, R.layout.simple_dropdown_item_1line_18sp, categoryList);

                categorySpinner.setAdapter(categoryAdapter);
                expandSpinnerHeight(categorySpinner);

                // A New entry with no category defaults to "None" and selects it when that name
                // exists; otherwise the spinner stays on its first entry.
                if (action.equals("New")){
                    if (t.category.equals("")){
                        t.category = "None";
                    }
                    for (int i = 0; i < numCat; i++) {
                        String categoryName = categoryList.get(i);
                        if (categoryName.equals(t.category)) {
                            categorySpinner.setSelection(i);
                        }
                    }
                }else{
                    for (int i = 0; i < numCat; i++) {
                        String categoryName = categoryList.get(i);
                        // An existing split transaction shows its first split's category in the
                        // spinner.
                        if (t.splitFlag){
                            Split sp = t.ss.getSplit(0);
                            if (categoryName.equals(sp.category)) {
                                categorySpinner.setSelection(i);
                            }
                        }else{
                            if (categoryName.equals(t.category)) {
                                categorySpinner.setSelection(i);
                            }
                        }
                    }
                }

                // The spinner's initial report also sets selectedCategory, which Create and Update
                // copy into t for normal entries.
                categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                        selectedCategory = (String)parentView.getItemAtPosition(position);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Falls back to the first category so selectedCategory is never left
                        // empty.
                        if (selectedCategory.equals("")){
                            selectedCategory = (String)parentView.getItemAtPosition(0);
                        }
                    }
                });

            }
        }
    }

    /**
     * Changes the host's parsing settings, not just this form's: a "." turns on expression entry
     * with dot decimals, and a "," turns on expression entry with comma decimals. With both
     * present the comma check runs last, so "1,234.50" ends in European format.
     */
    void checkForNumericInputType(String s){
        if (s.contains(".")){
            parent.numericEntry = false;
            parent.isEuropeanNumberFormat = false;
        }
        if (s.contains(",")){
            parent.numericEntry = false;
            parent.isEuropeanNumberFormat = true;
        }
    }

    /**
     * Measuring with an unspecified size is taken as the height of one row; that height times the
     * item count, plus one divider between each pair of rows, gives the total. E.g. 10 rows of 48
     * px with 1 px dividers give 480 + 9 = 489.
     */
    public static void expandListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        listView.measure(0, 0);
        layoutParams.height = listView.getMeasuredHeight() * listAdapter.getCount()
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(layoutParams);
    }

    /**
     * A height of zero collapses the list so an invisible list takes no space.
     */
    public static void contractListViewHeight(ListView listView) {
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = 0;
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Restores the spinner to its own measured height after it was collapsed to zero.
     */
    public void expandSpinnerHeight(Spinner spinner) {
        ViewGroup.LayoutParams layoutParams = spinner.getLayoutParams();
        spinner.measure(0, 0);
        layoutParams.height = spinner.getMeasuredHeight();
        spinner.setLayoutParams(layoutParams);
    }

    public void contractSpinnerHeight(Spinner spinner) {
        ViewGroup.LayoutParams layoutParams = spinner.getLayoutParams();
        layoutParams.height = 0;
        spinner.setLayoutParams(layoutParams);
    }

    /**
     * Restores the label to its own measured height after it was collapsed to zero.
     */
    public void expandTextViewHeight(TextView textView) {
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        textView.measure(0,0);
        layoutParams.height = textView.getMeasuredHeight();
        textView.setLayoutParams(layoutParams);
    }

    public void contractTextViewHeight(TextView textView) {
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.height = 0;
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Desktop mode leaves the layout unchanged; otherwise the action bar is hidden and the buttons
     * move to the top, with the divider under them, to save vertical space.
     */
    public void setLandscapeMode(){
        if (parent.useDesktopMode){
            return;
        }
        parent.getSupportActionBar().hide();
        formLayout.removeView(divider);
        formLayout.removeView(buttonLayout);
        formLayout.addView(buttonLayout, 0);
        formLayout.addView(divider, 1);
    }

    /**
     * Restores the action bar except in quick start, then moves the divider and buttons back to
     * the end of the form.
     */
    public void setPortraitMode(){
        if (!fromQuickStartForm){
            parent.setActionBar();
        }
        formLayout.removeView(buttonLayout);
        formLayout.removeView(divider);
        formLayout.addView(divider);
        formLayout.addView(buttonLayout);
    }

    /**
     * Orientations other than landscape and portrait leave the layout unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            setLandscapeMode();
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            setPortraitMode();
        }
    }

    /**
     * For each new split, copies the amount of t's old split with the same category, writing it
     * back at the same index. E.g. old Food 500 and Fuel 300 with Food and Rent now ticked: Food
     * gets 500 and Rent keeps its default. With no old split list nothing changes, and if an old
     * category appears twice the last amount wins.
     */
    void carrySplitAmounts(SplitStore ss){
        if (t.ss != null){
            for (int j = 0; j < ss.size(); j++){
                Split newSplit = ss.getSplit(j);
                for (int k = 0; k < t.ss.size(); k++){
                    Split oldSplit = t.ss.getSplit(k);
                    if (newSplit.category.equals(oldSplit.category)){
                        newSplit.amount = oldSplit.amount;
                        ss.setSplit(newSplit, j);
                    }
                }
            }
        }
    }

}
