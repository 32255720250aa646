// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. WeChat can't be had here:
// the api it makes accepts every request and logs what would be shared.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

public class WXAPIFactory {
    private static final String TAG = "WXAPI";

    private WXAPIFactory() {
    }

    /**
     * Context and checkSignature are ignored here. The WeChat SDK's api passes requests to the
     * WeChat app, and its sendReq can return false. This one only logs and always returns true.
     */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String registeredAppId) {
                Log.i(TAG, "registerApp " + registeredAppId);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                StringBuilder text = new StringBuilder("sendReq transaction=").append(req.transaction);
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req sendReq = (SendMessageToWX.Req) req;
                    text.append(sendReq.scene == SendMessageToWX.Req.WXSceneTimeline ? " to Moments" : " to a chat");
                    WXMediaMessage message = sendReq.message;
                    if (message != null) {
                        text.append(": ").append(message.mediaObject)
                                .append(", title=").append(message.title)
                                .append(", description=").append(message.description)
                                .append(", thumb=").append(message.thumbData == null ? 0 : message.thumbData.length)
                                .append(" bytes");
                    }
                }
                Log.i(TAG, text + " (app " + appId + ")");
                return true;
            }
        };
    }
}
