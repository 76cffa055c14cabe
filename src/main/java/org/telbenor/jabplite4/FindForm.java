/*
 * Restores the criteria of the previous find into the form's fields, radio groups, lists and date
 * pickers, all read from parent's lastFind* fields. OK writes them back with saveCriteria, empties
 * parent.findHt and parent.totalFound, puts a FindView up as the progress screen and starts a
 * worker thread that ends in execute. execute reads those lastFind* fields, not the controls, so
 * saveCriteria must run first. Matches go into findHt through addFindIndex, which keeps the table
 * in date order. Progress messages reach the screen through showInFindView.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Collects the find criteria, remembered between finds in parent's lastFind* fields, and runs the
 * find on a worker thread through a FindView, which then shows the matches from parent.findHt.
 */
public class FindForm extends LinearLayout 
                      implements Runnable {
    
    /**
     * The worker thread of the latest find; runThread creates a new one for each OK.
     */
    Thread                   thread;
    JabpLite                 parent;
    Button                   cancelButton;
    Button                   okButton;
    EditText                 findStringText;
    EditText                 fromAmountText;
    EditText                 toAmountText;
    RadioGroup               findTypeRadioGroup;
    RadioGroup               accountsRadioGroup;
    RadioGroup               categoriesRadioGroup;
    RadioGroup               includeReconciledRadioGroup;
    RadioGroup               includeTransfersRadioGroup;
    ListView                 accountListView;
    ListView                 categoryListView;
    DatePicker               fromDatePicker;
    DatePicker               toDatePicker;
    LinearLayout             formLayout;
    LinearLayout             buttonLayout;
    View                     divider;

    public FindForm(Context context)
    {
        super(context);
        this.parent = (JabpLite)context;
        View.inflate(parent, R.layout.findformlayout, this);
        formLayout = (LinearLayout)findViewById(R.id.findFormLayout);
        buttonLayout = (LinearLayout)findViewById(R.id.findFormButtonLayout);
        divider = findViewById(R.id.divider);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        }
        // Besides recording this form as the last used screen, the resize mode shrinks the form
        // when the soft keyboard opens, rather than letting the keyboard cover it.
        parent.lastUsedScreen = 17;
        parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        TextView headerTextView = (TextView)findViewById(R.id.showHeaderText);
        headerTextView.setText("Find");

        findStringText = (EditText)findViewById(R.id.findString);
        findStringText.setText(parent.lastFindString);
        findTypeRadioGroup = (RadioGroup)findViewById(R.id.findTypeRadioGroup);
        // The codes match saveCriteria's mapping and the test in execute: 1 is reference, 2 is
        // both, and any other value is description.
        if(parent.lastFindType == 1) findTypeRadioGroup.check(R.id.referenceRadio);
        else if(parent.lastFindType == 2) findTypeRadioGroup.check(R.id.bothRadio);
        else findTypeRadioGroup.check(R.id.descriptionRadio);

        // Amounts are entered and shown as in the other forms; 0 in both means any amount.
        fromAmountText = (EditText)findViewById(R.id.fromAmount);
        toAmountText = (EditText)findViewById(R.id.toAmount);
        // The decimal keypad is set only when numericEntry is off; otherwise the fields keep the
        // input type the layout gives them.
        if(!parent.numericEntry) {
            fromAmountText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            toAmountText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // When both remembered amounts are zero, the fields stay blank rather than showing two
        // zeros.
        if(parent.lastFindFromAmount != 0 || parent.lastFindToAmount != 0) {
            fromAmountText.setText(Utilities.numberToString(parent.lastFindFromAmount, parent.numericEntry, parent.isEuropeanNumberFormat, false));
            toAmountText.setText(Utilities.numberToString(parent.lastFindToAmount, parent.numericEntry, parent.isEuropeanNumberFormat, false));
        }

        List<String> accountList = new ArrayList<String>();
        AccountStore as;
        // The account view's open store is reused when there is one; otherwise a store is opened
        // just to read the names and is closed straight after. The category store below follows
        // the same pattern.
        if(parent.av == null) {
            as = new AccountStore(parent, true);
        } else {
            as = parent.av.as;
        }
        for(int j = 0; j < as.getNumAccounts(); j++) {
            accountList.add(as.getAccountFromIndex(j).name);
        }
        if(parent.av == null) {  
            as.closeAccountStore();    
        }
        List<String> categoryList = new ArrayList<String>();
        CategoryStore cs;
        if(parent.cv == null) {
            cs = new CategoryStore(parent, true);
        } else {
            cs = parent.cv.cs;
        }
        for(int j = 0; j < cs.getNumCategories(); j++) {
            categoryList.add(cs.getCategoryFromIndex(j).name);
        }
        if(parent.cv == null) {  
            cs.closeCategoryStore();    
        }
        accountListView = (ListView)findViewById(R.id.accountListView);
        accountsRadioGroup = (RadioGroup)findViewById(R.id.accountsRadioGroup);
        // A remembered selection of null means "all", so setUpChoice checks the all button for it.
        setUpChoice(accountsRadioGroup, R.id.accountsAllButton, R.id.accountsSingleButton,
                    accountListView, accountList, parent.lastFindSelectedAccounts);
        categoryListView = (ListView)findViewById(R.id.categoryListView);
        categoriesRadioGroup = (RadioGroup)findViewById(R.id.categoriesRadioGroup);
        setUpChoice(categoriesRadioGroup, R.id.categoriesAllButton, R.id.categoriesSelectedButton,
                    categoryListView, categoryList, parent.lastFindSelectedCategories);

        includeReconciledRadioGroup = (RadioGroup)findViewById(R.id.includeReconciledRadioGroup);
        includeReconciledRadioGroup.check(parent.lastFindIncludeReconciled ? R.id.yesRadio1 : R.id.noRadio1);
        includeTransfersRadioGroup = (RadioGroup)findViewById(R.id.includeTransfersRadioGroup);
        includeTransfersRadioGroup.check(parent.lastFindIncludeTransfers ? R.id.yesRadio2 : R.id.noRadio2);

        // The first find covers every transaction, from the oldest to the newest date held.
        if(parent.lastFindFromDate == null) {
            // This also sets lastFindToDate, so both dates are non-null before calendar.setTime
            // reads them below.
            setFromAndToDates();
        }
        Calendar calendar = Calendar.getInstance();
        fromDatePicker = (DatePicker)findViewById(R.id.fromDatePicker);
        calendar.setTime(parent.lastFindFromDate);
        // Calendar.MONTH and DatePicker both count months from 0, so the month passes across
        // unchanged.
        fromDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        toDatePicker = (DatePicker)findViewById(R.id.toDatePicker);
        calendar.setTime(parent.lastFindToDate);
        toDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) { 
                // Hide soft keyboard
                InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();
                setVisibility(GONE);
                parent.goToLastUsedView();
           }
        });
        okButton = (Button)findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // Hide soft keyboard
                InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                // The criteria are saved before the table is reset and the thread starts, because
                // execute reads only the saved fields.
                saveCriteria();
                // A fresh table and a zero total are needed because addFindIndex inserts into the
                // table and adds to the total.
                parent.findHt = new Hashtable<Integer, LongIntId>();
                parent.totalFound = 0;
                // This view only shows progress; processFind replaces it with the results.
                parent.fv = new FindView(parent, "", false, parent.lastFindSelectedCategories);
                // The FindView gets this form so that it can call execute from its run method.
                parent.fv.ff = FindForm.this;
                parent.fv.show("Searching...", true);
                parent.setContentView(parent.fv);
                // The thread starts only after the progress view is the content view, so the
                // progress messages posted from the thread land on a view that is already shown.
                runThread();
           }
        });
    }

    /**
     * Fills a multi-choice list, ticks the remembered names and shows the list only while the
     * "selected" button is checked, as AccountBalancesByMonthForm does with its accounts.
     */
    void setUpChoice(RadioGroup radioGroup, final int allButton, final int selectedButton,
                     final ListView listView, List<String> list, Vector selected)
    {
        listView.setAdapter(new ArrayAdapter<String>(parent, R.layout.simple_list_item_multiple_choice_18sp, list));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for(int i = 0; i < list.size(); i++) {
            // Items are ticked by name. A remembered name that is no longer in the list ticks
            // nothing and is dropped at the next save.
            listView.setItemChecked(i, selected != null && selected.contains(list.get(i)));
        }
        // The listener is added before radioGroup.check below, so that check also expands or
        // contracts the list to match.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(checkedId == allButton) {
                    AccountBalancesByMonthForm.contractListViewHeight(listView);
                }
                if(checkedId == selectedButton) {
                    AccountBalancesByMonthForm.expandListViewHeight(listView);
                }
            }
        });
        radioGroup.check(selected == null ? allButton : selectedButton);
    }

    /**
     * The names ticked in the list, or null for all when the "all" button is checked or nothing
     * is ticked.
     */
    Vector getSelected(RadioGroup radioGroup, int allButton, ListView listView)
    {
        // A find with "selected" checked but nothing ticked also returns null. The choice is then
        // saved as all, and the form next opens with the all button checked.
        if(radioGroup.getCheckedRadioButtonId() == allButton) {
            return null;
        }
        Vector selected = new Vector();
        for(int i = 0; i < listView.getCount(); i++) {
            if(listView.isItemChecked(i)) {
                // Each item is the name String the adapter was filled with, so the Vector holds
                // names, which execute compares with x.account and the categories.
                selected.addElement(listView.getItemAtPosition(i));
            }
        }
        if(selected.size() == 0) {
            return null;
        }
        return selected;
    }

    void saveCriteria()
    {
        parent.lastFindString = findStringText.getText().toString();
        int checkedId = findTypeRadioGroup.getCheckedRadioButtonId();
        parent.lastFindType = (checkedId == R.id.referenceRadio) ? 1 : (checkedId == R.id.bothRadio) ? 2 : 0;
        parent.lastFindFromAmount = Utilities.stringToNumber(fromAmountText.getText().toString(), 0, parent.numericEntry, parent.isEuropeanNumberFormat);
        parent.lastFindToAmount = Utilities.stringToNumber(toAmountText.getText().toString(), 0, parent.numericEntry, parent.isEuropeanNumberFormat);
        parent.lastFindSelectedAccounts = getSelected(accountsRadioGroup, R.id.accountsAllButton, accountListView);
        parent.lastFindSelectedCategories = getSelected(categoriesRadioGroup, R.id.categoriesAllButton, categoryListView);
        parent.lastFindIncludeReconciled = includeReconciledRadioGroup.getCheckedRadioButtonId() == R.id.yesRadio1;
        parent.lastFindIncludeTransfers = includeTransfersRadioGroup.getCheckedRadioButtonId() == R.id.yesRadio2;
        // A GregorianCalendar built from year, month and day lands on midnight. execute compares
        // whole days, so the time of day has no effect.
        parent.lastFindFromDate = new GregorianCalendar(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth()).getTime();
        parent.lastFindToDate = new GregorianCalendar(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth()).getTime();
    }

    void runThread()
    {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void run()
    {
        // FindView.processFind calls execute and then shows the results.
        parent.fv.run();
    }

    /**
     * Reads every transaction and adds each match, or each matching split when categories are
     * chosen, to parent.findHt, adding its amount to parent.totalFound. Runs on the worker thread.
     */
    void execute()
    {
        parent.busyWithProcess = true;
        // The progress view holds parent.tv's store, or its own one, which is closed here because
        // that view is replaced when the find ends.
        TransactionStore ts = parent.fv.ts;
        // Both ends are compared in whole days, so transactions on the from and to days themselves
        // are included.
        long fromDays = Utilities.longToDays(parent.lastFindFromDate.getTime());
        long toDays = Utilities.longToDays(parent.lastFindToDate.getTime());
        // The match is a case-insensitive substring test, and a blank find string matches every
        // description and reference.
        String text = parent.lastFindString.toLowerCase();
        Vector categories = parent.lastFindSelectedCategories;
        ts.setToStart();
        int count = 0;
        while(true) {
            Transaction x = ts.readNextTransaction();
            if(x == null)
                break;
            count++;
            // True when count is a multiple of 1000, so progress shows every 1000 transactions
            // read, including those later skipped.
            if(count == (count/1000)*1000) {
                showInFindView(Integer.toString(count) + " transactions read...");
            }
            // A null account selection lets every account through.
            if(parent.lastFindSelectedAccounts != null && !parent.lastFindSelectedAccounts.contains(x.account)) {
                continue;
            }
            long xDays = Utilities.longToDays(x.longDate);
            if(xDays < fromDays || xDays > toDays) {
                continue;
            }
            if((x.reconciled && !parent.lastFindIncludeReconciled) || (x.transferFlag && !parent.lastFindIncludeTransfers)) {
                continue;
            }
            boolean inDescription = x.description.toLowerCase().contains(text);
            boolean inReference = x.reference.toLowerCase().contains(text);
            // Type 0 tests the description only, 1 the reference only, and 2 either of them.
            if(!(parent.lastFindType == 0 ? inDescription : parent.lastFindType == 1 ? inReference : inDescription || inReference)) {
                continue;
            }
            // With categories chosen, each split of a split transaction is tested on its own
            // category and amount. One transaction can therefore add several entries, each with
            // its split index. With no categories chosen, a split transaction is tested as a
            // whole.
            if(x.splitFlag && categories != null) {
                for(int i = 0; i < x.ss.size(); i++) {
                    Split split = x.ss.getSplit(i);
                    if(categories.contains(split.category) && isAmountInRange(split.amount))
                        addFindIndex(x, split.amount, i);
                }
            } else if((categories == null || categories.contains(x.category)) && isAmountInRange(x.amount)) {
                addFindIndex(x, x.amount, -1);
            }
        }
        if(parent.tv == null) {
            ts.closeTransactionStore();
        }
        parent.busyWithProcess = false;
    }

    /**
     * The range is on the size of the amount, so 10.00 to 20.00 finds both -15.00 and 15.00.
     */
    boolean isAmountInRange(int amount)
    {
        if(parent.lastFindFromAmount == 0 && parent.lastFindToAmount == 0)
            return true;
        // If from is above to, nothing matches. For example, from 5.00 with to left blank (0)
        // finds no amount at all.
        return Math.abs(amount) >= parent.lastFindFromAmount && Math.abs(amount) <= parent.lastFindToAmount;
    }

    /**
     * Same as CategoryView.addFindIndex: findHt is kept sorted by day, newest first in normal
     * order, and splitNo -1 marks a whole transaction.
     */
    void addFindIndex(Transaction tempTa, int amount, int splitNo)
    {
        // In normal order the scan stops at the first entry whose day is not after the new one.
        // For days [10,8,5], a new day 8 stops at index 1, giving [10,8new,8,5]. In reverse order
        // the scan finds the last entry not after the new day and goes one past it. For [5,8,10],
        // a new 8 gives insertPos 2, so [5,8,8new,10]; if every entry is later, insertPos stays 0.
        int insertPos = 0;
        int numItems = parent.findHt.size();
        long recDate = Utilities.longToDays(tempTa.longDate);
        if (parent.normalSortOrder) {
            while (insertPos < numItems) {
                if (recDate >= Utilities.longToDays(parent.findHt.get(new Integer(insertPos)).lo))
                    break;
                insertPos++;
            }
        } else {
            for (int i = numItems-1; i >= 0; i--) {
                if (recDate < Utilities.longToDays(parent.findHt.get(new Integer(i)).lo))
                    continue;
                insertPos = i+1;
                break;
            }
        }
        // Entries are shifted from the top down, so none is overwritten before it moves, and the
        // keys stay 0 to size-1 after the insert.
        for (int i = numItems-1; i >= insertPos; i--) {
            parent.findHt.put(new Integer(i+1), parent.findHt.get(new Integer(i)));
        }
        // The entry holds the date, the split number and the transaction id, so the results view
        // can find the transaction again.
        parent.findHt.put(new Integer(insertPos), new LongIntId(tempTa.longDate, splitNo, tempTa.id));
        // The total adds the signed amount, while the range test uses its size.
        parent.totalFound += amount;
    }

    /**
     * FindView.show redraws at once, so it is posted to the UI thread.
     */
    void showInFindView(final String showMessage)
    {
        // parent.fv is read on the worker thread when the message is made, so a later replacement
        // of parent.fv does not change which view gets it.
        final FindView findView = parent.fv;
        parent.runOnUiThread(new Runnable() {
            public void run() {
                findView.show(showMessage, true);
            }
        });
    }

    /**
     * As AccountBalancesByMonthForm.setFromAndToDates, into parent.lastFindFromDate and
     * lastFindToDate; with no transactions both are today.
     */
    void setFromAndToDates()
    {
        // Both ends start at now, so the range always includes today: even when every transaction
        // is in the past, the to date is today.
        long oldest = (new Date()).getTime(); 
        long youngest = oldest;
        Enumeration tables = parent.transactionHt.elements();
        while(tables.hasMoreElements()) {
            Hashtable accountTable = (Hashtable)tables.nextElement();
            for(int i = 0; i < accountTable.size(); i++) {
                // Each account table holds LongId entries under keys 0 to size-1, and their lo
                // values are dates in milliseconds.
                long lo = ((LongId)accountTable.get(new Integer(i))).lo;
                oldest = Math.min(oldest, lo);
                youngest = Math.max(youngest, lo);
            }
        }
        parent.lastFindFromDate = new Date(oldest);
        parent.lastFindToDate = new Date(youngest);
    }
    
    public void setLandscapeMode()
    {
        if(parent.useDesktopMode) return;
        parent.getSupportActionBar().hide();
        // In landscape the buttons and divider move to the top so they stay visible above the
        // keyboard.
        formLayout.removeView(divider);
        formLayout.removeView(buttonLayout);
        formLayout.addView(buttonLayout,0);
        formLayout.addView(divider,1);
    }
    
    public void setPortraitMode()
    {
        parent.setActionBar();
        // Portrait puts the divider and then the buttons back at the bottom, undoing the move
        // setLandscapeMode makes.
        formLayout.removeView(buttonLayout);
        formLayout.removeView(divider);
        formLayout.addView(divider);
        formLayout.addView(buttonLayout);        
    }
    
    public void onConfigurationChanged(Configuration myConfig) 
    {
        super.onConfigurationChanged(myConfig);
        // Any other orientation value leaves the layout as it is.
        if(myConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            setLandscapeMode();
        else if(myConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            setPortraitMode();
    }
}
