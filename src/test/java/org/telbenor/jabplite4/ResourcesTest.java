package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.telbenor.jabplite4.TestSupport.drawn;
import static org.telbenor.jabplite4.TestSupport.shown;

import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens the existing forms from the running app, so each one inflates its layout and looks up its
 * views as on a device: a missing view or a view of the wrong class fails the open.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    /**
     * Landscape moves each form's button bar and divider to the top, which works only while both
     * are direct children of the form's layout; the divider then sits second.
     */
    private static void assertOpenInLandscape(JabpLite app, Class<?> form)
    {
        View view = shown(app);
        assertEquals(form, view.getClass());
        View divider = view.findViewById(R.id.divider);
        // The form's name goes in the message, so a failure shows which form's divider was
        // misplaced.
        assertEquals(form.getSimpleName(), 1, ((ViewGroup) divider.getParent()).indexOfChild(divider));
    }

    @Test
    @Config(qualifiers = "land")
    public void formsOpenInLandscapeWithTheirButtonsOnTop()
    {
        JabpLite app = TestSupport.startApp();
        app.av.commandAction("Balances By Month");
        assertOpenInLandscape(app, AccountBalancesByMonthForm.class);
        app.av.commandAction("Purge");
        assertOpenInLandscape(app, PurgeForm.class);
        app.av.commandAction("Password");
        assertOpenInLandscape(app, PasswordForm.class);
        app.av.commandAction("Preferences");
        assertOpenInLandscape(app, PreferenceForm.class);
        // Custom Colours opens from a button on the Preferences form.
        shown(app).findViewById(R.id.customColoursButton).performClick();
        assertOpenInLandscape(app, CustomColoursForm.class);

        app.av.commandAction("Categories");
        app.cv.commandAction("New");
        assertOpenInLandscape(app, CategoryForm.class);
        app.av.commandAction("Currencies");
        app.ccyv.commandAction("New");
        assertOpenInLandscape(app, CurrencyForm.class);
        app.av.commandAction("Investments");
        app.iv.commandAction("New");
        assertOpenInLandscape(app, InvestmentForm.class);

        app.quickStart();
        TestSupport.clickOption(app, 1);
        assertOpenInLandscape(app, TransactionForm.class);
        app.quickStart();
        TestSupport.clickOption(app, 5);
        assertOpenInLandscape(app, VoiceMatchForm.class);
        // Import/export closes the views, so it comes last.
        app.av.commandAction("Import/Export");
        TestSupport.clickOption(app, 1);
        assertOpenInLandscape(app, ExportQifOptionsForm.class);
        // Back returns to the accounts, which import/export had closed.
        app.onBackPressed();
        assertEquals(AccountView.class, shown(app).getClass());
    }

    @Test
    public void otherFormsOpen()
    {
        JabpLite app = TestSupport.startApp();
        app.av.commandAction("Future Balance");
        assertEquals(FutureBalanceForm.class, shown(app).getClass());
        app.av.commandAction("Categories");
        app.cv.commandAction("Filter");
        assertEquals(FilterForm.class, shown(app).getClass());
        app.av.commandAction("Investments");
        app.iv.commandAction("Investment Settings");
        assertEquals(InvestmentSettingsForm.class, shown(app).getClass());
        app.av.commandAction("Import/Export");
        assertEquals(ImportExportForm.class, shown(app).getClass());
        // The seventh option opens the Set Directory form.
        TestSupport.clickOption(app, 7);
        assertEquals(SetDirectoryForm.class, shown(app).getClass());
    }

    /**
     * Opens the regulars list, then its menu button gives the RegularForm with its Show, Edit,
     * Delete and Cancel buttons.
     */
    static RegularForm regularsMenu(JabpLite app)
    {
        app.tv.commandAction("Select Regular");
        ((RegularList) shown(app)).menuButton.performClick();
        return (RegularForm) shown(app);
    }

    /** A Tea entry of 2.50 made in MyBank's entries, then a regular made from it by Create Regular. */
    static void teaRegular(JabpLite app)
    {
        app.av.commandAction("Entries");
        app.tv.commandAction("New");
        TransactionForm entry = (TransactionForm) shown(app);
        entry.descriptionEntry.setText("Tea");
        // Entered as 250 for an entry of 2.50.
        entry.amountEntry.setText("250");
        shown(app);
        entry.actionButton.performClick();
        app.tv.commandAction("Create Regular");
        ((RegularForm2) shown(app)).actionButton.performClick();
    }

    /** A regular made from an entry, then shown, edited, left and deleted through the regulars menu. */
    @Test
    public void regularFormsOpenFromTheTransactionView()
    {
        JabpLite app = TestSupport.startApp();
        teaRegular(app);
        assertSame(app.tv, shown(app));
        // drawn as on a device, which makes it the view that Done returns to
        drawn(app.tv);
        regularsMenu(app).showButton.performClick();
        GenericShowForm show = (GenericShowForm) shown(app);
        assertEquals("Show Regular", ((TextView) show.findViewById(R.id.showHeaderText)).getText().toString());
        show.doneButton.performClick();
        assertSame(app.tv, shown(app));
        regularsMenu(app).editButton.performClick();
        ((RegularForm2) shown(app)).cancelButton.performClick();
        assertSame(app.tv, shown(app));
        regularsMenu(app).cancelButton.performClick();
        assertSame(app.tv, shown(app));
        // Delete opens the regular's form, whose button confirms it.
        regularsMenu(app).deleteButton.performClick();
        ((RegularForm2) shown(app)).actionButton.performClick();
        assertSame(app.tv, shown(app));
        // The only regular, made by teaRegular, is gone.
        assertEquals(0, app.tv.rs.getNumRegulars());
    }

    private static void post(String app, String title, String text)
    {
        IncomingEntriesTest.post(Robolectric.setupService(APNotificationListener.class), app, title, text);
    }

    /**
     * With online banks on, a Google Pay and a bank notification wait for the next start and a
     * declined payment is dropped; the pending form then takes in one and leaves out the other.
     */
    @Test
    public void notifiedPaymentsAreTakenInOnTheNextStart() throws InterruptedException
    {
        JabpLite app = TestSupport.startApp();
        // An account named Monzo, so the bank's notification has an account of that name.
        app.av.commandAction("New");
        AccountForm account = (AccountForm) shown(app);
        account.nameEntry.setText("Monzo");
        account.actionButton.performClick();
        app.av.commandAction("Preferences");
        shown(app).findViewById(R.id.useOnlineBanksYes).performClick();
        ((PreferenceForm) shown(app)).okButton.performClick();
        // The first notification's text names MyBank as the account, and £3.50 as the amount.
        post("com.google.android.apps.walletnfcrel", "Corner cafe", "£3.50 with MyBank");
        post("co.uk.getmondo", "Paid £4.20 at Bakery", "");
        // A declined payment is not kept for the next start.
        post("com.google.android.apps.walletnfcrel", "Payment declined", "£9.99 with MyBank");

        // On restart the pending entries form is shown first.
        app = TestSupport.restart(app);
        ViewGroup rows = shown(app).findViewById(R.id.pendingTransactionFormLayout2);
        // the bank's entry comes first; its switch is the last but one view of its nine
        ((Switch) rows.getChildAt(7)).setChecked(false);
        shown(app).findViewById(R.id.doneButton).performClick();
        assertSame(app.av, shown(app));
        assertEquals("Created: 1, not created: 1", ShadowToast.getTextOfLatestToast());
        // Only the 3.50 payment was created, taken from MyBank.
        assertEquals(-350, app.av.as.getAccountFromName("MyBank").current);
        // The bank's entry was switched off, so Monzo is untouched.
        assertEquals(0, app.av.as.getAccountFromName("Monzo").current);
    }

    /**
     * With a due standing order, the fingerprint check chosen in the password form leads through
     * the password to the standing order prompt, whose Defer leaves it due; the biometric check
     * then leads to it again, and Process pays it.
     */
    @Test
    public void startUpChecksAndTheStandingOrderPromptOpen() throws InterruptedException
    {
        JabpLite app = TestSupport.startApp();
        app.av.commandAction("Standing Orders");
        app.sov.commandAction("New");
        StandingOrderForm order = (StandingOrderForm) shown(app);
        order.descriptionEntry.setText("Rent");
        order.amountEntry.setText("500");
        // The order is saved with the form's default dates; the prompt after restart shows it is
        // due.
        order.actionButton.performClick();
        app.av.commandAction("Password");
        ((PasswordForm) shown(app)).fingerprintCheckSwitch.setChecked(true);
        ((PasswordForm) shown(app)).button.performClick();

        // On restart the fingerprint form comes first, then the password, then the standing order
        // prompt.
        app = TestSupport.restart(app);
        ((FingerprintCheckForm) shown(app)).button.performClick();
        ((PasswordForm) shown(app)).button.performClick();
        ((AskStandingOrderForm) shown(app)).deferButton.performClick();
        // Defer leaves the order due, so it is asked about again on the next start.
        assertSame(app.av, shown(app));
        app.av.commandAction("Password");
        ((PasswordForm) shown(app)).biometricCheckSwitch.setChecked(true);
        ((PasswordForm) shown(app)).button.performClick();

        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The biometric manager is made to allow authentication before this restart; the biometric
        // form is then expected first.
        app = TestSupport.restart(app);
        assertEquals(BiometricCheckForm.class, shown(app).getClass());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ((AskStandingOrderForm) shown(app)).processButton.performClick();
        assertSame(app.av, shown(app));
        // Process pays the order that was deferred.
        assertEquals("1 standing order processed", ShadowToast.getTextOfLatestToast());
    }
}
