/*
 * Feeds entries into a started app through each outside route and checks the balances they leave,
 * in hundredths. Watch data events are built from a PutDataMapRequest and handed straight to the
 * data listener service. Notifications are posted to the notification listener service and picked
 * up after a restart. Voice text goes through the voice match form. The sync test writes Jabp.sync
 * by hand, runs Sync to Jabp, then reads JabpLite.sync back record by record.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.telbenor.jabplite4.TestSupport.shown;
import static org.telbenor.jabplite4.TestSupport.transaction;

import android.app.Notification;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Entries that come in from a watch, from payment notifications, by voice, and from Jabp's sync file. */
@RunWith(RobolectricTestRunner.class)
public class IncomingEntriesTest
{
    /**
     * The account's current balance in hundredths, read through app.av.as.
     */
    private static int balance(JabpLite app, String account)
    {
        return app.av.as.getAccountFromName(account).current;
    }

    /** A data event as Google Play services hands the companion app's "/data" item to the service. */
    private static DataEvent watch(String title, String text)
    {
        // Built at the /data path, with title, text and postTime entries.
        PutDataMapRequest request = PutDataMapRequest.create("/data");
        request.getDataMap().putString("title", title);
        request.getDataMap().putString("text", text);
        request.getDataMap().putLong("postTime", System.currentTimeMillis());
        // The map is serialized once, and the stub item serves those bytes unchanged.
        final byte[] data = request.asPutDataRequest().getData();
        final DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://watch/data"); }
            public byte[] getData() { return data; }
            public DataItem setData(byte[] b) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        return new DataEvent() {
            public DataItem getDataItem() { return item; }
            // Reported as changed, as a newly put item would be.
            public int getType() { return TYPE_CHANGED; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
    }

    /**
     * Watch payments, one with no currency sign and one of a whole amount with a thousands
     * separator, wait for "Pending GPay"; a text naming no account is skipped.
     */
    @Test
    public void watchPaymentsAreTakenInByPendingGPay()
    {
        JabpLite app = TestSupport.startApp();
        // cafe has no £ sign, bus names no account and is skipped, and rent has a thousands
        // separator.
        final Iterator<DataEvent> events = Arrays.asList(watch("cafe", "3.50 with MyBank"),
                watch("bus", "£2.00"), watch("corner shop", "£12.00 with MySavings"),
                watch("rent", "£1,200 with MySavings")).iterator();
        // The buffer is built empty, and its iterator is overridden to hand out the four events.
        Robolectric.setupService(DataLayerListenerService.class).onDataChanged(new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator()
            {
                return events;
            }
        });
        app.av.commandAction("Pending GPay");
        shown(app).findViewById(R.id.doneButton).performClick();
        // 3.50 gives -350; MySavings takes -12.00 and -1,200.00, -1212.00 in all; bus adds
        // nothing.
        assertEquals(-350, balance(app, "MyBank"));
        assertEquals(-121200, balance(app, "MySavings"));
    }

    /** A notification as the system hands it to the app's one listener. */
    static void post(APNotificationListener listener, String app, String title, String text)
    {
        // Built on a channel named pay, with only a title and a text set.
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "pay").setContentTitle(title).setContentText(text).build();
        // The given package is set as the posting app, with id 1 and both times zero.
        listener.onNotificationPosted(new StatusBarNotification(app, null, 1, null, 0, 0, n, Process.myUserHandle(), null, 0));
    }

    /**
     * With online banks on, a withdrawal notified after a payment received is taken in as a debit,
     * a whole amount with a thousands separator in full, and a payment from a one-word sender.
     */
    @Test
    public void bankNotificationsKeepTheirOwnSignAndAmount() throws InterruptedException
    {
        JabpLite app = TestSupport.startApp();
        // One account for each bank, named after it and held in the home currency.
        for (String name : new String[] {"Starling", "Revolut"}) CurrencyTest.newAccount(app, name, app.homeCurrency, "");
        SettingsTest.setPreference(app, R.id.useOnlineBanksYes);
        APNotificationListener listener = Robolectric.setupService(APNotificationListener.class);
        post(listener, "com.starlingbank.android", "", "You received £50.00 from Ann Smith");
        post(listener, "com.starlingbank.android", "", "You withdrew £20.00 at Cash Machine");
        post(listener, "com.starlingbank.android", "", "You spent £1,200 at Sofa Shop");
        post(listener, "com.revolut.revolut", "", "You've just received £10.00 from Bob");

        // The notifications are offered on the restarted app's first form, and its done button
        // takes them in.
        app = TestSupport.restart(app);
        shown(app).findViewById(R.id.doneButton).performClick();
        // 50.00 received, 20.00 withdrawn and 1,200 spent: 5000 - 2000 - 120000 = -117000.
        assertEquals(5000 - 2000 - 120000, balance(app, "Starling"));
        assertEquals(1000, balance(app, "Revolut"));
    }

    private static void speak(JabpLite app, String words, int sign)
    {
        // After quickStart, option 5 opens the voice match form.
        app.quickStart();
        VoiceMatchForm form = (VoiceMatchForm) TestSupport.clickOption(app, 5);
        form.voiceMatchEditText.setText(words);
        form.findViewById(sign).performClick();
        form.okButton.performClick();
    }

    /** Debit or Credit gives the sign of a matched entry and of one finished in the transaction form. */
    @Test
    public void voiceEntriesTakeTheirSignFromDebitOrCredit()
    {
        JabpLite app = TestSupport.startApp();
        app.newTransaction(transaction("MyBank", "Salary", 5000, "Salary", 0));
        // Matches the Salary entry, and Credit makes it +100.00, so 50.00 + 100.00 gives 15000.
        speak(app, "salary 100 00", R.id.credit);
        // The first word names the account; with no entry to match, a transaction form is shown
        // and finished below, and Debit makes the entry -2.10.
        speak(app, "MySavings newsagent 2 10", R.id.debit);
        ((TransactionForm) shown(app)).actionButton.performClick();
        assertEquals(15000, balance(app, "MyBank"));
        assertEquals(-210, balance(app, "MySavings"));
    }

    private static Transaction entry(String description, int amount)
    {
        return transaction("MyBank", description, amount, "Food", System.currentTimeMillis());
    }

    /**
     * Sync to Jabp without Dropbox takes in a new entry of Jabp.sync, ignores an exact duplicate,
     * offers a same-day same-amount one for a manual check, and writes the phone's entries to
     * JabpLite.sync.
     */
    @Test
    public void syncToJabpOffersPartMatchesForAManualCheck() throws Exception
    {
        JabpLite app = TestSupport.startApp();
        // Sync mode with a new SyncStore, so the two entries made next are the ones written to
        // JabpLite.sync.
        app.syncMode = true;
        app.sync = new SyncStore(app, false);
        app.newTransaction(entry("Tea", -250));
        app.newTransaction(entry("Shop", -1000));
        // Fills in root and directory, the folder the sync files are read from and written to.
        app.ief.getRoot();
        File dir = new File(app.ief.root + app.ief.directory);
        dir.mkdirs();
        // A store on a blank account, used only to turn entries into bytes and back.
        TransactionStore ts = new TransactionStore(app, new Account(), true);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "Jabp.sync")));
        // Rent is new, Tea repeats the phone's Tea exactly, and Market matches Shop only by day
        // and amount.
        for (Transaction t : new Transaction[] {entry("Rent", -50000), entry("Tea", -250), entry("Market", -1000)}) {
            byte[] b = Encrypt.encrypt(ts.toByteArray(t));
            // Each record is the int 7, then the length, then the encrypted bytes.
            out.writeInt(7);
            out.writeInt(b.length);
            out.write(b);
        }
        out.close();
        AccountView accounts = app.av;
        accounts.commandAction("Sync to Jabp");
        // Waits up to 20 seconds for the sync thread.
        accounts.thread.join(20000);
        PendingTransactionForm form = (PendingTransactionForm) shown(app);
        // Only Market is offered: Tea is dropped as a duplicate, and Rent is taken in without a
        // check.
        assertEquals("Process 1 pending transaction", ((TextView) form.findViewById(R.id.pendingTransactionsTextView)).getText());
        ViewGroup rows = form.findViewById(R.id.pendingTransactionFormLayout2);
        ((Switch) rows.getChildAt(rows.getChildCount() - 2)).setChecked(true);
        form.findViewById(R.id.doneButton).performClick();
        shown(app);
        // -250 - 1000 - 50000 - 1000 = -52250, from Tea, Shop, Rent and Market.
        assertEquals(-52250, balance(app, "MyBank"));
        DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "JabpLite.sync")));
        // The same Encrypt.encrypt call turns each record back; Tea and Shop must appear, in that
        // order.
        for (String description : new String[] {"Tea", "Shop"}) {
            assertEquals(7, in.readInt());
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            assertEquals(description, ts.fromByteArray(Encrypt.encrypt(b)).description);
        }
        // Nothing is left after the two records.
        assertEquals(0, in.available());
        in.close();
        // Closed without saving an index, because the store served only for conversion.
        ts.closeTransactionStoreWithoutSavingIndex();
    }
}
