package com.google.android.gms.ads;

/** Plain stand-in for Google Mobile Ads' AdRequest; the stand-in ads load nothing with it. */
public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
