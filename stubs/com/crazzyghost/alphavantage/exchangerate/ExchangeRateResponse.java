// Stand-in for the AlphaVantage Java client (com.crazzyghost.alphavantage), which no registry
// serves: the reply to a CURRENCY_EXCHANGE_RATE request.
package com.crazzyghost.alphavantage.exchangerate;

public class ExchangeRateResponse {

    private final double exchangeRate;

    ExchangeRateResponse(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }
}
