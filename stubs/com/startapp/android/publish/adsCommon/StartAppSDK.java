// Stand-in for the StartApp ad SDK, an ad service that is not served here: init only logs the
// call, and no ad is ever shown.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {
    /**
     * Only logs, unlike the real init, which starts the ad SDK.
     */
    public static void init(Activity activity, String appId, boolean returnAds) {
        Log.d("StartAppSDK", "stand-in: no ads for " + appId);
    }
}
