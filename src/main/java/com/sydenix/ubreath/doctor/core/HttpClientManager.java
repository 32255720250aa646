/*
 * Builds one shared OkHttpClient on first use and exposes a 20-thread pool that request tasks run
 * on. The client keeps cookies in memory, accepting them only from the server that set them, and
 * has a 20-second connect timeout. The singleton uses double-checked locking on a volatile field.
 */
package com.sydenix.ubreath.doctor.core;

import com.squareup.okhttp.OkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpClientManager {
    private static final String TAG = "HttpClientManager";
    public static final Executor httpExecutor = Executors.newFixedThreadPool(20);
    private static volatile HttpClientManager mManager = null;
    /**
     * Request tasks prefix this base address to each endpoint path when they build a request.
     */
    public static String URL = "https://api.service.example";

    private OkHttpClient mClient;

    public static HttpClientManager getInstance() {
        if (mManager != null) {
            return mManager;
        }
        synchronized (TAG) {
            if (mManager != null) {
                return mManager;
            }
            mManager = new HttpClientManager();
            return mManager;
        }
    }

    private HttpClientManager() {
    }

    public OkHttpClient getClient() {
        getClientWithoutAutoLogin();
        return mClient;
    }

    /**
     * Synchronized, so concurrent first calls create and configure only one client. Both getters
     * return that same client.
     */
    public synchronized OkHttpClient getClientWithoutAutoLogin() {
        if (mClient == null) {
            mClient = new OkHttpClient();
            CookieManager cookieManager = new CookieManager(null,
                    CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            mClient.setCookieHandler(cookieManager);
            mClient.setConnectTimeout(20L, TimeUnit.SECONDS);
        }
        return mClient;
    }
}
