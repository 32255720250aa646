/*
 * Sends a web-page link with a title, summary and image to QQ, Qzone, a WeChat chat or WeChat
 * Moments through the Tencent and WeChat SDKs. One lazily created instance owns both SDK clients,
 * which are built once against the application context, and every share reuses them. share picks a
 * private method by type code. The QQ and Qzone paths get the photo after treatPhotoStr has turned
 * a relative path into a server URL, and fall back to a fixed image URL when it is null. The
 * WeChat paths take the photo as given, look it up as a cached bitmap or decode a bundled icon,
 * crop it to a square thumbnail and send a request tagged with the current time.
 */
package com.sydenix.ubreath.doctor.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.UbreathApplication;
import com.sydenix.ubreath.doctor.utils.ImageCacheUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Calendar;

public class ShareManager {
    private static final String TAG = "ShareManager";
    
    /**
     * Type codes accepted by share; any other value makes share return without doing anything.
     */
    public static final int SHARE_QQ = 1;
    public static final int SHARE_QZONE = 2;
    public static final int SHARE_WEIXIN = 3;
    public static final int SHARE_WEIXIN_MOMENTS = 4;

    public static final String TENCENT_APPID = "YOUR_TENCENT_APP_ID";
    public static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile ShareManager mManager;

    private Tencent mTencent;
    private IWXAPI mIwxApi;

    /**
     * Image URL sent to QQ and Qzone when the caller passes no photo; the WeChat paths use bundled
     * resources instead.
     */
    private String defaultPhoto = "http://images.example/app-icon.png";

    /**
     * Double-checked locking, so the constructor, and with it the SDK setup and WeChat
     * registration, runs only once per process.
     */
    static public ShareManager getInstance() {
        if (null != mManager) {
            return mManager;
        } else {
            synchronized (TAG) {
                if (null != mManager) {
                    return mManager;
                } else {
                    mManager = new ShareManager();
                    return mManager;
                }
            }
        }
    }

    /**
     * Both SDK clients are bound to the application context rather than an activity, so they can
     * outlive the screen that first asked for a share.
     */
    private ShareManager() {
        mTencent = Tencent.createInstance(TENCENT_APPID, UbreathApplication.getInstance());
        // 实例化微信
        mIwxApi = WXAPIFactory.createWXAPI(UbreathApplication.getInstance(), WEIXIN_APPID, true);
        // Registration has to happen before any sendReq call, which is why it sits in the
        // constructor.
        mIwxApi.registerApp(WEIXIN_APPID);
        Log.e(TAG, "mTecent = " + mTencent);
    }

    /**
     * @param activity must be an Activity; a plain context does not work
     */
    public void share(String url, String title, String desc, String photo,
                      int type, Context activity) {
        // Only the QQ and Qzone cases pass the photo through treatPhotoStr; WeChat receives the
        // raw string, which it uses as an ImageCacheUtils key.
        switch (type) {
            case SHARE_QQ:
                shareQQ(url, title, desc, treatPhotoStr(photo), activity);
                break;
            case SHARE_QZONE:
                shareQZone(url, title, desc, treatPhotoStr(photo), activity);
                break;
            case SHARE_WEIXIN:
                shareWeixin(url, title, desc, photo, activity);
                break;
            case SHARE_WEIXIN_MOMENTS:
                shareWeixinMoments(url, title, desc, photo, activity);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the QQ share bundle: a null title or summary is left out, while the target URL is
     * always put in, even when null.
     */
    private void shareQQ(String url, String title, String desc, String photo,
                         Context activity) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        if (title != null)
            params.putString("title", title);
        if (desc != null)
            params.putString("summary", desc);
        params.putString("targetUrl", url);
        
        Log.e(TAG, "share qq photo = " + photo);
        
        if (photo != null) {
            params.putString("imageUrl", photo);
        } else {
            params.putString("imageUrl", defaultPhoto);
        }
        params.putString("appName", "优呼吸医生版");
        // The cast fails with ClassCastException for a non-Activity context; the listener argument
        // is null, so the share result is not reported back here.
        mTencent.shareToQQ((Activity) activity, params, null);
    }

    /**
     * Shares to a single WeChat conversation; the thumbnail comes from the bundled launcher icon
     * when photo is null, otherwise from the image cache.
     */
    private void shareWeixin(String url, String title, String desc,
                             String photo, Context activity) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        Bitmap thumb = null;

        Bitmap originalBitmap = null;
        if (photo == null) {
            originalBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
            thumb = originalBitmap;
        } else {
            // A cache miss yields null, and the message is then sent without a thumbnail.
            thumb = ImageCacheUtils.getBitmap(photo);
        }

        if (thumb != null) {
            // Center square crop: for a 300x200 bitmap len is 200, dx is 50 and dy is 0, keeping
            // the middle 200x200 region.
            int len = Math.min(thumb.getWidth(), thumb.getHeight());
            int dx = (thumb.getWidth() - len) / 2;
            int dy = (thumb.getHeight() - len) / 2;
            thumb = Bitmap.createBitmap(thumb, dx, dy, len, len);
            msg.setThumbImage(thumb);
        }

        // Only a bitmap decoded in this method is recycled; one obtained from ImageCacheUtils is
        // left untouched.
        if (originalBitmap != null) {
            originalBitmap.recycle();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        Calendar calendar = Calendar.getInstance();
        long timeInMillis = calendar.getTimeInMillis();
        // The transaction id is "url_" plus the current epoch milliseconds, e.g.
        // "url_1700000000000".
        req.transaction = String.format("url_%d", timeInMillis);
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        mIwxApi.sendReq(req);
    }

    /**
     * Same flow as shareWeixin, but the fallback thumbnail is icon_logo, the transaction is bare
     * epoch milliseconds, and the scene is the Moments timeline.
     */
    private void shareWeixinMoments(String url, String title, String desc,
                                    String photo, Context activity) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        Bitmap thumb = null;

        Bitmap originalBitmap = null;
        if (photo == null) {
            originalBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_logo);
            thumb = originalBitmap;
        } else {
            thumb = ImageCacheUtils.getBitmap(photo);
        }

        if (thumb != null) {
            int len = Math.min(thumb.getWidth(), thumb.getHeight());
            int dx = (thumb.getWidth() - len) / 2;
            int dy = (thumb.getHeight() - len) / 2;
            thumb = Bitmap.createBitmap(thumb, dx, dy, len, len);
            msg.setThumbImage(thumb);
        }

        if (originalBitmap != null) {
            originalBitmap.recycle();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        String transaction = String.valueOf(System.currentTimeMillis());
        req.transaction = transaction;
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        mIwxApi.sendReq(req);
    }

    /**
     * Qzone expects imageUrl as a string list, so the single photo, or the default URL, is wrapped
     * in a one-element ArrayList.
     */
    private void shareQZone(String url, String title, String desc,
                            String photo, Context activity) {
        final Bundle params = new Bundle();
        // 放你想分享的图片和文字
        params.putInt("req_type", 1);
        if (title != null)
            params.putString("title", title);
        if (desc != null)
            params.putString("summary", desc);
        params.putString("targetUrl", url);
        ArrayList<String> imgUrlList = new ArrayList<String>();

        Log.e(TAG, "share qq zone = " + photo);

        if (photo != null) {
            imgUrlList.add(photo);
        } else {
            imgUrlList.add(defaultPhoto);
        }
        params.putStringArrayList("imageUrl", imgUrlList);

        mTencent.shareToQzone((Activity) activity, params, null);
    }

    private String treatPhotoStr(String photo) {
        if (photo != null && !photo.startsWith("http://") && !photo.startsWith("HTTP://")
                && !photo.startsWith("https://") && !photo.startsWith("HTTPS://")) {
            return HttpClientManager.URL + "/" + photo;
        } else {
            return photo;
        }
    }
}
