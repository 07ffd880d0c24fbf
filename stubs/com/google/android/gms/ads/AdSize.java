// Stand-in for the ad SDK's banner size: only the constant the app passes to AdView.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Carries no width or height, unlike the SDK's 320 by 50 dp banner.
     */
    public static final AdSize BANNER = new AdSize();
}
