// Stand-in for the ad SDK's ad request: an empty request built by Builder.d() (build).
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public AdRequest d() {
            return new AdRequest();
        }
    }
}
