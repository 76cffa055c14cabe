// Stand-in for the AlphaVantage Java client (com.crazzyghost.alphavantage), which no registry
// serves: the GLOBAL_QUOTE request for a symbol's latest price.
package com.crazzyghost.alphavantage.timeseries;

import com.crazzyghost.alphavantage.AlphaVantage;
import com.crazzyghost.alphavantage.AlphaVantageException;
import com.crazzyghost.alphavantage.Fetcher;
import com.crazzyghost.alphavantage.timeseries.response.QuoteResponse;

public class TimeSeries {

    public GlobalQuoteRequestProxy quote() {
        return new GlobalQuoteRequestProxy();
    }

    public static class GlobalQuoteRequestProxy implements Fetcher {

        private String symbol;
        private SuccessCallback<QuoteResponse> successCallback;
        private FailureCallback failureCallback;

        public GlobalQuoteRequestProxy forSymbol(String symbol) {
            this.symbol = symbol;
            return this;
        }

        public GlobalQuoteRequestProxy onSuccess(SuccessCallback<QuoteResponse> callback) {
            successCallback = callback;
            return this;
        }

        public GlobalQuoteRequestProxy onFailure(FailureCallback callback) {
            failureCallback = callback;
            return this;
        }

        /**
         * Here the callback runs before fetch returns, unlike the library, where fetch enqueues
         * the GLOBAL_QUOTE request and the callback fires afterwards on the HTTP client's thread.
         */
        public void fetch() {
            double price;
            try {
                price = AlphaVantage.api().fetchNumber("Global Quote", "05. price",
                        "function", "GLOBAL_QUOTE", "symbol", symbol, "datatype", "json");
            } catch (AlphaVantageException e) {
                failureCallback.onFailure(e);
                return;
            }
            successCallback.onSuccess(new QuoteResponse(price));
        }
    }
}
