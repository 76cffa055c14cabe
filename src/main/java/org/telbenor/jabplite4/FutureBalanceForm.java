/*
 * Builds a form where the user picks one account or all accounts and a target date, then opens a
 * FutureBalanceView with those choices. The constructor inflates the layout and fills the spinner
 * with account names from an AccountStore. The store comes from parent.av when that exists;
 * otherwise it is opened here and closed again. The constructor then preselects parent.lastAccount
 * and wires the radio group, Cancel and OK. The listeners keep useAllAccounts and
 * selectedAccountPosition current for the OK handler. On a rotation the support action bar is
 * hidden in landscape unless desktop mode is on, and restored in portrait.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FutureBalanceForm extends LinearLayout {

    JabpLite parent;
    Button okButton;
    Button cancelButton;
    DatePicker toDatePicker;
    Calendar calendar;
    Spinner accountSpinner;

    int selectedAccountPosition;
    List<String> accountList;
    boolean useAllAccounts;

    public FutureBalanceForm (Context c) {
        super(c);
        selectedAccountPosition = 0;
        useAllAccounts = false;

        AccountStore as;

        parent = (JabpLite) c;
        inflate(c, R.layout.futurebalanceformlayout, this);


        int mOrientation = this.getResources().getConfiguration().orientation;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        }

        parent.lastUsedScreen = 18;

        parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        TextView headerText = findViewById(R.id.showHeaderText);
        headerText.setText("Future balance");

        final RadioGroup rg = (RadioGroup) findViewById(R.id.accountsRadioGroup);
        // Single is checked before the listener is attached, so no callback fires for this initial
        // state, and useAllAccounts keeps the false set above, which matches it.
        rg.check(R.id.accountsSingleButton);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged (RadioGroup group, int checkedId) {
                if (checkedId == R.id.accountsAllButton) {
                    useAllAccounts = true;
                }
                if (checkedId == R.id.accountsSingleButton) {
                    useAllAccounts = false;
                }
            }
        });


            // Get the widget reference from layout
            accountSpinner = (Spinner) findViewById(R.id.accountSpinner);

        // Initializing a new string list
        accountList = new ArrayList<String>();

            // A store opened here must be closed once the names are read (see the check after the
            // loop). A store borrowed from parent.av.as is left open for its owner.
            if (parent.av == null) {
                as = new AccountStore(parent, true);
            } else {
                as = parent.av.as;
            }

            int l = as.getNumAccounts();
            Account account;

            // Generate list contents.
            for (int i = 0; i < l; i++) {
                // Names are added in index order, so spinner position i is account index i, and
                // that position is what OK passes to FutureBalanceView.
                account = as.getAccountFromIndex(i);
                accountList.add(account.name);
            }

            selectedAccountPosition = 0;

            // Initializing an ArrayAdapter
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(c, R.layout.simple_dropdown_item_1line_18sp, accountList);

            // Apply the adapter to the spinner
            accountSpinner.setAdapter(spinnerArrayAdapter);

            // Each account whose name equals parent.lastAccount is selected, so with duplicate
            // names the last match wins. If nothing matches, the spinner stays at position 0.
            for (int i = 0; i < l; i++) {
                account = as.getAccountFromIndex(i);
                if (parent.lastAccount.equals(account.name)) {
                    accountSpinner.setSelection(i);
                }
            }

            // Only the store created in this constructor is closed here.
            if (parent.av == null) {
                as.closeAccountStore();
            }

            // Remember the selected account
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The listener's parameter named parent shadows the form's field, so the
                    // activity is reached through FutureBalanceForm.this.parent. Saving
                    // lastAccount lets the match loop above preselect this account the next time
                    // the form is built.
                    selectedAccountPosition = position;
                    FutureBalanceForm.this.parent.lastAccount = (String) (parent.getItemAtPosition(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        toDatePicker = (DatePicker) findViewById(R.id.toDatePicker);

        // The picker starts on today's date, and the calendar keeps the current time of day for
        // later use.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(new Date().getTime());

        toDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        cancelButton = (Button) findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                Toast.makeText(parent, "Cancelled", 1000).show();
                setVisibility(GONE);
                // This returns to parent.av, made here when the form was opened without an account
                // view.
                if (parent.av == null) parent.av = new AccountView(parent);
                parent.setContentView(parent.av);
            }

        });

        okButton = (Button) findViewById(R.id.okButton);

            okButton.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    // Only the year, month and day are replaced, so the time of day taken when the
                    // form opened is kept in the milliseconds passed on. For example, opening at
                    // 14:30 and picking a later day gives that day at 14:30.
                    calendar.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth());

                    parent.fbv = new FutureBalanceView(parent, useAllAccounts, selectedAccountPosition, calendar.getTime().getTime());
                    parent.setContentView(parent.fbv);

                }

            });

    }

    public void setLandscapeMode() {
        if (parent.useDesktopMode) {
            //Leave the ActionBar in
            return;
        }
        // In landscape the action bar is hidden to save space, unless parent.useDesktopMode is
        // set.
        parent.getSupportActionBar().hide();
    }

    public void setPortraitMode() {
        parent.setActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientations other than landscape or portrait leave the action bar as it is.
        super.onConfigurationChanged(newConfig);

        //Checks the orientation of the screen for landscape and portrait
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            setPortraitMode();
        }
    }

}
