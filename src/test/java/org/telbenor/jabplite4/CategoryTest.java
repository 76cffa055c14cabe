package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.GregorianCalendar;
import java.util.function.Supplier;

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

    static View shown(JabpLite app)
    {
        TestSupport.idle(app);
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The text a view draws at its laid-out size, in drawing order, each text followed by '|'. */
    static String drawn(View view)
    {
        final StringBuilder s = new StringBuilder();
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                s.append(text).append('|');
            }
        });
        return s.toString();
    }

    /** Moves a list view's cursor with its own arrow keys until the row it draws under the cursor is name. */
    static void cursorOn(View view, Supplier<String> underCursor, String name)
    {
        for (int i = 0; i < 40; i++) view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        drawn(view);
        for (int i = 0; i < 40 && !underCursor.get().equals(name); i++) {
            view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
            drawn(view);
        }
        assertEquals(name, underCursor.get());
    }

    static void select(Spinner spinner, String item)
    {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
    }

    private CategoryForm command(String command, String name)
    {
        cursorOn(app.cv, () -> app.cv.c.name, name);
        app.cv.commandAction(command);
        return (CategoryForm) shown(app);
    }

    /** Waits for the rename or delete thread, then leaves its progress screen by Done. */
    private void done() throws InterruptedException
    {
        assertSame(app.spf, shown(app));
        app.cv.thread.join(20000);
        shown(app);
        app.spf.doneButton.performClick();
        assertSame(app.cv, shown(app));
    }

    private Category category(String name)
    {
        assertTrue(name, app.cv.cs.doesCategoryNameExist(name));
        return app.cv.cs.getCategoryFromName(name);
    }

    /** A MyBank entry of amount on the given day of 2024, in one category or split between two. */
    private void enter(String description, int amount, int month, int day, String... splits)
    {
        Transaction t = new Transaction();
        t.account = "MyBank";
        t.description = description;
        t.amount = amount;
        t.longDate = new GregorianCalendar(2024, month, day).getTimeInMillis();
        t.category = splits[0];
        if (splits.length > 1) {
            t.splitFlag = true;
            t.ss = new SplitStore();
            for (int i = 0; i < splits.length; i += 2) {
                Split s = new Split();
                s.category = splits[i];
                s.amount = Integer.parseInt(splits[i + 1]);
                t.ss.addSplit(s);
            }
        }
        app.newTransaction(t);
    }

    /** Every stored entry as "description:category" or "description:[category,category]", in file order. */
    private String entries()
    {
        TransactionStore ts = new TransactionStore(app, new Account(), true);
        StringBuilder s = new StringBuilder();
        ts.setToStart();
        for (Transaction t = ts.readNextTransaction(); t != null; t = ts.readNextTransaction()) {
            s.append(t.description).append(':');
            if (!t.splitFlag) s.append(t.category);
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
        form.et1.setText(" ");
        form.actionButton.performClick();
        assertSame(form, shown(app));
        assertEquals("Blank name", ShadowToast.getTextOfLatestToast());

        form.et1.setText("Books");
        form.et3.setText("2500");
        ((RadioGroup) form.findViewById(R.id.radioGroup1)).check(R.id.credit);
        form.actionButton.performClick();
        assertSame(app.cv, shown(app));
        assertEquals(2500, category("Books").open);
        assertEquals(total + 2500, app.cv.totalCurrent);
        enter("Novel", -1000, 0, 5, "Books");
        assertEquals(3500, category("Books").current);

        // a new opening balance moves the current balance by the difference, keeping the entry's share
        CategoryForm edit = command("Edit", "Books");
        assertEquals("2500", edit.et3.getText().toString());
        edit.et3.setText("4000");
        edit.actionButton.performClick();
        assertSame(app.cv, shown(app));
        assertEquals(4000, category("Books").open);
        assertEquals(5000, category("Books").current);
        assertTrue(drawn(app.cv), drawn(app.cv).contains("|Books|50.00|"));
    }

    @Test
    public void aRenameCarriesItsEntriesSplitsAndStandingOrdersAlong() throws InterruptedException
    {
        enter("Tea", -250, 0, 10, "Food");
        enter("Shop", -1000, 0, 12, "Food", "-600", "Household", "-400");
        int food = category("Food").current;
        app.av.commandAction("Standing Orders");
        app.sov.commandAction("New");
        StandingOrderForm order = (StandingOrderForm) shown(app);
        order.et1.setText("Milk");
        order.et2.setText("120");
        select(order.categorySpinner, "Food");
        shown(app);
        order.actionButton.performClick();
        app.sov.commandAction("Categories");

        CategoryForm edit = command("Edit", "Food");
        edit.et1.setText("Groceries");
        edit.actionButton.performClick();
        done();
        assertFalse(app.cv.cs.doesCategoryNameExist("Food"));
        assertEquals(food, category("Groceries").current);
        assertEquals("Tea:Groceries Shop:[Groceries,Household] ", entries());
        app.cv.commandAction("Standing Orders");
        assertEquals("Groceries", app.sov.sos.getStandingOrderFromIndex(0).category);
    }

    @Test
    public void aDeletedCategoryLeavesItsEntriesAndBalanceToNone() throws InterruptedException
    {
        enter("Teapot", -1500, 0, 20, "Household");
        enter("Shop", -1000, 0, 12, "Food", "-600", "Household", "-400");
        int household = category("Household").current;
        int total = app.cv.totalCurrent;

        CategoryForm delete = command("Delete", "Household");
        delete.actionButton.performClick();
        assertSame(delete, shown(app));
        assertTrue(app.cv.cs.doesCategoryNameExist("Household"));
        delete.actionButton.performClick();
        done();
        assertFalse(app.cv.cs.doesCategoryNameExist("Household"));
        assertEquals(household, category("None").current);
        assertEquals(total, app.cv.totalCurrent);
        assertEquals("Teapot:None Shop:[Food,None] ", entries());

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
        enter("Bread", -800, 2, 1, "Food");
        app.cv.commandAction("Filter");
        FilterForm form = (FilterForm) shown(app);
        ((RadioGroup) form.findViewById(R.id.setFilterRadioGroup)).check(R.id.setFilterOn);
        form.fromDatePicker.updateDate(2024, 1, 1);
        form.toDatePicker.updateDate(2024, 1, 29);
        form.okButton.performClick();
        app.cv.thread.join(20000);
        assertSame(app.cv, shown(app));
        String view = drawn(app.cv);
        assertTrue(view, view.startsWith("Categories[*]|"));
        assertTrue(view, view.contains("|Food|12.00|"));
        assertTrue(view, view.contains("|Salary|-900.00|"));
        assertTrue(view, view.contains("|Totals|-888.00|"));
    }
}
