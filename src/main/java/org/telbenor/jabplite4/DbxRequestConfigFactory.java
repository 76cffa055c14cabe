package org.telbenor.jabplite4;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.util.Locale;

/**
 * The one request config that the Dropbox clients and the sign-in share; the client identifier
 * names the app to Dropbox. The system property dropbox.baseUrl (e.g. "http://127.0.0.1:8765")
 * sends every request to that base instead of Dropbox's hosts.
 */
public class DbxRequestConfigFactory {

    private static DbxRequestConfig sDbxRequestConfig;

    public static DbxRequestConfig getRequestConfig() {
        // Built on the first call and then shared by every later caller.
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder("JabpLite4")
                    .withUserLocale(Locale.getDefault().toString())
                    .withHttpRequestor(new BaseUrlRequestor())
                    .build();
        }
        return sDbxRequestConfig;
    }

    /** Hands each request on to the standard requestor, its scheme and host replaced by dropbox.baseUrl when set. */
    static class BaseUrlRequestor extends HttpRequestor {
        private static String to(String url) {
            // The property is read on every request, so setting or clearing it takes effect on the
            // next call.
            String base = System.getProperty("dropbox.baseUrl");
            return base == null ? url : base + url.substring(url.indexOf('/', "https://".length()));
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.doGet(to(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(to(url), headers);
        }

        @Override
        public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPostInStreamingMode(to(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(to(url), headers);
        }
    }
}
