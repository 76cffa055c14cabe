/*
 * Runs as a daily WorkManager job that exchanges sync files with Dropbox when a Dropbox credential
 * or token has been saved. doWork sets up the client, reads the storage location, then downloads
 * JabpLite.sync and gpaydb.sync. The JabpLite.sync callback appends the local sync records, with
 * encrypted payloads, and uploads the result. The gpaydb.sync callback parks the downloaded file
 * as a .tmp copy, uploads an empty file and moves the copy back once the upload succeeds. A Phaser
 * counts each outstanding transfer so doWork returns only after every callback has run.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;

public class BackgroundSyncWorker extends Worker {
    private static final String TAG = "JabpLite4_";
    /**
     * Selects the stored credential (true) or the plain access token (false)
     */
    static boolean USE_SLT = true;

    /**
     * Assigned in uploadSyncRecordsToJabp and used by the upload callback to delete the sync
     * store, so it must be set before JabpLite.sync is uploaded.
     */
    SyncStore sync;
    RecordStore recordStore;
    /**
     * Placeholder paths; doWork's getRoot replaces them before any file is touched.
     */
    String root = "sdcard/";
    String internalRoot = "sdcard/";
    String directory = "Android/data/org.telbenor.jabplite4/files/";
    Context parent;
    /** doWork's party plus one per up- or download whose callback has not yet run. */
    final Phaser pending = new Phaser(1);

    public BackgroundSyncWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams){
        super(context, workerParams);
        parent = context;
    }

    @Override
    public Result doWork(){
        // Without a saved credential, or a token when USE_SLT is false, the job ends as a success
        // and nothing is transferred.
        if(!hasDropboxToken()) return Result.success();

        setUpDropbox();
        // getRoot must run before the downloads because every file path is built from root and
        // directory.
        getRoot();

        dropboxDownloadFile("JabpLite.sync");

        dropboxDownloadFile("gpaydb.sync");

        // The callbacks run on the main thread and may start uploads; wait until all have run.
        pending.arriveAndAwaitAdvance();
        return Result.success();
    }

    /**
     * Moves the local file aside to a .tmp copy before downloading; success deletes that copy,
     * while an error deletes whatever is at the path and renames the copy back, so a failed
     * download leaves the earlier file in place.
     */
    void dropboxDownloadFile(final String fileName) {
        final File file = new File(root + directory + fileName);
        final File temp = new File(root + directory + fileName + ".tmp");
        if(temp.exists()) temp.delete();
        file.renameTo(temp);
        // Registering before execute counts the task before its callback can arrive, so doWork
        // cannot pass the phaser early.
        pending.register();
        new DropboxDownloadFileTask(parent, DropboxClientFactory.getClient(),
                new DropboxDownloadFileTask.Callback() {
                    @Override
                    public void onDownloadComplete(File result) {
                        temp.delete();
                        if(fileName.contains("JabpLite.sync")) {
                            uploadSyncRecordsToJabp();
                        }
                        if(fileName.contains("gpaydb.sync")){
                            /// keep the downloaded file aside and upload an empty gpaydb.sync
                            File newTemp = new File(root + directory + "gpaydb.sync.tmp");
                            File noUploadSync = new File(root + directory + "gpaydb.sync");
                            noUploadSync.renameTo(newTemp);
                            writeEmptyFile(noUploadSync);
                            dropboxUploadFile(noUploadSync);
                        }
                        // This arrival comes after dropboxUploadFile has registered its own party,
                        // so the phaser still waits for that upload.
                        pending.arriveAndDeregister();
                    }

                    @Override
                    public void onError(Exception e) {
                        if(e.toString().contains("NetworkIOException")){
                            // no notification from the background worker
                        } else if(e.toString().contains("not_found")) {
                            // no notification from the background worker
                        }

                        /// put the local file back from its temporary copy
                        if(file.exists()) file.delete();
                        temp.renameTo(file);
                        pending.arriveAndDeregister();
                    }
                })
                .execute("/" + fileName);
    }

    /**
     * Creates or truncates the file to zero length; returns false only if opening or closing it
     * throws.
     */
    boolean writeEmptyFile(File emptySync) {
        FileOutputStream f = null;
        try {
            f = new FileOutputStream(emptySync);
            f.close();
            return true;
        } catch (IOException e) {
            System.out.println("Error writing empty file: " + e.toString());
        }
        return false;
    }


    /**
     * Runs after JabpLite.sync has been downloaded, so the local records are added after the
     * remote contents; with no records, nothing is written or uploaded.
     */
    void uploadSyncRecordsToJabp() {
        int nSyncRecords = 0;
        byte[] message = null;
        ByteArrayInputStream bais;

        getRoot();

        sync = new SyncStore(parent, true);
        nSyncRecords = sync.getNumSyncRecords();
        if(nSyncRecords > 0) {
            DataOutputStream dos = null;
            try {
                File f = new File(root + directory + "JabpLite.sync");
                // A non-empty file is opened for appending; an empty or missing one is created
                // fresh.
                if(f.length() > 0L)
                    dos = new DataOutputStream(new java.io.FileOutputStream (f, true));
                else
                    dos = new DataOutputStream(new java.io.FileOutputStream (f));
                /// append each sync record, with its payload encrypted, to JabpLite.sync
                while(true) {
                    message = sync.readNextSyncRecord();
                    if(message == null) break;
                    int type, n;
                    byte[] buffer;
                    bais = new ByteArrayInputStream(message);
                    DataInputStream dis = new DataInputStream(bais);
                    // Each record holds an int type, an int length n and n payload bytes; the same
                    // layout is written out, with the payload encrypted in place.
                    type = dis.readInt();
                    n = dis.readInt();
                    buffer = new byte[n];
                    dis.read( buffer, 0, n );
                    dis.close();
                    bais.close();
                    Encrypt.encrypt(buffer);
                    dos.writeInt(type);
                    dos.writeInt(n);
                    dos.write ( buffer, 0, n );
                }
                dos.close();
            } catch (IOException e) {
                Log.d(TAG, "Error: " + e.toString());
                // Closes the file and the sync store, and returns without uploading.
                try { if(dos != null) dos.close(); } catch (IOException e2) { }
                sync.closeSyncStore();
                return;
            }
        }
        sync.closeSyncStore();
        // The sync store is deleted only in the upload's success callback, so the records remain
        // for the next run if the upload fails.
        if(nSyncRecords > 0) {
            /// so the new records are uploaded to Dropbox, and replace JabpLite.sync
            dropboxUploadFile(new File(root + directory + "JabpLite.sync"));
        }

        return;
    }

    /**
     * USE_SLT chooses between a stored DbxCredential and a plain access token, and a value missing
     * from preferences is fetched from Auth and saved. When called from doWork, the stored branch
     * is the one normally taken, because doWork returns earlier when hasDropboxToken is false.
     * Stored credential text that cannot be parsed throws IllegalStateException.
     */
    void setUpDropbox() {
        SharedPreferences prefs = parent.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        if (USE_SLT) {
            String cred = prefs.getString("credential", null);
            if(cred == null) {
                // Next get credential (refresh token)
                DbxCredential credential = Auth.getDbxCredential();
                if(credential != null) {
                    prefs.edit().putString("credential", credential.toString()).apply();
                    initAndLoadData(credential);
                }
            } else {
                try {
                    DbxCredential credential = DbxCredential.Reader.readFully(cred);
                    initAndLoadData(credential);
                } catch (JsonReadException e) {
                    throw new IllegalStateException("Credential data corrupted: " + e.getMessage());
                }
            }
        } else {
            String accessToken = prefs.getString("access-token", null);
            if (accessToken == null) {
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    prefs.edit().putString("access-token", accessToken).apply();
                    initAndLoadData(accessToken);
                }
            } else {
                initAndLoadData(accessToken);
            }
        }

        // The user id is written only when Auth reports one that differs from the stored value.
        String uid = Auth.getUid();
        String storedUid = prefs.getString("user-id", null);
        if (uid != null && !uid.equals(storedUid)) {
            prefs.edit().putString("user-id", uid).apply();
        }
    }


    /**
     * Both callbacks deregister from the phaser; a failed upload only logs the error and leaves
     * local files as they are.
     */
    public void dropboxUploadFile(File file) {
        final String fileName = file.getName();

        pending.register();
        new DropboxUploadFileTask(parent, DropboxClientFactory.getClient(),
                new DropboxUploadFileTask.Callback() {
                    @Override
                    public void onUploadComplete(FileMetadata result) {
                        if(fileName.contains("JabpLite.sync")){
                            sync.deleteSyncStore();
                        }
                        if(fileName.contains("gpaydb.sync")){
                            File temp = new File(root + directory + "gpaydb.sync.tmp");
                            File permanent = new File(root + directory + "gpaydb.sync");
                            // Puts the downloaded gpaydb.sync back in place of the empty file that
                            // was uploaded.
                            temp.renameTo(permanent);
                        }
                        pending.arriveAndDeregister();
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Dropbox uploading error: " + e.toString());
                        pending.arriveAndDeregister();
                    }
                })
                .execute(file);
    }


    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        DropboxPicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
    }

    private void initAndLoadData(DbxCredential credential) {
        DropboxClientFactory.init(credential);
        DropboxPicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
    }

    protected boolean hasDropboxToken() {
        SharedPreferences prefs = parent.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        if (USE_SLT) {
            return prefs.getString("credential", null) != null;
        } else {
            return prefs.getString("access-token", null) != null;
        }
    }


	/// Read the storage root and directory from the "Directory" record store

	void getRoot() {
		byte[] record;

		// With no Directory record, root is the external storage directory. Otherwise record 0
		// gives root and directory: a root of "sdcard/" is replaced by the external storage path,
		// and from Android Q on the directory is always the app's own files path. internalRoot is
		// only set in the empty case.
		recordStore = new RecordStore(parent, "Directory", true);
		if(recordStore.getNumRecords() == 0) {
			root = Environment.getExternalStorageDirectory().toString() + "/";
			internalRoot = Environment.getExternalStorageDirectory().toString() + "/";
			directory = "Android/data/org.telbenor.jabplite4/files/";
		} else {
			record = recordStore.getRecord(0);
			fromByteArray(record);
			if(root.equals("sdcard/")) {
				root = Environment.getExternalStorageDirectory().toString() + "/";
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				directory = "Android/data/org.telbenor.jabplite4/files/";
			}
		}
		recordStore.closeRecordStore();
		recordStore = null;
	}
	
	/**
	 * Reads root and then directory as two UTF strings; on a read error the fields keep whatever
	 * was read so far.
	 */
	void fromByteArray(byte[] buffer) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
			root = dis.readUTF();
			directory = dis.readUTF();
			dis.close();
		} catch (IOException e) {
			System.err.println(e + " dir3");
		}
	}

    /**
     * Below API 26 nothing is scheduled, because the delay is worked out with java.time.
     * CANCEL_AND_REENQUEUE replaces any job already queued under this name, so each call resets
     * the first run time.
     */
    public static void scheduleDailyWork(Context context) {
        // Check if Android version is at least Android O (API 26)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Calculate the initial delay until 3 am
        Duration initialDelay;
        LocalTime currentTime = LocalTime.now();
        LocalTime targetTime = LocalTime.of(3, 0); // 3 am

        // After 03:00 the delay runs to the end of the day plus three hours, so at 22:00 it is
        // about 2h + 3h = 5h. At 01:30 it is 1h30, and at exactly 03:00 it is zero.
        if (currentTime.isAfter(targetTime)) {
            // If current time is after 3 am, schedule for next day
            initialDelay = Duration.between(currentTime, LocalTime.MAX)
                    .plus(Duration.between(LocalTime.MIN, targetTime));
        } else {
            // Schedule for today at 3 am
            initialDelay = Duration.between(currentTime, targetTime);
        }

        // Define constraints
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)  // Require network connectivity
                .build();

        // Create a new work request
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                BackgroundSyncWorker.class,
                1, TimeUnit.DAYS // Run every day
        )
                .setInitialDelay(initialDelay.toMillis(), TimeUnit.MILLISECONDS
                )
                .setConstraints(constraints)
                .build();
        // Enqueue the work request
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "backgroundSyncWorker",
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, // Replace the existing work
                workRequest
        );
        Log.d(TAG, "Daily work scheduled for " + LocalDateTime.now().plus(initialDelay));
    }

    /**
     * Cancels by the same unique name that scheduleDailyWork enqueues under.
     */
    public static void cancelDailyWork(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("backgroundSyncWorker");
    }

}
