package org.telbenor.jabplite4;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class SweepScratchTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}-{1}")
    public static List<Object[]> params()
    {
        List<Object[]> l = new ArrayList<>();
        String only = System.getProperty("sweep.style");
        for (String s : new String[] {"canvas", "alert", "action"}) {
            for (Boolean land : new Boolean[] {false, true}) {
                if (only == null || only.equals(s + "-" + land)) l.add(new Object[] {s, land});
            }
        }
        return l;
    }

    final String style;
    final boolean land;
    JabpLite app;
    final Map<String, String> failures = new LinkedHashMap<>();
    final List<Throwable> threadErrors = Collections.synchronizedList(new ArrayList<>());

    public SweepScratchTest(String style, Boolean land)
    {
        this.style = style;
        this.land = land;
    }

    static String trace(Throwable t)
    {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        String s = w.toString();
        String[] lines = s.split("\n");
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (String line : lines) {
            if (n < 3 || line.contains("jabplite4") || line.startsWith("Caused")) {
                if (!line.contains("SweepScratchTest") || n < 3) b.append(line).append('\n');
            }
            n++;
            if (b.length() > 3000) break;
        }
        return b.toString();
    }

    View shown()
    {
        idle();
        ViewGroup content = app.findViewById(android.R.id.content);
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    void idle()
    {
        for (int k = 0; k < 3; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t != Thread.currentThread() && t.getName().startsWith("Thread-") && t.isAlive()) {
                    try {
                        t.join(8000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void draw(View view)
    {
        if (view == null) return;
        int w = view.getWidth() > 0 ? view.getWidth() : (RuntimeEnvironment.getQualifiers().contains("land") ? 800 : 480);
        int h = view.getHeight() > 0 ? view.getHeight() : (RuntimeEnvironment.getQualifiers().contains("land") ? 480 : 800);
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
    }

    void prefs()
    {
        app.useCanvasMenu = style.equals("canvas");
        app.useAlertMenu = style.equals("alert");
    }

    void start()
    {
        if (land) RuntimeEnvironment.setQualifiers("+land");
        else RuntimeEnvironment.setQualifiers("+port");
        app = TestSupport.startApp();
        prefs();
        shown();
    }

    void restart()
    {
        try {
            if (app != null && !app.isFinishing()) {
                app.finishAndQuit();
                idle();
            }
        } catch (Throwable t) {
            record("restart/finishAndQuit", t);
        }
        ShadowDialog.reset();
        start();
    }

    void record(String where, Throwable t)
    {
        String tr = trace(t);
        failures.put(where + " :: " + tr.split("\n")[0], tr);
    }

    void rotate(boolean toLand)
    {
        RuntimeEnvironment.setQualifiers(toLand ? "+land" : "+port");
        Configuration c = app.getResources().getConfiguration();
        app.onConfigurationChanged(c);
        app.getWindow().getDecorView().dispatchConfigurationChanged(c);
        shown();
    }

    static long date(int dayOfYear)
    {
        GregorianCalendar calendar = new GregorianCalendar(2024, 0, 1);
        calendar.set(GregorianCalendar.DAY_OF_YEAR, dayOfYear);
        return calendar.getTimeInMillis();
    }

    void enter(String account, String description, int amount, String category, long when)
    {
        Transaction t = new Transaction();
        t.account = account;
        t.description = description;
        t.amount = amount;
        t.category = category;
        t.longDate = when;
        app.newTransaction(t);
    }

    void data()
    {
        app.av.commandAction("Categories");
        shown();
        for (String c : new String[] {"Food", "Household", "Salary"}) {
            app.cv.commandAction("New");
            shown();
            ((EditText) app.cf.findViewById(R.id.categoryName)).setText(c);
            app.cf.actionButton.performClick();
            shown();
        }
        app.cv.commandAction("Home");
        shown();
        enter("MyBank", "Pay", 100000, "Salary", date(10));
        enter("MyBank", "Tea", -250, "Food", date(12));
        enter("MyBank", "Teapot", -1500, "Household", date(20));
        enter("MySavings", "Tea shop", -1200, "Food", date(25));
        GregorianCalendar soon = new GregorianCalendar();
        soon.add(GregorianCalendar.DAY_OF_MONTH, 5);
        enter("MyBank", "Insurance", -2000, "Household", soon.getTimeInMillis());
        // a currency
        app.av.commandAction("Currencies");
        shown();
        app.ccyv.commandAction("New");
        shown();
        app.ccyf.et1.setText("EUR");
        app.ccyf.et2.setText("Euro");
        app.ccyf.et3.setText("1");
        app.ccyf.et4.setText("1.2");
        app.ccyf.actionButton.performClick();
        shown();
        // an investment
        app.av.commandAction("Investments");
        shown();
        app.iv.commandAction("New");
        InvestmentForm inv = (InvestmentForm) shown();
        inv.et1.setText("ACME");
        inv.et2.setText("Acme shares");
        inv.et3.setText("10");
        inv.et4.setText("2.5");
        ((android.widget.Button) inv.findViewById(R.id.actionButton)).performClick();
        shown();
        // a standing order
        app.av.commandAction("Standing Orders");
        shown();
        app.sov.commandAction("New");
        StandingOrderForm form = (StandingOrderForm) shown();
        form.et1.setText("Rent");
        form.et2.setText("50000");
        form.startDatePicker.updateDate(2024, 0, 10);
        form.processingDatePicker.updateDate(2024, 0, 10);
        form.endDatePicker.updateDate(2030, 11, 31);
        form.periodSpinner.setSelection(1);
        form.et4.setText("1");
        form.actionButton.performClick();
        shown();
        app.setContentView(app.av);
        shown();
    }

    /** Navigates from a fresh app to the view, returns it. */
    View go(String view) throws Exception
    {
        app.setContentView(app.av);
        shown();
        switch (view) {
            case "av":
                return app.av;
            case "tv":
                for (int i = 0; i < app.av.numItems; i++) {
                    if (app.av.as.getAccountFromIndex2(i).name.equals("MyBank")) {
                        app.av.startPos = 0;
                        app.av.currentPos = i;
                    }
                }
                app.av.commandAction("Entries");
                shown();
                return app.tv;
            case "cv":
                app.av.commandAction("Categories");
                shown();
                return app.cv;
            case "iv":
                app.av.commandAction("Investments");
                shown();
                return app.iv;
            case "sov":
                app.av.commandAction("Standing Orders");
                shown();
                return app.sov;
            case "ccyv":
                app.av.commandAction("Currencies");
                shown();
                return app.ccyv;
            case "fv": {
                app.av.commandAction("Find");
                FindForm f = (FindForm) shown();
                f.findStringText.setText("Tea");
                f.okButton.performClick();
                shown();
                return app.fv;
            }
            case "tev": {
                app.av.commandAction("Categories");
                shown();
                app.cv.commandAction("Top Expenses");
                FilterForm f = (FilterForm) shown();
                f.okButton.performClick();
                shown();
                return app.tev;
            }
            case "nwv":
                app.av.commandAction("Net Worth");
                shown();
                return app.nwv;
            case "fbv": {
                app.av.commandAction("Future Balance");
                FutureBalanceForm f = (FutureBalanceForm) shown();
                f.okButton.performClick();
                shown();
                return app.fbv;
            }
            case "gv1":
            case "gv2":
            case "gv3": {
                int pos = view.charAt(2) - '0';
                app.av.commandAction("Graphs");
                GraphForm f = (GraphForm) shown();
                f.optionsListView.performItemClick(null, pos, pos);
                shown();
                if (pos != 2) {
                    f.fromDatePicker.updateDate(2024, 0, 1);
                    f.toDatePicker.updateDate(2024, 1, 28);
                } else {
                    f.toDatePicker.updateDate(new GregorianCalendar().get(GregorianCalendar.YEAR) + 1, 0, 1);
                }
                if (pos == 3) {
                    for (int i = 0; i < f.accountSpinner.getCount(); i++) {
                        if (f.accountSpinner.getItemAtPosition(i).equals("MyBank")) f.accountSpinner.setSelection(i);
                    }
                }
                shown();
                f.okButton.performClick();
                shown();
                return app.gv;
            }
        }
        throw new IllegalArgumentException(view);
    }

    static Object field(Object o, String name) throws Exception
    {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void setField(Object o, String name, Object v) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static Object call(Object o, String name, Object... args) throws Exception
    {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(o, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                    throw (Error) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    AlertDialog latestItemDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) {
            ListView lv = ((AlertDialog) d).getListView();
            if (lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * Opens the view's menu in the current style and chooses the path's items in turn. Returns the
     * number of items in the menu level after the path (0 if none is open).
     */
    int openMenu(View v) throws Exception
    {
        ShadowDialog.reset();
        if (style.equals("canvas")) {
            setField(v, "showCanvasMenu", true);
            v.invalidate();
            draw(v);
            return ((Vector) field(v, "canvasMenu")).size();
        } else if (style.equals("alert")) {
            call(v, "showMenuDialog");
            shown();
            AlertDialog d = latestItemDialog();
            return d == null ? 0 : d.getListView().getAdapter().getCount();
        } else {
            ActionMode.Callback cb = (ActionMode.Callback) field(v, "mActionModeCallback");
            ActionMode mode = app.startActionMode(cb);
            shown();
            if (mode == null) throw new AssertionError("no action mode");
            lastMode = mode;
            lastCb = cb;
            return mode.getMenu().size();
        }
    }

    ActionMode lastMode;
    ActionMode.Callback lastCb;

    String choose(View v, int i, boolean level0) throws Exception
    {
        if (style.equals("canvas")) {
            Vector menu = (Vector) field(v, "canvasMenu");
            String label = (String) menu.elementAt(i);
            boolean sub = false;
            try {
                sub = (Boolean) field(v, "showSwitchViewsMenu");
            } catch (NoSuchFieldException e) {
            }
            boolean sub2 = false;
            try {
                sub2 = (Boolean) field(v, "showExtraOptionsMenu") || (Boolean) field(v, "showRegularsMenu");
            } catch (NoSuchFieldException e) {
            }
            if (sub && v instanceof AccountView == false) {
                call(v, "processSwitchViewsMenu", i);
            } else if (sub && v instanceof AccountView) {
                call(v, "processSwitchViewsMenu", i);
            } else if (sub2 && v instanceof AccountView) {
                call(v, "processExtraOptionsMenu", i);
            } else if (sub2 && v instanceof TransactionView) {
                call(v, "processRegularsMenu", i);
            } else {
                call(v, "processMenuCommand", i);
            }
            return label;
        } else if (style.equals("alert")) {
            AlertDialog d = latestItemDialog();
            String label = String.valueOf(d.getListView().getAdapter().getItem(i));
            shadowOf(d).clickOnItem(i);
            return label;
        } else {
            MenuItem item = lastMode.getMenu().getItem(i);
            String label = item.getTitle().toString();
            lastCb.onActionItemClicked(lastMode, item);
            return label;
        }
    }

    /** After a choice, how many items are in a sub-menu that it opened (0 if none). */
    int subMenuCount(View v) throws Exception
    {
        if (style.equals("canvas")) {
            if (app.findViewById(android.R.id.content) != null && shown() == v && (Boolean) field(v, "showCanvasMenu")) {
                draw(v);
                return ((Vector) field(v, "canvasMenu")).size();
            }
            return 0;
        }
        AlertDialog d = latestItemDialog();
        return d == null ? 0 : d.getListView().getAdapter().getCount();
    }

    void afterChoice(String where)
    {
        View s = shown();
        try {
            draw(s);
        } catch (Throwable t) {
            record(where + " [draw " + (s == null ? null : s.getClass().getSimpleName()) + "]", t);
        }
        // confirm dialogs: press positive
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing() && latestItemDialog() == null) {
            try {
                android.widget.Button b = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    b.performClick();
                    draw(shown());
                }
            } catch (Throwable t) {
                record(where + " [positive button]", t);
            }
        }
        try {
            rotate(!land);
            draw(shown());
            rotate(land);
            draw(shown());
        } catch (Throwable t) {
            record(where + " [rotate on " + (s == null ? null : s.getClass().getSimpleName()) + "]", t);
        }
        if (app.isFinishing()) return;
        try {
            app.onBackPressed();
            draw(shown());
        } catch (Throwable t) {
            record(where + " [back from " + (s == null ? null : s.getClass().getSimpleName()) + "]", t);
        }
        if (app.isFinishing()) return;
        try {
            app.onBackPressed();
            draw(shown());
        } catch (Throwable t) {
            record(where + " [second back]", t);
        }
    }

    int runPath(String view, int[] path)
    {
        int sub = 0;
        String where = view + " " + style + (land ? " land" : "") + " " + Arrays.toString(path);
        restart();
        threadErrors.clear();
        View v;
        try {
            v = go(view);
            if (v == null) throw new AssertionError("view " + view + " not shown: " + shown());
            draw(v);
        } catch (Throwable t) {
            record(where + " [go]", t);
            return 0;
        }
        String label = "";
        try {
            int n = openMenu(v);
            for (int k = 0; k < path.length; k++) {
                if (path[k] >= n) return 0;
                label += "/" + choose(v, path[k], k == 0);
                where = view + " " + style + (land ? " land" : "") + " " + label;
                n = subMenuCount(v);
            }
            sub = n;
        } catch (Throwable t) {
            record(where + " [choose]", t);
        }
        for (Throwable t : new ArrayList<>(threadErrors)) record(where + " [thread]", t);
        afterChoice(where);
        for (Throwable t : new ArrayList<>(threadErrors)) record(where + " [thread]", t);
        return sub;
    }

    int count(String view, int[] path)
    {
        restart();
        try {
            View v = go(view);
            int n = openMenu(v);
            for (int k = 0; k < path.length; k++) {
                choose(v, path[k], k == 0);
                n = subMenuCount(v);
            }
            return n;
        } catch (Throwable t) {
            record(view + " " + style + " count " + Arrays.toString(path), t);
            return 0;
        }
    }

    @Test
    public void sweep() throws Exception
    {
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> threadErrors.add(e));
        start();
        data();
        // main options menu on a few screens
        RoboMenu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        String only = System.getProperty("sweep.views");
        List<String> views = Arrays.asList((only != null ? only
                : "av,tv,cv,iv,sov,ccyv,fv,tev,nwv,fbv,gv1,gv2,gv3").split(","));
        for (String screen : new String[] {"av", "tv", "cv"}) {
            if (!views.contains(screen) || !style.equals("alert") || land) continue;
            for (int i = 0; i < menu.size(); i++) {
                String where = "options " + screen + " " + menu.getItem(i).getTitle();
                restart();
                threadErrors.clear();
                try {
                    go(screen);
                    RoboMenu m = new RoboMenu(app);
                    app.onCreateOptionsMenu(m);
                    app.onPrepareOptionsMenu(m);
                    app.onOptionsItemSelected(m.getItem(i));
                } catch (Throwable t) {
                    record(where, t);
                }
                afterChoice(where);
            }
        }
        for (String view : views) {
            int n = count(view, new int[0]);
            for (int i = 0; i < n; i++) {
                int m = runPath(view, new int[] {i});
                if (m > 0 && m < 20) {
                    for (int j = 0; j < m; j++) runPath(view, new int[] {i, j});
                }
            }
        }
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : failures.entrySet()) {
            b.append("=== ").append(e.getKey()).append('\n').append(e.getValue()).append('\n');
        }
        java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/sweep-" + style + "-" + land + ".txt"),
                b.toString().getBytes());
        System.out.println("SWEEP " + style + " " + land + " failures: " + failures.size());
    }
}
