// Stand-in for the AlphaVantage Java client (com.crazzyghost.alphavantage), which no registry
// serves: the reply to a GLOBAL_QUOTE request.
package com.crazzyghost.alphavantage.timeseries.response;

public class QuoteResponse {

    private final double price;

    public QuoteResponse(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }
}
