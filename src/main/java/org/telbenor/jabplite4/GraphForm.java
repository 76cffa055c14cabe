/*
 * Runs the graph menu: a list with Home and three graphs, then an options panel whose radio
 * groups, account spinner and date pickers feed the OK handler. OK builds fromDate and toDate,
 * picks the account and closes the transaction view's stores. It then computes the chosen graph's
 * data into this object's fields: v, numberOfItems and total for the category bars, or vdate,
 * vamount, the min/max balances with their dates and finishingBalance for the balance lines. Only
 * when that succeeds is a new GraphView made and shown. start shows the list and the prepare
 * methods show the options; showOptions sets graphType, which OK reads.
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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

/**
 * Offers the graphs, takes the options of the chosen one and prepares the data that GraphView
 * (and GraphDetails) read from parent.gf, then shows parent.gv. graphType: 0 category bars,
 * 1 future balance line, 2 account balance line.
 */
public class GraphForm extends LinearLayout {

    JabpLite parent;
    Account a;
    int numberOfItems;
    /**
     * Categories for the bar graph, largest first, each with current set to its amount for the
     * period. numberOfItems is the size of v and total is the sum of those amounts.
     */
    Vector v;
    int total;
    int graphType;
    /**
     * Parallel vectors for the future graph: vamount[i] is the amount dated vdate[i], and the two
     * are sorted together.
     */
    Vector vdate;
    Vector vamount;
    Date fromDate;
    Date toDate;
    /**
     * maxSize and minSize are the highest and lowest balances found by setMinMax, and maxDate and
     * minDate are the days they were reached.
     */
    Date maxDate;
    Date minDate;
    int maxSize;
    int minSize;
    int finishingBalance;
    /**
     * These defaults match the radio buttons that the constructor checks.
     */
    boolean isExpenses = true;
    boolean useAllAccounts = true;

    TextView headerText;
    ListView optionsListView;
    View optionsScrollView;
    RadioGroup accountsRadioGroup;
    RadioGroup expensesIncomeRadioGroup;
    Spinner accountSpinner;
    View fromDateLayout;
    DatePicker fromDatePicker;
    DatePicker toDatePicker;
    Button cancelButton;
    Button okButton;
    LinearLayout formLayout;
    LinearLayout buttonLayout;
    View divider;

    public GraphForm(Context context) {
        super(context);
        parent = (JabpLite) context;
        inflate(context, R.layout.graphformlayout, this);
        formLayout = (LinearLayout) findViewById(R.id.graphFormLayout);
        buttonLayout = (LinearLayout) findViewById(R.id.graphFormButtonLayout);
        divider = findViewById(R.id.divider);
        // A form built in landscape moves its buttons to the top straight away.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        }
        parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        headerText = (TextView) findViewById(R.id.showHeaderText);

        optionsListView = (ListView) findViewById(R.id.optionsListView);
        List<String> optionsList = new ArrayList<String>();
        optionsList.add("Home");
        optionsList.add("Category Graph");
        optionsList.add("Future Balance Graph");
        optionsList.add("Account Graph");
        optionsListView.setAdapter(new ArrayAdapter<String>(parent, R.layout.importexportlistlayout, optionsList));
        optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions follow the order of optionsList above.
                switch (position) {
                    case 0:
                        setVisibility(GONE);
                        parent.setContentView(parent.av);
                        break;
                    case 1:
                        prepareGetTopCategories();
                        break;
                    case 2:
                        prepareFutureGraph();
                        break;
                    case 3:
                        prepareAccountGraph();
                        break;
                }
            }
        });

        optionsScrollView = findViewById(R.id.optionsScrollView);
        accountsRadioGroup = (RadioGroup) findViewById(R.id.accountsRadioGroup);
        accountsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                useAllAccounts = (checkedId == R.id.accountsAllButton);
            }
        });
        // check is called after the listener is set, so the listener runs and sets useAllAccounts
        // here as well.
        accountsRadioGroup.check(R.id.accountsAllButton);
        expensesIncomeRadioGroup = (RadioGroup) findViewById(R.id.expensesIncomeRadioGroup);
        expensesIncomeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                isExpenses = (checkedId == R.id.expensesButton);
            }
        });
        expensesIncomeRadioGroup.check(R.id.expensesButton);

        // GraphView needs parent.av, so its account store is used here.
        accountSpinner = (Spinner) findViewById(R.id.accountSpinner);
        List<String> accountList = new ArrayList<String>();
        for (int i = 0; i < parent.av.as.getNumAccounts(); i++) {
            accountList.add(parent.av.as.getAccountFromIndex(i).name);
        }
        accountSpinner.setAdapter(new ArrayAdapter(context, R.layout.simple_dropdown_item_1line_18sp, accountList));
        // indexOf gives -1 when parent.lastAccount is not in the list, and Math.max turns that
        // into the first account.
        accountSpinner.setSelection(Math.max(accountList.indexOf(parent.lastAccount), 0));

        fromDateLayout = findViewById(R.id.fromDateLayout);
        fromDatePicker = (DatePicker) findViewById(R.id.fromDatePicker);
        toDatePicker = (DatePicker) findViewById(R.id.toDatePicker);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();
                setVisibility(GONE);
                parent.setContentView(parent.av);
            }
        });
        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Each GregorianCalendar is built from the zero-based month the picker gives and
                // holds midnight at the start of that day.
                fromDate = new GregorianCalendar(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth()).getTime();
                toDate = new GregorianCalendar(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth()).getTime();
                // An empty spinner reports position -1, so getAccountFromIndex is never reached
                // without an account.
                if (accountSpinner.getSelectedItemPosition() < 0) {
                    Toast.makeText(parent, "There are no accounts", Toast.LENGTH_LONG).show();
                    return;
                }
                a = parent.av.as.getAccountFromIndex(accountSpinner.getSelectedItemPosition());
                // The graphs open their own transaction stores, as GraphView does.
                if (parent.tv != null) {
                    // This happens before the graph is computed, so even a graph that fails leaves
                    // parent.tv null and its stores closed.
                    parent.tv.ts.closeTransactionStore();
                    parent.tv.rs.closeRegularStore();
                    parent.tv = null;
                }
                boolean ready;
                if (graphType == 0) ready = getTopCategories();
                else if (graphType == 1) ready = getFutureGraph();
                else ready = getAccountGraph();
                // On failure the compute method has already shown a toast, and the form stays on
                // its options so the user can try again.
                if (!ready) return;
                // A new GraphView is built each time, after every field it reads through parent.gf
                // has been set.
                parent.gv = new GraphView(parent);
                parent.setContentView(parent.gv);
            }
        });
    }

    /**
     * Shows the list of graphs. Works whether or not this form is already the content view.
     */
    void start() {
        parent.lastUsedScreen = 42;
        headerText.setText("Graphs");
        // Only visibility changes, so the radio choices, the spinner and the pickers keep their
        // last values.
        optionsListView.setVisibility(VISIBLE);
        optionsScrollView.setVisibility(GONE);
        divider.setVisibility(GONE);
        buttonLayout.setVisibility(GONE);
    }

    void prepareGetTopCategories() {
        showOptions(0, "Category Graph", true);
        // The default range runs from one year ago to today.
        setDatePicker(fromDatePicker, Calendar.YEAR, -1);
        setDatePicker(toDatePicker, Calendar.YEAR, 0);
    }

    void prepareFutureGraph() {
        showOptions(1, "Future Balance Graph", false);
        // Only an end date is asked for, one month ahead by default, because getFutureGraph
        // replaces fromDate with now.
        setDatePicker(toDatePicker, Calendar.MONTH, 1);
    }

    void prepareAccountGraph() {
        showOptions(2, "Account Graph", false);
        setDatePicker(fromDatePicker, Calendar.YEAR, -1);
        setDatePicker(toDatePicker, Calendar.YEAR, 0);
    }

    /**
     * Swaps the list for the options; the all accounts and expenses/income choices belong to the
     * category graph, and the future graph runs from today so it has no from date.
     */
    void showOptions(int graphType, String header, boolean isCategoryGraph) {
        this.graphType = graphType;
        headerText.setText(header);
        optionsListView.setVisibility(GONE);
        optionsScrollView.setVisibility(VISIBLE);
        divider.setVisibility(VISIBLE);
        buttonLayout.setVisibility(VISIBLE);
        // The account choice and the expenses/income choice only reach getTopCategories; the
        // spinner is shown for all three graphs.
        accountsRadioGroup.setVisibility(isCategoryGraph ? VISIBLE : GONE);
        expensesIncomeRadioGroup.setVisibility(isCategoryGraph ? VISIBLE : GONE);
        fromDateLayout.setVisibility(graphType == 1 ? GONE : VISIBLE);
    }

    /**
     * Sets the picker to now moved by amount units of field. Calendar.add clamps the day, so a
     * month added to the 31st lands on the last day of a shorter month.
     */
    void setDatePicker(DatePicker datePicker, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * v gets the categories whose expenses (or income) in the period are above zero, largest
     * first, with current set to that amount; total is their sum.
     */
    boolean getTopCategories() {
        // The store is opened with a blank Account, and the account to use, or null for all
        // accounts, goes to buildCategoriesFromDates.
        TransactionStore ts = new TransactionStore(parent, new Account(), true);
        // The result holds one Integer per category, in category index order, which is why entry i
        // is paired with getCategoryFromIndex(i) below.
        Vector amounts = ts.buildCategoriesFromDates(fromDate, toDate, useAllAccounts ? null : a, useAllAccounts);
        ts.closeTransactionStore();
        CategoryStore cs;
        // The category view's open store is reused when there is one. A store opened here is
        // closed after the loop, and a borrowed one is left open.
        if (parent.cv == null) cs = new CategoryStore(parent, true);
        else cs = parent.cv.cs;
        v = new Vector();
        total = 0;
        for (int i = 0; i < amounts.size(); i++) {
            // Category amounts are expenses positive, so income is negated.
            int amount = (Integer) amounts.elementAt(i);
            if (!isExpenses) amount = -amount;
            // With income chosen, an entry of -500 becomes 500 and is kept, while 300 becomes -300
            // and is skipped; zero is skipped either way.
            if (amount <= 0) continue;
            Category category = cs.getCategoryFromIndex(i);
            category.current = amount;
            v.addElement(category);
            total += amount;
        }
        if (parent.cv == null) cs.closeCategoryStore();
        numberOfItems = v.size();
        if (numberOfItems == 0) {
            Toast.makeText(parent, "Nothing to show for this period", Toast.LENGTH_LONG).show();
            return false;
        }
        // The sort comes after the empty check, so the range 0 to numberOfItems - 1 always holds
        // at least one item.
        Sort.sortCategoryBySize(v, 0, numberOfItems - 1, true);
        return true;
    }

    /**
     * As FutureBalanceView.showMaxAndMinBalances: the account's transactions after today and its
     * standing orders up to toDate go into vdate/vamount, with zero amounts marking today and
     * toDate, and the end-of-day balances from a.today give the minimum, maximum and finishing
     * balance.
     */
    boolean getFutureGraph() {
        // fromDate is overwritten with the present moment, so the from picker has no effect on
        // this graph.
        fromDate = new Date();
        // The comparison is in whole days, so a toDate on today fails just as an earlier one does.
        if (Utilities.longToDays(toDate.getTime()) <= Utilities.longToDays(fromDate.getTime())) {
            Toast.makeText(parent, "The date must be after today", Toast.LENGTH_LONG).show();
            return false;
        }
        vdate = new Vector();
        vamount = new Vector();
        // These two zero amounts make today and toDate appear as days in the walk below even when
        // nothing falls on them, without changing any balance.
        vdate.addElement(fromDate);
        vamount.addElement(new Integer(0));
        vdate.addElement(toDate);
        vamount.addElement(new Integer(0));

        TransactionStore ts = new TransactionStore(parent, a, true);
        int transactionStoreSize = ts.ht.size();
        for (int i = 0; i < transactionStoreSize; i++) {
            // Whichever order the store keeps, this index reads the transactions newest first.
            Transaction t = ts.getTransactionFromIndex(ts.normalSortOrder ? i : transactionStoreSize - 1 - i);
            // Newest first, so the first one dated today or earlier ends the scan.
            if (Utilities.longToDays(t.longDate) <= Utilities.longToDays(fromDate.getTime())) break;
            // Transactions after toDate are skipped, but the scan carries on towards today.
            if (Utilities.longToDays(t.longDate) <= Utilities.longToDays(toDate.getTime())) {
                vdate.addElement(new Date(t.longDate));
                vamount.addElement(new Integer(t.amount));
            }
        }
        ts.closeTransactionStore();

        // The standing order view's store is closed and the view dropped before this method opens
        // its own store.
        if (parent.sov != null) {
            parent.sov.sos.closeStandingOrderStore();
            parent.sov = null;
        }
        StandingOrderStore st = new StandingOrderStore(parent, true);
        long toDays = Utilities.longToDays(toDate.getTime());
        st.setToStart();
        while (true) {
            StandingOrder s = st.readNextStandingOrder();
            if (s == null) break;
            // Orders are matched to the account by name.
            if (!s.account.equals(a.name)) continue;
            // Each order adds one entry per due date up to toDays, advancing s.longProcessingDate
            // on the object read. For example, a monthly order due in 10 days with toDate 45 days
            // ahead adds about day 10 and day 40, and the loop stops sooner once the next date
            // passes longEndDate.
            while (Utilities.longToDays(s.longProcessingDate) <= toDays) {
                vdate.addElement(new Date(s.longProcessingDate));
                vamount.addElement(new Integer(s.amount));
                s.longProcessingDate = st.nextProcessingDate(s);
                if (Utilities.longToDays(s.longProcessingDate) > Utilities.longToDays(s.longEndDate)) break;
            }
        }
        st.closeStandingOrderStore();

        int count = vdate.size();
        // The vectors are sorted together, so each amount stays with its date.
        Sort.sortDateAmount(vdate, vamount, 0, count - 1, true);
        maxSize = minSize = a.today;
        maxDate = minDate = fromDate;
        int currentDatesAmount = 0;
        int currentBalance = a.today;
        // previousBalanceDate starts at the epoch, so the first entry always opens a new day and
        // the first setMinMax sees a.today unchanged.
        Date previousBalanceDate = new Date(0);
        // Amounts on the same day are summed before the balance moves. With a.today 1000 and
        // entries of 0 today, -200 and +50 on day 3, and 0 at toDate, setMinMax sees 1000, 1000,
        // 850 on day 3, and 850 again after the loop.
        for (int i = 0; i < count; i++) {
            Date newDate = (Date) vdate.elementAt(i);
            int thisAmount = (Integer) vamount.elementAt(i);
            if (Utilities.longToDays(newDate.getTime()) == Utilities.longToDays(previousBalanceDate.getTime())) {
                currentDatesAmount += thisAmount;
            } else {
                currentBalance += currentDatesAmount;
                setMinMax(currentBalance, previousBalanceDate);
                currentDatesAmount = thisAmount;
                previousBalanceDate = newDate;
            }
        }
        // The last day's sum is only applied here, after the loop, which gives finishingBalance.
        currentBalance += currentDatesAmount;
        setMinMax(currentBalance, previousBalanceDate);
        finishingBalance = currentBalance;
        return true;
    }

    /**
     * Walks the account's transactions oldest first from a.open. The range of balances drawn
     * (a.open, the balance carried to fromDate and the end-of-day balances up to toDate) gives
     * minSize and maxSize; the balance at toDate is finishingBalance.
     */
    boolean getAccountGraph() {
        TransactionStore ts = new TransactionStore(parent, a, true);
        int n = ts.ht.size();
        // GraphView draws from the later of fromDate and the first entry to the earlier of toDate
        // and the last entry, and divides by the days between them.
        if (n > 0) {
            // These are the oldest and newest dates. With one transaction they fall on the same
            // day, so n becomes 0 and the graph is refused.
            Date first = new Date(ts.getTransactionFromIndex(ts.normalSortOrder ? n - 1 : 0).longDate);
            Date last = new Date(ts.getTransactionFromIndex(ts.normalSortOrder ? 0 : n - 1).longDate);
            if (first.before(fromDate)) first = fromDate;
            if (last.after(toDate)) last = toDate;
            if (Utilities.longToDays(last.getTime()) <= Utilities.longToDays(first.getTime())) n = 0;
        }
        if (n == 0) {
            ts.closeTransactionStore();
            Toast.makeText(parent, "Too few entries between these dates", Toast.LENGTH_LONG).show();
            return false;
        }
        long fromDays = Utilities.longToDays(fromDate.getTime());
        long toDays = Utilities.longToDays(toDate.getTime());
        maxSize = minSize = a.open;
        maxDate = minDate = fromDate;
        // Transactions before fromDate are added into balance without being recorded, so the first
        // record made inside the range is the balance carried to fromDate.
        int balance = a.open;
        Date balanceDate = null;
        for (int i = 0; i < n; i++) {
            Transaction t = ts.getTransactionFromIndex(ts.normalSortOrder ? n - 1 - i : i);
            long days = Utilities.longToDays(t.longDate);
            // The walk goes oldest first, so the first transaction past toDays ends it.
            if (days > toDays) break;
            // Example: a.open 0, +100 before fromDate, +50 and -30 on day D, then +20 later.
            // setMinMax sees 100 at fromDate, 120 at D when the later day begins, and 140 after
            // the loop.
            if (days >= fromDays) {
                // The balance held is the one carried to fromDate, or the end of an earlier day.
                if (balanceDate == null) setMinMax(balance, fromDate);
                else if (days != Utilities.longToDays(balanceDate.getTime())) setMinMax(balance, balanceDate);
                balanceDate = new Date(t.longDate);
            }
            balance += t.amount;
        }
        ts.closeTransactionStore();
        // If no transaction falls in the range, the carried balance is recorded at fromDate.
        setMinMax(balance, balanceDate == null ? fromDate : balanceDate);
        finishingBalance = balance;
        return true;
    }

    /**
     * The comparisons are strict, so a repeated extreme keeps its earliest date, and a balance
     * equal to the starting value never replaces the start date.
     */
    void setMinMax(int balance, Date date) {
        if (balance > maxSize) {
            maxSize = balance;
            maxDate = date;
        }
        if (balance < minSize) {
            minSize = balance;
            minDate = date;
        }
    }

    public void setLandscapeMode() {
        // In desktop mode neither the action bar nor the layout changes.
        if (parent.useDesktopMode) return;
        parent.getSupportActionBar().hide();
        // In landscape the buttons and divider go to the top so they stay visible.
        formLayout.removeView(divider);
        formLayout.removeView(buttonLayout);
        formLayout.addView(buttonLayout, 0);
        formLayout.addView(divider, 1);
    }

    /**
     * This does not check desktop mode. Removing the views and adding them back puts the divider
     * and then the buttons at the end, wherever they were before.
     */
    public void setPortraitMode() {
        parent.setActionBar();
        formLayout.removeView(buttonLayout);
        formLayout.removeView(divider);
        formLayout.addView(divider);
        formLayout.addView(buttonLayout);
    }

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
