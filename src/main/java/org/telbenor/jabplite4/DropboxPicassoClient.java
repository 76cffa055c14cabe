/*
 * Holds one shared Picasso instance built with an OkHttp downloader; getPicasso returns null until
 * init has run.
 */
package org.telbenor.jabplite4;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class DropboxPicassoClient {

    private static Picasso sPicasso;

    public static void init(Context context, DbxClientV2 dbxClient) {

        sPicasso = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(context))
                .build();

    }

    public static Picasso getPicasso() {

        return sPicasso;

    }
}
