package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.shown;
import static org.telbenor.jabplite4.TestSupport.transaction;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The settings that outlast a restart, made through the app's own forms: preferences and custom
 * colours as the screens then show them, the password and biometric checks of the next start, and
 * the Quick Start menu it opens on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /** The text a view draws, in drawing order, each piece with its colour. */
    private static String drawnWithColours(View view)
    {
        // Each drawText call adds "text#rrggbb|", so assertions can match a value together with
        // its colour and its neighbours.
        final StringBuilder s = new StringBuilder();
        // The canvas only records text, so the bitmap is just a 480 × 800 target for drawing.
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                // Masking drops the alpha byte, so opaque blue 0xff0000ff is written as "#0000ff".
                s.append(text).append(String.format("#%06x|", paint.getColor() & 0xffffff));
            }
        });
        return s.toString();
    }

    /**
     * Opens the preferences from the account view and returns the form that is then on screen.
     */
    static PreferenceForm preferences(JabpLite app)
    {
        app.av.commandAction("Preferences");
        return (PreferenceForm) shown(app);
    }

    /**
     * Date format, number format and sort order set in the preferences and the negative colour set
     * in the custom colours are kept through a restart and draw the entries; a change cancelled is
     * not kept.
     */
    @Test
    public void preferencesAndACustomColourShowInTheEntriesAfterARestart() throws InterruptedException
    {
        JabpLite app = TestSupport.startApp();
        long now = System.currentTimeMillis();
        // Both entries are dated in the past. The balance they leave is -123456 + 5000 = -118456,
        // drawn in the European format as -1.184,56.
        app.newTransaction(transaction("MyBank", "Old", -123456, "Food", now - 9 * DAY));
        app.newTransaction(transaction("MyBank", "New", 5000, "Food", now - 2 * DAY));
        PreferenceForm form = preferences(app);
        ((Spinner) form.findViewById(R.id.dateFormatSpinner)).setSelection(2);
        form.findViewById(R.id.europeanNumberFormatYes).performClick();
        form.findViewById(R.id.mostRecentAtBottom).performClick();
        shown(app);
        form.okButton.performClick();
        preferences(app).customColoursButton.performClick();
        CustomColoursForm colours = (CustomColoursForm) shown(app);
        // The colour is typed as red,green,blue, so this is blue, drawn as #0000ff.
        colours.negativeColour.setText("0,0,255");
        colours.okButton.performClick();
        // Saving the custom colours goes straight back to the account view, not to the
        // preferences.
        assertSame(app.av, shown(app));
        // changed and cancelled
        form = preferences(app);
        ((Spinner) form.findViewById(R.id.dateFormatSpinner)).setSelection(1);
        form.findViewById(R.id.mostRecentAtTop).performClick();
        shown(app);
        form.cancelButton.performClick();

        app = TestSupport.restart(app);
        // drawn as on a device, which gives the page size the entries open with
        String screen = drawnWithColours(app.av);
        // The negative balance is the only value in the negative colour; the other values on this
        // row stay black.
        assertTrue(screen, screen.contains("|MyBank#000000|0,00#000000|-1.184,56#0000ff|"));
        app.av.commandAction("Entries");
        assertSame(app.tv, shown(app));
        screen = drawnWithColours(app.tv);
        // %1$ reuses the one argument for day, month and two-digit year, formatted in the default
        // time zone.
        String old = String.format("%1$td/%1$tm/%1$ty#000000|Old#000000|", now - 9 * DAY);
        String recent = String.format("%1$td/%1$tm/%1$ty#000000|New#000000|", now - 2 * DAY);
        // The older entry must be drawn before the recent one, which shows "most recent at bottom"
        // was kept.
        assertTrue(screen, screen.indexOf(old) > 0 && screen.indexOf(recent) > screen.indexOf(old));
        // The entry's own amount, -123456, uses the European grouping and comma, in blue because
        // it is negative.
        assertTrue(screen, screen.contains("|-1.234,56#0000ff|"));
        // 5000 is drawn as 50,00 and stays black.
        assertTrue(screen, screen.contains("|50,00#000000|"));
    }

    /** One option of the preferences chosen and saved, such as sums in amounts or menus drawn on the views. */
    static void setPreference(JabpLite app, int option)
    {
        PreferenceForm form = preferences(app);
        form.findViewById(option).performClick();
        form.okButton.performClick();
        assertSame(app.av, shown(app));
    }

    /** A custom background colour, matching no preset, is kept when the preferences are opened and saved. */
    @Test
    public void aCustomBackgroundOutlastsThePreferences()
    {
        JabpLite app = TestSupport.startApp();
        preferences(app).customColoursButton.performClick();
        CustomColoursForm colours = (CustomColoursForm) shown(app);
        colours.backgroundColour.setText("10,20,30");
        colours.okButton.performClick();
        // The custom colour as the app holds it after the colours form, so the test does not
        // depend on how "10,20,30" is packed.
        int custom = app.colorBackground;
        PreferenceForm form = preferences(app);
        shown(app);
        form.okButton.performClick();
        // Saving the preferences unchanged must not replace a colour that matches no preset.
        assertEquals(custom, app.colorBackground);
    }

    private static PasswordForm check(JabpLite app, String password)
    {
        PasswordForm form = (PasswordForm) shown(app);
        // The button reads "Check" only on the start-up check, not on the form that changes the
        // password.
        assertEquals("Check", form.button.getText().toString());
        form.passwordEntry.setText(password);
        form.button.performClick();
        return form;
    }

    /**
     * A password typed twice alike is set, and the next start opens only on it; with biometrics
     * then chosen and available, the next start asks for them first, and on their error for the
     * password, whose third wrong entry closes the app.
     */
    @Test
    public void aPasswordAndBiometricsGuardTheNextStarts() throws InterruptedException
    {
        JabpLite app = TestSupport.startApp();
        app.av.commandAction("Password");
        PasswordForm form = (PasswordForm) shown(app);
        form.changePasswordSwitch.setChecked(true);
        form.passwordEntry.setText("secret");
        // A mismatched second entry keeps the form open and sets no password.
        form.passwordEntryAgain.setText("secrets");
        form.button.performClick();
        assertSame(form, shown(app));
        assertEquals("Passwords do not match", Toast.message);
        form.passwordEntryAgain.setText("secret");
        form.button.performClick();
        assertSame(app.av, shown(app));

        app = TestSupport.restart(app);
        // The check is case-sensitive, so "Secret" fails. The toast shows three attempts in all,
        // two left after this one.
        PasswordForm checkForm = check(app, "Secret");
        assertSame(checkForm, shown(app));
        assertEquals("Incorrect password\n\n2 attempts remaining", Toast.message);
        check(app, "secret");
        assertSame(app.av, shown(app));

        app.av.commandAction("Password");
        form = (PasswordForm) shown(app);
        // Reopening the Password form first asks for the current password. Only then does a second
        // form with the biometric switch appear.
        form.passwordEntry.setText("secret");
        form.button.performClick();
        form = (PasswordForm) shown(app);
        form.biometricCheckSwitch.setChecked(true);
        form.button.performClick();
        assertSame(app.av, shown(app));

        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        app = TestSupport.restart(app);
        assertEquals(BiometricCheckForm.class, shown(app).getClass());
        // The prompt ends in an error, not success, so the start falls back to the password check.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        check(app, "one");
        check(app, "two");
        // Two wrong passwords leave the app running.
        assertFalse(app.isFinishing());
        check(app, "three");
        // The finish after the third failure only completes once the main looper has run.
        TestSupport.idle(app);
        assertTrue(app.isFinishing());
    }

    /** In desktop mode, started by its shortcut, the password form turns to landscape and back. */
    @Test
    public void thePasswordFormTurnsInDesktopMode()
    {
        JabpLite app = TestSupport.startApp();
        // Set before quitting so the next start accepts the DesktopMode action. With shortcuts
        // off, the action is refused.
        app.enableShortcuts = true;
        app.finishAndQuit();
        TestSupport.idle(app);
        // The controller is kept so configuration changes can be sent to this same activity.
        ActivityController<JabpLite> device = Robolectric.buildActivity(JabpLite.class, new Intent("DesktopMode")).setup();
        app = device.get();
        app.av.commandAction("Password");
        PasswordForm form = (PasswordForm) shown(app);
        RuntimeEnvironment.setQualifiers("+land");
        device.configurationChange();
        RuntimeEnvironment.setQualifiers("+port");
        device.configurationChange();
        // Turning to landscape and back keeps the same form rather than replacing it.
        assertSame(form, shown(app));
        // In portrait the header text is again the first child of the form's layout.
        assertSame(form.showHeaderText, form.formLayout.getChildAt(0));
    }

    /**
     * With Quick Start on, the next start opens its menu: an entry made from it is saved and shown
     * by "Show last Transaction", and "Main Program" goes on to the accounts.
     */
    @Test
    public void quickStartMenuOpensTheNextStart() throws InterruptedException
    {
        JabpLite app = TestSupport.startApp();
        PreferenceForm form = preferences(app);
        form.findViewById(R.id.useQuickStartYes).performClick();
        form.okButton.performClick();

        app = TestSupport.restart(app);
        QuickStartForm menu = (QuickStartForm) shown(app);
        // With no transaction made yet, option 6 shows a toast and leaves the menu on screen.
        assertSame(menu, TestSupport.clickOption(app, 6));
        assertEquals("No previous transaction created", Toast.message);
        TransactionForm entry = (TransactionForm) TestSupport.clickOption(app, 1);
        entry.descriptionEntry.setText("Milk");
        // The text 250 is saved as 2.50 DR, a debit that leaves the default account at -250.
        entry.amountEntry.setText("250");
        entry.actionButton.performClick();
        assertSame(menu, shown(app));
        GenericShowForm last = (GenericShowForm) TestSupport.clickOption(app, 6);
        String shownText = ((TextView) last.findViewById(R.id.showText)).getText().toString();
        assertTrue(shownText, shownText.startsWith("Account: MyBank\n\nDescription: Milk\n\nAmount: 2.50 DR"));
        last.doneButton.performClick();
        assertSame(menu, shown(app));
        // Option 0 is "Main Program", which goes on to the account view.
        TestSupport.clickOption(app, 0);
        assertSame(app.av, shown(app));
        // The Quick Start entry was stored in MyBank: its debit of 250 is that account's current
        // balance.
        assertEquals(-250, app.av.as.getAccountFromName("MyBank").current);
    }
}
