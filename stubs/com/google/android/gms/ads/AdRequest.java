/*
 * Stand-in for the ad service's AdRequest (stubs/): the app builds against it in place of the
 * real ad library, which is not rebuilt here. It requests nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
