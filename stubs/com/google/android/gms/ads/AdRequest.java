package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdRequest. The ad service is not rebuilt here: a request asks for
 * nothing.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
