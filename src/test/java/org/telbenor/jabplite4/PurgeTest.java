/*
 * Each test makes Food entries directly through app.newTransaction, runs a menu command that works
 * on a background thread, presses Done on the progress screen, and compares the account listing
 * from StoresTest.accounts and the balances. done waits on the job's thread through
 * TestSupport.finished and expects "Success" in the progress text. Food's current balance is read
 * from a fresh CategoryStore, with expenses counted as positive: the -300 and -200 entries left
 * after the purge give 500.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.shown;
import static org.telbenor.jabplite4.TestSupport.transaction;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Purge (reconciled entries only) and Recreate Balances from the account view's menu, checked on
 * the balances and entries before and after. Purging all entries is TransactionViewTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class PurgeTest
{
    private static final long DAY = 86400000L;
    private JabpLite app;

    @Before
    public void start()
    {
        app = TestSupport.startApp();
    }

    /** A Food entry saved as the app saves entered ones, reconciled or not. */
    private void enter(String account, String description, int amount, long date, boolean reconciled)
    {
        Transaction t = transaction(account, description, amount, "Food", date);
        t.reconciled = reconciled;
        app.newTransaction(t);
    }

    private int food()
    {
        // Opens its own store and closes it again, so each call reads what the background job
        // saved.
        CategoryStore cs = new CategoryStore(app, true);
        int current = cs.getCategoryFromName("Food").current;
        cs.closeCategoryStore();
        return current;
    }

    /** Done on the progress screen, once the job on thread has finished. */
    private void done(Thread thread) throws InterruptedException
    {
        assertTrue(TestSupport.finished(app, thread).contains("Success"));
        app.spf.doneButton.performClick();
        assertSame(app.av, shown(app));
    }

    @Test
    public void purgingReconciledEntriesMovesThemIntoTheOpeningBalance() throws InterruptedException
    {
        enter("MyBank", "Old paid", -1000, new GregorianCalendar(2024, 0, 10).getTimeInMillis(), true);
        enter("MyBank", "Old open", -300, new GregorianCalendar(2024, 0, 12).getTimeInMillis(), false);
        // GregorianCalendar months start at zero, so these fall on 10 and 12 January and 1 March
        // 2024.
        enter("MyBank", "New paid", -200, new GregorianCalendar(2024, 2, 1).getTimeInMillis(), true);
        String before = StoresTest.accounts(app);
        assertTrue(before, before.startsWith("MyBank -1500 -1500: New paid-200 Old open-300 Old paid-1000\n"));

        app.av.commandAction("Purge");
        PurgeForm purge = (PurgeForm) shown(app);
        purge.fromDatePicker.updateDate(2020, 0, 1);
        // The range takes in both January entries, but only the reconciled "Old paid" is purged.
        // "Old open" and the March entry stay.
        purge.toDatePicker.updateDate(2024, 0, 31);
        purge.purgeButton.performClick();
        // The first press only warns, as the delete-all test also relies on. The second starts the
        // purge on purge.thread.
        purge.purgeButton.performClick();
        done(purge.thread);

        // The listing is unchanged apart from the purged entry, so the account's balances stay at
        // -1500.
        assertEquals(before.replace(" Old paid-1000", ""), StoresTest.accounts(app));
        Account bank = app.av.as.getAccountFromName("MyBank");
        // The purged -1000 moves into the opening balance. The reconciled balance, -1000 + -200 =
        // -1200, keeps counting it.
        assertEquals(-1000, bank.open);
        assertEquals(-1200, bank.reconciled);
        assertEquals(500, food());
    }

    @Test
    public void deleteAllDataWarnsFirstAfterAPurgeWarning()
    {
        app.av.commandAction("Purge");
        PurgeForm purge = (PurgeForm) shown(app);
        purge.purgeButton.performClick();
        purge.deleteAllDataButton.performClick();
        // After the purge warning, Delete All Data only adds its own warning: the form stays and
        // deleteAllData is still false.
        assertSame(purge, shown(app));
        assertTrue(Toast.message, Toast.message.contains("**Deletes All Data**"));
        assertFalse(app.deleteAllData);
    }

    @Test
    public void recreateBalancesRebuildsThemFromTheEntries() throws InterruptedException
    {
        long now = System.currentTimeMillis();
        enter("MyBank", "Paid", -1000, now - 3 * DAY, true);
        // Due in five days and not reconciled, so it counts in the current balance but not in the
        // reconciled one.
        enter("MyBank", "Due", -300, now + 5 * DAY, false);
        enter("MySavings", "Cake", -450, now - 1 * DAY, false);
        String before = StoresTest.accounts(app);
        assertTrue(before, before.startsWith("MyBank -1300 -1000: Due-300 Paid-1000\n"));
        // balances gone wrong while the entries stayed
        Account bank = app.av.as.getAccountFromName("MyBank");
        // Spoils the stored balances with 7 while the entries stay as they were, so only a rebuild
        // from the entries can restore them.
        bank.current = bank.today = bank.reconciled = 7;
        app.av.as.saveExistingAccount(bank);
        CategoryStore cs = new CategoryStore(app, true);
        Category food = cs.getCategoryFromName("Food");
        food.current = 7;
        cs.saveExistingCategory(food);
        cs.closeCategoryStore();

        app.av.commandAction("Recreate Balances");
        done(app.av.thread);

        assertEquals(before, StoresTest.accounts(app));
        assertEquals(-1000, app.av.as.getAccountFromName("MyBank").reconciled);
        // -1300 from MyBank, including the future Due, plus -450 from MySavings.
        assertEquals(-1300 - 450, app.av.totalCurrent);
        // Food expenses 1000 + 300 + 450 = 1750.
        assertEquals(1750, food());
    }
}
