// Stand-in for the AlphaVantage Java client (com.crazzyghost.alphavantage), which no registry
// serves: the error handed to Fetcher.FailureCallback.
package com.crazzyghost.alphavantage;

public class AlphaVantageException extends RuntimeException {

    public AlphaVantageException(String message) {
        super(message);
    }
}
