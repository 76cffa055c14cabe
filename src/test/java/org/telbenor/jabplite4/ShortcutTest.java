package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher shortcuts of res/xml/shortcuts.xml, which start the app with their action. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest
{
    @Test
    public void regularShortcutWithNoRegularsShowsTheQuickStartMenu()
    {
        JabpLite app = TestSupport.startApp();
        app.enableShortcuts = true;
        app.finishAndQuit();
        TestSupport.idle(app);
        app = Robolectric.buildActivity(JabpLite.class, new Intent("NewTransRegular")).setup().get();
        TestSupport.idle(app);
        assertEquals("No Regulars set up", Toast.message);
        assertEquals(QuickStartForm.class, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0).getClass());
    }
}
