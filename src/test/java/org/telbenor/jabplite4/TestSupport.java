package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.Calendar;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts JabpLite under Robolectric as a device does: WorkManager initialised as the manifest's
 * start-up provider would, the device's memory figures, then the activity through its real lifecycle;
 * and the helpers the tests share to drive its screens and make its entries.
 */
final class TestSupport
{
    private TestSupport()
    {
    }

    static JabpLite startApp()
    {
        // Clears the WorkManager a previous start set up; WorkManager.initialize throws if one is
        // already initialised, so restart needs this.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1048576 bytes is one MiB, so the device reports 4096 MiB total and 1024 MiB free. The L
        // suffix keeps the product in long: 4096 * 1048576 is 2^32, which overflows int.
        memory.totalMem = 4096L * 1048576L;
        memory.availMem = 1024L * 1048576L;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        JabpLite app = Robolectric.buildActivity(JabpLite.class).setup().get();
        idle(app);
        return app;
    }

    /** Closes the app as its Exit command does, waits for the close to finish, and starts it again. */
    static JabpLite restart(JabpLite app) throws InterruptedException
    {
        app.finishAndQuit();
        // The close must finish before startApp clears WorkManager and builds a new activity.
        idle(app);
        return startApp();
    }

    /** Waits for the app's worker thread, if one runs, and then for the main looper. */
    static void idle(JabpLite app)
    {
        // The first idle runs posted work, which may start the worker thread. The second idle runs
        // what that thread posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        if (app.thread != null) {
            try {
                // join returns silently after 20 seconds, so a hung job shows up as a later failed
                // assertion, not as a timeout here.
                app.thread.join(20000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits as idle does, then gives the view the activity's content shows. */
    static View shown(JabpLite app)
    {
        idle(app);
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps row position of the options list on the screen shown, as a finger does, and gives the screen that follows. */
    static View clickOption(JabpLite app, int position)
    {
        ((ListView) shown(app).findViewById(R.id.optionsListView)).performItemClick(null, position, position);
        return shown(app);
    }

    /** Waits for the job on thread, whose progress screen then offers Done, and gives what the screen shows. */
    static String finished(JabpLite app, Thread thread) throws InterruptedException
    {
        thread.join(20000);
        shown(app);
        String progress = app.spf.showProgress.getText().toString();
        // The progress text is the failure message, so a job that did not finish shows what it
        // reached.
        assertEquals(progress, View.VISIBLE, app.spf.doneButton.getVisibility());
        return progress;
    }

    /** Draws the view on a 480x800 canvas and gives the text it draws, in drawing order, each text followed by '|'. */
    static String drawn(View view)
    {
        final StringBuilder s = new StringBuilder();
        // Only this drawText overload is recorded. Other draw calls still paint the bitmap, and
        // text drawn through other overloads is missed.
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                s.append(text).append('|');
            }
        });
        return s.toString();
    }

    /** Selects the spinner's row that shows item, as a tap on it does. */
    static void select(Spinner spinner, String item)
    {
        for (int i = 0; i < spinner.getCount(); i++) {
            // With no matching row the selection stays as it was. If several rows match, the last
            // one wins.
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
    }

    /** Sets the picker to the day of date, in milliseconds. */
    static void setDate(DatePicker picker, long date)
    {
        // Uses the default time zone. Calendar.MONTH counts from 0, as updateDate expects.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** Moves a list view's cursor with its own arrow keys until the row it draws under the cursor is name. */
    static void cursorOn(View view, Supplier<String> underCursor, String name)
    {
        // 40 presses up reach the top of any list of up to 40 rows. The draw afterwards refreshes
        // the row underCursor reads.
        for (int i = 0; i < 40; i++) view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        drawn(view);
        for (int i = 0; i < 40 && !underCursor.get().equals(name); i++) {
            view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
            drawn(view);
        }
        // Fails if name is not reached within 40 rows.
        assertEquals(name, underCursor.get());
    }

    /**
     * An entry as the app's forms hand it to JabpLite.newTransaction; splits, if any, as pairs of
     * category and amount. Callers set anything more (reconciled, a transfer) before saving it.
     */
    static Transaction transaction(String account, String description, int amount, String category, long date, String... splits)
    {
        Transaction t = new Transaction();
        t.account = account;
        t.description = description;
        t.amount = amount;
        t.category = category;
        t.longDate = date;
        // With no splits, splitFlag stays false and ss is left unset.
        if (splits.length > 0) {
            t.splitFlag = true;
            t.ss = splits(splits);
        }
        return t;
    }

    /** The splits of an entry or regular, given as pairs of category and amount. */
    static SplitStore splits(String... pairs)
    {
        SplitStore ss = new SplitStore();
        // Pairs must come in twos: an odd count throws ArrayIndexOutOfBoundsException, and a
        // non-numeric amount throws NumberFormatException.
        for (int i = 0; i < pairs.length; i += 2) {
            Split s = new Split();
            s.category = pairs[i];
            s.amount = Integer.parseInt(pairs[i + 1]);
            ss.addSplit(s);
        }
        return ss;
    }
}
