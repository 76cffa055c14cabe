/*
 * Every test starts from Fund, 10 held at 15.00, and works the view only through its commands.
 * newInvestment fills a New form but does not save it, so a test can save it or check a refusal.
 * command puts the cursor on a named row, gives a command and returns the form it opened.
 * decimalPlaces changes the Investment Settings. Prices are compared at the stored decimal places
 * and totals in hundredths, so 10 at 15.00 is a price of 1500 and a total of 15000.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.cursorOn;
import static org.telbenor.jabplite4.TestSupport.drawn;
import static org.telbenor.jabplite4.TestSupport.select;
import static org.telbenor.jabplite4.TestSupport.shown;

import android.view.KeyEvent;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Investments through the investment view's New, Edit, Delete, Manual Price and Investment
 * Settings, checked on the stored holdings and prices and on the values the view draws.
 */
@RunWith(RobolectricTestRunner.class)
public class InvestmentTest
{
    /**
     * Replaced by the restarted app in the decimal places test, so later steps in that test use
     * the new instance.
     */
    private JabpLite app;

    /** Starts with Fund, 10 held at 15.00, made in the investment view. */
    @Before
    public void startWithAFund()
    {
        app = TestSupport.startApp();
        app.av.commandAction("Investments");
        newInvestment("Fund", "10", "15.00").actionButton.performClick();
        assertSame(app.iv, shown(app));
        assertEquals(15000, app.iv.totalValue);
    }

    private InvestmentForm newInvestment(String name, String holding, String price)
    {
        app.iv.commandAction("New");
        InvestmentForm form = (InvestmentForm) shown(app);
        form.nameEntry.setText(name);
        form.holdingEntry.setText(holding);
        form.priceEntry.setText(price);
        return form;
    }

    private InvestmentForm command(String command, String name)
    {
        cursorOn(app.iv, () -> app.iv.inv.name, name);
        app.iv.commandAction(command);
        return (InvestmentForm) shown(app);
    }

    private Investment investment(int index)
    {
        return app.iv.is.getInvestmentFromIndex(index);
    }

    @Test
    public void anInvestmentIsEditedAndDeleted()
    {
        // A name of only a space is refused: the form stays shown with a toast and can be
        // corrected and saved again.
        InvestmentForm bond = newInvestment(" ", "4", "100.00");
        bond.actionButton.performClick();
        assertSame(bond, shown(app));
        assertEquals("Blank name", ShadowToast.getTextOfLatestToast());
        bond.nameEntry.setText("Bond");
        bond.actionButton.performClick();

        InvestmentForm edit = command("Edit", "Fund");
        assertEquals("10", edit.holdingEntry.getText().toString());
        edit.nameEntry.setText("Shares");
        edit.holdingEntry.setText("20");
        edit.actionButton.performClick();
        assertSame(app.iv, shown(app));
        // The renamed investment sits at index 1, after Bond.
        assertEquals(2, app.iv.numItems);
        assertEquals("Shares", investment(1).name);
        assertEquals(20, investment(1).holding);
        // Bond 4 × 100.00 = 40000, plus Shares 20 × 15.00 = 30000.
        assertEquals(40000 + 30000, app.iv.totalValue);

        command("Delete", "Bond").actionButton.performClick();
        assertSame(app.iv, shown(app));
        assertEquals(1, app.iv.is.getNumInvestments());
        assertEquals("Shares", investment(0).name);
        assertEquals(30000, app.iv.totalValue);
    }

    /** End on the emptied list leaves the next new investment selected. */
    @Test
    public void endOnNoInvestmentsThenANewOne()
    {
        command("Delete", "Fund").actionButton.performClick();
        // End is pressed while the list is empty, which is the case this test covers.
        app.iv.onKeyUp(KeyEvent.KEYCODE_MOVE_END, null);
        newInvestment("Bond", "4", "100.00").actionButton.performClick();
        assertTrue(drawn(shown(app)).contains("|Bond|"));
        assertEquals("Bond", app.iv.inv.name);
    }

    @Test
    public void aManualPriceOrANewValueRepricesTheHolding()
    {
        InvestmentForm price = command("Manual Price", "Fund");
        price.priceEntry.setText("-1");
        price.actionButton.performClick();
        assertEquals("Price cannot be negative", ShadowToast.getTextOfLatestToast());
        // The refused price leaves the stored 15.00 untouched.
        assertEquals(1500, investment(0).price);
        price.priceEntry.setText("16.50");
        // DatePicker months start at zero, so 4 is May, and the day is checked as 31 below.
        price.datePicker.updateDate(2024, 4, 31);
        price.actionButton.performClick();
        assertSame(app.iv, shown(app));
        assertEquals(1650, investment(0).price);
        Calendar priced = Calendar.getInstance();
        priced.setTimeInMillis(investment(0).priceLongDate);
        assertEquals(31, priced.get(Calendar.DAY_OF_MONTH));
        // 10 held at 16.50 is 165.00.
        assertEquals(16500, app.iv.totalValue);

        // a value of 300.00 for 10 held is a price of 30.00
        InvestmentForm value = command("Manual Price", "Fund");
        value.valueEntry.setText("-1.00");
        value.newValueButton.performClick();
        assertEquals("Value cannot be negative", ShadowToast.getTextOfLatestToast());
        value.valueEntry.setText("300.00");
        value.newValueButton.performClick();
        assertSame(app.iv, shown(app));
        // 300.00 / 10 held = 30.00, kept as 3000.
        assertEquals(3000, investment(0).price);
        assertEquals(30000, app.iv.totalValue);
    }

    @Test
    public void aNewValueForAHoldingOfZeroIsRefused()
    {
        newInvestment("Sold", "0", "2.00").actionButton.performClick();
        InvestmentForm value = command("Manual Price", "Sold");
        value.valueEntry.setText("50.00");
        // With a holding of zero a value cannot be turned into a price. The form stays shown and
        // the price stays at 2.00.
        value.newValueButton.performClick();
        assertSame(value, shown(app));
        assertEquals("Holding is zero", ShadowToast.getTextOfLatestToast());
        assertEquals(200, app.iv.is.getInvestmentFromName("Sold").price);
    }

    @Test
    public void newDecimalPlacesRescaleHoldingsAndPricesKeepingTheValues() throws InterruptedException
    {
        decimalPlaces("2", "4");
        assertSame(app.iv, shown(app));
        // The values are rescaled to the new decimal places: the holding 10 becomes 1000 at two
        // places and the price 15.00 becomes 150000 at four. The total is still 15000.
        assertEquals(1000, investment(0).holding);
        assertEquals(150000, investment(0).price);
        assertEquals(15000, app.iv.totalValue);

        // Restarting reloads from storage, so the new decimal places and the rescaled numbers must
        // have been saved.
        app = TestSupport.restart(app);
        app.av.commandAction("Investments");
        assertSame(app.iv, shown(app));
        assertEquals(15000, app.iv.totalValue);
        String view = drawn(app.iv);
        assertTrue(view, view.contains("|Fund|10|15.00|150.00|"));
    }

    /** A short holding and a negative price with more decimals than shown round away from zero, as positive ones do. */
    @Test
    public void negativeHoldingsAndPricesRoundToTheNearestShownValue()
    {
        // Three decimal places are shown for holdings and four for prices.
        decimalPlaces("3", "4");
        newInvestment("Short", "-2.6", "-12.3456").actionButton.performClick();
        String view = drawn(app.iv);
        assertTrue(view, view.contains("|Short|-3|-12.35|"));
    }

    /** Sets the holding's and the price's decimal places through Investment Settings. */
    private void decimalPlaces(String holding, String price)
    {
        app.iv.commandAction("Investment Settings");
        InvestmentSettingsForm settings = (InvestmentSettingsForm) shown(app);
        select(settings.decimalPlacesForHoldingSpinner, holding);
        select(settings.decimalPlacesForPriceSpinner, price);
        shown(app);
        settings.okButton.performClick();
    }
}
