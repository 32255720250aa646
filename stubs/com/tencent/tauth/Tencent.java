// Stand-in for the QQ connect SDK's com.tencent.tauth.Tencent. QQ can't be had here: a share is
// accepted, logged as what would be shared, and reported complete to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class Tencent {
    private static final String TAG = "Tencent";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("QQ", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("QZone", params, listener);
    }

    private void share(String target, Bundle params, IUiListener listener) {
        StringBuilder text = new StringBuilder();
        for (String key : params.keySet()) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, "share to " + target + " (app " + appId + "):" + text);
        if (listener != null) {
            listener.onComplete(new JSONObject());
        }
    }

    @Override
    public String toString() {
        return "Tencent{appId=" + appId + "}";
    }
}
