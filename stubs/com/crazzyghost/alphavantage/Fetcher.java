// Stand-in for the AlphaVantage Java client (com.crazzyghost.alphavantage), which no registry
// serves: a request that fetch() sends, with its callbacks. fetch() works on the calling thread
// (the app calls it from its own background threads) and calls one callback.
package com.crazzyghost.alphavantage;

public interface Fetcher {

    void fetch();

    interface SuccessCallback<V> {
        void onSuccess(V response);
    }

    interface FailureCallback {
        void onFailure(AlphaVantageException exception);
    }
}
