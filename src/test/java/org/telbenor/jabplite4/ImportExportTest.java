/*
 * Runs the import/export form end to end on a fresh app in each test: entries are made through
 * app.newTransaction, exported or imported through the options form, and the file in the app's
 * folder is compared with the expected text. The helpers chain: option opens the import/export
 * form only when it is not already showing and clicks a numbered option, options sets the account
 * and file type on the options form, and export checks one radio button, clicks export and waits
 * for the worker thread. Amounts are kept in hundredths, so -50000 is written as -500.00.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.shown;
import static org.telbenor.jabplite4.TestSupport.transaction;

import android.os.Environment;
import android.view.View;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * QIF, OFX, CSV and TAB files through the import/export menu and its options form, the folder
 * choice, and the encrypted backup, each from the app's start; the files are written and read in
 * the app's own folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest
{
    /**
     * A new app for each test, so entries from one test never reach another.
     */
    private JabpLite app;
    /**
     * Where every file of these tests is written and read.
     */
    private File folder;

    @Before
    public void start()
    {
        app = TestSupport.startApp();
        // the app's folder, as a device keeps it
        folder = new File(Environment.getExternalStorageDirectory(), "Android/data/org.telbenor.jabplite4/files");
        // Created here so that write() can put an import file in place before any export has run.
        folder.mkdirs();
    }

    private View option(int option)
    {
        // ief is null until the form has first been opened; after that the form is reopened only
        // when something else is showing, so repeated calls stay on one form.
        if (app.ief == null || shown(app) != app.ief) app.av.commandAction("Import/Export");
        return TestSupport.clickOption(app, option);
    }

    /** The options form with one account or all, and the file type: 0 QIF, 1 OFX, 2 CSV, 3 TAB. */
    private ExportQifOptionsForm options(String account, int fileType)
    {
        // Option 1 of the import/export form opens the options form shared by QIF, OFX, CSV and
        // TAB.
        ExportQifOptionsForm form = (ExportQifOptionsForm) option(1);
        ((RadioGroup) form.findViewById(R.id.accountsRadioGroup))
                .check(account == null ? R.id.allAccountsRadio : R.id.singleAccountRadio);
        // The spinner position is the account's index in the form's own list, and it is set only
        // for a single account.
        if (account != null) form.accountSpinner.setSelection(form.accountList.indexOf(account));
        form.fileTypeSpinner.setSelection(fileType);
        shown(app);
        return form;
    }

    /** Exports through the options form with one radio button of a group checked, and waits for the export. */
    private void export(String account, int fileType, int group, int button) throws InterruptedException
    {
        ExportQifOptionsForm form = options(account, fileType);
        ((RadioGroup) form.findViewById(group)).check(button);
        form.exportButton.performClick();
        // Blocks until the export thread ends, so the file is complete before it is read.
        TestSupport.finished(app, app.ief.thread);
    }

    private String lines(String name) throws Exception
    {
        // Lines are joined without a final newline, so the expected texts end with no line break.
        return String.join("\n", Files.readAllLines(new File(folder, name).toPath()));
    }

    private void write(String name, String text) throws Exception
    {
        // Written with the platform's default charset.
        Files.write(new File(folder, name).toPath(), text.getBytes());
    }

    /** A Food entry at noon on a day of January 2024, split if splits are given, as the quick entries give it. */
    private static Transaction add(String account, String description, int amount, int day, String... splits)
    {
        // Month 0 is January in GregorianCalendar, so day 3 gives 3 January 2024 at 12:00, written
        // as 03/01/24.
        return transaction(account, description, amount, "Food",
                new GregorianCalendar(2024, 0, day, 12, 0).getTimeInMillis(), splits);
    }

    /** MyBank: rent (reconciled, with a memo), a split and a transfer to MySavings; MySavings: interest. */
    private void someEntries()
    {
        // -50000 hundredths is -500.00; the reference is written as the QIF memo line, and
        // reconciled is written as Cx.
        Transaction rent = add("MyBank", "Rent", -50000, 3);
        rent.reference = "January";
        rent.reconciled = true;
        app.newTransaction(rent);
        // Splits come as name and amount pairs: Food -6.00 and Household -4.00, adding up to the
        // -10.00 total.
        app.newTransaction(add("MyBank", "Shop", -1000, 5, "Food", "-600", "Household", "-400"));
        Transaction transfer = add("MyBank", "Save", -2000, 7);
        // As a transfer, this entry is written with its account in brackets instead of a category.
        transfer.transferFlag = true;
        transfer.transferAccount = "MySavings";
        app.newTransaction(transfer);
        app.newTransaction(add("MySavings", "Interest", 150, 9));
    }

    @Test
    public void qifExportOfOneAccountWritesItsEntriesOldestFirst() throws Exception
    {
        someEntries();
        // Yes in the transfers group keeps the Save entry, which is why MyBank.qif ends with
        // L[MySavings].
        export("MyBank", 0, R.id.includeTransfersRadioGroup, R.id.yesRadio2);

        assertEquals("!Type:Bank\n"
                + "D03/01/24\nPRent\nT-500.00\nMJanuary\nLFood\nCx\n^\n"
                + "D05/01/24\nPShop\nT-10.00\nSFood\nE\n$-6.00\nSHousehold\nE\n$-4.00\n^\n"
                + "D07/01/24\nPSave\nT-20.00\nL[MySavings]\n^", lines("MyBank.qif"));
        // Exporting one account writes no file for the others.
        assertFalse(new File(folder, "MySavings.qif").exists());
    }

    @Test
    public void qifExportOfAllAccountsWritesAFileForEachLeavingOutTransfers() throws Exception
    {
        someEntries();
        // With the transfers choice left at its default, Save is left out, so MyBank.qif ends with
        // Shop and MySavings.qif holds only Interest, not its side of the transfer.
        options(null, 0).exportButton.performClick();
        TestSupport.finished(app, app.ief.thread);

        String bank = lines("MyBank.qif");
        assertTrue(bank, bank.endsWith("\nPShop\nT-10.00\nSFood\nE\n$-6.00\nSHousehold\nE\n$-4.00\n^"));
        // The header follows the account type: Oth A here, and CCard for the credit card, which
        // has no entries and so gets the header alone.
        assertEquals("!Type:Oth A\nD09/01/24\nPInterest\nT1.50\nLFood\n^", lines("MySavings.qif"));
        assertEquals("!Type:CCard", lines("MyCreditCard.qif"));
    }

    @Test
    public void csvOfAllAccountsAndTabOfOneAreWritten() throws Exception
    {
        someEntries();
        // With splits separated, Shop becomes two rows, and the running total carries on across
        // accounts: -500.00, -506.00, -510.00, then -510.00 + 1.50 = -508.50 on MySavings. The
        // transfer does not appear.
        export(null, 2, R.id.separateSplitsRadioGroup, R.id.yesRadio3);
        assertEquals("\"Date\",\"Description\",\"Reference\",\"Category\",\"Amount\",\"Running Total\","
                + "\"Reconciled\",\"Account\"\n"
                + "\"03/01/24\",\"Rent\",\"January\",\"Food\",\"-500.00\",\"-500.00\",\"Yes\",\"MyBank\"\n"
                + "\"05/01/24\",\"Shop\",\"\",\"Food\",\"-6.00\",\"-506.00\",\"No\",\"MyBank\"\n"
                + "\"05/01/24\",\"Shop\",\"\",\"Household\",\"-4.00\",\"-510.00\",\"No\",\"MyBank\"\n"
                + "\"09/01/24\",\"Interest\",\"\",\"Food\",\"1.50\",\"-508.50\",\"No\",\"MySavings\"", lines("Export.csv"));

        app.spf.doneButton.performClick();
        // Without separated splits, Shop is one row with (Split) as its category and its whole
        // -10.00.
        export("MyBank", 3, R.id.separateSplitsRadioGroup, R.id.noRadio3);
        assertEquals("Date\tDescription\tReference\tCategory\tAmount\tRunning Total\tReconciled\tAccount\n"
                + "03/01/24\tRent\tJanuary\tFood\t-500.00\t-500.00\tYes\tMyBank\n"
                + "05/01/24\tShop\t\t(Split)\t-10.00\t-510.00\tNo\tMyBank", lines("MyBank.tab"));
    }

    /** Splits are imported in StoresTest.qifSplitsWithoutMemoLinesAreImported. */
    @Test
    public void qifImportTakesATransferAndANewCategory() throws Exception
    {
        // One transfer line, and one entry whose category Garden does not exist yet.
        write("MyBank.qif", "!Type:Bank\n"
                + "D06/01/24\nPSave\nT-20.00\nL[MySavings]\n^\n"
                + "D07/01/24\nPSeeds\nT-5.00\nLGarden\nCx\n^\n");
        ExportQifOptionsForm form = options(null, 0);
        // An import needs a single account: with All Accounts, the click only gives a toast and
        // the form stays.
        form.importButton.performClick();
        assertEquals("Cannot use All Accounts with Import", Toast.message);
        assertSame(form, shown(app));
        ((RadioGroup) form.findViewById(R.id.accountsRadioGroup)).check(R.id.singleAccountRadio);
        ((RadioGroup) form.findViewById(R.id.includeTransfersRadioGroup)).check(R.id.yesRadio2);
        form.importButton.performClick();
        assertTrue(TestSupport.finished(app, app.ief.thread).contains("Finished importing file"));

        // MyBank: -5.00 + -20.00 = -25.00, shown as -2500 in hundredths, while MySavings holds the
        // other side of Save.
        assertEquals("MyBank -2500 -2500: Seeds-500 Save-2000>MySavings\n"
                + "MyCreditCard 0 0:\nMySavings 2000 2000: Save2000>MyBank\n", StoresTest.accounts(app));
        // A new store reads the saved categories, so Garden must have been stored by the import;
        // the store is closed after the checks.
        CategoryStore cs = new CategoryStore(app, true);
        assertTrue(cs.doesCategoryNameExist("Garden"));
        // The 5.00 spent on Seeds shows as 500 on the new category.
        assertEquals(500, cs.getCategoryFromName("Garden").current);
        cs.closeCategoryStore();
    }

    /** Splits of an entry in a foreign account are taken in home currency, as the entry itself is. */
    @Test
    public void qifSplitsImportedIntoAForeignAccountAreConvertedToo() throws Exception
    {
        // A USD currency at rate 2, and a Dollars account held in it.
        CurrencyTest.newCurrency(app, "USD", "2");
        CurrencyTest.newAccount(app, "Dollars", "USD", "0");
        write("Dollars.qif", "!Type:Bank\nD05/01/24\nPShop\nT-40.00\nSFood\n$-30.00\nSHousehold\n$-10.00\n^\n");
        options("Dollars", 0).importButton.performClick();
        TestSupport.finished(app, app.ief.thread);

        // 40.00 USD at 2 USD to one home unit is 20.00
        String accounts = StoresTest.accounts(app);
        // Each split is converted like the total: -30.00 and -10.00 USD give -1500 and -500, which
        // add up to the -2000 of the entry.
        assertTrue(accounts, accounts.contains("Dollars -2000 -2000: Shop-2000[Food-1500][Household-500]\n"));
    }

    @Test
    public void ofxImportTakesEachStatementEntryAsReconciled() throws Exception
    {
        // Tags are written both unclosed and closed, and dates appear both alone and with a time,
        // so the reader must take all of these forms.
        write("MyBank.ofx", "OFXHEADER:100\n\n<OFX><BANKTRANLIST>\n"
                + "<STMTTRN>\n<TRNTYPE>DEBIT\n<DTPOSTED>20240131\n<TRNAMT>-12.50\n<NAME>Cafe\n<MEMO>Card 1234\n</STMTTRN>\n"
                + "<STMTTRN>\n<DTPOSTED>20240201120000</DTPOSTED>\n<TRNAMT>200.00</TRNAMT>\n<NAME>Refund</NAME>\n</STMTTRN>\n"
                + "</BANKTRANLIST></OFX>\n");
        options("MyBank", 1).importButton.performClick();
        TestSupport.finished(app, app.ief.thread);

        String accounts = StoresTest.accounts(app);
        // 20000 - 1250 = 18750; Refund, the later entry, is listed before Cafe.
        assertTrue(accounts, accounts.startsWith("MyBank 18750 18750: Refund20000 Cafe-1250\n"));
        AccountStore as = new AccountStore(app, true);
        Account bank = as.getAccountFromName("MyBank");
        as.closeAccountStore();
        // Both entries are reconciled, so the reconciled sum equals the balance.
        assertEquals(18750, bank.reconciled);
        TransactionStore ts = new TransactionStore(app, bank, true);
        // Index 1 is Cafe, the older of the two, matching the order of the accounts listing.
        Transaction cafe = ts.getTransactionFromIndex(1);
        ts.closeTransactionStore();
        // The OFX memo becomes the reference, and with no category given the entry gets None.
        assertEquals("Card 1234", cafe.reference);
        assertEquals("None", cafe.category);
    }

    @Test
    public void aQifDateOutOfTheChosenFormatStopsTheImport() throws Exception
    {
        String before = StoresTest.accounts(app);
        // A year-first date does not fit the day/month/year form used in these files.
        write("MyBank.qif", "!Type:Bank\nD2024-01-05\nPShop\nT-40.00\n^\n");
        options("MyBank", 0).importButton.performClick();
        String progress = TestSupport.finished(app, app.ief.thread);
        assertTrue(progress, progress.contains("Bad date in import file: 2024-01-05"));
        assertFalse(progress, progress.contains("Finished importing file"));
        // The bad date leaves every account as it was before the import.
        assertEquals(before, StoresTest.accounts(app));
    }

    @Test
    public void theFolderChosenThroughSetDirectoryIsKept() throws Exception
    {
        // Option 7 opens the folder chooser, whose checked row starts at the app's own folder.
        SetDirectoryForm form = (SetDirectoryForm) option(7);
        String files = "Android/data/org.telbenor.jabplite4/files/";
        int checked = form.directoryListView.getCheckedItemPosition();
        assertEquals(files, form.directoryListView.getItemAtPosition(checked));

        // Row 0 is refused as the parent directory with a toast, and the chooser stays.
        form.directoryListView.setItemChecked(0, true);
        form.okButton.performClick();
        assertEquals("Cannot select parent directory", Toast.message);
        assertSame(form, shown(app));

        form.directoryListView.setItemChecked(checked, true);
        form.okButton.performClick();
        assertSame(app.ief, shown(app));
        // Choosing the folder leaves both sync files in it.
        assertTrue(new File(folder, "Jabp.sync").exists() && new File(folder, "JabpLite.sync").exists());
        // a new import/export form reads the folder back from the saved choice
        ImportExportForm next = new ImportExportForm(app, false);
        assertEquals(folder, new File(next.root + next.directory));
    }

    /** Sets the password through the Password command: the old one first, if one is set, then the new one twice. */
    private void setPassword(String old, String password)
    {
        // app.av is still null if no option has been taken yet, so option 0 is clicked first and
        // the Password command can be sent through it.
        if (app.av == null) option(0);
        app.av.commandAction("Password");
        // An empty old password means none is set yet, so no check form comes first.
        if (!old.isEmpty()) {
            PasswordForm verify = (PasswordForm) shown(app);
            verify.passwordEntry.setText(old);
            verify.button.performClick();
        }
        PasswordForm form = (PasswordForm) shown(app);
        // The switch must be on for the new password to be taken.
        form.changePasswordSwitch.setChecked(true);
        form.passwordEntry.setText(password);
        form.passwordEntryAgain.setText(password);
        form.button.performClick();
        assertEquals(password, app.password);
    }

    @Test
    public void anEncryptedBackupIsRestoredOnlyUnderItsPassword() throws Exception
    {
        // a password with a letter beyond ASCII
        String alpha = "\u00e4lpha";
        setPassword("", alpha);
        app.av.commandAction("Preferences");
        ((RadioGroup) app.pf.findViewById(R.id.encryptBackupFileRadioGroup)).check(R.id.encryptBackupFileYes);
        app.pf.okButton.performClick();
        someEntries();
        String before = StoresTest.accounts(app);

        // The view is kept in a local variable so that its backup thread can be waited on.
        AccountView av = app.av;
        av.commandAction("Backup Data");
        assertTrue(TestSupport.finished(app, av.thread).contains("Encryption successful"));
        // The encrypted backup is named with a trailing #, and no plain copy is written.
        assertTrue(new File(folder, "JabpLite.dat#").exists());
        assertFalse(new File(folder, "JabpLite.dat").exists());
        app.spf.doneButton.performClick();
        // Made after the backup, so a restore from it must drop this entry.
        app.newTransaction(add("MyBank", "Later", -500, 20));
        String later = StoresTest.accounts(app);

        // Under a different password the backup cannot be decrypted, and the data, Later included,
        // stays as it was.
        setPassword(alpha, "beta");
        option(2); // Import data - keep Preferences
        assertTrue(TestSupport.finished(app, app.ief.thread).contains("Decryption failed"));
        assertEquals(later, StoresTest.accounts(app));

        app.spf.doneButton.performClick();
        // Back to the password the backup was made under.
        setPassword("beta", alpha);
        option(2);
        assertTrue(TestSupport.finished(app, app.ief.thread).contains("Finished importing data"));
        // The restore returns the accounts to their state at backup time, without Later, and
        // leaves no plain copy behind.
        assertEquals(before, StoresTest.accounts(app));
        assertFalse(new File(folder, "JabpLite.dat").exists());
    }
}
