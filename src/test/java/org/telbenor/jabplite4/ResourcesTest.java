package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opens the existing forms from the running app, so each one inflates its layout and looks up its
 * views as on a device: a missing view or a view of the wrong class fails the open.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    /** The form the app shows now. */
    private static View shown(JabpLite app)
    {
        TestSupport.idle(app);
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Landscape moves each form's button bar and divider to the top, which works only while both
     * are direct children of the form's layout; the divider then sits second.
     */
    private static void assertOpenInLandscape(JabpLite app, Class<?> form)
    {
        View view = shown(app);
        assertEquals(form, view.getClass());
        View divider = view.findViewById(R.id.divider);
        assertEquals(form.getSimpleName(), 1, ((ViewGroup) divider.getParent()).indexOfChild(divider));
    }

    private static void clickOption(JabpLite app, int position)
    {
        ListView list = shown(app).findViewById(R.id.optionsListView);
        list.performItemClick(null, position, position);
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
        clickOption(app, 1);
        assertOpenInLandscape(app, TransactionForm.class);
        app.quickStart();
        clickOption(app, 5);
        assertOpenInLandscape(app, VoiceMatchForm.class);
        // Import/export closes the views, so it comes last.
        app.av.commandAction("Import/Export");
        clickOption(app, 1);
        assertOpenInLandscape(app, ExportQifOptionsForm.class);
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
        clickOption(app, 7);
        assertEquals(SetDirectoryForm.class, shown(app).getClass());
    }
}
