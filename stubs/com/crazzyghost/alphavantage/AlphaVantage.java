// Stand-in for the AlphaVantage Java client (com.crazzyghost.alphavantage), which no registry
// serves. Only the members the app calls, written from its callers. It makes the real request to
// the query API; the system property alphavantage.baseUrl (e.g. "http://127.0.0.1:8080/query?")
// replaces the service's base URL.
package com.crazzyghost.alphavantage;

import com.crazzyghost.alphavantage.exchangerate.ExchangeRate;
import com.crazzyghost.alphavantage.timeseries.TimeSeries;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AlphaVantage {

    private static AlphaVantage instance;
    private Config config;

    public static AlphaVantage api() {
        if (instance == null) instance = new AlphaVantage();
        return instance;
    }

    public void init(Config config) {
        this.config = config;
    }

    public TimeSeries timeSeries() {
        return new TimeSeries();
    }

    public ExchangeRate exchangeRate() {
        return new ExchangeRate();
    }

    /**
     * Sends GET base + function=...&name=value...&apikey=key, on the calling thread, and returns
     * the number held as text under field in the reply's object. A failed request, or a reply
     * without that number (the service answers errors and rate limits with a message), throws
     * AlphaVantageException.
     */
    public double fetchNumber(String object, String field, String... params) {
        try {
            StringBuilder url = new StringBuilder(System.getProperty("alphavantage.baseUrl", "https://www.alphavantage.co/query?"));
            for (int i = 0; i < params.length; i += 2)
                url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
            url.append("apikey=").append(URLEncoder.encode(config.key, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(config.timeOut * 1000);
            connection.setReadTimeout(config.timeOut * 1000);
            try {
                if (connection.getResponseCode() / 100 != 2)
                    throw new AlphaVantageException("HTTP " + connection.getResponseCode());
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                JSONObject reply = new JSONObject(body.toString("UTF-8"));
                JSONObject data = reply.optJSONObject(object);
                if (data == null || !data.has(field)) throw new AlphaVantageException(reply.toString());
                return Double.parseDouble(data.getString(field));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | org.json.JSONException | NumberFormatException e) {
            throw new AlphaVantageException(e.toString());
        }
    }
}
