/*
 * Checks the launcher shortcuts by closing the app and starting it again with an Intent carrying a
 * shortcut's action, then looking at the screen it shows. Each shortcut test turns shortcuts on
 * before the restart, and the last test shows that a start without them refuses the action.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telbenor.jabplite4.TestSupport.shown;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher shortcuts of res/xml/shortcuts.xml, which start the app with their action. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest
{
    /** Closes the app as its Exit command does, then starts it as the launcher starts a shortcut. */
    private static JabpLite launch(JabpLite app, String action)
    {
        app.finishAndQuit();
        // Lets queued work run so the close is finished before the next activity starts.
        TestSupport.idle(app);
        app = Robolectric.buildActivity(JabpLite.class, new Intent(action)).setup().get();
        // Runs what the new start posted, so the shown screen and toast are settled before the
        // caller checks them.
        TestSupport.idle(app);
        return app;
    }

    @Test
    public void regularShortcutWithNoRegularsShowsTheQuickStartMenu()
    {
        JabpLite app = TestSupport.startApp();
        app.enableShortcuts = true;
        app = launch(app, "NewTransRegular");
        assertEquals("No Regulars set up", Toast.message);
        assertEquals(QuickStartForm.class, shown(app).getClass());
    }

    @Test
    public void eachShortcutOpensItsScreen()
    {
        JabpLite app = TestSupport.startApp();
        app.enableShortcuts = true;
        // A saved regular makes the regular shortcut open the list, unlike the Quick Start
        // fallback above.
        ResourcesTest.teaRegular(app);

        app = launch(app, "NewTransaction");
        assertFalse(((TransactionForm) shown(app)).t.splitFlag);
        app = launch(app, "NewSplit");
        assertTrue(((TransactionForm) shown(app)).t.splitFlag);
        app = launch(app, "NewTransRegular");
        assertEquals(RegularList.class, shown(app).getClass());
        app = launch(app, "DesktopMode");
        assertTrue(app.useDesktopMode);
        assertSame(app.av, shown(app));
    }

    @Test
    public void withShortcutsDisabledAShortcutIsRefusedAndTheAppStartsAsUsual()
    {
        JabpLite app = launch(TestSupport.startApp(), "NewTransaction");
        assertEquals("Shortcuts are disabled, change in Preferences", Toast.message);
        assertSame(app.av, shown(app));
    }
}
