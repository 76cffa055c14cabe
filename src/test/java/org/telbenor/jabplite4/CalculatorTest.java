/*
 * Drives the calculator screen that a category form opens for its opening balance, under
 * Robolectric. Each test opens a new category form through the account and category views and
 * clicks its calculator button. It then builds the started calculator activity from the intent it
 * was started with and clicks key buttons by their captions. OK or Cancel follows, and the
 * activity's result code and intent are handed back to the app as the result of that start. Keys
 * must be pressed on the built calculator before OK, and the result must be delivered before the
 * form's fields are checked.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /** Opens a new category form from the categories view. */
    private static CategoryForm newCategory(JabpLite app) {
        // The category view is reached through the account view's Categories command, so these two
        // commands must run in this order.
        app.av.commandAction("Categories");
        app.cv.commandAction("New");
        return app.cf;
    }

    /** Taps the form's calculator, keys the given keys, presses OK or Cancel and hands back its result. */
    private static void calculate(JabpLite app, CategoryForm cf, String keys, boolean ok) {
        cf.calculatorImageButton.performClick();
        // Taking the next started-for-result entry removes it from the shadow's queue, so each
        // call of calculate sees its own start.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(94, started.requestCode);
        CalculatorUtility calculator = Robolectric.buildActivity(CalculatorUtility.class, started.intent).setup().get();
        // Each character is one key caption, searched from the content root; a character matching
        // no button is skipped, because press returns false and that value is not checked.
        for (char key : keys.toCharArray()) press(calculator.findViewById(android.R.id.content), "" + key);
        calculator.findViewById(ok ? R.id.okButton : R.id.cancelButton).performClick();
        ShadowActivity calculatorShadow = shadowOf(calculator);
        // receiveResult pairs the intent with the recorded start and passes the calculator's
        // result code and data back to the app.
        shadowOf(app).receiveResult(started.intent, calculatorShadow.getResultCode(), calculatorShadow.getResultIntent());
    }

    /** Clicks the calculator key whose caption is key. */
    private static boolean press(View view, String key) {
        // Depth-first search: a matching button is clicked, and the search stops at the first
        // click that returns true; a view with no match below it gives false.
        if (view instanceof Button && ((Button) view).getText().toString().equals(key)) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (press(((ViewGroup) view).getChildAt(i), key)) return true;
        return false;
    }

    @Test
    public void calculatedOpeningBalanceFillsTheCategoryForm() {
        JabpLite app = TestSupport.startApp();
        app.numericEntry = false;
        CategoryForm cf = newCategory(app);
        // 12.5*4 gives 50, and less 0.25 gives 49.75; the description stays empty, so the result
        // fills only the opening balance.
        calculate(app, cf, "12.5*4-0.25=", true);
        assertEquals("49.75", cf.openBalanceEntry.getText().toString());
        assertEquals("", cf.descriptionEntry.getText().toString());

        // Keying 7 and then pressing Cancel leaves the earlier 49.75 in place.
        calculate(app, cf, "7", false);
        assertEquals("49.75", cf.openBalanceEntry.getText().toString());
    }

    @Test
    public void europeanFormatKeysAndShowsCommas() {
        JabpLite app = TestSupport.startApp();
        app.numericEntry = false;
        app.isEuropeanNumberFormat = true;
        CategoryForm cf = newCategory(app);
        // The second comma of a number is ignored, and OK works out a calculation not yet ended by =
        calculate(app, cf, "12,,5*4-0,25", true);
        assertEquals("49,75", cf.openBalanceEntry.getText().toString());
    }

    @Test
    public void divisionByZeroShowsErrorAndKeepsTheCalculatorOpen() {
        JabpLite app = TestSupport.startApp();
        // The calculator is built here without calculate, so the test can read its display and
        // state between two OK presses.
        newCategory(app).calculatorImageButton.performClick();
        CalculatorUtility calculator = Robolectric.buildActivity(CalculatorUtility.class,
                shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
        View keys = calculator.findViewById(android.R.id.content);
        for (char key : "1/0".toCharArray()) press(keys, "" + key);
        calculator.findViewById(R.id.okButton).performClick();
        assertEquals("Error", ((TextView) calculator.findViewById(R.id.calculatorDisplay)).getText().toString());
        // OK after the error did not finish the activity.
        assertEquals(false, calculator.isFinishing());
        // The next calculation starts afresh: 3 divided by 4, a multiplication before an addition
        for (char key : "3/4+2*3=".toCharArray()) press(keys, "" + key);
        calculator.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(calculator).getResultCode());
        assertEquals("6.75", shadowOf(calculator).getResultIntent().getData().toString());
    }
}
