/*
 * Tests JabpLite's transaction view under Robolectric. Each test starts the app with the category
 * view and MyBank's entries open, then adds, edits, reconciles, moves, deletes and purges entries
 * through the app's own forms, dialogs, keys and taps. The add helpers fill a TransactionForm,
 * finish it through SplitForm or TransferForm where the kind needs one, and assert that the
 * transaction view is shown again. After most steps assertBalances rebuilds every account and
 * category figure from the stored transactions, so a change that updates one store but not another
 * fails there. Amounts are in hundredths; a debit typed as 250 takes the account down by 250 and
 * raises its category by 250.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.drawn;
import static org.telbenor.jabplite4.TestSupport.select;
import static org.telbenor.jabplite4.TestSupport.shown;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RadioGroup;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the transactions of an account from the account view's "Entries" through the app's own
 * forms, and checks after each step that every account, the account view's totals, every category
 * and the category view's totals agree with the stored transactions.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionViewTest
{
    /**
     * Replaced by restart in balancesAndEntriesSurviveARestart, so helpers must read it afresh
     * rather than keep their own copy.
     */
    private JabpLite app;

    @Before
    public void startWithBothViewsOpen()
    {
        app = TestSupport.startApp();
        // Opening the category view first gives app.cv, which assertBalances reads in every test.
        app.av.commandAction("Categories");
        open("MyBank");
    }

    /** The account view's "Entries" on the named account. */
    private void open(String account)
    {
        // Walks the account view in its own display order (getAccountFromIndex2) and puts the
        // cursor on the matching row, with the screen scrolled to the top. If no name matches, the
        // cursor stays where it was and "Entries" opens that account instead.
        for (int i = 0; i < app.av.numItems; i++) {
            if (app.av.as.getAccountFromIndex2(i).name.equals(account)) {
                app.av.startPos = 0;
                app.av.currentPos = i;
            }
        }
        app.av.commandAction("Entries");
        assertSame(app.tv, shown(app));
    }

    private TransactionForm newForm(String description, String amount, int kind)
    {
        // Each call starts from the transaction view's "New", so the caller must have the
        // transaction view shown.
        app.tv.commandAction("New");
        TransactionForm form = (TransactionForm) shown(app);
        form.descriptionEntry.setText(description);
        form.amountEntry.setText(amount);
        form.radioGroup3.check(kind);
        return form;
    }

    /** A debit of amount (in hundredths) to category. */
    private void addPlain(String description, String amount, String category)
    {
        TransactionForm form = newForm(description, amount, R.id.normalButton);
        select(form.categorySpinner, category);
        shown(app);
        form.actionButton.performClick();
        assertSame(app.tv, shown(app));
    }

    private void addSplit(String description, String food, String household)
    {
        // The entry's amount is the sum of the two parts, for example "600" and "400" give "1000",
        // so the split form can share it out without a remainder.
        TransactionForm form = newForm(description, "" + (Integer.parseInt(food) + Integer.parseInt(household)), R.id.splitButton);
        // the category the spinner showed starts ticked
        form.categoryListView.clearChoices();
        // Ticks exactly Food and Household by their positions in the form's category list, so the
        // split form then has two amount fields, filled in the order food, household.
        form.categoryListView.setItemChecked(form.categoryList.indexOf("Food"), true);
        form.categoryListView.setItemChecked(form.categoryList.indexOf("Household"), true);
        form.actionButton.performClick();
        SplitForm split = (SplitForm) shown(app);
        split.splitAmountEditText[0].setText(food);
        split.splitAmountEditText[1].setText(household);
        split.okButton.performClick();
        assertSame(app.tv, shown(app));
    }

    private void addTransfer(String description, String amount, String to)
    {
        newForm(description, amount, R.id.transferButton).actionButton.performClick();
        TransferForm transfer = (TransferForm) shown(app);
        // The spinner fires its listener on the looper, so the following idle lets the form see
        // the chosen account before OK is clicked.
        select(transfer.accountSpinner, to);
        shown(app);
        transfer.okButton.performClick();
        assertSame(app.tv, shown(app));
    }

    /** Puts the cursor on the row with this description, with the view's own key. */
    private void cursorOn(String description)
    {
        // Home takes the cursor to the first row; the loop then steps down until that row's
        // description matches. It does not stop if no row has the description, so callers name
        // only entries they have added.
        app.tv.onKeyUp(KeyEvent.KEYCODE_MOVE_HOME, null);
        while (!app.tv.ts.getTransactionFromIndex(app.tv.startPos + app.tv.currentPos).description.equals(description)) {
            app.tv.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        }
    }

    private static void add(Hashtable<String, Integer> sums, String key, int amount)
    {
        // A key not yet seen counts as 0, so the first amount simply becomes the sum.
        sums.put(key, (sums.containsKey(key) ? sums.get(key) : 0) + amount);
    }

    /**
     * Every account balance is its opening balance plus its indexed transactions, the two legs of
     * each transfer cancel, every category holds minus the sum of its amounts, and the open views'
     * totals, count and running total match. The transaction view is drawn as well.
     */
    private void assertBalances()
    {
        // After a purge no transaction view may be open; a store of its own is then used to read
        // the transactions and is closed at the end.
        TransactionStore ts = app.tv == null ? new TransactionStore(app, new Account(), true) : app.tv.ts;
        Hashtable<String, Integer> spent = new Hashtable<>();
        int totalCurrent = 0;
        int transfers = 0;
        for (int i = 0; i < app.av.as.getNumAccounts(); i++) {
            Account account = app.av.as.getAccountFromIndex(i);
            int current = account.open;
            int reconciled = account.open;
            // Each account's index maps positions 0 to size-1 to LongId records, whose ids locate
            // the transactions in the store.
            Hashtable index = (Hashtable) app.transactionHt.get(account.name);
            for (int k = 0; k < index.size(); k++) {
                Transaction t = ts.getTransaction(((LongId) index.get(k)).id);
                assertEquals(account.name, t.account);
                current += t.amount;
                if (t.reconciled) reconciled += t.amount;
                // A transfer leg goes only to the transfer sum, a split to each of its categories,
                // anything else to its one category.
                if (t.transferFlag) transfers += t.amount;
                else if (!t.splitFlag) add(spent, t.category, t.amount);
                else for (int s = 0; s < t.ss.size(); s++) add(spent, t.ss.getSplit(s).category, t.ss.getSplit(s).amount);
            }
            assertEquals(account.name, current, account.current);
            // The entries these tests make are dated today or earlier, so today's balance is
            // expected to equal the current one.
            assertEquals(account.name, current, account.today);
            assertEquals(account.name, reconciled, account.reconciled);
            totalCurrent += account.current;
        }
        // The legs of each transfer carry opposite amounts, so across all accounts they cancel:
        // -2000 in MyBank and +2000 in MySavings give 0.
        assertEquals(0, transfers);
        assertEquals(totalCurrent, app.av.totalCurrent);
        int totalCategories = 0;
        for (int i = 0; i < app.cv.cs.getNumCategories(); i++) {
            Category category = app.cv.cs.getCategoryFromIndex(i);
            // A category's current value is its opening value less the sum of its amounts, so a
            // debit of -250 raises it by 250.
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
            // In normal order newer rows have smaller indexes and in reverse order larger ones; in
            // both cases the rows newer than the cursor are taken off.
            if (ts.normalSortOrder ? k < cursor : k > cursor) rt -= ts.getTransactionFromIndex(k).amount;
        }
        assertEquals(rt, app.tv.rt);
        // Drawing runs the view's paint code, so a failure while rendering the current rows also
        // fails the test.
        drawn(app.tv);
    }

    private int balance(String account)
    {
        return app.av.as.getAccountFromName(account).current;
    }

    private int category(String name)
    {
        return app.cv.cs.getCategoryFromName(name).current;
    }

    /** Opens the form of a command on the row with this description. */
    private TransactionForm formFor(String command, String description)
    {
        cursorOn(description);
        app.tv.commandAction(command);
        return (TransactionForm) shown(app);
    }

    /** The transfer leg in account whose other account is transferAccount. */
    private Transaction leg(String account, String transferAccount)
    {
        Hashtable index = (Hashtable) app.transactionHt.get(account);
        assertEquals(1, index.size());
        Transaction t = app.tv.ts.getTransaction(((LongId) index.get(0)).id);
        assertEquals(transferAccount, t.transferAccount);
        return t;
    }

    @Test
    public void newPlainSplitAndTransferEntriesUpdateAccountsAndCategories()
    {
        // With the category's opening value at zero, Tea gives -250 on MyBank and 250 on Food; the
        // split adds 600 and 400, taking MyBank to -1250 and Food to 850.
        addPlain("Tea", "250", "Food");
        assertEquals(-250, balance("MyBank"));
        assertEquals(250, category("Food"));
        assertBalances();
        addSplit("Shop", "600", "400");
        assertEquals(-1250, balance("MyBank"));
        assertEquals(850, category("Food"));
        assertEquals(400, category("Household"));
        assertBalances();
        // The transfer adds a leg of -2000 to MyBank and +2000 to MySavings, giving MyBank -3250;
        // the view lists three rows because the other leg belongs to MySavings.
        addTransfer("To savings", "2000", "MySavings");
        assertEquals(-3250, balance("MyBank"));
        assertEquals(2000, balance("MySavings"));
        assertEquals(3, app.tv.numItems);
        assertBalances();
    }

    @Test
    public void editChangesAccountAndCategoriesAndTheTransfersOtherLeg()
    {
        addPlain("Tea", "250", "Food");
        addTransfer("To savings", "2000", "MySavings");
        TransactionForm form = formFor("Edit", "Tea");
        form.amountEntry.setText("300");
        select(form.categorySpinner, "Bills");
        shown(app);
        form.actionButton.performClick();
        // Moving Tea from Food to Bills at 300 leaves Food at 0, and MyBank becomes -300 - 2000 =
        // -2300.
        assertEquals(0, category("Food"));
        assertEquals(300, category("Bills"));
        assertEquals(-2300, balance("MyBank"));
        assertBalances();
        form = formFor("Edit", "To savings");
        form.descriptionEntry.setText("Savings");
        form.amountEntry.setText("1500");
        // Editing one leg rewrites the other: MyBank becomes -300 - 1500 = -1800, and MySavings
        // gets the new amount and description.
        form.actionButton.performClick();
        assertEquals(-1800, balance("MyBank"));
        assertEquals(1500, balance("MySavings"));
        assertEquals("Savings", leg("MySavings", "MyBank").description);
        assertBalances();
    }

    @Test
    public void reconcileChangesOnlyTheReconciledBalance()
    {
        addPlain("Tea", "250", "Food");
        // The R key flips the reconciled flag of the cursor row, the newly added Tea, so
        // reconciled follows current to -250.
        app.tv.onKeyUp(KeyEvent.KEYCODE_R, null);
        Account bank = app.av.as.getAccountFromName("MyBank");
        assertEquals(-250, bank.reconciled);
        assertEquals(-250, bank.current);
        assertBalances();
        // The asserts expect the command to flip the same row back, taking reconciled back to the
        // opening 0 while current stays at -250.
        app.tv.commandAction("Reconcile");
        assertEquals(0, app.av.as.getAccountFromName("MyBank").reconciled);
        assertBalances();
    }

    /** A moved transfer leaves its other leg pointing at the new account. */
    @Test
    public void moveTakesEntriesToAnotherAccount()
    {
        addPlain("Tea", "250", "Food");
        addTransfer("To savings", "2000", "MySavings");
        // The cursor goes back to the top each time, because after each move the entry has left
        // this view.
        for (String description : new String[] {"Tea", "To savings"}) {
            cursorOn(description);
            app.tv.commandAction("Move");
            MoveForm move = (MoveForm) shown(app);
            select(move.accountSpinner, "MyCreditCard");
            shown(app);
            move.okButton.performClick();
            assertSame(app.tv, shown(app));
            assertBalances();
        }
        assertEquals(0, app.tv.numItems);
        assertEquals(0, balance("MyBank"));
        // MyCreditCard receives both entries, -250 - 2000 = -2250, while Food keeps its 250 since
        // the category did not change.
        assertEquals(-2250, balance("MyCreditCard"));
        assertEquals(250, category("Food"));
        assertEquals("MyCreditCard", leg("MySavings", "MyCreditCard").transferAccount);
    }

    @Test
    public void deleteRemovesEntriesAndATransfersOtherLeg()
    {
        addPlain("Tea", "250", "Food");
        addSplit("Shop", "600", "400");
        addTransfer("To savings", "2000", "MySavings");
        // Deleting Shop takes away 600 from Food and 400 from Household, leaving Food with only
        // Tea's 250.
        formFor("Delete", "Shop").actionButton.performClick();
        assertEquals(250, category("Food"));
        assertEquals(0, category("Household"));
        assertBalances();
        formFor("Delete", "To savings").actionButton.performClick();
        assertEquals(0, ((Hashtable) app.transactionHt.get("MySavings")).size());
        assertEquals(0, balance("MySavings"));
        assertEquals(-250, balance("MyBank"));
        assertEquals(1, app.tv.numItems);
        assertBalances();
    }

    @Test
    public void balancesAndEntriesSurviveARestart() throws Exception
    {
        addPlain("Tea", "250", "Food");
        addSplit("Shop", "600", "400");
        addTransfer("To savings", "2000", "MySavings");
        // The cursor is still on the transfer, the last row added, so only that leg is flagged and
        // MyBank reconciles to -2000 after the restart.
        app.tv.commandAction("Reconcile");
        app = TestSupport.restart(app);
        // A restart closes every view, so the categories are opened again before assertBalances
        // reads app.cv.
        app.av.commandAction("Categories");
        assertBalances();
        assertEquals(-3250, balance("MyBank"));
        assertEquals(850, category("Food"));
        open("MyBank");
        assertEquals(3, app.tv.numItems);
        assertEquals(-2000, app.tv.a.reconciled);
        assertBalances();
    }

    /**
     * Each change writes the sync records ImportExportForm replays: 7 add, -7 delete, an edit as
     * both, 10 the reconciled flag; "Delete (no sync)" writes none, and deleting a transfer
     * removes both legs.
     */
    @Test
    public void changesWriteSyncRecordsUnlessDeletedWithoutSync()
    {
        // Sync mode and a fresh store must be in place before the first change, or none of its
        // records would be written.
        app.syncMode = true;
        app.sync = new SyncStore(app, false);
        addPlain("Tea", "250", "Food");
        app.tv.commandAction("Reconcile");
        TransactionForm form = formFor("Edit", "Tea");
        form.amountEntry.setText("300");
        form.actionButton.performClick();
        // The no-sync delete still removes Tea but writes nothing, which is why no -7 follows the
        // edit's -7 7 pair.
        formFor("Delete", "Tea").deleteNoSyncButton.performClick();
        addTransfer("To savings", "2000", "MySavings");
        formFor("Delete", "To savings").actionButton.performClick();
        assertBalances();
        StringBuilder types = new StringBuilder();
        Transaction reconciled = null;
        app.sync.setToStart();
        // Records are read from the start until readNextSyncRecord returns null; each begins with
        // its type as a big-endian int.
        for (byte[] b = app.sync.readNextSyncRecord(); b != null; b = app.sync.readNextSyncRecord()) {
            int type = ByteBuffer.wrap(b).getInt();
            types.append(type).append(' ');
            // The transaction's bytes start at offset 8 in a reconcile record.
            if (type == 10) reconciled = app.tv.ts.fromByteArray(Arrays.copyOfRange(b, 8, b.length));
        }
        // Add Tea 7, reconcile 10, edit -7 7, transfer 7 7 for its two legs, delete transfer -7
        // -7.
        assertEquals("7 10 -7 7 7 7 -7 -7 ", types.toString());
        assertTrue(reconciled.reconciled);
    }

    /**
     * In reverse order the newest row is last, so the running total counts back from the end;
     * Go To Date picks the oldest entry on or after the day, and the + key moves an entry's date
     * with the cursor following it.
     */
    @Test
    public void reverseSortOrderRunningTotalGoToDateAndDateKeys()
    {
        app.normalSortOrder = false;
        open("MyBank");
        long day = 86400000L;
        long today = app.lastUsedDate.getTime();
        String[] names = {"Old", "Middle", "New"};
        for (int i = 0; i < 3; i++) {
            // Entries dated four days ago, two days ago and today, with amounts 100, 200 and 400,
            // so MyBank ends at -700.
            app.lastUsedDate.setTime(today - (4 - 2 * i) * day);
            addPlain(names[i], "" + (100 << i), "Food");
        }
        // In reverse order the newest row, New, is last at index 2, and the cursor stays on it
        // after each add.
        assertEquals(2, app.tv.startPos + app.tv.currentPos);
        app.tv.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        // With the cursor up on Middle, the balance after that row leaves out New: -700 - (-400) =
        // -300.
        assertEquals(-700 + 400, app.tv.rt);
        // Nothing is dated three days ago, so the cursor lands on the oldest later entry, Middle
        // from two days ago.
        app.tv.goToDate(today - 3 * day);
        assertEquals("Middle", app.tv.ts.getTransactionFromIndex(app.tv.startPos + app.tv.currentPos).description);
        assertBalances();
        // Two presses move Middle two days on to today; it then sorts after New at index 2, the
        // cursor follows it, and with no newer row rt is the whole balance of -700.
        app.tv.onKeyUp(KeyEvent.KEYCODE_PLUS, null);
        app.tv.onKeyUp(KeyEvent.KEYCODE_PLUS, null);
        Transaction moved = app.tv.ts.getTransactionFromIndex(app.tv.startPos + app.tv.currentPos);
        assertEquals("Middle", moved.description);
        assertEquals(2, app.tv.startPos + app.tv.currentPos);
        assertEquals(-700, app.tv.rt);
        assertBalances();
    }

    /**
     * The alert dialog passes its row to the canvas menu, so the arrays must list the same
     * commands in the same order; the action bar menu needs the items it pins; after Toggle
     * Default Action a short tap on a row edits it instead of opening the menu.
     */
    @Test
    public void menusAndTapsReachTheCommands()
    {
        // A row picked in the alert dialog is passed to the canvas menu by position, so the list
        // and the resource array must match item by item.
        assertEquals(app.tv.canvasMenu, Arrays.asList(app.getResources().getStringArray(R.array.transactionviewmenuarray)));
        app.tv.setupRegularsMenu();
        assertEquals(app.tv.canvasMenu, Arrays.asList(app.getResources().getStringArray(R.array.regularsmenuarray)));
        app.tv.commandAction("Regulars");
        TestSupport.idle(app);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the regulars menu is expected to open RegularList.
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(RegularList.class, shown(app).getClass());
        app.setContentView(app.tv);
        // With the alert menu turned off, openMenu is expected to start the action bar's action
        // mode.
        app.useAlertMenu = false;
        app.tv.openMenu();
        TestSupport.idle(app);
        assertNotNull(app.tv.mActionMode);
        addPlain("Tea", "250", "Food");
        drawn(app.tv);
        app.tv.commandAction("Toggle Default Action");
        // Half-way down the second line drawn, the tap lands on the only entry, Tea; after the
        // toggle the up event opens its edit form, whose action button reads Update.
        int y = app.tv.lineHeight * 3 / 2;
        app.tv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        app.tv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals("Update", ((TransactionForm) shown(app)).actionButton.getText());
    }

    @Test
    public void purgingAllEntriesKeepsTheReconciledBalance() throws InterruptedException
    {
        addPlain("Paper", "1000", "Food");
        app.av.commandAction("Purge");
        PurgeForm purge = (PurgeForm) shown(app);
        ((RadioGroup) purge.findViewById(R.id.reconciledRadioGroup)).check(R.id.reconciledAllButton);
        // A date far in the future puts every entry before the purge limit.
        purge.toDatePicker.updateDate(2099, 0, 1);
        purge.purgeButton.performClick();
        purge.purgeButton.performClick();
        // The purge runs on its own thread; the main looper is idled afterwards so the progress
        // screen can offer Done.
        purge.thread.join(20000);
        shown(app);
        app.spf.doneButton.performClick();
        app.av.commandAction("Categories");
        // Purging Paper folds its -1000 into MyBank's opening balance, so assertBalances still
        // finds current equal to open plus the remaining transactions.
        assertEquals(-1000, app.av.as.getAccountFromName("MyBank").open);
        assertBalances();
    }
}
