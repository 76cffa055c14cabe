/*
 * Drives the currency view's New, Edit and Delete forms on a freshly started app, and follows a
 * foreign-currency bank account into the account, entry and net worth views. The helpers
 * newCurrency and newAccount build state through the same screens a user would. Rates are stored
 * as whole numbers with five decimals, so 2.00 is 200000 and the home rate of 1.00000 is 100000.
 * Account and category balances are in hundredths of the home currency. A refusal is checked by
 * the form staying shown and by the text left in Toast.message.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.cursorOn;
import static org.telbenor.jabplite4.TestSupport.drawn;
import static org.telbenor.jabplite4.TestSupport.select;
import static org.telbenor.jabplite4.TestSupport.shown;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Currencies through the currency view's New, Edit and Delete, and an account in a foreign
 * currency as the account and net worth views show it.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyTest
{
    private JabpLite app;

    @Before
    public void start()
    {
        app = TestSupport.startApp();
    }

    /** A currency of rate units to one unit of the home currency, made in the currency view. */
    static void newCurrency(JabpLite app, String code, String rate)
    {
        app.av.commandAction("Currencies");
        app.ccyv.commandAction("New");
        app.ccyf.codeEntry.setText(code);
        app.ccyf.thisCurrencyEntry.setText(rate);
        // The helper asserts that saving went back to the currency view, so a refused currency
        // fails here.
        app.ccyf.actionButton.performClick();
        assertSame(app.ccyv, shown(app));
    }

    /** A bank account in currency with an opening balance of open hundredths of the home currency. */
    static void newAccount(JabpLite app, String name, String currency, String open)
    {
        app.av.commandAction("New");
        AccountForm form = FormsTest.fillAccount((AccountForm) shown(app), name, open, false);
        select(form.currencySpinner, currency);
        shown(app);
        form.actionButton.performClick();
        // Saving the account returns to the account view, which the helper checks.
        assertSame(app.av, shown(app));
    }

    private CurrencyForm command(String command, String code)
    {
        // The cursor is moved until the currency under it has this code.
        cursorOn(app.ccyv, () -> app.ccyv.ccy.code, code);
        app.ccyv.commandAction(command);
        return (CurrencyForm) shown(app);
    }

    private void refusedDelete(String code, String message)
    {
        CurrencyForm form = command("Delete", code);
        form.actionButton.performClick();
        // A refused delete keeps the form shown; Cancel then leaves it, so the next command starts
        // from the currency view.
        assertSame(form, shown(app));
        assertEquals(message, Toast.message);
        form.cancelButton.performClick();
    }

    @Test
    public void aNewRateAdjustsTheAccountsInThatCurrency()
    {
        app.av.commandAction("Currencies");
        app.ccyv.commandAction("New");
        // With every field left empty, saving is refused for the blank code.
        app.ccyf.actionButton.performClick();
        assertSame(app.ccyf, shown(app));
        assertEquals("Blank currency code", Toast.message);
        newCurrency(app, "USD", "2.00");
        // 2.00 is kept as 200000.
        assertEquals(200000, app.ccyv.ccys.getCurrencyFromName("USD").rate);
        newAccount(app, "Dollars", "USD", "5000");
        int total = app.av.totalCurrent;

        // 100.00 USD was 50.00 at 2 to one, and is 40.00 at 2.50 to one
        app.av.commandAction("Currencies");
        CurrencyForm edit = command("Edit", "USD");
        edit.thisCurrencyEntry.setText("2.50");
        edit.actionButton.performClick();
        assertSame(app.ccyv, shown(app));
        assertEquals(250000, app.ccyv.ccys.getCurrencyFromName("USD").rate);
        // The 1000 lost on revaluation is booked to the FX Adjustment category: the account row
        // ends in FX Adjustment-1000, the total falls by 1000, and the category rises by 1000
        // because its balance runs opposite to the account's.
        assertEquals(4000, app.av.as.getAccountFromName("Dollars").current);
        assertEquals(total - 1000, app.av.totalCurrent);
        assertTrue(StoresTest.accounts(app), StoresTest.accounts(app).contains("Dollars 4000 4000: FX Adjustment-1000\n"));
        app.ccyv.commandAction("Categories");
        assertEquals(1000, app.cv.cs.getCategoryFromName("FX Adjustment").current);
    }

    @Test
    public void theHomeRateAndDeletingTheHomeCurrencyOrOneInUseAreRefused()
    {
        newCurrency(app, "USD", "2.00");
        newCurrency(app, "EUR", "1.20");
        newCurrency(app, "CHF", "1.10");
        newAccount(app, "Dollars", "USD", "0");
        app.av.commandAction("Investments");
        app.iv.commandAction("New");
        InvestmentForm fund = (InvestmentForm) shown(app);
        fund.nameEntry.setText("Fund");
        select(fund.spinner, "EUR");
        shown(app);
        fund.actionButton.performClick();

        app.av.commandAction("Currencies");
        // Any home rate other than 1.00000 is refused, and after Cancel the rate stays at 100000.
        CurrencyForm home = command("Edit", app.homeCurrency);
        home.thisCurrencyEntry.setText("1.5");
        home.actionButton.performClick();
        assertSame(home, shown(app));
        assertEquals("Home currency rate must be 1.00000", Toast.message);
        home.cancelButton.performClick();
        assertEquals(100000, app.ccyv.ccys.getCurrencyFromName(app.homeCurrency).rate);

        // Deletes are refused for the home currency, for USD used by the Dollars account and for
        // EUR used by the Fund investment, so all four currencies (home plus the three made here)
        // remain.
        refusedDelete(app.homeCurrency, "Cannot delete home currency");
        refusedDelete("USD", "Cannot delete, there are accounts");
        refusedDelete("EUR", "Cannot delete, there are investments");
        assertEquals(4, app.ccyv.ccys.getNumCurrencies());
        command("Delete", "CHF").actionButton.performClick();
        assertSame(app.ccyv, shown(app));
        assertEquals(3, app.ccyv.ccys.getNumCurrencies());
        Currency chf = new Currency();
        chf.code = "CHF";
        // A lookup by code alone gives -1 once CHF is gone.
        assertEquals(-1, app.ccyv.ccys.lookUpIndex(chf));
    }

    @Test
    public void amountsThatGiveNoRateAreRefused()
    {
        app.av.commandAction("Currencies");
        app.ccyv.commandAction("New");
        app.ccyf.codeEntry.setText("USD");
        // In the number format the app starts with, 1,50 is refused as an invalid amount.
        app.ccyf.thisCurrencyEntry.setText("1,50");
        app.ccyf.actionButton.performClick();
        assertSame(app.ccyf, shown(app));
        assertEquals("Invalid amount", Toast.message);
        app.ccyf.thisCurrencyEntry.setText("1.50");
        // A zero home amount is refused with its own message.
        app.ccyf.homeCurrencyEntry.setText("0");
        app.ccyf.actionButton.performClick();
        assertSame(app.ccyf, shown(app));
        assertEquals("Home amount cannot be zero", Toast.message);
        app.ccyf.homeCurrencyEntry.setText("1.00");
        // 1.50 to 1.00 gives a stored rate of 150000.
        app.ccyf.actionButton.performClick();

        CurrencyForm edit = command("Edit", "USD");
        // Clearing this currency's amount on edit is refused, and the stored rate stays 150000.
        edit.thisCurrencyEntry.setText("");
        edit.actionButton.performClick();
        assertSame(edit, shown(app));
        assertEquals("Invalid amount", Toast.message);
        assertEquals(150000, app.ccyv.ccys.getCurrencyFromName("USD").rate);
    }

    @Test
    public void aForeignAccountShowsInTheHomeCurrency()
    {
        newCurrency(app, "USD", "2.00");
        newAccount(app, "Dollars", "USD", "0");
        // The account view's cursor is moved onto Dollars; the row under it is index startPos plus
        // currentPos, looked up with getAccountFromIndex2.
        cursorOn(app.av, () -> app.av.as.getAccountFromIndex2(app.av.startPos + app.av.currentPos).name, "Dollars");
        app.av.commandAction("Entries");
        app.tv.commandAction("New");
        TransactionForm entry = (TransactionForm) shown(app);
        // A new entry in that account starts out in the account's currency, USD.
        assertEquals("USD", entry.currencySpinner.getSelectedItem());
        entry.descriptionEntry.setText("Refund");
        // 10000 is 100.00 USD in hundredths, credited to the account.
        entry.amountEntry.setText("10000");
        entry.radioGroup.check(R.id.credit);
        entry.actionButton.performClick();
        assertSame(app.tv, shown(app));

        // 100.00 USD is 50.00 at 2 USD to one home unit
        app.tv.commandAction("Home");
        assertEquals(5000, app.av.as.getAccountFromName("Dollars").current);
        assertTrue(drawn(app.av), drawn(app.av).contains("|Dollars|0.00|50.00|"));
        app.av.commandAction("Net Worth");
        // Toggle Display switches the net worth view to a listing by currency, showing the USD
        // amount in brackets beside its home value.
        app.nwv.commandAction("Toggle Display");
        String byCurrency = drawn(app.nwv);
        assertTrue(byCurrency, byCurrency.contains("|USD  (100.00)|50.00|"));
    }
}
