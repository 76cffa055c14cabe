/*
 * Covers signing in to Dropbox, putting backups up and bringing them back, with dropbox.baseUrl
 * pointing the app at a DropboxServer that serves a temporary folder in this JVM. Sign-in is
 * played by setting AuthActivity.result and resuming the app, which then stores the credential.
 * Backups run on a thread behind the progress screen, and waitFor idles the main looper until the
 * expected last line shows and Done is visible. The static helpers that start, sign in, add
 * entries and wait are also used by the sync tests.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.core.android.AuthActivity;

import dropboxserver.DropboxServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in, backup and restore through Dropbox, against the stand-in server from stubs/ running
 * in this JVM, which dropbox.baseUrl points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DropboxServer server;
    private File served;
    /**
     * The app's files folder under external storage; backups written there are compared byte for
     * byte with the served copies.
     */
    private final File local = new File(Environment.getExternalStorageDirectory(), "Android/data/org.telbenor.jabplite4/files");

    @Before
    public void startServer() throws Exception
    {
        served = folder.newFolder("dropbox");
        server = new DropboxServer(0, served);
        System.setProperty("dropbox.baseUrl", "http://127.0.0.1:" + server.port());
        newProcess();
        // The folder is made so the app can write its backup files into it.
        local.mkdirs();
    }

    @After
    public void stopServer() throws Exception
    {
        // Clearing the static result keeps a sign-in from carrying over into the next test.
        AuthActivity.result = null;
        System.clearProperty("dropbox.baseUrl");
        server.stop();
        newProcess();
    }

    /** Drops the Dropbox client that DropboxClientFactory keeps, as a new process of the app starts without one. */
    static void newProcess() throws Exception
    {
        // sDbxClient is a static field, so it is cleared by reflection, with a null receiver,
        // after setAccessible.
        Field client = DropboxClientFactory.class.getDeclaredField("sDbxClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    /** The app comes back to the front, as after the browser's return from the sign-in. */
    static void resume(JabpLite app)
    {
        // Pausing and then resuming reruns the app's resume handling, and idling then runs
        // whatever that posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
        TestSupport.idle(app);
    }

    static JabpLite startWithDropbox()
    {
        JabpLite app = TestSupport.startApp();
        app.copyToDropbox = true;
        return app;
    }

    /** Signs in as the host's sign-in page would: its result is what AuthActivity hands back. */
    static JabpLite signIn(JabpLite app)
    {
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "first-token")
                .putExtra("UID", "12345").putExtra("CONSUMER_KEY", app.getString(R.string.app_key))
                .putExtra("REFRESH_TOKEN", "refresh-token").putExtra("EXPIRES_AT", System.currentTimeMillis() + 3600000L);
        resume(app);
        // The result is cleared after one resume, so later resumes do not sign in again.
        AuthActivity.result = null;
        return app;
    }

    static String progress(JabpLite app)
    {
        return app.spf.showProgress.getText().toString();
    }

    /** Runs the main looper, where the up- and downloads report, until the progress screen shows the last line. */
    static void waitFor(JabpLite app, String last) throws InterruptedException
    {
        // Runs up to 500 rounds of 20 ms; the final assert also needs Done to be visible, so the
        // line showing while work still runs is not enough.
        for (int i = 0; i < 500 && !progress(app).contains(last); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(progress(app), progress(app).contains(last) && app.spf.doneButton.getVisibility() == View.VISIBLE);
    }

    private static ListView importExportMenu(JabpLite app)
    {
        app.av.commandAction("Import/Export");
        return app.ief.findViewById(R.id.optionsListView);
    }

    private static void importExport(JabpLite app, int option, String last) throws InterruptedException
    {
        importExportMenu(app).performItemClick(null, option, option);
        // When ief.thread is set, the join waits up to 20 seconds for it before the progress
        // screen is polled.
        if (app.ief.thread != null) app.ief.thread.join(20000);
        waitFor(app, last);
    }

    private static void backupData(JabpLite app) throws InterruptedException
    {
        AccountView av = app.av;
        av.commandAction("Backup Data");
        // The backup thread is joined before the upload's progress lines are waited for.
        av.thread.join(20000);
        waitFor(app, "Finished exporting data");
    }

    static void add(JabpLite app, String description, int amount, int daysAgo)
    {
        // daysAgo times 86400000 ms a day, computed as a long so large spans do not overflow an
        // int.
        app.newTransaction(TestSupport.transaction("MyBank", description, amount, "Food",
                System.currentTimeMillis() - daysAgo * 86400000L));
    }

    @Test
    public void loginToDropboxStoresTheCredentialTheSignInReturns() throws Exception
    {
        JabpLite app = startWithDropbox();
        ListView menu = importExportMenu(app);
        // Before sign-in, position 8 of the menu is the login entry; choosing it starts
        // AuthActivity but stores no token yet.
        assertEquals("Login to Dropbox", menu.getItemAtPosition(8));
        menu.performItemClick(null, 8, 8);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(app.hasDropboxToken());

        signIn(app);
        assertTrue(app.hasDropboxToken());
        // The credential saved in the dropbox-sample preferences carries the refresh token, and
        // the user id is kept separately as 12345.
        String credential = app.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE).getString("credential", "");
        assertTrue(credential, credential.contains("refresh-token"));
        assertEquals("12345", app.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE).getString("user-id", null));
        // back from the sign-in on the import/export menu, which has no login entry now
        assertEquals(8, app.ief.optionsListView.getCount());
    }

    @Test
    public void exportDataAndBackupDataPutTheBackupOnDropbox() throws Exception
    {
        JabpLite app = signIn(startWithDropbox());
        add(app, "Rent", -50000, 2);
        app.password = "secret";
        app.useBackupEncryption = true;
        // Option 4 exports; with a password and backup encryption on, the backup is named
        // JabpLite.dat#, and the served copy must equal the local one.
        importExport(app, 4, "Finished exporting data"); // Export data
        assertTrue(progress(app), progress(app).contains("Upload of JabpLite.dat# successful"));
        assertArrayEquals(Files.readAllBytes(new File(local, "JabpLite.dat#").toPath()),
                Files.readAllBytes(new File(served, "JabpLite.dat#").toPath()));

        // with encryption turned off, the new plain backup goes up, not the encrypted one left from before
        app.spf.doneButton.performClick();
        // Home leaves the menu, so Backup Data can be run from the account view.
        app.ief.optionsListView.performItemClick(null, 0, 0); // Home
        app.useBackupEncryption = false;
        add(app, "Salary", 200000, 1);
        backupData(app);
        assertTrue(progress(app), progress(app).contains("Upload of JabpLite.dat successful"));
        assertArrayEquals(Files.readAllBytes(new File(local, "JabpLite.dat").toPath()),
                Files.readAllBytes(new File(served, "JabpLite.dat").toPath()));
    }

    @Test
    public void importDataOnAFreshStartRestoresTheBackupFromDropbox() throws Exception
    {
        JabpLite app = signIn(startWithDropbox());
        add(app, "Rent", -50000, 2);
        add(app, "Salary", 200000, 1);
        String before = StoresTest.accounts(app);
        importExport(app, 4, "Finished exporting data"); // Export data
        app.spf.doneButton.performClick();
        // Later is added after the export, so it must be absent once the backup is restored.
        add(app, "Later", -500, 0);

        newProcess();
        app = TestSupport.restart(app);
        // Deleting the local backup makes the import depend on the download from Dropbox.
        new File(local, "JabpLite.dat").delete();
        importExport(app, 2, "Finished importing data"); // Import data - keep Preferences
        assertTrue(progress(app), progress(app).contains("Download of JabpLite.dat successful"));
        // The accounts match the snapshot taken before the export, which does not include Later.
        assertEquals(before, StoresTest.accounts(app));
    }

    @Test
    public void withoutALoginOrWithTheServerStoppedTheAppSaysSoAndCarriesOn() throws Exception
    {
        JabpLite app = startWithDropbox();
        app.av.commandAction("Backup Data");
        assertEquals("You must login to Dropbox first", ShadowToast.getTextOfLatestToast());
        // Nothing was uploaded.
        assertEquals(0, served.list().length);

        signIn(app);
        // With the server stopped, both transfers fail; the backup is still written locally, and
        // each error shows on the progress screen.
        server.stop();
        backupData(app);
        assertTrue(progress(app), progress(app).contains("Upload error: no network"));
        assertTrue(new File(local, "JabpLite.dat").exists());
        app.spf.doneButton.performClick();
        importExport(app, 2, "Finished importing data"); // Import data - keep Preferences
        assertTrue(progress(app), progress(app).contains("Download error: no network"));
    }
}
