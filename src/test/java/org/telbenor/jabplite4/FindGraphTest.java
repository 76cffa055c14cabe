/*
 * Drives the app's find, graph, category filter and balances-by-month screens through Robolectric,
 * against five transactions in two accounts that are entered before each test. Find tests fill a
 * FindForm, wait for its thread to fill the FindView, and check the rows, newest first, and
 * app.totalFound. Graph tests pick an option from the GraphForm list, set two dates, press OK and
 * check the minimum, maximum and balances kept on the form. Filter tests check that per-category
 * amounts in the category view follow a new, renamed or deleted category.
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

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Finds transactions through the account view's "Find", draws graphs through its "Graphs", filters
 * categories and shows balances by month, over transactions entered at the start of each test.
 */
@RunWith(RobolectricTestRunner.class)
public class FindGraphTest
{
    private JabpLite app;

    @Before
    public void enterTransactions()
    {
        app = TestSupport.startApp();
        // The three categories must exist before the transactions name them; Home then returns to
        // the account view, whose commands the tests use.
        app.av.commandAction("Categories");
        addCategory("Food");
        addCategory("Household");
        addCategory("Salary");
        app.cv.commandAction("Home");
        // Days are days of 2024, so the entries run from 10 January to 9 February, with only Tea
        // shop in MySavings. Amounts are hundredths: Pay is 1000.00 and Tea is 2.50.
        app.newTransaction(transaction("MyBank", "Pay", 100000, "Salary", date(10)));
        app.newTransaction(transaction("MyBank", "Tea", -250, "Food", date(12)));
        app.newTransaction(transaction("MyBank", "Teapot", -1500, "Household", date(20)));
        app.newTransaction(transaction("MySavings", "Tea shop", -1200, "Food", date(25)));
        app.newTransaction(transaction("MyBank", "Rent", -50000, "Household", date(40)));
    }

    private void addCategory(String name)
    {
        app.cv.commandAction("New");
        ((EditText) app.cf.findViewById(R.id.categoryName)).setText(name);
        app.cf.actionButton.performClick();
    }

    /**
     * Day 1 is 1 January 2024 at local midnight. Because 2024 is a leap year, day 60 is 29
     * February and day 100 is 9 April.
     */
    private static long date(int dayOfYear)
    {
        GregorianCalendar calendar = new GregorianCalendar(2024, 0, 1);
        calendar.set(GregorianCalendar.DAY_OF_YEAR, dayOfYear);
        return calendar.getTimeInMillis();
    }

    /**
     * Ticks every row whose item equals the text and leaves the other rows as they are; a name not
     * in the list ticks nothing.
     */
    private static void tick(ListView list, String item)
    {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(item)) list.setItemChecked(i, true);
        }
    }

    private FindForm findForm()
    {
        app.av.commandAction("Find");
        return (FindForm) shown(app);
    }

    /** OK, then waits for the find thread and shows the results. */
    private FindView find(FindForm form) throws InterruptedException
    {
        // The find runs on the form's own thread; join waits for it for at most 20 seconds before
        // the results view is read.
        form.okButton.performClick();
        form.thread.join(20000);
        FindView results = (FindView) shown(app);
        drawn(results);
        return results;
    }

    private String[] descriptions(FindView results)
    {
        // Holds the descriptions in the view's row order, from index 0 to numItems - 1.
        String[] found = new String[results.numItems];
        for (int i = 0; i < results.numItems; i++) {
            found[i] = results.getTransactionFromIndex(i).description;
        }
        return found;
    }

    @Test
    public void findsTextInChosenAccountsNewestFirstWithTotal() throws InterruptedException
    {
        FindForm form = findForm();
        // TEA in capitals still finds Tea and Teapot, so the match ignores case. Tea shop is left
        // out because only MyBank is ticked. Teapot (day 20) comes before Tea (day 12), and -1500
        // + -250 gives -1750.
        form.findStringText.setText("TEA");
        form.accountsRadioGroup.check(R.id.accountsSingleButton);
        tick(form.accountListView, "MyBank");
        FindView results = find(form);
        assertSame(app.fv, results);
        assertEquals("Teapot,Tea", String.join(",", descriptions(results)));
        assertEquals(-1750, app.totalFound);
    }

    @Test
    public void findsAmountRangeOnTheSizeOfAmounts() throws InterruptedException
    {
        FindForm form = findForm();
        // The range is checked against the size of each amount. So -1200 and -1500 fall in
        // 1200..2000, with 1200 itself included, while Tea, Pay and Rent fall outside it.
        form.fromAmountText.setText("1200");
        form.toAmountText.setText("2000");
        assertEquals("Tea shop,Teapot", String.join(",", descriptions(find(form))));
        assertEquals(-1200 - 1500, app.totalFound);
    }

    @Test
    public void findsDateRangeAndRemembersCriteriaForTheNextFind() throws InterruptedException
    {
        FindForm form = findForm();
        // Days 12 to 25 include both ends, taking in Tea on day 12 and Tea shop on day 25. They
        // leave out Pay on day 10 and Rent on day 40.
        setDate(form.fromDatePicker, date(12));
        setDate(form.toDatePicker, date(25));
        form.findTypeRadioGroup.check(R.id.bothRadio);
        assertEquals("Tea shop,Teapot,Tea", String.join(",", descriptions(find(form))));

        // New Find opens a form that still holds the last criteria, so the from date reads back as
        // the 12th and the type stays both.
        app.fv.commandAction("New Find");
        FindForm next = (FindForm) shown(app);
        assertEquals(12, next.fromDatePicker.getDayOfMonth());
        assertEquals(R.id.bothRadio, next.findTypeRadioGroup.getCheckedRadioButtonId());
    }

    @Test
    public void findThatMatchesNothingSaysSo() throws InterruptedException
    {
        FindForm form = findForm();
        form.findStringText.setText("coffee");
        FindView results = find(form);
        assertEquals(0, results.numItems);
        assertEquals(0, app.totalFound);
        // End, and a long press on the footer, find no last row to go to
        results.onKeyUp(KeyEvent.KEYCODE_MOVE_END, null);
        // The touch lands half a line above the bottom edge, in the footer. It lasts 100 ms beyond
        // longTapDelay so that it counts as a long press.
        StoresTest.touch(results, 10, results.height - results.lineHeight / 2, app.longTapDelay + 100);
        drawn(results);
        results.commandAction("Go To Entry");
        shown(app);
        assertEquals("No entry to go to", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goesFromFoundRowToItsTransaction() throws InterruptedException
    {
        FindForm form = findForm();
        form.findStringText.setText("shop");
        FindView results = find(form);
        // findHt holds the found rows. The id of the only match, Tea shop, must equal the id of
        // the row that the transaction view selects.
        int id = app.findHt.get(0).id;
        results.commandAction("Go To Entry");
        assertSame(app.tv, shown(app));
        // The transaction view opens on MySavings, the account that holds Tea shop.
        assertEquals("MySavings", app.tv.a.name);
        assertEquals(id, ((LongId) app.tv.ts.ht.get(app.tv.startPos + app.tv.currentPos)).id);
    }

    @Test
    public void findInChosenCategoriesListsMatchingSplitsAndLeavesOutReconciled()
            throws InterruptedException
    {
        // Adds a split entry of -3000, with -1000 to Food and -2000 to Household, and a reconciled
        // Food entry that the form is then told to leave out.
        app.newTransaction(transaction("MyBank", "Shopping", -3000, "", date(30), "Food", "-1000", "Household", "-2000"));
        Transaction reconciled = transaction("MyBank", "Biscuits", -300, "Food", date(31));
        reconciled.reconciled = true;
        app.newTransaction(reconciled);

        FindForm form = findForm();
        form.categoriesRadioGroup.check(R.id.categoriesSelectedButton);
        tick(form.categoryListView, "Food");
        form.includeReconciledRadioGroup.check(R.id.noRadio1);
        FindView results = find(form);
        // Shopping is listed by its Food split alone, so its row amount is -1000 and the total is
        // -1000 - 1200 - 250 = -2450. Biscuits is absent because it is reconciled.
        assertEquals("Shopping,Tea shop,Tea", String.join(",", descriptions(results)));
        assertEquals(-1000, results.getTransactionFromIndex(0).amount);
        assertEquals(-1000 - 1200 - 250, app.totalFound);
    }

    /**
     * Opens Graphs and clicks the option at the given position. The tests use 1 for the category
     * graph, 2 for the future graph and 3 for the account graph.
     */
    private GraphForm graphForm(int position)
    {
        app.av.commandAction("Graphs");
        GraphForm form = (GraphForm) shown(app);
        assertSame(app.gf, form);
        ListView list = form.optionsListView;
        list.performItemClick(null, position, position);
        return form;
    }

    /** The account graph of one account between two days of 2024, asked for with OK. */
    private GraphForm accountGraph(String account, int fromDay, int toDay)
    {
        GraphForm form = graphForm(3);
        select(form.accountSpinner, account);
        setDate(form.fromDatePicker, date(fromDay));
        setDate(form.toDatePicker, date(toDay));
        form.okButton.performClick();
        return form;
    }

    @Test
    public void drawsAccountGraphOfEnteredTransactions()
    {
        // Days 1 to 31 hold Pay, Tea and Teapot but not Rent on day 40.
        GraphForm form = accountGraph("MyBank", 1, 31);
        assertEquals(2, form.graphType);
        assertSame(app.gv, shown(app));
        drawn(app.gv);
        // From the opening balance, pay on day 10, then tea and teapot; rent falls after the range.
        assertEquals(0, form.minSize);
        assertEquals(100000, form.maxSize);
        assertEquals(date(10), form.maxDate.getTime());
        // The closing balance is 100000 - 250 - 1500 = 98250.
        assertEquals(100000 - 250 - 1500, form.finishingBalance);
    }

    /** Pay, before the range, is carried in at its left edge; each later entry steps on its own day. */
    @Test
    public void accountGraphStepsOnTheDaysOfTheEntries()
    {
        accountGraph("MyBank", 11, 40);
        GraphView graph = (GraphView) shown(app);
        List<Integer> steps = new ArrayList<>();
        // This Canvas draws nothing. It only records the x of each blue vertical line, one for
        // every step of the balance.
        graph.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint)
            {
                if (paint.getColor() == Color.BLUE && x1 == x2 && y1 != y2) steps.add((int) x1);
            }
        });
        // Day 11 to day 40 is 29 days, so one day spans width / 29 pixels. Tea, one day in, steps
        // at width / 29, Teapot, nine days in, at 9 * width / 29, and Rent at the right edge.
        assertEquals(29, graph.numberOfDays);
        int left = graph.leftMargin;
        int width = graph.availableWidth - left - graph.rightMargin;
        // tea on day 12, teapot on day 20, rent on day 40
        assertEquals(Arrays.asList(left, left + width / 29, left + 9 * width / 29, left + width), steps);
    }

    @Test
    public void accountGraphNeedsEntriesOnMoreThanOneDayInTheRange()
    {
        // In days 1 to 60, MySavings has only Tea shop on day 25, so the form stays shown with a
        // toast.
        GraphForm form = accountGraph("MySavings", 1, 60);
        assertSame(form, shown(app));
        assertEquals("Too few entries between these dates", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void futureGraphTakesOnlyEntriesAfterToday()
    {
        // The entry falls five days after the real current date, so it is after today whenever the
        // test runs.
        GregorianCalendar soon = new GregorianCalendar();
        soon.add(GregorianCalendar.DAY_OF_MONTH, 5);
        app.newTransaction(transaction("MyBank", "Insurance", -2000, "Household", soon.getTimeInMillis()));

        GraphForm form = graphForm(2);
        // The end is 1 January of the year after the entry, so the range reaches it.
        form.toDatePicker.updateDate(soon.get(GregorianCalendar.YEAR) + 1, 0, 1);
        form.okButton.performClick();
        assertSame(app.gv, shown(app));
        drawn(app.gv);
        // Today's balance is MyBank's four entries: 100000 - 250 - 1500 - 50000 = 48250. The top
        // of the graph is that balance, and the bottom and the end are 2000 lower, after
        // Insurance.
        int today = 100000 - 250 - 1500 - 50000;
        assertEquals(today, form.a.today);
        assertEquals(3, form.vdate.size());
        assertEquals(today, form.maxSize);
        assertEquals(today - 2000, form.minSize);
        assertEquals(today - 2000, form.finishingBalance);
    }

    @Test
    public void drawsCategoryGraphOfEnteredTransactionsAndOpensDetails()
    {
        // With the form's default, expenses are drawn: Household 1500 + 50000 = 51500 and Food 250
        // + 1200 = 1450, with the larger one first.
        GraphForm form = graphForm(1);
        setDate(form.fromDatePicker, date(1));
        setDate(form.toDatePicker, date(60));
        form.okButton.performClick();
        assertSame(app.gv, shown(app));
        drawn(app.gv);
        assertEquals(2, form.numberOfItems);
        assertEquals("Household", ((Category) form.v.elementAt(0)).name);
        assertEquals(51500 + 1450, form.total);

        // Details gives each category a letter, its amount and its share of the 52950 total. 51500
        // / 52950 is about 97.3%, shown as 97%, and 1450 / 52950 is about 2.7%, shown as 3%.
        app.gv.commandAction("Details");
        assertSame(app.gd, shown(app));
        String details = ((TextView) app.gd.findViewById(R.id.showText)).getText().toString();
        assertTrue(details, details.contains("A. Household\n   515.00  97%"));
        assertTrue(details, details.contains("B. Food\n   14.50  3%"));
        app.gd.doneButton.performClick();
        assertSame(app.gv, shown(app));
    }

    @Test
    public void categoryGraphOfIncomeAndOfAnEmptyPeriod()
    {
        GraphForm form = graphForm(1);
        // Income gives only Salary, with Pay's 100000.
        form.expensesIncomeRadioGroup.check(R.id.incomeButton);
        setDate(form.fromDatePicker, date(1));
        setDate(form.toDatePicker, date(60));
        form.okButton.performClick();
        assertSame(app.gv, shown(app));
        assertEquals("Salary", ((Category) form.v.elementAt(0)).name);
        assertEquals(100000, form.total);

        form = graphForm(1);
        // No entry falls between days 100 and 120, so the form stays with a toast.
        setDate(form.fromDatePicker, date(100));
        setDate(form.toDatePicker, date(120));
        form.okButton.performClick();
        assertSame(form, shown(app));
        assertEquals("Nothing to show for this period", ShadowToast.getTextOfLatestToast());
    }

    /** The category view's Filter from day 1 to day 60, with the filter ticked on. */
    private FilterForm filterOn()
    {
        app.av.commandAction("Categories");
        app.cv.commandAction("Filter");
        FilterForm form = (FilterForm) shown(app);
        ((RadioGroup) form.findViewById(R.id.setFilterRadioGroup)).check(R.id.setFilterOn);
        setDate(form.fromDatePicker, date(1));
        setDate(form.toDatePicker, date(60));
        return form;
    }

    @Test
    public void filterLeftByCancelOrBackStaysOff()
    {
        // Cancel and the Back key each leave the form without applying it, so filterFlag stays
        // false.
        filterOn().cancelButton.performClick();
        drawn(shown(app));
        filterOn();
        app.onBackPressed();
        drawn(shown(app));
        assertFalse(app.cv.filterFlag);
    }

    /** Opens the form of a command on the named category. */
    private CategoryForm onCategory(String command, String name)
    {
        // Selects the named row by making it the top row with the cursor on it, and sets c from
        // the same index before running the command.
        app.cv.startPos = app.cv.cs.lookUpIndex(name);
        app.cv.currentPos = 0;
        app.cv.c = app.cv.cs.getCategoryFromIndex(app.cv.startPos);
        app.cv.commandAction(command);
        return (CategoryForm) shown(app);
    }

    private int filtered(String category)
    {
        // filterVector holds one Integer per category at that category's index in the store.
        // Looking the index up by name keeps the read right after indices shift.
        return (Integer) app.cv.filterVector.elementAt(app.cv.cs.lookUpIndex(category));
    }

    @Test
    public void filterAmountsFollowNewRenamedAndDeletedCategories() throws InterruptedException
    {
        // OK starts the view's filter thread, which totals each category over days 1 to 60. Each
        // change below waits on that thread again.
        filterOn().okButton.performClick();
        app.cv.thread.join(20000);
        addCategory("Books");
        drawn(shown(app));
        assertEquals(1450, filtered("Food"));
        // Renaming Food to Zebra keeps its 1450.
        onCategory("Edit", "Food").nameEntry.setText("Zebra");
        app.cf.actionButton.performClick();
        app.cv.thread.join(20000);
        assertEquals(1450, filtered("Zebra"));
        // The action button is pressed twice. Household is then gone and its 51500 is counted
        // under None.
        onCategory("Delete", "Household").actionButton.performClick();
        app.cf.actionButton.performClick();
        // The warning's dialog closes now, not from its timer in the next test.
        ShadowDialog.getLatestDialog().dismiss();
        app.cv.thread.join(20000);
        assertEquals(51500, filtered("None"));
    }

    @Test
    public void balancesByMonthAverageTheCompleteMonthsOnly() throws InterruptedException
    {
        // Two more Salary entries, in March and April, stretch the entries over four months of
        // 2024.
        app.newTransaction(transaction("MySavings", "Interest", 1000, "Salary", date(70)));
        app.newTransaction(transaction("MySavings", "Interest", 500, "Salary", date(100)));
        app.av.commandAction("Balances By Month");
        app.abbmf.okButton.performClick();
        app.abbmf.thread.join(20000);
        String report = ((TextView) shown(app).findViewById(R.id.showText)).getText().toString();
        assertTrue(report, report.contains("Whole period:    -245.00"));
        assertFalse(report, report.contains("Last 3"));
    }
}
