/*
 * Builds a form where the user picks a date range and either all accounts or a checked subset,
 * then totals transaction amounts per calendar month on a background thread. The constructor seeds
 * both date pickers from the earliest and latest dates found in the parent's transaction hash
 * tables. On OK, the chosen accounts' opening balances go into month slot 0, the account view is
 * shown, and a worker thread reads every transaction, adding each amount to the slot for its month
 * offset. When the worker finishes, it posts to the main looper to show a GenericShowForm. The
 * shared calendars cFrom and cTo double as scratch space for the month-difference helpers, so
 * their values change during each computation.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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

public class AccountBalancesByMonthForm extends LinearLayout 
                                       implements Runnable {
    
    Thread                   thread;
    /**
     * Bound to the main looper so the result screen is set on the UI thread rather than the worker
     * thread.
     */
    Handler                  handler;
    JabpLite                 parent;
    Button                   cancelButton;
    Button                   okButton;
    ListView                 accountListView;
    List<String>             accountList;
    /**
     * Names of the checked accounts, used only when useAllAccounts is false; reset to null when
     * nothing was checked.
     */
    Vector                   selectedAccounts;
    Calendar                 calendar;
    DatePicker               fromDatePicker;
    DatePicker               toDatePicker;
    Date                     fromDate;
    Date                     toDate;
    /**
     * Besides holding the picked dates, both calendars are overwritten by monthsBetweenDates on
     * every call.
     */
    Calendar                 cFrom;
    Calendar                 cTo;
    /**
     * One slot per calendar month spanned; slot 0 also collects opening balances and every
     * transaction dated before the start day.
     */
    int[]                    totals;
    long                     lFrom;
    long                     lTo;
    /**
     * Day numbers from Utilities.longToDays, compared against each transaction's day number so the
     * time of day does not matter.
     */
    long                     ldFrom = 0;
    long                     ldTo = 0;
    int                      previousLastUsedScreen = 0;
    boolean                  useAllAccounts = true;
    /**
     * Set true only once execute has read every transaction.
     */
    boolean                  goAheadAndShowResults = false;
    LinearLayout           formLayout;
    LinearLayout           buttonLayout;
    View                     divider;

    public AccountBalancesByMonthForm(Context context)
    {
        super(context);
        this.parent = (JabpLite)context;

        previousLastUsedScreen = parent.lastUsedScreen;
        parent.lastUsedScreen = 41;
        this.cFrom = new GregorianCalendar();
        this.cTo = new GregorianCalendar();
        // Must run before the form is built, because building it reads fromDate and toDate to seed
        // the pickers.
        setFromAndToDates();
        createAccountBalancesByMonthForm();
    }
    
    void createAccountBalancesByMonthForm()
    {
        View.inflate(parent, R.layout.accountbalancesbymonthformlayout, this);
        formLayout = (LinearLayout)findViewById(R.id.accountBalancesByMonthFormLayout);
        buttonLayout = (LinearLayout)findViewById(R.id.accountBalancesByMonthFormButtonLayout);
        divider = findViewById(R.id.divider);
        // In landscape the buttons are moved above the form.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        }
        previousLastUsedScreen = parent.lastUsedScreen;
        parent.lastUsedScreen = 41;
        parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.handler = new Handler(Looper.getMainLooper()); 
        TextView headerTextView = (TextView)findViewById(R.id.showHeaderText);
        headerTextView.setText("Account Balances By Month");
        this.calendar = Calendar.getInstance();
        
        this.fromDatePicker = (DatePicker)findViewById(R.id.fromDatePicker);
        // The calendar splits each Date into year, month and day for DatePicker.updateDate, whose
        // month is zero-based like Calendar.MONTH.
        this.calendar.setTimeInMillis(fromDate.getTime());
        this.fromDatePicker.updateDate(calendar.get(Calendar.YEAR), 
                                       calendar.get(Calendar.MONTH), 
                                       calendar.get(Calendar.DAY_OF_MONTH));        
        
        this.toDatePicker = (DatePicker)findViewById(R.id.toDatePicker);
        this.calendar.setTimeInMillis(toDate.getTime());
        this.toDatePicker.updateDate(calendar.get(Calendar.YEAR), 
                                     calendar.get(Calendar.MONTH), 
                                     calendar.get(Calendar.DAY_OF_MONTH));
        
        this.accountListView = (ListView)findViewById(R.id.accountListView);
        this.accountList = new ArrayList<String>();
        AccountStore as;
        // Reuses the account view's open store when there is one; otherwise opens its own and
        // closes it after reading the names.
        if(parent.av == null) {
            as = new AccountStore(parent, true);
        } else {
            as = parent.av.as;
        }
        int numberOfAccounts = as.getNumAccounts();
        for(int j = 0; j < numberOfAccounts; j++) {
            Account acct = as.getAccountFromIndex(j);
            accountList.add(acct.name);
        }
        if(parent.av == null) {  
            as.closeAccountStore();    
        }
        ArrayAdapter<String> accountsArrayAdapter;
        accountsArrayAdapter = new ArrayAdapter<String>(parent,
                R.layout.simple_list_item_multiple_choice_18sp,
                accountList);
        accountListView.setAdapter(accountsArrayAdapter);
        accountListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        RadioGroup accountRadioGroup = (RadioGroup)findViewById(R.id.accountsRadioGroup);
        // All collapses the list to zero height; choosing accounts grows it to show every row at
        // once.
        accountRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup accountRadioGroup, int checkedId) {
            if (checkedId == R.id.accountsAllButton) {
                useAllAccounts = true;
                contractListViewHeight(accountListView);
                }
            if (checkedId == R.id.accountsSingleButton) {
                useAllAccounts = false;
                expandListViewHeight(accountListView);
                }
            }
        });
        // Starts with all accounts selected and the list hidden.
        accountRadioGroup.check(R.id.accountsAllButton);
        contractListViewHeight(accountListView);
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
                // Calendar.set with year, month and day changes only those fields, so the time of
                // day already held by cFrom stays.
                cFrom.set(fromDatePicker.getYear(), 
                          fromDatePicker.getMonth(), 
                          fromDatePicker.getDayOfMonth());
                fromDate = cFrom.getTime();
                cTo.set(toDatePicker.getYear(), 
                        toDatePicker.getMonth(), 
                        toDatePicker.getDayOfMonth());
                toDate = cTo.getTime();
                // If no account was checked, the run falls back to all accounts.
                if(!useAllAccounts) {        
                    selectedAccounts = new Vector();
                    for(int i = 0; i < accountList.size(); i++) {
                        if(accountListView.isItemChecked(i)) {
                            // The adapter item is the account name string, later matched against
                            // acct.name and each transaction's account.
                            selectedAccounts.addElement(accountListView.getItemAtPosition(i));
                        }
                    }
                    if(selectedAccounts.size() == 0) {
                        selectedAccounts = null;
                        useAllAccounts = true;
                    }
                }
                // The count is inclusive of both end months; for example, a range from the middle
                // of January to early March of the same year gives 2 + 1 = 3 slots.
                int months = monthsBetweenDates(fromDate, toDate) + 1;
                // A range inside one month gives 1, and a reversed range gives 0 or less, so both
                // are rejected and the account view is shown.
                if(months < 2) {
                    Toast.makeText(parent, "Time period is too short", Toast.LENGTH_LONG).show();
                    if(parent.av == null) parent.av = new AccountView(parent);
                    parent.setContentView(parent.av);
                } else {
                    totals = new int[months];
                    lFrom = fromDate.getTime();
                    lTo = toDate.getTime();
                    ldFrom = Utilities.longToDays(fromDate.getTime());
                    ldTo = Utilities.longToDays(toDate.getTime());
                    AccountStore as;
                    if(parent.av == null) {
                        as = new AccountStore(parent, true);
                    } else {
                        as = parent.av.as;
                    }
                    int numberOfAccounts = as.getNumAccounts();
                    for(int j = 0; j < numberOfAccounts; j++) {
                        Account acct = as.getAccountFromIndex(j);
                        // When useAllAccounts is true, the short-circuit keeps a null
                        // selectedAccounts from being read.
                        if(useAllAccounts || selectedAccounts.contains(acct.name)) {
                            totals[0] += acct.open;
                        }
                    }
                    // Closes its own store and creates the account view so the worker's progress
                    // messages have somewhere to appear.
                    if(parent.av == null) {  
                        as.closeAccountStore();    
                        parent.av = new AccountView(parent);
                    }
                    // The thread shows its progress in the account view, made above if none was open.
                    parent.setContentView(parent.av);
                    runThread();
                }
           }
        });
    }
    
    /**
     * Each call starts a fresh thread that runs this form's run method.
     */
    void runThread()
    {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Computes on the worker thread, then hands the screen change to the main thread through the
     * handler.
     */
    public void run()
    {
        execute();
        handler.post(new Runnable() {
            @Override public void run() {
                parent.gsf = new GenericShowForm(parent, null, 10);
                parent.setContentView(parent.gsf);
            }
        });
    }
    
    void execute()
    {
        parent.busyWithProcess = true;
        TransactionStore ts;
        // Reuses the transaction view's store when present; otherwise opens its own with a blank
        // Account and closes it at the end.
        if(parent.tv == null) {
            ts = new TransactionStore(parent, new Account(), true);
        } else {
            ts = parent.tv.ts;
        }
        // Rewinds so that reading covers every stored transaction from the first one.
        ts.setToStart();
        int count = 0;
        int newCount;
        while(true) {
            Transaction x = ts.readNextTransaction();
            if(x == null)
                break;
            count++;
            // Integer division rounds down to a multiple of 1000, so the test matches only every
            // thousandth transaction: 2000 matches, 2001 gives 2000 and does not.
            newCount = (count/1000)*1000;
            if(count == newCount) {
                showInAccountView(Integer.toString(count) + " transactions read...");
            }
            // Transactions of unselected accounts are still counted for progress but add nothing.
            if(!useAllAccounts && !selectedAccounts.contains(x.account)) {
                continue;
            }
            long xDays = Utilities.longToDays(x.longDate); 
            // Amounts before the start day fold into slot 0 with the opening balances, so slot 0
            // also carries the balance brought forward.
            if(xDays < ldFrom) {
                totals[0] += x.amount;
            } else {
                // Transactions after the end day are ignored; any in range give a month offset no
                // larger than months minus 1, which keeps the index inside totals.
                if(xDays <= ldTo) {
                    // The offset counts calendar months from the start date; from a November to
                    // the following February gives 12 + (1 - 10) = 3.
                    int month = monthsBetweenDates(lFrom, x.longDate);
                    totals[month] += x.amount;
                }
            }
        }
        if(parent.tv == null) {
            ts.closeTransactionStore();
        }
        // Clears the progress line once reading has finished.
        showInAccountView("");
        parent.busyWithProcess = false;
        goAheadAndShowResults = true;
    }

    /**
     * Uses only the year and month fields and ignores the day, so the last day of one month to the
     * first of the next gives 1.
     */
    int monthsBetweenDates(Date startDate, Date endDate) 
    {   
        cFrom.setTime(startDate);
        cTo.setTime(endDate);
        return ((cTo.get(Calendar.YEAR) - cFrom.get(Calendar.YEAR)) * 12) +
                (cTo.get(Calendar.MONTH) - cFrom.get(Calendar.MONTH)); 
    }   
    
    /**
     * Same calculation for millisecond times; it is called from the worker thread and also
     * overwrites cFrom and cTo.
     */
    int monthsBetweenDates(long startDate, long endDate) 
    {           
        cFrom.setTimeInMillis(startDate);
        cTo.setTimeInMillis(endDate);
        return ((cTo.get(Calendar.YEAR) - cFrom.get(Calendar.YEAR)) * 12) +
                (cTo.get(Calendar.MONTH) - cFrom.get(Calendar.MONTH)); 
    }
    
    /**
     * Adds one day to the end date; the month only changes if that date was the month's last day.
     */
    boolean isEndDateLastDayOfMonth()
    {
        // Uses its own calendar, so the shared cFrom and cTo are left untouched.
        Calendar x = new GregorianCalendar();
        x.setTimeInMillis(lTo);
        int monthBefore = x.get(Calendar.MONTH);
        x.add(Calendar.DAY_OF_MONTH, 1);
        return (x.get(Calendar.MONTH) != monthBefore);
    }
    
    void setFromAndToDates()
    {
        // Starting oldest at now and youngest at 0 means that with no transactions the range runs
        // from now back to time 0, which OK then rejects as too short.
        long oldest = (new Date()).getTime(); 
        long youngest = 0;
        // Scan every transaction hash table for its earliest and latest dates
        Enumeration tables = parent.transactionHt.elements();
        while(tables.hasMoreElements()) {
            // Each table maps Integer positions 0 to size-1 to LongId entries whose lo field is
            // used as a millisecond time, so only the two end entries are inspected.
            Hashtable accountTable = (Hashtable)tables.nextElement();
            int size = accountTable.size();
            if(size > 0) {
                // Entries may be in ascending or descending date order
                if(((LongId)accountTable.get(new Integer(0))).lo <
                   ((LongId)accountTable.get(new Integer(size-1))).lo) {
                    oldest = Math.min(oldest,((LongId)accountTable.get(new Integer(0))).lo);
                    youngest = Math.max(youngest,((LongId)accountTable.get(new Integer(size-1))).lo);
                } else {
                    // Tables whose two end entries are equal also take this branch, which gives
                    // the same result either way.
                    oldest = Math.min(oldest,
                                          ((LongId)accountTable.get(new Integer(size-1))).lo);
                    youngest = Math.max(youngest,((LongId)accountTable.get(new Integer(0))).lo);
                }
            }
        }
        this.fromDate = new Date(oldest);
        this.toDate = new Date(youngest);
    }
    
    void showInAccountView(String showMessage)
    {
        // Called from the worker thread during reading and once at the end with an empty message.
        parent.av.show(showMessage, false);
    }
    
    /**
     * Takes the list's unspecified measured height as the row height, multiplies it by the row
     * count and adds the gaps between rows; for example, 5 rows of 60 px with 2 px dividers give
     * 300 + 8 = 308.
     */
    public static void expandListViewHeight(ListView listView) 
    {
        ListAdapter listAdapter = listView.getAdapter(); 
        // Without an adapter the layout is left unchanged.
        if (listAdapter == null) 
            return;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        listView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        params.height = (listView.getMeasuredHeight() * listAdapter.getCount()) + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
    
    public static void contractListViewHeight(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter == null) 
            return;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Zero height hides the list but keeps it in the layout, so expanding it later needs only
        // a new height.
        params.height = 0;
        listView.setLayoutParams(params);
}
    
    /**
     * Hides the action bar and moves the buttons and divider to positions 0 and 1 so they sit
     * above the pickers.
     */
    public void setLandscapeMode()
    {
        parent.getSupportActionBar().hide();
        formLayout.removeView(divider);
        formLayout.removeView(buttonLayout);
        formLayout.addView(buttonLayout,0);
        formLayout.addView(divider,1);
    }
    
    public void setPortraitMode()
    {
        parent.setActionBar();
        // Each view is removed before being added again, since adding a view that already has a
        // parent throws IllegalStateException; they end up back at the bottom of the form.
        formLayout.removeView(buttonLayout);
        formLayout.removeView(divider);
        formLayout.addView(divider);
        formLayout.addView(buttonLayout);        
    }
    
    public void onConfigurationChanged(Configuration myConfig) 
    {
        super.onConfigurationChanged(myConfig);
        // Orientations that are neither landscape nor portrait leave the layout as it is.
        if(myConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            setLandscapeMode();
        else if(myConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            setPortraitMode();
    }
}
