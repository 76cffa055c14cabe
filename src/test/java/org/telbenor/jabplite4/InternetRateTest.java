/*
 * Points the app's quote service at a local HTTP server, through the JVM-wide alphavantage.baseUrl
 * system property, and checks that fetched investment prices and exchange rates reach the stored
 * records. serve records each query string and answers with whatever reply[0] holds when the
 * request arrives. The static hold latch lets a test keep a reply back while it works the views.
 * waitFor repeatedly sleeps and runs the main looper's queued tasks, which is how results from the
 * fetch thread reach toasts and views. Each test clears the property and stops the server in
 * finally, so neither outlives the test.
 */
package org.telbenor.jabplite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InternetRateTest {

    /** Each reply waits until this is counted down. */
    private static CountDownLatch hold = new CountDownLatch(0);

    /** Lets the fetch thread work, and runs what it hands to the main thread, until done says so. */
    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        // Gives up after 500 rounds of 20 ms, about ten seconds, and the assertTrue below then
        // fails with done still false.
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(20);
            // Runs the tasks queued on the main looper, so a result the fetch thread hands over
            // shows up as a toast, a dialog or a changed record.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
    }

    /** Serves reply[0] to every query on this machine and points the service at it. */
    private static HttpServer serve(List<String> queries, String[] reply) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/query", exchange -> {
            // Records the query before waiting on hold, so the query is already stored even while
            // the reply is held back.
            queries.add(exchange.getRequestURI().getQuery());
            try {
                hold.await();
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped in one.
                throw new java.io.IOException(e);
            }
            // Reads reply[0] at request time, not when the server was set up, so a test can change
            // the answer between two fetches, as the currency test does.
            byte[] body = reply[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL ends in "/query?", matching the context above, so the query parameters the app
        // adds, such as function=GLOBAL_QUOTE, arrive as the request's query string.
        System.setProperty("alphavantage.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/query?");
        return server;
    }

    /** Starts the app with a service key and an investment "Shares" of 10 quoted as ABC. */
    private static Investment shares(JabpLite app) {
        // Sent as apikey=KEY, as the expected query shows.
        app.alphaVantageKey = "KEY";
        app.av.commandAction("Investments");
        Investment shares = new Investment(app);
        shares.name = "Shares";
        // The symbol in angle brackets is what the app queries: the request carries symbol=ABC,
        // not the name Shares.
        shares.description = "Shares <ABC>";
        // With 10 held, a fetched price of 12.34 is worth 123.40, which is the 12340 the second
        // test adds to the total.
        shares.holding = 10;
        app.iv.newInvestment(shares);
        return shares;
    }

    @Test
    public void internetPriceUpdatesTheInvestmentFromTheService() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        String[] reply = {"{\"Global Quote\": {\"01. symbol\": \"ABC\", \"05. price\": \"12.3400\"}}"};
        HttpServer server = serve(queries, reply);
        try {
            JabpLite app = TestSupport.startApp();
            Investment shares = shares(app);

            // Clears earlier toasts, so the latest toast stays null until the fetch finishes, and
            // waitFor waits on exactly that.
            ShadowToast.reset();
            app.iv.updateInternetPrice(shares);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Updated price for ABC from the internet", ShadowToast.getTextOfLatestToast());
            assertEquals("function=GLOBAL_QUOTE&symbol=ABC&datatype=json&apikey=KEY", queries.get(0));
            // The reply's "12.3400" is kept at two decimal places as 1234.
            assertEquals(1234, app.iv.is.getInvestmentFromIndex(0).price);
        } finally {
            System.clearProperty("alphavantage.baseUrl");
            server.stop(0);
        }
    }

    /** A price that arrives while another holding is priced by hand leaves that one's price and the total right. */
    @Test
    public void internetPriceArrivingDuringAManualPriceKeepsTheTotal() throws Exception {
        String[] reply = {"{\"Global Quote\": {\"01. symbol\": \"ABC\", \"05. price\": \"12.3400\"}}"};
        HttpServer server = serve(new CopyOnWriteArrayList<>(), reply);
        try {
            JabpLite app = TestSupport.startApp();
            Investment shares = shares(app);
            app.iv.commandAction("New");
            InvestmentForm form = (InvestmentForm) TestSupport.shown(app);
            form.nameEntry.setText("Fund");
            form.holdingEntry.setText("10");
            form.priceEntry.setText("15.00");
            form.actionButton.performClick();

            // Puts the cursor on Shares, so Internet Price fetches for it and not for Fund.
            TestSupport.cursorOn(app.iv, () -> app.iv.inv.name, "Shares");
            // Holds the reply, so the fetch is still pending while the cursor moves and the Manual
            // Price form opens for Fund.
            hold = new CountDownLatch(1);
            ShadowToast.reset();
            app.iv.commandAction("Internet Price");
            // the reply is held while Fund, the row above, is priced by hand
            app.iv.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
            TestSupport.drawn(app.iv);
            assertEquals("Fund", app.iv.inv.name);
            app.iv.commandAction("Manual Price");
            form = (InvestmentForm) TestSupport.shown(app);
            form.priceEntry.setText("16.50");
            // Releases the reply while Fund's form is open with 16.50 typed in but not yet saved.
            hold.countDown();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Updated price for ABC from the internet", ShadowToast.getTextOfLatestToast());
            form.actionButton.performClick();
            TestSupport.shown(app);
            // Shares 10 × 12.34 = 123.40 and Fund 10 × 16.50 = 165.00. The hand price must not
            // overwrite the fetched one, or the total would be wrong.
            assertEquals(12340 + 16500, app.iv.totalValue);
        } finally {
            // Releases a held reply if the test stopped early, so the server thread is not left
            // waiting and later tests find the latch at zero.
            hold.countDown();
            System.clearProperty("alphavantage.baseUrl");
            server.stop(0);
        }
    }

    @Test
    public void internetRateUpdatesTheCurrencyFromTheService() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        String[] reply = {"{\"Realtime Currency Exchange Rate\": {\"1. From_Currency Code\": \"GBP\", "
                + "\"3. To_Currency Code\": \"USD\", \"5. Exchange Rate\": \"1.25000000\"}}"};
        HttpServer server = serve(queries, reply);
        try {
            JabpLite app = TestSupport.startApp();
            app.alphaVantageKey = "KEY";
            app.av.commandAction("Currencies");
            CurrencyView ccyv = app.ccyv;
            Currency home = ccyv.ccys.getCurrencyFromIndex(0);
            // Gives the home currency, at index 0, the code gbp in brackets. The query sends it
            // upper-cased as from_currency=GBP.
            home.description = "Pound <gbp>";
            ccyv.ccys.saveExistingCurrency(home);
            Currency usd = new Currency();
            usd.code = "USD";
            usd.description = "Dollar <usd>";
            ccyv.newCurrency(usd);

            ShadowToast.reset();
            ccyv.updateInternetRate(usd);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Updated fx rate for USD from the internet", ShadowToast.getTextOfLatestToast());
            assertEquals("function=CURRENCY_EXCHANGE_RATE&from_currency=GBP&to_currency=USD&apikey=KEY", queries.get(0));
            // The rate of 1.25 is kept at five decimal places as 125000. oldRate keeps the rate it
            // replaced, 1.00000 as 100000.
            assertEquals(125000, ccyv.ccys.getCurrencyFromIndex(1).rate);
            assertEquals(100000, ccyv.ccys.getCurrencyFromIndex(1).oldRate);

            // A rate-limited reply carries a message and no rate: the stored rate stays
            reply[0] = "{\"Information\": \"Our standard API rate limit is 25 requests per day.\"}";
            // Clears the earlier dialog, so waitFor sees only the one raised by this second fetch.
            ShadowAlertDialog.reset();
            ccyv.updateInternetRate(usd);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Error getting fx rate: "));
            // A reply without a rate changes nothing: the rate is still 1.25 from the first fetch.
            assertEquals(125000, ccyv.ccys.getCurrencyFromIndex(1).rate);
        } finally {
            System.clearProperty("alphavantage.baseUrl");
            server.stop(0);
        }
    }
}
