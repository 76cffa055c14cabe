/*
 * Keeps one shared Dropbox client, created by the first init call from either an access token or a
 * credential; later init calls leave it unchanged.
 */
package org.telbenor.jabplite4;

import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if (sDbxClient == null) {
            sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), accessToken);
        }

    }

    public static void init(DbxCredential dbxCredential) {
        // Rebuilds the credential with the same access token, refresh token and app key but an
        // expiry value of -1L.
        DbxCredential credential = new DbxCredential(dbxCredential.getAccessToken(),
                -1L,
                dbxCredential.getRefreshToken(),
                dbxCredential.getAppKey()
        );
        if (sDbxClient == null) {
            sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(),credential);
        }

    }
    /**
     * Throws IllegalStateException until one of the init methods has run.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;

    }
}
