// Stand-in for the ad SDK's ad request: an empty request made by Builder.build().
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
