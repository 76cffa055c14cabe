/*
 * Runs sync-file exchanges with Dropbox against a DropboxServer that serves a temporary folder in
 * this JVM, reached through the dropbox.baseUrl property set before each test. The tests cover
 * Sync to Jabp, Pending GPay, the markers the account view draws for files waiting on Dropbox, and
 * the background worker that exchanges the files with no screen shown. A sync file is read as
 * records of type, length and encrypted bytes, and each record is decoded with a throwaway
 * TransactionStore. Uploads and downloads report on the main looper, so the tests keep idling it
 * while they wait.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import dropboxserver.DropboxServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Sync files exchanged through Dropbox, with the stand-in server from stubs/ in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DropboxServer server;
    private File served;

    @Before
    public void startServer() throws Exception
    {
        // on a device the app's files folder is the one that its storage root and directory name make
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/org.telbenor.jabplite4/files");
        files.getParentFile().mkdirs();
        // The link makes that path and Robolectric's external files folder the same folder, so
        // files the app writes through either path are the same files.
        Files.createSymbolicLink(files.toPath(), RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath());
        served = folder.newFolder();
        // The server serves the temporary folder, so a file in served is a file on Dropbox; the
        // server's port goes into the base URL.
        server = new DropboxServer(0, served);
        System.setProperty("dropbox.baseUrl", "http://127.0.0.1:" + server.port());
        // Any cached client is dropped, so the next one is made against this test's base URL.
        DropboxTest.newProcess();
    }

    @After
    public void stopServer() throws Exception
    {
        // The property is cleared and the client dropped again, so no later test reaches this
        // stopped server.
        System.clearProperty("dropbox.baseUrl");
        server.stop();
        DropboxTest.newProcess();
    }

    /** Runs the main looper, where the worker's up- and downloads report, until done. */
    private static void until(String what, Callable<Boolean> done) throws Exception
    {
        // Runs at most 500 rounds of 20 ms, about 10 seconds, then a last check that fails with
        // what as its message.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.call());
    }

    /** The entries of a sync file (type, length, encrypted record), as "type description" lines. */
    private static String entries(JabpLite app, File sync) throws Exception
    {
        TransactionStore ts = new TransactionStore(app, new Account(), true);
        StringBuilder s = new StringBuilder();
        try (DataInputStream in = new DataInputStream(new FileInputStream(sync))) {
            // Each record is an int type, an int length and that many bytes, read until the stream
            // has nothing left.
            while (in.available() > 0) {
                s.append(in.readInt()).append(' ');
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                // Encrypt.encrypt is applied again to turn the bytes back, as the writer in the
                // first test also encrypts with it, before fromByteArray rebuilds the entry.
                s.append(ts.fromByteArray(Encrypt.encrypt(b)).description).append('\n');
            }
        }
        // The store is only for decoding, so it is closed without saving its index.
        ts.closeTransactionStoreWithoutSavingIndex();
        return s.toString();
    }

    /** A Google Pay entry that another device left in gpaydb.sync on Dropbox; its bytes. */
    private byte[] gpayFromAnotherDevice(JabpLite app) throws Exception
    {
        APNotificationListener other = Robolectric.setupService(APNotificationListener.class);
        // The other device's listener appends the entry to the app's own gpaydb.sync; moving that
        // file to the served folder leaves it only on Dropbox.
        other.appendFile(other.toByteArrayGooglePay(System.currentTimeMillis(), "", "MyBank", "Cafe", "£", "350", 2), "gpaydb.sync");
        File gpay = new File(app.getExternalFilesDir(null), "gpaydb.sync");
        byte[] b = Files.readAllBytes(gpay.toPath());
        Files.move(gpay.toPath(), new File(served, "gpaydb.sync").toPath());
        return b;
    }

    @Test
    public void syncToJabpExchangesTheSyncFilesThroughDropbox() throws Exception
    {
        JabpLite app = DropboxTest.signIn(DropboxTest.startWithDropbox());
        // With sync mode on and a new sync store, Tea, added next, is the one entry exported
        // below.
        app.syncMode = true;
        app.sync = new SyncStore(app, false);
        DropboxTest.add(app, "Tea", -250, 0);
        // Jabp.sync from the desktop program: type 7 (a new entry), length, the encrypted entry
        Transaction t = TestSupport.transaction("MyBank", "Rent", -50000, "", 0);
        TransactionStore ts = new TransactionStore(app, new Account(), true);
        byte[] rent = Encrypt.encrypt(ts.toByteArray(t));
        ts.closeTransactionStoreWithoutSavingIndex();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(served, "Jabp.sync")))) {
            out.writeInt(7);
            out.writeInt(rent.length);
            out.write(rent);
        }
        app.av.commandAction("Sync to Jabp");
        DropboxTest.waitFor(app, "Finished");
        assertTrue(DropboxTest.progress(app).contains("Sync: imported 1, exported 1"));
        app.spf.doneButton.performClick();
        // MyBank ends at -50250: Tea's -250 made on the phone plus Rent's -50000 taken in from
        // Jabp.sync.
        assertEquals(-50250, app.av.as.getAccountFromName("MyBank").current);
        // Jabp.sync on Dropbox is left empty once read, and JabpLite.sync holds only Tea.
        assertEquals(0, new File(served, "Jabp.sync").length());
        assertEquals("7 Tea\n", entries(app, new File(served, "JabpLite.sync")));

        // with no Jabp.sync on Dropbox, the phone's new entry still goes up
        new File(served, "Jabp.sync").delete();
        DropboxTest.add(app, "Shop", -1000, 0);
        app.av.commandAction("Sync to Jabp");
        DropboxTest.waitFor(app, "Finished");
        assertTrue(DropboxTest.progress(app).contains("Sync: imported 0, exported 1"));
        // JabpLite.sync on Dropbox grows: Shop follows Tea rather than replacing it.
        assertEquals("7 Tea\n7 Shop\n", entries(app, new File(served, "JabpLite.sync")));
    }

    @Test
    public void pendingGPayTakesInEntriesFromAnotherDevice() throws Exception
    {
        JabpLite app = DropboxTest.signIn(DropboxTest.startWithDropbox());
        // The setting is turned on before the file is placed, so Pending GPay may take in the
        // other device's entry.
        app.allowPendingTransactionsFromOtherDevices = true;
        gpayFromAnotherDevice(app);
        app.av.commandAction("Pending GPay");
        DropboxTest.waitFor(app, "Finished");
        assertTrue(DropboxTest.progress(app).contains("Found pending transaction(s) from another device"));
        // Dropbox's gpaydb.sync is emptied once read; Done then opens the pending form, whose own
        // Done adds the payment to MyBank as -350.
        assertEquals(0, new File(served, "gpaydb.sync").length());
        app.spf.doneButton.performClick();
        PendingTransactionForm form = (PendingTransactionForm) TestSupport.shown(app);
        form.findViewById(R.id.doneButton).performClick();
        TestSupport.idle(app);
        assertEquals(-350, app.av.as.getAccountFromName("MyBank").current);
    }

    @Test
    public void theMarkersShowSyncFilesWaitingOnDropbox() throws Exception
    {
        JabpLite app = DropboxTest.signIn(DropboxTest.startWithDropbox());
        gpayFromAnotherDevice(app);
        DropboxTest.resume(app);
        // After a resume, the gpay marker must show [g] for the waiting gpaydb.sync.
        until("[g]", () -> app.gpayStatus.equals("[g]"));
        // A one-byte Jabp.sync is enough to raise [s] beside [g] on the next resume.
        Files.write(new File(served, "Jabp.sync").toPath(), new byte[] {1});
        DropboxTest.resume(app);
        until("[s] [g]", () -> (app.syncStatus + " " + app.gpayStatus).equals("[s] [g]"));
        String drawn = TestSupport.drawn(app.av);
        assertTrue(drawn, drawn.contains("Totals  [s] [g]"));
        app.av.commandAction("Import/Export");
        // Choosing Home from the import/export menu while records wait brings up a dialog titled
        // There are records to sync.
        app.ief.optionsListView.performItemClick(null, 0, 0); // Home
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There are records to sync", shadowOf(ask).getTitle());
    }

    @Test
    public void theDailyWorkerExchangesTheSyncFilesWithNoScreen() throws Exception
    {
        JabpLite app = DropboxTest.startWithDropbox();
        // as on a device: WorkManager, new with the app, runs work in the process named after the package
        ShadowApplication.setProcessName(app.getApplicationInfo().processName = "org.telbenor.jabplite4");
        Configuration config = new Configuration.Builder().build();
        // A WorkManagerImpl built here with the default configuration is set as the instance that
        // WorkManager.getInstance returns.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        app.syncMode = true;
        app.sync = new SyncStore(app, false);
        DropboxTest.add(app, "Tea", -250, 0);
        app.av.commandAction("Preferences");
        // Choosing upload in Preferences enqueues the unique work named backgroundSyncWorker.
        app.pf.findViewById(R.id.uploadJabpLiteSyncYes).performClick();
        WorkManager work = WorkManager.getInstance(app);
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("backgroundSyncWorker").get().get(0).getState());
        runWorker(work);
        // Before sign-in the worker still succeeds, but nothing reaches the served folder.
        assertEquals(0, served.list().length);

        DropboxTest.signIn(app);
        byte[] gpay = gpayFromAnotherDevice(app);
        runWorker(work);
        // by the time the worker reports success: Dropbox's gpaydb.sync emptied, its entry kept in
        // the app's own for the next Pending GPay
        assertEquals(0, new File(served, "gpaydb.sync").length());
        assertTrue(Arrays.equals(gpay, Files.readAllBytes(new File(app.getExternalFilesDir(null), "gpaydb.sync").toPath())));

        // An empty JabpLite.sync is put on Dropbox; after the next run it holds Tea as a type 7
        // record.
        Files.write(new File(served, "JabpLite.sync").toPath(), new byte[0]);
        runWorker(work);
        assertEquals("7 Tea\n", entries(app, new File(served, "JabpLite.sync")));
    }

    /** Plays WorkManager's part: runs the worker now and waits for it to succeed. */
    private static void runWorker(WorkManager work) throws Exception
    {
        // A fresh one-time request of the worker class runs it now instead of waiting on the
        // unique work, and it must reach SUCCEEDED within about 10 seconds.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(BackgroundSyncWorker.class);
        work.enqueue(request);
        until("worker", () -> work.getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED);
    }
}
