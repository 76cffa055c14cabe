/*
 * Builds the import/export options screen as a view that is inflated into the activity. Each
 * control starts from a field of parent.ief, and a listener writes every change straight back to
 * that field, so parent.ief is the shared state and there is no separate save step. The Import and
 * Export buttons copy the two picked dates into millisecond fields, set a label and call
 * processExport. Cancel calls start and shows parent.ief again. In landscape the button row and
 * divider move above the form, and in portrait they go back below it.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExportQifOptionsForm extends LinearLayout {
    JabpLite parent;
    Spinner accountSpinner;
    Spinner fileTypeSpinner;
    Spinner dateTypeSpinner;
    DatePicker fromDatePicker;
    DatePicker toDatePicker;
    Button cancelButton;
    Button importButton;
    Button exportButton;
    List<String> accountList;
    List<String> dateTypeList;
    List<String> fileTypeList;
    /**
     * This one Calendar is shared by the constructor and both button handlers. Any time-of-day it
     * holds carries into the dates the buttons store.
     */
    Calendar calendar;
    View divider;
    LinearLayout formLayout;
    LinearLayout buttonLayout;

    public ExportQifOptionsForm(Context context)
        {
            super(context);
            // The cast throws ClassCastException unless the hosting context is a JabpLite
            // activity. Every later step depends on it.
            this.parent = (JabpLite)context;

            inflate(context, R.layout.exportqifoptionsformlayout, this);

            // These three views must be looked up before setLandscapeMode runs, because that
            // method reorders them inside formLayout.
            formLayout = findViewById(R.id.exportQifOptionsFormLayout);
            buttonLayout = findViewById(R.id.exportQifOptionsFormButtonLayout);
            divider = findViewById(R.id.divider);

            // The starting orientation is handled here because onConfigurationChanged only reports
            // later changes.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    setLandscapeMode();
                }

            parent.lastUsedScreen = 15 ;

            // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the form stays
            // reachable instead of being covered.
            parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            TextView showHeaderText = findViewById(R.id.showHeaderText);
            showHeaderText.setText("Import / export options");

            /* All accounts or a single account */
            RadioGroup accountsRadioGroup = findViewById(R.id.accountsRadioGroup);
            // The initial check is made before the listener is attached. That way, restoring the
            // saved state does not trigger a write back through the listener.
            if (parent.ief.useAllAccounts)
                accountsRadioGroup.check(R.id.allAccountsRadio);
            else
                accountsRadioGroup.check(R.id.singleAccountRadio);
            accountsRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // i is the id of the RadioButton selected
                        if (i == R.id.allAccountsRadio)
                            parent.ief.useAllAccounts = true;
                        // Two separate tests rather than if/else: an id that matches neither
                        // button leaves the flag as it was.
                        if (i == R.id.singleAccountRadio)
                            parent.ief.useAllAccounts = false;
                    }
                });

            /* Account */
            accountSpinner = findViewById(R.id.accountSpinner);
            accountList = new ArrayList<String>();
            // The account store stays open through both loops, because the selection loop reads
            // each account again. It is closed only after both loops finish.
            AccountStore as = new AccountStore(parent, true);
            int numAccounts = as.getNumAccounts();
            for (int i = 0; i < numAccounts; i++)
                {
                    Account account = as.getAccountFromIndex(i);
                    accountList.add(account.name);
                }
            ArrayAdapter<String> sa =
                new ArrayAdapter<String>(
                    context, R.layout.simple_dropdown_item_1line_18sp, accountList);
            accountSpinner.setAdapter(sa);
            // The saved account is picked by name. If several accounts share that name, the last
            // match wins. If none matches, the spinner stays on position 0. For example, with
            // accounts Bank and Cash and lastExportedAccount set to Cash, the selection becomes 1.
            for (int i = 0; i < numAccounts; i++)
                {
                    Account account = as.getAccountFromIndex(i);
                    if (account.name.equals(parent.ief.lastExportedAccount))
                        accountSpinner.setSelection(i);
                }
            as.closeAccountStore();
            accountSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                        // The account name is stored, not its position, which matches how the
                        // saved account is found by name above.
                        parent.ief.selectedAccount = (String) adapterView.getItemAtPosition(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });

            RadioGroup reportTypeRadioGroup = findViewById(R.id.reportTypeRadioGroup);
            if (parent.ief.isTransactionReport)
                reportTypeRadioGroup.check(R.id.transactionsRadio);
            else
                reportTypeRadioGroup.check(R.id.incomeExpenseRadio);
            reportTypeRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // i is the id of the RadioButton selected
                        if (i == R.id.transactionsRadio)
                            parent.ief.isTransactionReport = true;
                        if (i == R.id.incomeExpenseRadio)
                            parent.ief.isTransactionReport = false;
                    }
                });

            /* Dates */
            fromDatePicker = findViewById(R.id.fromDatePicker);
            calendar = Calendar.getInstance();
            // The from date comes from a saved millisecond value. The to date below is always
            // reset to the current day.
            calendar.setTimeInMillis(parent.ief.lastExportedFromDate);
            fromDatePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
            toDatePicker = findViewById(R.id.toDatePicker);
            calendar.setTimeInMillis((new Date()).getTime());
            toDatePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

            /* Import Date type */
            dateTypeSpinner = findViewById(R.id.dateTypeSpinner);
            // The order of this list is significant: the selected position itself is stored in
            // qifDateFormat. Position 0 is dd/mm/yy and position 6 is yyyy-mm-dd. Reordering or
            // inserting entries would change what every saved index means.
            dateTypeList = new ArrayList<String>();
            dateTypeList.add("dd/mm/yy");
            dateTypeList.add("mm/dd/yy");
            dateTypeList.add("dd.mm.yy");
            dateTypeList.add("mm.dd.yy");
            dateTypeList.add("dd/mm/yyyy");
            dateTypeList.add("mm/dd/yyyy");
            dateTypeList.add("yyyy-mm-dd");
            ArrayAdapter<String> da =
                new ArrayAdapter<String>(
                    context, R.layout.simple_dropdown_item_1line_18sp, dateTypeList);
            dateTypeSpinner.setAdapter(da);
            // The saved index is applied straight to the spinner, so it must lie between 0 and 6,
            // matching the seven entries above.
            dateTypeSpinner.setSelection(parent.ief.qifDateFormat);
            dateTypeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                        parent.ief.qifDateFormat = position;
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });

            // Same pattern as the other radio groups: the state is restored first, then a listener
            // keeps useSlashForYear in step.
            RadioGroup yearSeparatorRadioGroup = findViewById(R.id.yearSeparatorRadioGroup);
            if (parent.ief.useSlashForYear)
                yearSeparatorRadioGroup.check(R.id.slashRadio);
            else
                yearSeparatorRadioGroup.check(R.id.apostopheRadio);
            yearSeparatorRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // i is the id of the RadioButton selected
                        if (i == R.id.slashRadio)
                            parent.ief.useSlashForYear = true;
                        if (i == R.id.apostopheRadio)
                            parent.ief.useSlashForYear= false;
                    }
                });

            RadioGroup includeOpeningBalanceRadioGroup = findViewById(R.id.includeOpeningBalanceRadioGroup);
            if (parent.ief.exportOpeningBalance)
                includeOpeningBalanceRadioGroup.check(R.id.yesRadio1);
            else
                includeOpeningBalanceRadioGroup.check(R.id.noRadio1);
            // The listener is attached after check, so restoring the saved choice does not write
            // back.
            includeOpeningBalanceRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // i is the id of the RadioButton selected
                        if (i == R.id.yesRadio1)
                            parent.ief.exportOpeningBalance = true;
                        if (i == R.id.noRadio1)
                            parent.ief.exportOpeningBalance= false;
                    }
                });

            RadioGroup includeTransfersRadioGroup = findViewById(R.id.includeTransfersRadioGroup);
            if (parent.ief.includeTransfers )
                includeTransfersRadioGroup.check(R.id.yesRadio2);
            else
                includeTransfersRadioGroup.check(R.id.noRadio2);
            includeTransfersRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // i is the id of the RadioButton selected
                        if (i == R.id.yesRadio2)
                            parent.ief.includeTransfers = true;
                        if (i == R.id.noRadio2)
                            parent.ief.includeTransfers = false;
                    }
                });

            RadioGroup SeparateSplitsRadioGroup = findViewById(R.id.separateSplitsRadioGroup);
            // The local is captured by the anonymous listener below. It needs no explicit final
            // because it is never reassigned.
            if (parent.ief.separateSplits )
                SeparateSplitsRadioGroup.check(R.id.yesRadio3);
            else
                SeparateSplitsRadioGroup.check(R.id.noRadio3);
            SeparateSplitsRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // i is the id of the RadioButton selected
                        if (i == R.id.yesRadio3)
                            parent.ief.separateSplits = true;
                        if (i == R.id.noRadio3)
                            parent.ief.separateSplits = false;
                    }
                });

            /* File format */
            fileTypeSpinner = findViewById(R.id.fileTypeSpinner);
            // Positions map to exportType: 0 QIF, 1 OFX/OFC, 2 CSV, 3 TAB. As with the date
            // formats, the list order defines the stored number.
            fileTypeList = new ArrayList<String>();
            fileTypeList.add("QIF (Import/Export)");
            fileTypeList.add("OFX/OFC (Import only)");
            fileTypeList.add("CSV (Export only)");
            fileTypeList.add("TAB (Export only)");

            ArrayAdapter<String> fta =
                new ArrayAdapter<String>(
                    context, R.layout.simple_dropdown_item_1line_18sp, fileTypeList);
            fileTypeSpinner.setAdapter(fta);
            // No saved selection is applied to this spinner here, so it opens on its first entry.
            fileTypeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                        parent.ief.exportType = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // When nothing is selected, the type falls back to 0, the QIF entry.
                        parent.ief.exportType = 0;
                    }
                });

            RadioGroup unicodeRadioGroup = findViewById(R.id.unicodeRadioGroup);
            if (parent.ief.useUTF8)
                unicodeRadioGroup.check(R.id.utf8Radio);
            else
                unicodeRadioGroup.check(R.id.ansiRadio);
            unicodeRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // i is the id of the RadioButton selected
                        if (i == R.id.ansiRadio)
                            parent.ief.useUTF8 = false;
                        if (i == R.id.utf8Radio)
                            parent.ief.useUTF8 = true;
                    }
                });

            cancelButton = findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {

                        Toast.makeText(parent, "Cancelled",Toast.LENGTH_SHORT).show();
                        // This form is hidden first. Then parent.ief is restarted through start
                        // and set as the content view, replacing this form.
                        setVisibility(View.GONE);
                        parent.ief.start();
                        parent.setContentView(parent.ief);
                    }
                });
            importButton = findViewById(R.id.importButton);
            importButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Import is refused while All Accounts is chosen. Only a toast is shown,
                        // and the form stays open so the user can switch to a single account.
                        if (parent.ief.useAllAccounts)
                            {
                                Toast.makeText(parent, "Cannot use All Accounts with Import",Toast.LENGTH_LONG).show();
                            }
                        else
                            {
                                // Both buttons end in the same processExport call. They differ in
                                // the label set here and in the all-accounts check above.
                                parent.ief.label = "Import";

                                // DatePicker months are zero-based, like Calendar months, so they
                                // pass through unchanged. set changes only the date and keeps the
                                // calendar's time-of-day. After the constructor, that is the time
                                // the form was built. For example, if the form opened at 14:30 and
                                // the picker shows 1 March, the stored value is 1 March 14:30
                                // local time.
                                calendar.set(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth());
                                parent.ief.selectedFromDate = calendar.getTimeInMillis();
                                calendar.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth());
                                parent.ief.selectedToDate = calendar.getTimeInMillis();

                                parent.ief.processExport();
                            }
                    }
                });
            exportButton = findViewById(R.id.exportButton);
            exportButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // The same date copying as the Import button, but with no account check,
                        // because export accepts All Accounts.
                        parent.ief.label = "Export";

                        calendar.set(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth());
                        parent.ief.selectedFromDate = calendar.getTimeInMillis();
                        calendar.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth());
                        parent.ief.selectedToDate = calendar.getTimeInMillis();

                        parent.ief.processExport();
                    }
                });
        }

    /**
     * In desktop mode this returns at once, leaving the action bar and the bottom button row
     * unchanged.
     */
    public void setLandscapeMode()
        {
            if (parent.useDesktopMode)
                return;

            parent.getSupportActionBar().hide();

            // A view that still has a parent cannot be added again, so both views are removed
            // first. They are then reinserted at index 0 and 1, putting the buttons first and the
            // divider just under them.
            formLayout.removeView(divider);
            formLayout.removeView(buttonLayout);
            formLayout.addView(buttonLayout, 0);
            formLayout.addView(divider, 1);
        }

    /**
     * Reverses landscape mode: restores the action bar through parent.setActionBar, then appends
     * the divider and the button row at the end of the form.
     */
    public void setPortraitMode()
        {
            parent.setActionBar();

            formLayout.removeView(buttonLayout);
            formLayout.removeView(divider);
            formLayout.addView(divider);
            formLayout.addView(buttonLayout);
        }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
        {
            super.onConfigurationChanged(newConfig);
            // Any orientation other than landscape or portrait leaves the layout as it is.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    setLandscapeMode();
                }
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    setPortraitMode();
                }
        }
}
