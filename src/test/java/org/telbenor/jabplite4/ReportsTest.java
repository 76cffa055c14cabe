/*
 * Each test makes entries through app.newTransaction, opens a report's form, presses OK and reads
 * the figures from the text TestSupport.drawn records for the view, or from the report's text
 * view. Amounts are in hundredths, so -250 is shown as 2.50. Calendar months given to date and to
 * the date pickers start at zero. Dates for Future Balance are set relative to now, so its totals
 * do not depend on the day the test runs.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.drawn;
import static org.telbenor.jabplite4.TestSupport.select;
import static org.telbenor.jabplite4.TestSupport.setDate;
import static org.telbenor.jabplite4.TestSupport.shown;
import static org.telbenor.jabplite4.TestSupport.transaction;

import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reports: Top Expenses from the category view, Future Balance and Balances By Month from the
 * account view, each checked on the figures it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest
{
    private static final long DAY = 86400000L;
    private JabpLite app;

    @Before
    public void start()
    {
        app = TestSupport.startApp();
    }

    /**
     * Month is zero-based: date(2024, 0, 10) is 10 January 2024.
     */
    private static long date(int year, int month, int day)
    {
        return new GregorianCalendar(year, month, day).getTimeInMillis();
    }

    /** Expenses in January 2024 and after it, and income, which Top Expenses leaves out. */
    private FilterForm topExpenses()
    {
        // The Salary income is left out of Top Expenses, and the February Rent falls outside a
        // January filter.
        app.newTransaction(transaction("MyBank", "Pay", 100000, "Salary", date(2024, 0, 10)));
        app.newTransaction(transaction("MyBank", "Tea", -250, "Food", date(2024, 0, 12)));
        app.newTransaction(transaction("MyBank", "Teapot", -1000, "Household", date(2024, 0, 20)));
        app.newTransaction(transaction("MySavings", "Tea shop", -1200, "Food", date(2024, 0, 25)));
        app.newTransaction(transaction("MyBank", "Rent", -50000, "Household", date(2024, 1, 9)));
        app.av.commandAction("Categories");
        app.cv.commandAction("Top Expenses");
        // Returns the form unsubmitted, so a test can press OK at once or set a filter first.
        return (FilterForm) shown(app);
    }

    @Test
    public void topExpensesListTheLargestFirst()
    {
        topExpenses().okButton.performClick();
        assertSame(app.tev, shown(app));
        String drawn = drawn(app.tev);
        // Household 10.00 + 500.00 = 510.00 comes before Food 2.50 + 12.00 = 14.50. Entries from
        // both accounts count.
        assertTrue(drawn, drawn.startsWith("Top Expenses|Amount|Household|510.00|Food|14.50|"));
        // 510.00 + 14.50.
        assertTrue(drawn, drawn.endsWith("|Total Expenses|524.50|"));
    }

    /** A tap opens the top expenses' menu; a release on its lower edge, below its last item, closes it. */
    @Test
    public void aTapOnTheTopExpensesMenusLowerEdgeClosesIt() throws InterruptedException
    {
        SettingsTest.setPreference(app, R.id.useCanvasMenusYes);
        topExpenses().okButton.performClick();
        TopExpensesView tev = (TopExpensesView) shown(app);
        // A tap at the left edge, halfway down, opens the canvas menu.
        StoresTest.touch(tev, 10, tev.getHeight() / 2, 0);
        drawn(tev);
        assertTrue(tev.showCanvasMenu);
        // Touches one pixel inside the menu's left side, at exactly menuHeightPos + menuHeight,
        // its lower edge.
        StoresTest.touch(tev, tev.menuWidthPos + 1, tev.menuHeightPos + tev.menuHeight, 0);
        assertFalse(tev.showCanvasMenu);
        assertSame(tev, shown(app));
    }

    @Test
    public void topExpensesWithTheFilterCountOnlyItsDates() throws InterruptedException
    {
        CategoryTest.filterOn(app, topExpenses(), 0, 1, 0, 31);
        assertSame(app.tev, shown(app));
        String drawn = drawn(app.tev);
        // With the filter only January counts: Food 14.50 now comes before Household 10.00, which
        // has lost Rent. The title gains "[*]".
        assertTrue(drawn, drawn.startsWith("Top Expenses[*]|Amount|Food|14.50|Household|10.00|"));
        assertTrue(drawn, drawn.endsWith("|Total Expenses|24.50|"));
    }

    /** A weekly standing order from MyBank, first due in three days. */
    private void weeklyOrder(String description, String amount)
    {
        long now = System.currentTimeMillis();
        app.av.commandAction("Standing Orders");
        shown(app);
        app.sov.commandAction("New");
        StandingOrderForm form = (StandingOrderForm) shown(app);
        select(form.accountSpinner, "MyBank");
        form.descriptionEntry.setText(description);
        form.amountEntry.setText(amount);
        setDate(form.startDatePicker, now + 3 * DAY);
        // The start and the first processing date are both three days ahead, so the first payment
        // falls inside the 20-day window.
        setDate(form.processingDatePicker, now + 3 * DAY);
        setDate(form.endDatePicker, now + 365 * DAY);
        form.periodSpinner.setSelection(2);
        form.intervalEntry.setText("1");
        form.actionButton.performClick();
        assertSame(app.sov, shown(app));
        // Home returns to the account view, where the Future Balance command is given.
        app.sov.commandAction("Home");
    }

    /** The form's OK for a date 20 days ahead; the view then shows its figures. */
    private String futureBalance(FutureBalanceForm form)
    {
        // Twenty days ahead, which takes in the future entries on days 5 and 6 but not the Holiday
        // on day 40.
        setDate(form.toDatePicker, System.currentTimeMillis() + 20 * DAY);
        form.okButton.performClick();
        assertSame(app.fbv, shown(app));
        return drawn(app.fbv);
    }

    @Test
    public void futureBalanceAddsFutureEntriesAndStandingOrdersUpToTheDate()
    {
        long now = System.currentTimeMillis();
        app.newTransaction(transaction("MyBank", "Tea", -250, "Food", now - 2 * DAY));
        app.newTransaction(transaction("MySavings", "Gift", 500, "Salary", now - 2 * DAY));
        app.newTransaction(transaction("MyBank", "Insurance", -2000, "Insurance", now + 5 * DAY));
        app.newTransaction(transaction("MySavings", "Interest", 300, "Salary", now + 6 * DAY));
        app.newTransaction(transaction("MyBank", "Holiday", -90000, "Holiday Expenses", now + 40 * DAY));
        // "1000" comes out as 10.00 per payment, which is why three payment dates give -30.00.
        weeklyOrder("Paper", "1000");

        app.av.commandAction("Future Balance");
        FutureBalanceForm form = (FutureBalanceForm) shown(app);
        select(form.accountSpinner, "MyBank");
        shown(app);
        // the order falls due on days 3, 10 and 17
        String drawn = futureBalance(form);
        assertTrue(drawn, drawn.startsWith("MyBank|"));
        // Today's balance is only MyBank's Tea, -2.50. Future entries are Insurance, -20.00.
        // Orders are 3 × -10.00.
        assertTrue(drawn, drawn.contains("|Today's Balance|-2.50|Future Transactions|-20.00|Future S. Orders|-30.00|"));
        // -2.50 - 20.00 - 30.00 = -52.50.
        assertEquals(-250 - 2000 - 3000, app.fbv.totalAmount);

        app.fbv.commandAction("New Future Balance");
        form = (FutureBalanceForm) shown(app);
        ((RadioGroup) form.findViewById(R.id.accountsRadioGroup)).check(R.id.accountsAllButton);
        drawn = futureBalance(form);
        assertTrue(drawn, drawn.startsWith("All accounts|"));
        // Today's balance is -2.50 + 5.00. Future entries are -20.00 + 3.00. The order is still
        // only MyBank's -30.00.
        assertTrue(drawn, drawn.contains("|Today's Balance|2.50|Future Transactions|-17.00|Future S. Orders|-30.00|"));
        // 2.50 - 17.00 - 30.00 = -44.50.
        assertEquals(250 - 1700 - 3000, app.fbv.totalAmount);
    }

    @Test
    public void balancesByMonthShowTheChosenAccountsAtEachMonthEnd() throws InterruptedException
    {
        app.newTransaction(transaction("MyBank", "Pay", 100000, "Salary", date(2023, 8, 20)));
        app.newTransaction(transaction("MyBank", "Tea", -250, "Food", date(2023, 9, 2)));
        app.newTransaction(transaction("MyBank", "Teapot", -1500, "Household", date(2023, 10, 30)));
        app.newTransaction(transaction("MyBank", "Rent", -50000, "Household", date(2023, 11, 30)));
        app.newTransaction(transaction("MyBank", "Later", -700, "Food", date(2024, 0, 2)));
        // The MySavings entry is left out because only MyBank is chosen, and the January entry
        // falls after the period.
        app.newTransaction(transaction("MySavings", "Tea shop", -1200, "Food", date(2023, 10, 5)));
        app.av.commandAction("Balances By Month");
        AccountBalancesByMonthForm form = (AccountBalancesByMonthForm) shown(app);
        ((RadioGroup) form.findViewById(R.id.accountsRadioGroup)).check(R.id.accountsSingleButton);
        form.accountListView.setItemChecked(form.accountList.indexOf("MyBank"), true);
        // 1 October 2023 to 31 December 2023, three whole months.
        form.fromDatePicker.updateDate(2023, 9, 1);
        form.toDatePicker.updateDate(2023, 11, 31);
        form.okButton.performClick();
        // The report is built on the form's thread. The join waits up to 20 seconds for it.
        form.thread.join(20000);
        String report = ((TextView) shown(app).findViewById(R.id.showText)).getText().toString();
        assertTrue(report, report.startsWith("Accounts: MyBank"));
        // Month-end balances: 1000.00 - 2.50 = 997.50 in October, less 15.00 = 982.50 in November,
        // less 500.00 = 482.50 in December.
        assertTrue(report, report.contains("\n10/2023           997.50\n11/2023           982.50\n12/2023           482.50\n"));
        // three complete months: (482.50 - 997.50) / 2
        assertTrue(report, report.contains("Whole period:    -257.50"));
        // The period is made of whole months, so no month is marked incomplete.
        assertFalse(report, report.contains("incomplete"));
    }

    @Test
    public void balancesByMonthWithinOneMonthIsRefused()
    {
        app.av.commandAction("Balances By Month");
        app.abbmf.fromDatePicker.updateDate(2024, 0, 1);
        app.abbmf.toDatePicker.updateDate(2024, 0, 31);
        // A period inside one month is refused: the account view comes back with a toast and no
        // report.
        app.abbmf.okButton.performClick();
        assertSame(app.av, shown(app));
        assertEquals("Time period is too short", Toast.message);
    }
}
