/*
 * Creates, edits and deletes accounts, standing orders and currencies through their forms,
 * pressing the buttons a user would and reading the stores back. Each test starts the app afresh.
 * Helpers select a row by setting the view's startPos, currentPos and selected item, then run a
 * command. Standing orders are made from the account view's Standing Orders, saved, and processed
 * with Process Now up to a date picked on a GetDateForm. entries() reads an account's transactions
 * back as text, oldest first, so the processed dates and amounts can be compared whole.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.jabplite4.TestSupport.drawn;
import static org.telbenor.jabplite4.TestSupport.select;
import static org.telbenor.jabplite4.TestSupport.shown;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Accounts through AccountForm from the account view, and standing orders through
 * StandingOrderForm, TransferForm and GetDateForm from the standing order view.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest
{
    private JabpLite app;

    @Before
    public void start()
    {
        app = TestSupport.startApp();
    }

    /** Waits for the account view's rename or delete thread. */
    private void waitForAccountView() throws InterruptedException
    {
        shown(app);
        // The thread is null when no rename or delete was started; join gives it at most 20
        // seconds.
        if (app.av.thread != null) app.av.thread.join(20000);
        shown(app);
    }

    /**
     * Months are zero-based, as in DatePicker.updateDate, so (2024, 2, 10) is 10 March 2024.
     */
    private static void setDate(DatePicker picker, int year, int month, int day)
    {
        picker.updateDate(year, month, day);
    }

    private Account account(String name)
    {
        // Fails at once, naming the account, when it is absent, rather than looking it up.
        assertTrue(name, app.av.as.doesAccountNameExist(name));
        return app.av.as.getAccountFromName(name);
    }

    /** The account view's command on the named account, as a tap on its row leaves it selected. */
    private View accountCommand(String command, String name)
    {
        // When no row matches, the earlier selection stays and the command acts on it. When names
        // repeat, the last match wins.
        for (int i = 0; i < app.av.numItems; i++) {
            if (app.av.as.getAccountFromIndex2(i).name.equals(name)) {
                app.av.startPos = 0;
                app.av.currentPos = i;
                app.av.a = app.av.as.getAccountFromIndex2(i);
            }
        }
        app.av.commandAction(command);
        return shown(app);
    }

    /** Fills in the account form's name, opening balance and whether that is a debit. */
    static AccountForm fillAccount(AccountForm form, String name, String open, boolean debit)
    {
        // Debit makes the stored opening balance negative, so Loan's 50000 becomes -50000.
        form.nameEntry.setText(name);
        form.openBalanceEntry.setText(open);
        ((android.widget.RadioGroup) form.findViewById(R.id.radioGroup1)).check(debit ? R.id.debit : R.id.credit);
        return form;
    }

    private void newAccount(String name, String open, boolean debit)
    {
        app.av.commandAction("New");
        AccountForm form = fillAccount((AccountForm) shown(app), name, open, debit);
        form.actionButton.performClick();
        // A saved account returns to the account view. A refused one leaves the form shown and
        // fails here.
        assertSame(app.av, shown(app));
    }

    /**
     * Dates are {year, zero-based month, day}, and the processing date starts at the start date.
     * period is a spinner position: the tests use 1 with months and 2 with weeks, and interval
     * counts those units, so 1 with "3" is quarterly.
     */
    private StandingOrderForm newOrder(String account, String description, String amount, boolean transfer,
            int period, String interval, int[] startDate, int[] endDate)
    {
        app.av.commandAction("Standing Orders");
        shown(app);
        app.sov.commandAction("New");
        StandingOrderForm form = (StandingOrderForm) shown(app);
        select(form.accountSpinner, account);
        form.descriptionEntry.setText(description);
        form.amountEntry.setText(amount);
        form.radioGroup3.check(transfer ? R.id.transferButton : R.id.normalButton);
        setDate(form.startDatePicker, startDate[0], startDate[1], startDate[2]);
        setDate(form.processingDatePicker, startDate[0], startDate[1], startDate[2]);
        setDate(form.endDatePicker, endDate[0], endDate[1], endDate[2]);
        form.periodSpinner.setSelection(period);
        form.intervalEntry.setText(interval);
        return form;
    }

    private void processUpTo(int year, int month, int day)
    {
        app.sov.commandAction("Process Now");
        GetDateForm form = (GetDateForm) shown(app);
        setDate(form.datePicker, year, month, day);
        form.okButton.performClick();
        // Fails if the date form stays shown or leads anywhere but back to the standing order
        // view.
        assertSame(app.sov, shown(app));
    }

    private static Calendar day(long longDate)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(longDate);
        return c;
    }

    /** The transactions of an account as "yyyy-m-d amount" lines, oldest first. */
    private String entries(String name)
    {
        // Opens a store of its own on the account and closes it before returning.
        TransactionStore ts = new TransactionStore(app, account(name), true);
        StringBuilder s = new StringBuilder();
        int n = ts.getNumTransactions();
        for (int i = 0; i < n; i++) {
            // When the store sorts newest first, indices are read from the end so that the lines
            // still run oldest first.
            Transaction t = ts.getTransactionFromIndex(ts.normalSortOrder ? n - 1 - i : i);
            Calendar c = day(t.longDate);
            // The month is printed one-based. A transfer shows its other account in brackets in
            // place of a category.
            s.append(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
                    + " " + t.amount + (t.transferFlag ? " [" + t.transferAccount + "]" : " " + t.category) + "\n");
        }
        ts.closeTransactionStore();
        return s.toString();
    }

    private int categoryCurrent(String name)
    {
        // Opens its own category store for each read and closes it before returning.
        CategoryStore cs = new CategoryStore(app, true);
        int current = cs.getCategoryFromName(name).current;
        cs.closeCategoryStore();
        return current;
    }

    @Test
    public void accountsAreCreatedEditedAndDeleted() throws InterruptedException
    {
        // The starting total is read first, so only the change is checked: +10000 for Current and
        // -50000 for the debit Loan.
        int total = app.av.totalCurrent;
        newAccount("Current", "10000", false);
        newAccount("Loan", "50000", true);
        Account loan = account("Loan");
        assertEquals(-50000, loan.open);
        assertEquals(-50000, loan.current);
        assertEquals(-50000, loan.today);
        assertEquals(-50000, loan.reconciled);
        assertEquals(app.homeCurrency, loan.currency);
        assertEquals(total + 10000 - 50000, app.av.totalCurrent);

        // Edit fills the form from the account, labels its button Update and shows the opening
        // balance as 10000.
        AccountForm edit = (AccountForm) accountCommand("Edit", "Current");
        assertEquals("Update", edit.actionButton.getText().toString());
        assertEquals("10000", edit.openBalanceEntry.getText().toString());
        fillAccount(edit, "Cheque", "12000", false);
        select(edit.typeSpinner, "Cash");
        edit.actionButton.performClick();
        // The rename runs on the account view's thread, so the test waits before reading the
        // store.
        waitForAccountView();
        assertFalse(app.av.as.doesAccountNameExist("Current"));
        Account cheque = account("Cheque");
        assertEquals(12000, cheque.open);
        assertEquals(12000, cheque.current);
        assertEquals("Cash", cheque.type);

        AccountForm delete = (AccountForm) accountCommand("Delete", "Loan");
        // Delete needs two presses. The first leaves the form shown and Loan still stored; the
        // second deletes it.
        delete.actionButton.performClick();
        assertSame(delete, shown(app));
        assertTrue(app.av.as.doesAccountNameExist("Loan"));
        delete.actionButton.performClick();
        waitForAccountView();
        assertFalse(app.av.as.doesAccountNameExist("Loan"));
        assertTrue(app.av.as.doesAccountNameExist("Cheque"));
        // The total ends at the start plus Cheque's 12000, because Loan's -50000 is gone.
        assertEquals(total + 12000, app.av.totalCurrent);
    }

    @Test
    public void blankAndDuplicateNamesAreRefused() throws InterruptedException
    {
        app.av.commandAction("New");
        // A name of only spaces counts as blank.
        AccountForm form = fillAccount((AccountForm) shown(app), "  ", "100", false);
        form.actionButton.performClick();
        assertSame(form, shown(app));
        assertEquals("Blank name", Toast.message);

        // MyBank is the first record, whose id is 0.
        fillAccount(form, "MyBank", "100", false).actionButton.performClick();
        assertSame(form, shown(app));
        assertEquals("MyBank already exists", Toast.message);
        int n = app.av.as.getNumAccounts();

        AccountForm edit = (AccountForm) accountCommand("Edit", "MySavings");
        // Renaming to another account's name is refused, and so is an empty name; afterwards the
        // account count and MySavings are unchanged.
        fillAccount(edit, "MyCreditCard", "0", false).actionButton.performClick();
        assertSame(edit, shown(app));
        assertEquals("MyCreditCard already exists", Toast.message);
        fillAccount(edit, "", "0", false).actionButton.performClick();
        assertEquals("Blank name", Toast.message);
        assertEquals(n, app.av.as.getNumAccounts());
        assertTrue(app.av.as.doesAccountNameExist("MySavings"));
    }

    @Test
    public void namesOfTheFirstCategoryAndCurrencyAreDuplicatesToo()
    {
        // Bills and the home currency are the first records of their stores, with id 0.
        app.av.commandAction("Categories");
        app.cv.commandAction("New");
        app.cf.nameEntry.setText("Bills");
        app.cf.actionButton.performClick();
        assertSame(app.cf, shown(app));
        assertEquals("Bills already exists", ShadowToast.getTextOfLatestToast());

        // The currency form's code is checked the same way, against the home currency.
        app.av.commandAction("Currencies");
        app.ccyv.commandAction("New");
        app.ccyf.codeEntry.setText("Home currency");
        app.ccyf.actionButton.performClick();
        assertSame(app.ccyf, shown(app));
        assertEquals("Home currency already exists", Toast.message);
    }

    /** Rent of 500.00 from MyBank on the 10th of January, February and March 2024, back on the account view. */
    private void payRent()
    {
        // Rent is monthly from 10 January. Processing up to 10 March includes that day, so three
        // payments of -50000 are made.
        newOrder("MyBank", "Rent", "50000", false, 1, "1", new int[] {2024, 0, 10}, new int[] {2024, 11, 31})
                .actionButton.performClick();
        processUpTo(2024, 2, 10);
        app.sov.commandAction("Home");
        shown(app);
    }

    @Test
    public void editedOpeningBalanceKeepsTheEntries() throws InterruptedException
    {
        payRent();
        AccountForm edit = (AccountForm) accountCommand("Edit", "MyBank");
        // With an opening balance of 30000 and the three -50000 entries kept, current and today
        // are 30000 - 150000 = -120000.
        fillAccount(edit, "MyBank", "30000", false).actionButton.performClick();
        waitForAccountView();
        Account bank = account("MyBank");
        assertEquals(30000, bank.open);
        assertEquals(-120000, bank.current);
        assertEquals(-120000, bank.today);
    }

    @Test
    public void goToDateSelectsTheFirstEntryFromThatDay()
    {
        payRent();
        accountCommand("Entries", "MyBank");
        app.tv.commandAction("Go To Date");
        GetDateForm form = (GetDateForm) shown(app);
        // No entry falls on 20 January, so the first entry from that day is the rent of 10
        // February, month 1.
        setDate(form.datePicker, 2024, 0, 20);
        form.okButton.performClick();
        assertSame(app.tv, shown(app));
        Calendar selected = day(app.tv.ts.getTransactionFromIndex(app.tv.startPos + app.tv.currentPos).longDate);
        assertEquals(1, selected.get(Calendar.MONTH));
        assertEquals(10, selected.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void monthlyStandingOrderMakesItsTransactions()
    {
        // Household's total is read first so that the growth from the three payments can be
        // checked.
        int household = categoryCurrent("Household");
        StandingOrderForm form = newOrder("MyBank", "Rent", "50000", false, 1, "1",
                new int[] {2024, 0, 31}, new int[] {2024, 11, 31});
        select(form.categorySpinner, "Household");
        form.actionButton.performClick();
        assertSame(app.sov, shown(app));
        assertEquals(1, app.sov.numItems);

        // Up to 15 April, three dates are due: 31 January, 29 February (2024 is a leap year) and
        // 31 March. 30 April is not yet due, so it becomes the order's next date, month 3.
        processUpTo(2024, 3, 15);
        assertEquals("3 standing orders processed", ShadowToast.getTextOfLatestToast());
        assertEquals("2024-1-31 -50000 Household\n2024-2-29 -50000 Household\n2024-3-31 -50000 Household\n",
                entries("MyBank"));
        Account bank = account("MyBank");
        assertEquals(-150000, bank.current);
        assertEquals(-150000, bank.today);
        // The category rises by 150000 for three expenses of 50000, while the account falls by the
        // same amount.
        assertEquals(household + 150000, categoryCurrent("Household"));
        StandingOrder so = app.sov.sos.getStandingOrderFromIndex(0);
        assertEquals(1, app.sov.numItems);
        assertEquals(30, day(so.longProcessingDate).get(Calendar.DAY_OF_MONTH));
        assertEquals(3, day(so.longProcessingDate).get(Calendar.MONTH));
    }

    @Test
    public void quarterlyOrderStepsThreeMonthsAndKeepsMonthEnds()
    {
        // Period 1 with interval 3 steps three months. No category is picked, so the entries fall
        // under Bills.
        newOrder("MyBank", "Rates", "9000", false, 1, "3", new int[] {2024, 0, 31}, new int[] {2024, 11, 31})
                .actionButton.performClick();
        // Up to 15 August, the entries are 31 January, 30 April and 31 July; the month end comes
        // back after April's 30th.
        processUpTo(2024, 7, 15);
        assertEquals("2024-1-31 -9000 Bills\n2024-4-30 -9000 Bills\n2024-7-31 -9000 Bills\n", entries("MyBank"));
    }

    @Test
    public void cancelledTransferOfAStandingOrderGoesBackToTheOrders()
    {
        // A transfer order opens a TransferForm after the action button, and cancelling it keeps
        // no order.
        newOrder("MyBank", "Savings", "2000", true, 2, "1", new int[] {2024, 0, 1}, new int[] {2024, 1, 1})
                .actionButton.performClick();
        ((TransferForm) shown(app)).cancelButton.performClick();
        assertSame(app.sov, shown(app));
        assertEquals(0, app.sov.numItems);
    }

    @Test
    public void transferStandingOrderMovesMoneyUntilItsEndDate()
    {
        int bills = categoryCurrent("Bills");
        // Period 2 with interval 2 runs every two weeks from 1 January, ending 1 February (month
        // 1).
        newOrder("MyBank", "Savings", "2000", true, 2, "2", new int[] {2024, 0, 1}, new int[] {2024, 1, 1})
                .actionButton.performClick();
        TransferForm transfer = (TransferForm) shown(app);
        select(transfer.accountSpinner, "MySavings");
        shown(app);
        transfer.okButton.performClick();
        assertSame(app.sov, shown(app));
        assertEquals(1, app.sov.numItems);

        // Every two weeks from 1 January: the 29 January one is the last before the end date.
        processUpTo(2024, 5, 30);
        assertEquals("3 standing orders processed", ShadowToast.getTextOfLatestToast());
        assertEquals("2024-1-1 -2000 [MySavings]\n2024-1-15 -2000 [MySavings]\n2024-1-29 -2000 [MySavings]\n",
                entries("MyBank"));
        assertEquals("2024-1-1 2000 [MyBank]\n2024-1-15 2000 [MyBank]\n2024-1-29 2000 [MyBank]\n",
                entries("MySavings"));
        // Each transfer takes 2000 from MyBank and puts 2000 into MySavings with no category, so
        // Bills is unchanged.
        assertEquals(-6000, account("MyBank").current);
        assertEquals(6000, account("MySavings").current);
        assertEquals(bills, categoryCurrent("Bills"));
        // The next date, 12 February, is past the end date, so the order leaves both the view and
        // the store.
        assertEquals(0, app.sov.numItems);
        assertEquals(0, app.sov.sos.getNumStandingOrders());
    }

    @Test
    public void standingOrderIsEditedAndDeleted()
    {
        // A description of one space is refused as blank, and the form stays open to be corrected.
        StandingOrderForm form = newOrder("MyBank", " ", "100", false, 1, "1", new int[] {2024, 0, 1}, new int[] {2024, 11, 31});
        form.actionButton.performClick();
        assertSame(form, shown(app));
        assertEquals("Blank description", Toast.message);
        form.descriptionEntry.setText("Paper");
        form.actionButton.performClick();
        assertSame(app.sov, shown(app));

        app.sov.commandAction("Edit");
        StandingOrderForm edit = (StandingOrderForm) shown(app);
        assertEquals("Paper", edit.descriptionEntry.getText().toString());
        // An edit may not switch between normal and transfer; a toast refuses it.
        edit.radioGroup3.check(R.id.transferButton);
        edit.actionButton.performClick();
        assertEquals("Cannot change transfer status\nPlease delete and re-enter", Toast.message);
        edit.radioGroup3.check(R.id.normalButton);
        edit.amountEntry.setText("250");
        // Credit keeps the amount positive, so 250 is stored as 250.
        edit.radioGroup.check(R.id.credit);
        edit.actionButton.performClick();
        assertSame(app.sov, shown(app));
        assertEquals(1, app.sov.sos.getNumStandingOrders());
        assertEquals(250, app.sov.sos.getStandingOrderFromIndex(0).amount);

        // Delete opens the form again, and its action button removes the order.
        app.sov.commandAction("Delete");
        ((StandingOrderForm) shown(app)).actionButton.performClick();
        assertSame(app.sov, shown(app));
        assertEquals(0, app.sov.sos.getNumStandingOrders());
        assertEquals(0, app.sov.numItems);
    }

    /** A long press on the footer with no orders leaves the first new order selected. */
    @Test
    public void longPressOnTheFooterOfNoOrdersThenANewOrder() throws InterruptedException
    {
        app.av.commandAction("Standing Orders");
        drawn(shown(app));
        // A long press in the footer of an empty list comes first. The new order is then drawn,
        // and sov.so holds Paper.
        StoresTest.touch(app.sov, 10, app.sov.height - app.sov.lineHeight / 2, app.longTapDelay + 100);
        newOrder("MyBank", "Paper", "100", false, 1, "1", new int[] {2024, 0, 1}, new int[] {2024, 11, 31})
                .actionButton.performClick();
        assertTrue(drawn(shown(app)).contains("|Paper|"));
        assertEquals("Paper", app.sov.so.description);
    }

    /** Process Now ends the order under the cursor on the last row; the cursor moves to the one left. */
    @Test
    public void processingThatEndsTheLastRowsOrderSelectsTheOneLeft()
    {
        // Paper runs from 1 to 20 January and Rent from 15 January. Up to 1 February, Paper is due
        // on 1 January and Rent on 15 January, so two are processed, and Paper's next date, 1
        // February, is past its end.
        newOrder("MyBank", "Paper", "100", false, 1, "1", new int[] {2024, 0, 1}, new int[] {2024, 0, 20})
                .actionButton.performClick();
        newOrder("MyBank", "Rent", "50000", false, 1, "1", new int[] {2024, 0, 15}, new int[] {2024, 11, 31})
                .actionButton.performClick();
        drawn(shown(app));
        // End puts the cursor on the last row before processing.
        app.sov.onKeyUp(KeyEvent.KEYCODE_MOVE_END, null);
        processUpTo(2024, 1, 1);
        assertEquals("2 standing orders processed", ShadowToast.getTextOfLatestToast());
        assertTrue(drawn(app.sov).contains("|Rent|"));
        assertEquals("Rent", app.sov.so.description);
    }

    @Test
    public void cancelledProcessingLeavesOrdersDue()
    {
        newOrder("MyBank", "Rent", "50000", false, 1, "1", new int[] {2024, 0, 10}, new int[] {2024, 11, 31})
                .actionButton.performClick();
        // Cancelling the date form processes nothing, so MyBank gets no entries and its balance
        // stays 0.
        app.sov.commandAction("Process Now");
        ((GetDateForm) shown(app)).cancelButton.performClick();
        assertSame(app.sov, shown(app));
        assertEquals("", entries("MyBank"));
        assertEquals(0, account("MyBank").current);
    }

    @Test
    public void calculatorResultsReachTheFormsAmounts()
    {
        app.av.commandAction("New");
        AccountForm account = (AccountForm) shown(app);
        // The calculator is started for a result with request code 97 from the account form and 98
        // from the standing order form; the returned data URI holds the number.
        account.calculatorImageButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(97, request.requestCode);
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("0.29")));
        // 0.29 arrives as 29, the amount in hundredths.
        assertEquals("29", account.openBalanceEntry.getText().toString());

        StandingOrderForm order = newOrder("MyBank", "Rent", "", false, 1, "1", new int[] {2024, 0, 10}, new int[] {2024, 11, 31});
        order.calculatorImageButton.performClick();
        request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(98, request.requestCode);
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("5.5")));
        // 5.5 arrives as 550.
        assertEquals("550", order.amountEntry.getText().toString());
    }

    @Test
    public void currencyRateIsReadBackUnchanged()
    {
        app.av.commandAction("Currencies");
        app.ccyv.commandAction("New");
        app.ccyf.codeEntry.setText("XAU");
        // A rate of 1700 is stored as 170000000, which is 1700 times 100000. Editing and saving
        // without changes must leave that stored value as it is.
        app.ccyf.thisCurrencyEntry.setText("1700");
        app.ccyf.actionButton.performClick();
        // Selects XAU for Edit by setting the view's current currency directly.
        app.ccyv.ccy = app.ccyv.ccys.getCurrencyFromName("XAU");
        app.ccyv.commandAction("Edit");
        app.ccyf.actionButton.performClick();
        assertSame(app.ccyv, shown(app));
        assertEquals(170000000, app.ccyv.ccys.getCurrencyFromName("XAU").rate);
    }
}
