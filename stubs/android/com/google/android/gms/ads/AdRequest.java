/*
 * Stand-in for Google's AdRequest: an ad request made with AdRequest.Builder. It carries nothing,
 * since the stand-in AdView shows no ads.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
