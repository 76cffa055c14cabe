// Stand-in for the AlphaVantage Java client (com.crazzyghost.alphavantage), which no registry
// serves: the API key and the timeout (seconds) of each request.
package com.crazzyghost.alphavantage;

public class Config {

    final String key;
    final int timeOut;

    private Config(Builder builder) {
        key = builder.key;
        timeOut = builder.timeOut;
    }

    public String getKey() {
        return key;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String key;
        private int timeOut;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder timeOut(int timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
