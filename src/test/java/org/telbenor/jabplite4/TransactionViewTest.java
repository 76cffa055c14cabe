package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the transactions of an account from the account view's "Entries" through the app's own
 * forms, and checks after each step that every account, the account view's totals, every category
 * and the category view's totals agree with the stored transactions.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionViewTest
{
    private JabpLite app;

    @Before
    public void startWithBothViewsOpen()
    {
        app = TMPstart();
        app.av.commandAction("Categories");
        open("MyBank");
    }

    static JabpLite TMPstart()
    {
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        androidx.work.WorkManager.initialize(org.robolectric.RuntimeEnvironment.getApplication(),
                new androidx.work.Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build());
        JabpLite app = org.robolectric.Robolectric.buildActivity(JabpLite.class).setup().get();
        TestSupport.idle(app);
        return app;
    }

    private View shown()
    {
        TestSupport.idle(app);
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The account view's "Entries" on the named account. */
    private void open(String account)
    {
        for (int i = 0; i < app.av.numItems; i++) {
            if (app.av.as.getAccountFromIndex2(i).name.equals(account)) {
                app.av.startPos = 0;
                app.av.currentPos = i;
            }
        }
        app.av.commandAction("Entries");
        assertSame(app.tv, shown());
    }

    private static void select(Spinner spinner, String item)
    {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
    }

    private TransactionForm newForm(String description, String amount, int kind)
    {
        app.tv.commandAction("New");
        TransactionForm form = (TransactionForm) shown();
        form.et1.setText(description);
        form.et2.setText(amount);
        form.radioGroup3.check(kind);
        return form;
    }

    /** A debit of amount (in hundredths) to category. */
    private void addPlain(String description, String amount, String category)
    {
        TransactionForm form = newForm(description, amount, R.id.normalButton);
        select(form.categorySpinner, category);
        shown();
        form.actionButton.performClick();
        assertSame(app.tv, shown());
    }

    private void addSplit(String description, String food, String household)
    {
        TransactionForm form = newForm(description, "" + (Integer.parseInt(food) + Integer.parseInt(household)), R.id.splitButton);
        form.categoryListView.setItemChecked(form.categoryList.indexOf("Food"), true);
        form.categoryListView.setItemChecked(form.categoryList.indexOf("Household"), true);
        form.actionButton.performClick();
        SplitForm split = (SplitForm) shown();
        split.splitAmountEditText[0].setText(food);
        split.splitAmountEditText[1].setText(household);
        split.okButton.performClick();
        assertSame(app.tv, shown());
    }

    private void addTransfer(String description, String amount, String to)
    {
        newForm(description, amount, R.id.transferButton).actionButton.performClick();
        TransferForm transfer = (TransferForm) shown();
        select(transfer.accountSpinner, to);
        shown();
        transfer.okButton.performClick();
        assertSame(app.tv, shown());
    }

    /** Puts the cursor on the row with this description, with the view's own key. */
    private Transaction cursorOn(String description)
    {
        app.tv.onKeyUp(KeyEvent.KEYCODE_MOVE_HOME, null);
        while (!app.tv.ts.getTransactionFromIndex(app.tv.startPos + app.tv.currentPos).description.equals(description)) {
            app.tv.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        }
        return app.tv.ts.getTransactionFromIndex(app.tv.startPos + app.tv.currentPos);
    }

    private static void add(Hashtable<String, Integer> sums, String key, int amount)
    {
        sums.put(key, (sums.containsKey(key) ? sums.get(key) : 0) + amount);
    }

    /**
     * Every account balance is its opening balance plus its indexed transactions, the two legs of
     * each transfer cancel, every category holds minus the sum of its amounts, and the open views'
     * totals, count and running total match. The transaction view is drawn as well.
     */
    private void assertBalances()
    {
        TransactionStore ts = app.tv == null ? new TransactionStore(app, new Account(), true) : app.tv.ts;
        Hashtable<String, Integer> spent = new Hashtable<>();
        int totalCurrent = 0;
        int transfers = 0;
        for (int i = 0; i < app.av.as.getNumAccounts(); i++) {
            Account account = app.av.as.getAccountFromIndex(i);
            int current = account.open;
            int reconciled = account.open;
            Hashtable index = (Hashtable) app.transactionHt.get(account.name);
            for (int k = 0; k < index.size(); k++) {
                Transaction t = ts.getTransaction(((LongId) index.get(k)).id);
                assertEquals(account.name, t.account);
                current += t.amount;
                if (t.reconciled) reconciled += t.amount;
                if (t.transferFlag) transfers += t.amount;
                else if (!t.splitFlag) add(spent, t.category, t.amount);
                else for (int s = 0; s < t.ss.size(); s++) add(spent, t.ss.getSplit(s).category, t.ss.getSplit(s).amount);
            }
            assertEquals(account.name, current, account.current);
            assertEquals(account.name, current, account.today);
            assertEquals(account.name, reconciled, account.reconciled);
            totalCurrent += account.current;
        }
        assertEquals(0, transfers);
        assertEquals(totalCurrent, app.av.totalCurrent);
        int totalCategories = 0;
        for (int i = 0; i < app.cv.cs.getNumCategories(); i++) {
            Category category = app.cv.cs.getCategoryFromIndex(i);
            assertEquals(category.name, category.open - (spent.containsKey(category.name) ? spent.get(category.name) : 0), category.current);
            totalCategories += category.current;
        }
        assertEquals(totalCategories, app.cv.totalCurrent);
        if (app.tv == null) {
            ts.closeTransactionStore();
            return;
        }
        Account stored = app.av.as.getAccountFromName(app.tv.a.name);
        assertEquals(stored.current, app.tv.a.current);
        assertEquals(ts.getNumTransactions(), app.tv.numItems);
        // rt is the balance after the cursor row: the current balance less the newer rows
        int cursor = app.tv.startPos + app.tv.currentPos;
        int rt = stored.current;
        for (int k = 0; k < app.tv.numItems; k++) {
            if (ts.normalSortOrder ? k < cursor : k > cursor) rt -= ts.getTransactionFromIndex(k).amount;
        }
        assertEquals(rt, app.tv.rt);
        app.tv.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    private int balance(String account)
    {
        return app.av.as.getAccountFromName(account).current;
    }

    @Test
    public void newPlainSplitAndTransferEntriesUpdateAccountsAndCategories()
    {
        addPlain("Tea", "250", "Food");
        assertEquals(-250, balance("MyBank"));
        assertBalances();
        addSplit("Shop", "600", "400");
        assertEquals(-1250, balance("MyBank"));
        assertBalances();
        addTransfer("To savings", "2000", "MySavings");
        assertEquals(-3250, balance("MyBank"));
        assertEquals(2000, balance("MySavings"));
        assertEquals(3, app.tv.numItems);
        assertBalances();
    }
}
