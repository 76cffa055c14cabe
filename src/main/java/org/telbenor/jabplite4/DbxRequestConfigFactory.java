package org.telbenor.jabplite4;

import com.dropbox.core.DbxRequestConfig;

import java.util.Locale;

/**
 * The one request config that the Dropbox clients and the sign-in share; the client identifier
 * names the app to Dropbox.
 */
public class DbxRequestConfigFactory {

    private static DbxRequestConfig sDbxRequestConfig;

    public static DbxRequestConfig getRequestConfig() {
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder("JabpLite4")
                    .withUserLocale(Locale.getDefault().toString())
                    .build();
        }
        return sDbxRequestConfig;
    }
}
