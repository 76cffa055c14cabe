/*
 * Uploads a local file on a background thread to the Dropbox root under the same name, replacing
 * any existing file, and reports the result to a callback on the UI thread.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class DropboxUploadFileTask extends AsyncTask<File, Void, FileMetadata> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;
    private final Context parent;

    public interface Callback {
        void onUploadComplete(FileMetadata result);
        void onError(Exception e);
    }

    DropboxUploadFileTask(Context ctx, DbxClientV2 dbxClient, Callback callback) {
        parent = ctx;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    /**
     * An exception goes to onError with that exception, and a null result with no exception goes
     * to onError(null); otherwise onUploadComplete gets the metadata.
     */
    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else if (result == null) {
            mCallback.onError(null);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected FileMetadata doInBackground(File... params) {
        File localFile = params[0];
        String name = localFile.getName();
        if (localFile != null) {
            try {
                InputStream inputStream = new FileInputStream(localFile);
                // The remote path is "/" plus the local name, so notes.dat becomes /notes.dat, and
                // WriteMode.OVERWRITE replaces any file already there.
                return mDbxClient.files().uploadBuilder(
                        "/" + name)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);

            } catch (DbxException | IOException e) {
                mException = e;
            }
        }
        return null;
    }

}
