/*
 * Lets the user pick the other account for a transfer, then completes one of three kinds of record
 * with it, chosen by type: 0 a transaction, 1 a standing order, 2 a regular. The constructor fills
 * a spinner with account names, preselects the record's current transfer account, and wires up the
 * spinner, the reconciled radio group and the two buttons. For a transaction, OK saves the entered
 * leg through the parent, then builds and saves the mirrored leg on the other account and updates
 * that account's balance. Each completed path hides the form and sets another screen as the
 * parent's content.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TransferForm extends LinearLayout {
    /**
     * The constructor sets only the one of t, so and r that matches type, and the others stay
     * null, so each use of them is inside a check on type.
     */
    Transaction t;
    Regular r;
    StandingOrder so;
    Spinner accountSpinner;
    List<String> accountList;
    /**
     * Set only by the spinner listener, so the OK handler reads whatever name the spinner last
     * reported.
     */
    String transferAccount;
    RadioGroup radioGroup2;
    /**
     * Holds the reconciled flag for the mirrored leg; each spinner selection resets it from the
     * account type, and the radio buttons overwrite it.
     */
    boolean isReconciled = false;
    /**
     * 0 means a transaction, 1 a standing order and 2 a regular; any other value fills no record,
     * and OK then does nothing.
     */
    int type;
    Button cancelButton, okButton;
    JabpLite parent;

    /**
     * fromQuickStart decides which screen cancel and a saved transaction return to.
     */
    public TransferForm(Context context, Object obj, int type, boolean fromQuickStart)
    {
        // Create the super class
        super(context);
        // context must be the JabpLite activity, or this cast throws ClassCastException.
        this.parent = (JabpLite)context;

        inflate(context, R.layout.transferformlayout, this);

        // The orientation is checked once here; later rotations reach onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setLandscapeMode();
        }

        parent.lastUsedScreen = 37;
        // ADJUST_RESIZE shrinks the layout when the soft keyboard opens instead of panning it.
        parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        radioGroup2 = (RadioGroup)findViewById(R.id.radioGroup2);

        final TextView reconciledText = (TextView)findViewById(R.id.reconciledText);

        TextView showHeaderText = (TextView)findViewById(R.id.showHeaderText);
        showHeaderText.setText("Enter transfer details");

        this.type = type;
        if (this.type == 0)
            this.t = (Transaction)obj;
        if (this.type == 1)
            this.so = (StandingOrder)obj;
        if (this.type == 2)
            this.r = (Regular)obj;

        // Populate the spinner with the accounts on offer
        accountSpinner = (Spinner)findViewById(R.id.accountSpinner);

        // Populate the list
        accountList = new ArrayList<>();
        AccountStore as;
        // When parent.av is null a store is opened here and closed after the loop; otherwise the
        // store belongs to parent.av and stays open.
        if (parent.av == null) {
            as = new AccountStore(parent, true);
        }
        else
        {
            as = parent.av.as;
        }
        String thisAccount;
        int n = as.getNumAccounts();
        Account a;
        // Spinner position i matches account index i, which the selection loop below relies on.
        for (int i = 0; i < n; i++)
        {
            a = as.getAccountFromIndex(i);
            thisAccount = a.name;
            accountList.add(thisAccount);
        }
        // Close
        if (parent.av == null)
            as.closeAccountStore();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.simple_dropdown_item_1line_18sp, accountList);

        accountSpinner.setAdapter(dataAdapter);

        // Preselects the record's existing transfer account; if no name matches, the spinner keeps
        // position 0, and if several match, the last one wins.
        for (int i = 0; i < n; i++)
        {
            thisAccount = accountList.get(i);
            if (this.type == 0 && thisAccount.equals(t.transferAccount))
                accountSpinner.setSelection(i);
            if (this.type == 1 && thisAccount.equals(so.transferAccount))
                accountSpinner.setSelection(i);
            if (this.type == 2 && thisAccount.equals(r.transferAccount))
                accountSpinner.setSelection(i);
        }

        accountSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes accountList, so the item is the account name.
                transferAccount = (String) adapterView.getItemAtPosition(i);

                // Only transactions have a reconciled choice; the other types just keep the name.
                if (type == 0) {
                    // Default the isReconciled flag according to account type
                    AccountStore as;
                    if (parent.av == null) {
                        as = new AccountStore(parent, true);
                    } else {
                        as = parent.av.as;
                    }
                    Account a;
                    a = as.getAccountFromName(transferAccount);
                    // Cash accounts default to reconciled and any other type to unreconciled, so
                    // choosing a "Cash" account checks yesButton1 and sets isReconciled true; the
                    // user can still change it with the radio group.
                    if (a.type.equals("Cash")) {
                        isReconciled = true;
                        radioGroup2.check(R.id.yesButton1);
                    } else {
                        isReconciled = false;
                        radioGroup2.check(R.id.noButton1);
                    }

                    // Close
                    if (parent.av == null)
                        as.closeAccountStore();
                }
            }
            // Falls back to the first account only when transferAccount is the empty string.
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Default action
                if (transferAccount.equals(""))
                    transferAccount = (String)adapterView.getItemAtPosition(0);
            }
        });


        if (this.type == 0)
        {
            radioGroup2 = (RadioGroup)findViewById(R.id.radioGroup2);
            // Shows isReconciled as it is at construction; the spinner listener resets both when
            // it reports the preselected account.
            if (isReconciled)
                radioGroup2.check(R.id.yesButton1);
            else
                radioGroup2.check(R.id.noButton1);

            // Keeps isReconciled matched to the user's choice, which OK copies into the mirrored
            // leg.
            radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.noButton1)
                    {
                        isReconciled = false;
                    }
                    if (checkedId == R.id.yesButton1)
                    {
                        isReconciled = true;
                    }
                }
            });
        }
        else
        {
            // Remove the radioGroup if not transaction
            ((ViewManager)reconciledText.getParent()).removeView(reconciledText);
            ((ViewManager)radioGroup2.getParent()).removeView(radioGroup2);
        }

        // Cancel button
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the parent's matched-category fields, as the transaction OK path also
                // does.
                parent.showMatchedCategories = "";
                parent.storeMatchedPosition = 0;
                parent.matchedString = "";

                Toast.makeText(parent, "Cancelled", 1000).show();
                setVisibility(GONE);
            // Quick start gets a new QuickStartForm here, while a saved transaction returns to the
            // existing parent.qsf; standing orders go back to parent.sov and every other type to
            // parent.tv.
            if (fromQuickStart)
                    parent.setContentView(new QuickStartForm(parent));
                else if (type == 1)
                    parent.setContentView(parent.sov);
                else
                    parent.setContentView(parent.tv);
            }
        });

        // "OK" button
        okButton = (Button)findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler acts only while the button label is exactly "OK"; with any other
                // label a click does nothing.
                if (okButton.getText().equals("OK")) {

                    if (type == 0) {
                        parent.showMatchedCategories = "";
                        parent.storeMatchedPosition = 0;
                        parent.matchedString = "";

                        // Check that the transfer account is not the same as the target account
                        if (transferAccount.equals(t.account)) {
                            // Returning leaves the form open so another account can be chosen;
                            // nothing has been saved at this point.
                            Toast.makeText(parent, "Use another account", 2000).show();
                            return;
                        }
                        // Complete the transaction
                        t.transferAccount = transferAccount;
                        // From quick start the parent saves the leg and records it as
                        // lastCreatedTransaction; otherwise parent.tv saves it.
                        if (fromQuickStart) {
                            parent.newTransaction(t);
                            parent.lastCreatedTransaction = t;
                        }
                        else {
                            parent.tv.newTransaction(t);
                        }

                        // Create a new transaction using the transfer account
                        Transaction otherLeg = new Transaction();
                        // The mirror leg copies t, swaps account with transferAccount and negates
                        // the amount, so a leg with account A, transferAccount B and amount 500
                        // gives one with account B, transferAccount A and amount -500.
                        otherLeg.clone(t);
                        otherLeg.account = transferAccount;
                        otherLeg.transferAccount = t.account;
                        otherLeg.amount = -t.amount;
                        // Its reconciled flag comes from the radio group, not from t.
                        otherLeg.reconciled = isReconciled;

                          // Access the account and transaction stores
                        AccountStore as;
                        if (parent.av == null) {
                            as = new AccountStore(parent, true);
                        } else {
                            as = parent.av.as;
                        }
                        // Set up the transaction store
                        TransactionStore ts;
                        // Without parent.tv, a store is opened here on a blank Account and closed
                        // at the end; with it, the shared store is used and its current index is
                        // first stored with setIndex(ts.a).
                        if (parent.tv == null) {
                            ts = new TransactionStore(parent, new Account(), true);
                        } else {
                            ts = parent.tv.ts;
                            ts.setIndex(ts.a);
                        }

                        // Save the new transfer transaction
                        Account account, otherAccount;
                        account = as.getAccountFromName(t.account);
                        otherAccount = as.getAccountFromName(otherLeg.account);

                        // The store has to be indexed on the target account for the save to file
                        // otherLeg there.
                        ts.getIndex(otherAccount);
                        // saveNewTransaction returns the id given to the new leg, which is kept on
                        // otherLeg.
                        otherLeg.id = ts.saveNewTransaction(otherLeg);
                        if (parent.syncMode)
                        {
                            // In sync mode the new leg's bytes are saved as a sync record with
                            // code 7.
                            parent.sync.saveSyncRecord(ts.toByteArray(otherLeg), 7);
                        }
                        // Stores the index that now holds otherLeg under otherAccount, then
                        // reloads the original account's index so the shared store is back on t's
                        // account.
                        ts.setIndex(otherAccount);
                        ts.getIndex(account);

                        // Adjust the account balance
                        parent.updateAccountTotal1(otherAccount);
                        // updateAccountTotal1 and updateAccountTotal2 are called on either side of
                        // updateBalance, so the balance change has to stay between them.
                        otherAccount.updateBalance(otherLeg, null, parent.todayDays);
                        parent.updateAccountTotal2(otherAccount);
                        // Save the updated account
                        as.saveExistingAccount(otherAccount);

                        // Close
                        if (parent.tv == null)
                            ts.closeTransactionStore();
                        // Each store is closed only if it was opened in this handler; the parent's
                        // shared stores stay open.
                        if (parent.av == null)
                            as.closeAccountStore();

                        // Feedback
                        Toast.makeText(parent, "Transaction created", 1000).show();
                        setVisibility(GONE);
                        // Goes back to the existing quick start form or to the transaction view.
                        if (fromQuickStart)
                            parent.setContentView(parent.qsf);
                       else
                            parent.setContentView(parent.tv);
                    }

                    if (type == 1) {
                        // Check that the transfer account is not the same as the target account
                        if (transferAccount.equals(so.account)) {
                            // Returning leaves the form open, and the standing order is left
                            // unchanged.
                            Toast.makeText(parent, "Use another account", 2000).show();
                            return;
                        }

                        // Complete the standing order
                        so.transferAccount = transferAccount;

                        // parent.sov saves the standing order; this form writes no sync record and
                        // no mirror entry for it.
                        parent.sov.newStandingOrder(so);

                        // Feedback
                        Toast.makeText(parent, "Standing Order created", 1000).show();
                        setVisibility(GONE);
                        parent.setContentView(parent.sov);
                    }

                    // Uses parent.tv.rs, so parent.tv must be non-null when a regular is
                    // completed.
                    if (type == 2)
                    {
                        // Complete the regular
                        r.transferAccount = transferAccount;

                         // Check for and delete an existing regular
                        if (parent.tv.rs.lookUpId(r) < 0) {
                            // A negative lookUpId means the regular is not yet stored, so it is
                            // saved as new, takes its id from saveNewRegular and, in sync mode,
                            // gets a code 5 record.
                            r.id = parent.tv.rs.saveNewRegular(r);
                            if (parent.syncMode)
                            {
                                parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), 5);
                            }
                            // Feedback
                            Toast.makeText(parent, "Regular created", 1000).show();
                        }
                        else
                        {
                            // Delete the existing regular  from the map and add new
                            parent.tv.rs.deleteRegular(r);
                            // An existing regular is replaced rather than edited: its record and
                            // index entry are removed, then it is saved again and r.id takes the
                            // returned id. In sync mode a code -5 record and then a code 5 record
                            // are written, both built after the save from the same bytes.
                            parent.tv.rs.deleteIndex(r);
                            r.id = parent.tv.rs.saveNewRegular(r);
                            if (parent.syncMode)
                            {
                                parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), -5);
                                parent.sync.saveSyncRecord(parent.tv.rs.toByteArray(r), 5);
                            }
                            // Feedback
                            Toast.makeText(parent, "Regular updated", 1000).show();
                        }

                        setVisibility(GONE);
                        parent.setContentView(parent.tv);
                    }
                }

            }
        });
	}

    /**
     * In landscape the support action bar is hidden, unless parent.useDesktopMode is set, in which
     * case it stays.
     */
    public void setLandscapeMode()
    {
        if (parent.useDesktopMode)
            return;

        parent.getSupportActionBar().hide();
    }

    /**
     * In portrait the action bar is set up again through parent.setActionBar.
     */
    public void setPortraitMode()
    {
        parent.setActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // check the orientation of the screen and take action
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the action bar as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitMode();
        }
    }
}
