/*
 * Exercises the category view of a freshly started app, which each test opens first through the
 * account view's Categories command. Tests pick a category by moving the view's cursor onto its
 * name, run a command, and drive the form that appears. Renames and deletes then run on the view's
 * thread behind a progress screen, which must finish and be dismissed before the view shows again.
 * Entries go straight in through the app's newTransaction. Results are read back from the category
 * store, from the drawn view, and from a fresh scan of the transaction file.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.cursorOn;
import static org.telbenor.jabplite4.TestSupport.drawn;
import static org.telbenor.jabplite4.TestSupport.select;
import static org.telbenor.jabplite4.TestSupport.shown;
import static org.telbenor.jabplite4.TestSupport.transaction;

import android.widget.RadioGroup;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Categories through the category view's New, Edit, Delete and Filter: the balances, the entries
 * and standing orders that follow a rename or a delete, and the figures the view draws.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest
{
    private JabpLite app;

    @Before
    public void start()
    {
        app = TestSupport.startApp();
        app.av.commandAction("Categories");
    }

    private CategoryForm command(String command, String name)
    {
        // cursorOn moves the cursor until the category under it has this name, so the command then
        // acts on that category.
        cursorOn(app.cv, () -> app.cv.c.name, name);
        app.cv.commandAction(command);
        return (CategoryForm) shown(app);
    }

    /** Waits for the rename or delete thread, then leaves its progress screen by Done. */
    private void done() throws InterruptedException
    {
        // The rename or delete must already have switched to the progress screen before its thread
        // is awaited.
        assertSame(app.spf, shown(app));
        TestSupport.finished(app, app.cv.thread);
        // Done is what brings the category view back.
        app.spf.doneButton.performClick();
        assertSame(app.cv, shown(app));
    }

    private Category category(String name)
    {
        // When the category is missing, the test fails with the name as its message before any
        // lookup.
        assertTrue(name, app.cv.cs.doesCategoryNameExist(name));
        return app.cv.cs.getCategoryFromName(name);
    }

    /** A MyBank entry of amount on the given day of 2024, in category, or split as pairs of category and amount. */
    private void enter(String description, int amount, int month, int day, String category, String... splits)
    {
        app.newTransaction(transaction("MyBank", description, amount, category,
                new GregorianCalendar(2024, month, day).getTimeInMillis(), splits));
    }

    /** Turns a filter form's filter on from one day of 2024 to another (months from 0), then OK; waits for the figures. */
    static void filterOn(JabpLite app, FilterForm form, int fromMonth, int fromDay, int toMonth, int toDay)
            throws InterruptedException
    {
        ((RadioGroup) form.findViewById(R.id.setFilterRadioGroup)).check(R.id.setFilterOn);
        form.fromDatePicker.updateDate(2024, fromMonth, fromDay);
        form.toDatePicker.updateDate(2024, toMonth, toDay);
        form.okButton.performClick();
        // OK starts the view's thread, which works out the filtered figures; join waits at most 20
        // seconds and does not fail by itself if the thread is still running.
        app.cv.thread.join(20000);
    }

    /** Every stored entry as "description:category" or "description:[category,category]", in file order. */
    private String entries()
    {
        // A separate store on an empty Account is opened only to read the file, and it is closed
        // without saving its index.
        TransactionStore ts = new TransactionStore(app, new Account(), true);
        StringBuilder s = new StringBuilder();
        ts.setToStart();
        for (Transaction t = ts.readNextTransaction(); t != null; t = ts.readNextTransaction()) {
            s.append(t.description).append(':');
            if (!t.splitFlag) s.append(t.category);
            // A split entry lists the category of each split in order, for example
            // [Food,Household] for the Shop entry.
            for (int i = 0; t.splitFlag && i < t.ss.size(); i++) s.append(i == 0 ? "[" : ",").append(t.ss.getSplit(i).category);
            s.append(t.splitFlag ? "] " : " ");
        }
        ts.closeTransactionStoreWithoutSavingIndex();
        return s.toString();
    }

    @Test
    public void aNewCategoryIsCreatedAndItsOpeningBalanceEdited()
    {
        int total = app.cv.totalCurrent;
        app.cv.commandAction("New");
        CategoryForm form = app.cf;
        form.nameEntry.setText(" ");
        // A blank name is refused: the form stays shown and a toast gives the reason.
        form.actionButton.performClick();
        assertSame(form, shown(app));
        assertEquals("Blank name", ShadowToast.getTextOfLatestToast());

        form.nameEntry.setText("Books");
        form.openBalanceEntry.setText("2500");
        ((RadioGroup) form.findViewById(R.id.radioGroup1)).check(R.id.credit);
        form.actionButton.performClick();
        assertSame(app.cv, shown(app));
        assertEquals(2500, category("Books").open);
        assertEquals(total + 2500, app.cv.totalCurrent);
        // An entry of -1000 in Books raises its current balance from 2500 to 3500, so category
        // balances run opposite to the sign of the entry.
        enter("Novel", -1000, 0, 5, "Books");
        assertEquals(3500, category("Books").current);

        // a new opening balance moves the current balance by the difference, keeping the entry's share
        CategoryForm edit = command("Edit", "Books");
        assertEquals("2500", edit.openBalanceEntry.getText().toString());
        edit.openBalanceEntry.setText("4000");
        edit.actionButton.performClick();
        assertSame(app.cv, shown(app));
        assertEquals(4000, category("Books").open);
        // The new opening balance of 4000 plus the entry's 1000 gives 5000, which the view draws
        // as 50.00.
        assertEquals(5000, category("Books").current);
        assertTrue(drawn(app.cv), drawn(app.cv).contains("|Books|50.00|"));
    }

    @Test
    public void anEditedOpeningBalanceMayBeASum()
    {
        // Expressions in numeric entry are switched on so the field can take 10.00+2.50, and
        // Categories is run again to show the view.
        SettingsTest.setPreference(app, R.id.numericEntryExpressions);
        app.av.commandAction("Categories");
        CategoryForm edit = command("Edit", "Food");
        edit.openBalanceEntry.setText("10.00+2.50");
        ((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(R.id.credit);
        edit.actionButton.performClick();
        assertSame(app.cv, shown(app));
        // 10.00 plus 2.50 is 12.50, kept in hundredths as 1250.
        assertEquals(1250, category("Food").open);
    }

    @Test
    public void aRenameCarriesItsEntriesSplitsAndStandingOrdersAlong() throws InterruptedException
    {
        enter("Tea", -250, 0, 10, "Food");
        // Shop is split 600 to Food and 400 to Household, so the rename must change a split as
        // well as plain entries.
        enter("Shop", -1000, 0, 12, "Food", "Food", "-600", "Household", "-400");
        int food = category("Food").current;
        app.av.commandAction("Standing Orders");
        app.sov.commandAction("New");
        StandingOrderForm order = (StandingOrderForm) shown(app);
        order.descriptionEntry.setText("Milk");
        order.amountEntry.setText("120");
        select(order.categorySpinner, "Food");
        shown(app);
        order.actionButton.performClick();
        // The standing order view's Categories command goes back to the category view for the
        // rename.
        app.sov.commandAction("Categories");

        CategoryForm edit = command("Edit", "Food");
        edit.nameEntry.setText("Groceries");
        edit.actionButton.performClick();
        done();
        assertFalse(app.cv.cs.doesCategoryNameExist("Food"));
        // The balance moves over to the new name unchanged.
        assertEquals(food, category("Groceries").current);
        assertEquals("Tea:Groceries Shop:[Groceries,Household] ", entries());
        app.cv.commandAction("Standing Orders");
        assertEquals("Groceries", app.sov.sos.getStandingOrderFromIndex(0).category);
    }

    @Test
    public void aDeletedCategoryLeavesItsEntriesAndBalanceToNone() throws InterruptedException
    {
        enter("Teapot", -1500, 0, 20, "Household");
        enter("Shop", -1000, 0, 12, "Food", "Food", "-600", "Household", "-400");
        int household = category("Household").current;
        int total = app.cv.totalCurrent;

        CategoryForm delete = command("Delete", "Household");
        // The first press leaves the form shown and the category in place; only the second press
        // starts the delete.
        delete.actionButton.performClick();
        assertSame(delete, shown(app));
        assertTrue(app.cv.cs.doesCategoryNameExist("Household"));
        delete.actionButton.performClick();
        done();
        assertFalse(app.cv.cs.doesCategoryNameExist("Household"));
        assertEquals(household, category("None").current);
        // Household's balance moves whole to None, so the total is unchanged; in Shop only the
        // Household split changes and the Food split stays.
        assertEquals(total, app.cv.totalCurrent);
        assertEquals("Teapot:None Shop:[Food,None] ", entries());

        // None itself cannot be deleted: the view comes back at once with a toast, and None's
        // balance is untouched.
        command("Delete", "None").actionButton.performClick();
        assertSame(app.cv, shown(app));
        assertEquals("Cannot delete category None", ShadowToast.getTextOfLatestToast());
        assertEquals(household, category("None").current);
    }

    @Test
    public void theFilterShowsTheFiguresOfItsDateRangeOnly() throws InterruptedException
    {
        enter("Tea", -250, 0, 10, "Food");
        enter("Cake", -1200, 1, 15, "Food");
        enter("Pay", 90000, 1, 28, "Salary");
        enter("Bread", -800, 2, 2, "Food");
        app.cv.commandAction("Filter");
        // Months count from 0, so the range is 1 to 29 February 2024: only Cake and Pay fall
        // inside, while Tea in January and Bread in March are left out.
        filterOn(app, (FilterForm) shown(app), 1, 1, 1, 29);
        assertSame(app.cv, shown(app));
        String view = drawn(app.cv);
        // The [*] after the title marks that a filter is in force.
        assertTrue(view, view.startsWith("Categories[*]|"));
        assertTrue(view, view.contains("|Food|12.00|"));
        assertTrue(view, view.contains("|Salary|-900.00|"));
        // Food's 12.00 plus Salary's -900.00 gives the total of -888.00.
        assertTrue(view, view.contains("|Totals|-888.00|"));
    }
}
