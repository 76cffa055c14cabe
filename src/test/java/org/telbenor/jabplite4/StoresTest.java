package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.drawn;
import static org.telbenor.jabplite4.TestSupport.select;
import static org.telbenor.jabplite4.TestSupport.shown;
import static org.telbenor.jabplite4.TestSupport.transaction;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Transactions, indices and investments kept by TransactionStore, IndexStore and Investment,
 * driven from the app's start: clean and unclean restarts, the backup round trip, investment
 * values in the views, and the split regular saved by SplitForm.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest
{
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private JabpLite app;

    @Before
    public void start()
    {
        app = TestSupport.startApp();
    }

    /** Adds a Food entry dated days from now as the app's quick entries do, through JabpLite.newTransaction. */
    private void add(String account, String description, int amount, int days, String... splits)
    {
        // A negative days value dates the entry in the past. days * DAY is computed as a long, so
        // large offsets do not overflow int.
        app.newTransaction(transaction(account, description, amount, "Food",
                System.currentTimeMillis() + days * DAY, splits));
    }

    /** Each account's current and today balances, then its entries in index order, splits included. */
    static String accounts(JabpLite a)
    {
        StringBuilder s = new StringBuilder();
        // The helper opens its own stores and closes them before returning. The transaction store
        // is closed with closeTransactionStoreWithoutSavingIndex.
        AccountStore as = new AccountStore(a, true);
        TransactionStore ts = new TransactionStore(a, new Account(), true);
        for (int i = 0; i < as.getNumAccounts(); i++) {
            Account account = as.getAccountFromIndex(i);
            s.append(account.name).append(' ').append(account.current).append(' ').append(account.today).append(':');
            // Loads the index of this account before its entries are read by position.
            ts.getIndex(account);
            for (int j = 0; j < ts.getNumTransactions(); j++) {
                Transaction t = ts.getTransactionFromIndex(j);
                s.append(' ').append(t.description).append(t.amount);
                // Transfers are written as ">account", and each split as "[category amount]".
                if (t.transferFlag) s.append('>').append(t.transferAccount);
                for (int k = 0; t.splitFlag && k < t.ss.size(); k++) {
                    s.append('[').append(t.ss.getSplit(k).category).append(t.ss.getSplit(k).amount).append(']');
                }
            }
            s.append('\n');
        }
        ts.closeTransactionStoreWithoutSavingIndex();
        as.closeAccountStore();
        return s.toString();
    }

    /** A second start while the first never closed: no index file, so the indices are rebuilt. */
    private JabpLite startAfterUncleanStop(String before)
    {
        JabpLite second = TestSupport.startApp();
        assertNotNull(second.spf);
        // The progress form must report both the unclean close and a successful rebuild.
        assertTrue(second.spf.showProgress.getText().toString().contains("didn't close properly"));
        assertTrue(second.spf.showProgress.getText().toString().contains("Success"));
        second.spf.doneButton.performClick();
        // start() again reads the index file the rebuild saved, and goes on to the account view
        assertSame(second.av, shown(second));
        // The rebuilt indices must give the same balances, order and splits as before the stop.
        assertEquals(before, accounts(second));
        return second;
    }

    @Test
    public void transactionsInTwoAccountsSurviveACleanClose() throws Exception
    {
        add("MyBank", "Rent", -50000, -3);
        add("MyBank", "Gas", -3000, 5);
        add("MyBank", "Salary", 200000, -10);
        add("MyBank", "Coffee", -350, -3);
        add("MySavings", "Interest", 1200, -1);
        // Entries are listed newest first: Gas (+5 days), Coffee and Rent (−3), Salary (−10).
        // Coffee comes ahead of Rent, which has the same date. Current is −50000 − 3000 + 200000 −
        // 350 = 146650. Today's balance leaves out the future Gas: 149650.
        String expected = "MyBank 146650 149650: Gas-3000 Coffee-350 Rent-50000 Salary200000\n"
                + "MyCreditCard 0 0:\nMySavings 1200 1200: Interest1200\n";
        assertEquals(expected, accounts(app));

        app = TestSupport.restart(app);
        // After a clean close there is no rebuild, so no progress form.
        assertNull(app.spf);
        assertSame(app.av, shown(app));
        assertEquals(expected, accounts(app));
        // entries added after the restart go into the indices read back from the file
        add("MySavings", "Bonus", 500, 0);
        // Bonus, dated today, goes ahead of Interest. The balance becomes 1200 + 500 = 1700.
        assertTrue(accounts(app).endsWith("MySavings 1700 1700: Bonus500 Interest1200\n"));
    }

    @Test
    public void anUncleanStopRebuildsTheIndicesWithTheSameBalances() throws Exception
    {
        app = TestSupport.restart(app);
        add("MyBank", "Rent", -50000, -3);
        add("MyBank", "Gas", -3000, 5);
        add("MySavings", "Interest", 1200, -1);
        // The split parts add up to the total: −600 + −400 = −1000.
        add("MyBank", "Shop", -1000, -2, "Food", "-600", "Household", "-400");
        // a deleted record makes the rebuild move the later records, so their ids change
        app.av.commandAction("Entries");
        // In index order the entries are Gas, Shop, Rent, so index 2 is Rent.
        app.tv.deleteTransaction(app.tv.ts.getTransactionFromIndex(2));
        String before = accounts(app);
        // After deleting Rent, current is −3000 − 1000 = −4000, and today, without Gas, is −1000.
        // The whole text, MySavings included, is compared after the rebuild.
        assertEquals("MyBank -4000 -1000: Gas-3000 Shop-1000[Food-600][Household-400]\n", before.substring(0, before.indexOf('\n') + 1));

        startAfterUncleanStop(before);
    }

    @Test
    public void aShortIndexFileIsRebuiltToo() throws Exception
    {
        add("MyBank", "Rent", -50000, -3);
        add("MySavings", "Interest", 1200, -1);
        String before = accounts(app);
        // The app is closed cleanly first, so any damage comes only from the edits below.
        app.finishAndQuit();
        TestSupport.idle(app);
        // a close cut short while the last record was written: part of it is on file, not yet counted
        try (RandomAccessFile data = new RandomAccessFile(new File(app.getDir("Indices", 0), "Datafile"), "rw");
                RandomAccessFile header = new RandomAccessFile(new File(app.getDir("Indices", 0), "Header"), "rw")) {
            // Cuts the last 6 bytes off the data file. The first int of the header is taken as the
            // record count and lowered by one.
            data.setLength(data.length() - 6);
            int count = header.readInt();
            header.seek(0);
            header.writeInt(count - 1);
        }

        startAfterUncleanStop(before);
    }

    /** Saved preferences naming a currency that is gone, and none at the home rate of 1: the first currency becomes home. */
    @Test
    public void aStartWithNoHomeCurrencyTakesTheFirstCurrency() throws Exception
    {
        CurrencyStore cs = new CurrencyStore(app, true);
        Currency home = cs.getCurrencyFromName("Home currency");
        // At 100000 to one home unit, this rate is 1.5, so no currency is left at the home rate.
        home.rate = 150000;
        cs.saveExistingCurrency(home);
        cs.closeCurrencyStore();
        // The saved home currency names a code that is not in the store.
        app.homeCurrency = "EUR";
        app = TestSupport.restart(app);
        assertEquals("Home currency", app.homeCurrency);
        assertSame(app.av, shown(app));
    }

    @Test
    public void anInvestmentsValueShowsInTheInvestmentAndNetWorthViews()
    {
        CurrencyStore cs = new CurrencyStore(app, true);
        Currency usd = new Currency();
        usd.code = "USD";
        // At 100000 to one home unit, this rate is 2 USD to one home unit.
        usd.rate = 200000;
        cs.saveNewCurrency(usd);
        cs.closeCurrencyStore();

        app.av.commandAction("Investments");
        app.iv.commandAction("New");
        InvestmentForm form = (InvestmentForm) shown(app);
        form.nameEntry.setText("Fund");
        form.holdingEntry.setText("10");
        form.priceEntry.setText("15.00");
        select(form.spinner, "USD");
        shown(app);
        form.actionButton.performClick();
        assertSame(app.iv, shown(app));

        // 10 at 15.00 USD is 150.00 USD, and 75.00 at 2 USD to one home unit
        String home = Utilities.numberToString(7500, false, app.isEuropeanNumberFormat, app.isGroupingUsed);
        assertEquals(7500, app.iv.totalValue);
        assertTrue(drawn(app.iv), drawn(app.iv).contains("|" + home + "|"));

        app.av.commandAction("Net Worth");
        assertSame(app.nwv, shown(app));
        assertTrue(drawn(app.nwv), drawn(app.nwv).contains("|Investments|" + home + "|"));
    }

    /** A finger down at x, y, held for held milliseconds of the clock the views read, and lifted there. */
    static void touch(View view, int x, int y, long held) throws InterruptedException
    {
        // Both events have time zero. Only the sleep between them sets how long the views see the
        // finger held.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(held);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap opens the net worth view's menu; a release on its lower edge, below its last item, closes it. */
    @Test
    public void aTapOnTheNetWorthMenusLowerEdgeClosesIt() throws InterruptedException
    {
        SettingsTest.setPreference(app, R.id.useCanvasMenusYes);
        app.av.commandAction("Net Worth");
        NetWorthView nwv = (NetWorthView) shown(app);
        touch(nwv, 10, nwv.getHeight() / 2, 0);
        // The menu is drawn before its position fields are read below.
        drawn(nwv);
        assertTrue(nwv.showCanvasMenu);
        // One pixel inside the menu's left edge, at a y of its top plus its height, just below the
        // last item.
        touch(nwv, nwv.menuWidthPos + 1, nwv.menuHeightPos + nwv.menuHeight, 0);
        assertFalse(nwv.showCanvasMenu);
        assertSame(nwv, shown(app));
    }

    /** The folder import/export reads and writes. */
    private static File files()
    {
        // The app's folder on external storage, created so export and import have somewhere to
        // write and read.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/org.telbenor.jabplite4/files");
        dir.mkdirs();
        return dir;
    }

    private void importExport(int option) throws InterruptedException
    {
        TestSupport.clickOption(app, option);
        // Waits for the import/export thread, then leaves its progress form with Done.
        TestSupport.finished(app, app.ief.thread);
        app.spf.doneButton.performClick();
        shown(app);
    }

    @Test
    public void aBackupRestoresTransactionsWithSplitsAndTheDecimalPlaces() throws Exception
    {
        add("MyBank", "Rent", -50000, -3);
        add("MyBank", "Shop", -1000, -2, "Food", "-600", "Household", "-400");
        // A transfer carries no category. It goes from MyBank to MySavings.
        Transaction transfer = transaction("MyBank", "Save", -2000, "", System.currentTimeMillis());
        transfer.transferFlag = true;
        transfer.transferAccount = "MySavings";
        app.newTransaction(transfer);
        // The decimal places are set before the export, so the backup carries 3 and 4.
        app.holdingDecimalPlaces = 3;
        app.priceDecimalPlaces = 4;
        String before = accounts(app);
        files();

        app.av.commandAction("Import/Export");
        importExport(4); // Export data
        // This entry and the changed decimal places come after the export. The import must remove
        // the entry and bring back 3 and 4.
        add("MyBank", "Later", -500, 0);
        app.holdingDecimalPlaces = 0;
        app.priceDecimalPlaces = 2;
        importExport(2); // Import data - keep Preferences

        assertEquals(before, accounts(app));
        // the kept preferences still take the backup's decimal places, which its holdings and prices use
        assertEquals(3, app.holdingDecimalPlaces);
        assertEquals(4, app.priceDecimalPlaces);
    }

    private void saveSplitRegular(String description, String... splits)
    {
        Regular r = new Regular();
        r.description = description;
        r.splitFlag = true;
        r.ss = TestSupport.splits(splits);
        // The regular's amount is the sum of its splits, which the SplitForm is given.
        for (int i = 0; i < r.ss.size(); i++) r.amount += r.ss.getSplit(i).amount;
        SplitForm form = new SplitForm(app, r, 1, app.homeCurrency, 0, false, "New");
        // The form is put on screen directly and returns to the entries view on OK.
        app.setContentView(form);
        shown(app);
        form.okButton.performClick();
        assertSame(app.tv, shown(app));
    }

    @Test
    public void aNewSplitRegularIsSavedAndSavingItAgainKeepsTheNextRegular()
    {
        app.av.commandAction("Entries");
        saveSplitRegular("Groceries", "Food", "-600", "Household", "-400");
        Regular saved = app.tv.rs.getRegularFromName("Groceries");
        assertEquals(-1000, saved.amount);
        assertEquals(2, saved.ss.size());

        saveSplitRegular("Weekly", "Food", "-100", "Household", "-100");
        // a longer record under the same description
        saveSplitRegular("Groceries", "Food", "-500", "Household", "-500", "Transport", "-500");
        // Saving Groceries again replaces the record rather than adding one. Weekly, the next
        // regular, stays intact at −100 + −100 = −200.
        assertEquals(2, app.tv.rs.getNumRegulars());
        saved = app.tv.rs.getRegularFromName("Groceries");
        // −500 × 3 = −1500.
        assertEquals(-1500, saved.amount);
        assertEquals("Transport", saved.ss.getSplit(2).category);
        assertEquals(-200, app.tv.rs.getRegularFromName("Weekly").amount);
    }

    @Test
    public void aSplitRegularKeepsItsAmountsOnCreate()
    {
        app.av.commandAction("Entries");
        saveSplitRegular("Groceries", "Food", "-3000", "Household", "-1000");
        app.tv.commandAction("Select Regular");
        ((ListView) shown(app).findViewById(R.id.regularListView)).performItemClick(null, 0, 0);
        ((TransactionForm) shown(app)).actionButton.performClick();
        // The split form opened from the regular keeps −3000 + −1000 = −4000.
        assertEquals(-4000, ((SplitForm) shown(app)).getSplitTotal());
    }

    @Test
    public void anEditedRegularsAmountMayBeASum()
    {
        ResourcesTest.teaRegular(app);
        SettingsTest.setPreference(app, R.id.numericEntryExpressions);
        app.av.commandAction("Entries");
        ResourcesTest.regularsMenu(app).editButton.performClick();
        RegularForm2 edit = (RegularForm2) shown(app);
        // With expressions on, the sum is worked out to 3.50 and saved as −350.
        edit.amountEntry.setText("2.50+1.00");
        edit.actionButton.performClick();
        assertSame(app.tv, shown(app));
        assertEquals(-350, app.tv.rs.getRegularFromName("Tea").amount);
    }

    /** After a single-account income and expense export, the options show those choices again. */
    @Test
    public void qifOptionsShowTheChoicesOfTheLastExport() throws InterruptedException
    {
        files();
        app.av.commandAction("Import/Export");
        ExportQifOptionsForm form = (ExportQifOptionsForm) TestSupport.clickOption(app, 1);
        ((RadioGroup) form.findViewById(R.id.accountsRadioGroup)).check(R.id.singleAccountRadio);
        ((RadioGroup) form.findViewById(R.id.reportTypeRadioGroup)).check(R.id.incomeExpenseRadio);
        form.exportButton.performClick();
        TestSupport.finished(app, app.ief.thread);
        app.spf.doneButton.performClick();
        form = (ExportQifOptionsForm) TestSupport.clickOption(app, 1);
        assertEquals(R.id.singleAccountRadio, ((RadioGroup) form.findViewById(R.id.accountsRadioGroup)).getCheckedRadioButtonId());
        assertEquals(R.id.incomeExpenseRadio, ((RadioGroup) form.findViewById(R.id.reportTypeRadioGroup)).getCheckedRadioButtonId());
    }

    /** QIF gives a split's memo (E) as optional. */
    @Test
    public void qifSplitsWithoutMemoLinesAreImported() throws Exception
    {
        // The transaction total −40.00 matches its splits, −30.00 + −10.00. There are no E memo
        // lines.
        Files.write(new File(files(), "MyBank.qif").toPath(),
                "!Type:Bank\nD01/02/24\nPShop\nT-40.00\nSFood\n$-30.00\nSHousehold\n$-10.00\n^\n".getBytes());
        app.av.commandAction("Import/Export");
        ExportQifOptionsForm form = (ExportQifOptionsForm) TestSupport.clickOption(app, 1);
        ((RadioGroup) form.findViewById(R.id.accountsRadioGroup)).check(R.id.singleAccountRadio);
        select(form.accountSpinner, "MyBank");
        shown(app);
        form.importButton.performClick();
        TestSupport.finished(app, app.ief.thread);
        // −40.00 is stored as −4000, with the splits as −3000 and −1000.
        assertTrue(accounts(app), accounts(app).startsWith("MyBank -4000 -4000: Shop-4000[Food-3000][Household-1000]\n"));
    }

    /** Back on a finished export goes where Done goes, back to the import/export menu. */
    @Test
    public void backOnAFinishedExportGoesWhereDoneGoes() throws InterruptedException
    {
        files();
        app.av.commandAction("Import/Export");
        // Option 4 is "Export data".
        TestSupport.clickOption(app, 4);
        TestSupport.finished(app, app.ief.thread);
        app.onBackPressed();
        assertSame(app.ief, shown(app));
    }
}
