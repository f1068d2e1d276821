// Stand-in for Google Mobile Ads: an ad request. The stand-in serves no real ads, so test devices
// change nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
