/*
 * Starts the app and drives its help pages in one sequence: User Guide must start a view intent
 * for the guide's address, About must show a toast opening with the version line, the k key must
 * show the shortcuts page, and Information must show the counts and memory figures. The pages
 * share one activity, so the shortcuts page is closed with its done button before Information is
 * asked for.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The pages the accounts view's menu and its k key show: User Guide, About, keyboard shortcuts, Information. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest
{
    @Test
    public void userGuideAboutKeyboardShortcutsAndInformationShow()
    {
        JabpLite app = TestSupport.startApp();
        app.av.commandAction("User Guide");
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("https://docs.example/document/user-guide", guide.getDataString());
        app.av.commandAction("About");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.version + "\n"));
        app.onKeyUp(KeyEvent.KEYCODE_K, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_K));
        assertEquals("JabpLite4 keyboard shortcuts", text(app, R.id.showHeaderText));
        assertTrue(text(app, R.id.showText).contains("\nk   Show keyboard shortcuts"));
        app.gsf.doneButton.performClick();
        app.av.commandAction("Information");
        String information = text(app, R.id.showText);
        // The started app holds three accounts and no entries.
        assertTrue(information, information.startsWith("3 Accounts\n0 Transactions\n"));
        assertTrue(information, information.contains("\nTotal memory: 4096MB\nPercentage available: 25%"));
    }

    private static String text(JabpLite app, int id)
    {
        // Reads the text of a view by id in whatever layout is showing; the cast fails if that
        // view is not a TextView.
        return ((TextView) app.findViewById(id)).getText().toString();
    }
}
