// Stand-in for the ad SDK's banner view, so the app's own code runs without it: an empty view that
// takes a unit id and size, and loads, pauses, resumes and destroys nothing. No network, no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Checks nothing; the SDK's loadAd throws when size or unit id is unset.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
