// Stand-in for the AlphaVantage Java client (com.crazzyghost.alphavantage), which no registry
// serves: the CURRENCY_EXCHANGE_RATE request, the price of one unit of fromCurrency in toCurrency.
package com.crazzyghost.alphavantage.exchangerate;

import com.crazzyghost.alphavantage.AlphaVantage;
import com.crazzyghost.alphavantage.AlphaVantageException;
import com.crazzyghost.alphavantage.Fetcher;

public class ExchangeRate implements Fetcher {

    private String fromCurrency;
    private String toCurrency;
    private SuccessCallback<ExchangeRateResponse> successCallback;
    private FailureCallback failureCallback;

    public ExchangeRate fromCurrency(String fromCurrency) {
        this.fromCurrency = fromCurrency;
        return this;
    }

    public ExchangeRate toCurrency(String toCurrency) {
        this.toCurrency = toCurrency;
        return this;
    }

    public ExchangeRate onSuccess(SuccessCallback<ExchangeRateResponse> callback) {
        successCallback = callback;
        return this;
    }

    public ExchangeRate onFailure(FailureCallback callback) {
        failureCallback = callback;
        return this;
    }

    /**
     * The callback runs on the calling thread before fetch returns, unlike the library, whose
     * fetch enqueues the HTTP request and calls back later from its client thread.
     */
    public void fetch() {
        double rate;
        try {
            rate = AlphaVantage.api().fetchNumber("Realtime Currency Exchange Rate", "5. Exchange Rate",
                    "function", "CURRENCY_EXCHANGE_RATE", "from_currency", fromCurrency, "to_currency", toCurrency);
        } catch (AlphaVantageException e) {
            failureCallback.onFailure(e);
            return;
        }
        successCallback.onSuccess(new ExchangeRateResponse(rate));
    }
}
