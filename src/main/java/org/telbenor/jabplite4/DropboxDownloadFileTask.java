/*
 * Downloads one Dropbox file on a background thread into a local directory, then reports the File
 * or the error to a callback on the UI thread. The local root and directory come from record 0 of
 * the "Directory" RecordStore, with defaults based on external storage.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DropboxDownloadFileTask extends AsyncTask<String, Void, File> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;
    private final Context parent;
    RecordStore rs;
    /**
     * Defaults that getRoot replaces before each download.
     */
    String root = "sdcard/";
    String internalRoot = "sdcard/";
    String directory = "Android/data/org.telbenor.jabplite4/files/";

    public interface Callback {
        void onDownloadComplete(File result);
        void onError(Exception e);
    }

    DropboxDownloadFileTask(Context ctx, DbxClientV2 dbxClient, Callback callback) {
        parent = ctx;
        mDbxClient = dbxClient;
        mCallback = callback;

    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(String... params) {

        // Must run first so that path is built from the stored root and directory.
        getRoot();
        String dbxPath = params[0];
        File path = new File(root + directory);
        try {
            // params[0] serves both as the Dropbox path and as the file name under the local
            // directory.
            File file = new File(path, dbxPath);
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    mException = new RuntimeException("Unable to create directory: " + path);
                }
            } else if (!path.isDirectory()) {
                mException = new IllegalStateException("Download path is not a directory: " + path);
                return null;
            }
            // The FileOutputStream writes over any existing local file of the same name.
            mDbxClient.files().downloadBuilder(dbxPath).
                    download(new FileOutputStream(file));
            return file;
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }
    /**
     * With no stored record, the root comes from external storage. A stored root of "sdcard/" is
     * also replaced by the external storage path, and from Android Q the directory is always the
     * app-specific one, whatever was stored.
     */
    void getRoot() {
        rs = new RecordStore(parent, "Directory", true);
        if (rs.getNumRecords() == 0) {
            root = Environment.getExternalStorageDirectory().toString() + "/";
            internalRoot = Environment.getExternalStorageDirectory().toString() + "/";
            directory = "Android/data/org.telbenor.jabplite4/files/";
        } else {
            fromByteArray(rs.getRecord(0));
            if (root.equals("sdcard/")) {
                root = Environment.getExternalStorageDirectory().toString() + "/";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                directory = "Android/data/org.telbenor.jabplite4/files/";
            }
        }
        rs.closeRecordStore();
        rs = null;
    }
    /**
     * Reads the root, then the directory, as two UTF strings; if reading fails, the fields keep
     * their previous values.
     */
    void fromByteArray(byte[] ba) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ba));
            root = dis.readUTF();
            directory = dis.readUTF();
            dis.close();
        } catch (IOException ex) {
            System.err.println(ex + " dir3");
        }
    }
}
