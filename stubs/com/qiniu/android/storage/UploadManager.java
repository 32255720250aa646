// Stand-in for the Qiniu cloud-storage SDK's UploadManager (com.qiniu.android.storage). Qiniu's
// cloud cannot be reached and the app builds `new UploadManager()` with no setting to redirect it,
// so the bytes go to the backend stand-in's storage: POST <HttpClientManager.URL>/qiniu/upload with
// the key and the token that uploadPhoto/authenticatePhoto issued. As the real SDK does, put
// returns at once and the handler's complete runs later on the main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;
import com.sydenix.ubreath.doctor.core.HttpClientManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UploadManager {

    public UploadManager() {
    }

    public void put(final byte[] data, final String key, final String token,
            final UpCompletionHandler handler, UploadOptions options) {
        final Thread caller = Thread.currentThread();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String error = null;
                JSONObject response = null;
                try {
                    String url = HttpClientManager.URL + "/qiniu/upload?key="
                            + URLEncoder.encode(key, "UTF-8") + "&token="
                            + URLEncoder.encode(token == null ? "" : token, "UTF-8");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(data);
                    }
                    code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        String text = readAll(in);
                        response = new JSONObject(text);
                        error = response.has("error") ? response.getString("error") : null;
                    }
                    conn.disconnect();
                } catch (IOException | JSONException e) {
                    error = String.valueOf(e);
                }
                // ImageViewLoader.uploadImage waits on the handler right after put returns; let
                // it get there first so that complete's notify is not lost.
                long end = System.currentTimeMillis() + 2000L;
                while (caller.getState() != Thread.State.WAITING
                        && caller.getState() != Thread.State.TERMINATED
                        && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                final ResponseInfo info = new ResponseInfo(code, error);
                final JSONObject res = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(key, info, res);
                    }
                });
            }
        }, "qiniu-upload");
        worker.setDaemon(true);
        worker.start();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
