/*
 * Base builder for loaders that bind data, found by key or URL, into a view. Each setter stores
 * its value in a protected field and returns this for chaining, and subclasses implement into() to
 * read those fields and fill the view.
 */
package com.sydenix.ubreath.doctor.utils;

import android.content.Context;
import android.view.View;

import com.squareup.okhttp.OkHttpClient;

/**
 * 资源加载器
 */
public abstract class ViewLoader<V extends View, R> {

    protected Context mContext;
    protected String mUrl;
    protected OkHttpClient mClient;
    protected int mResourceId;
    protected String mKey;

    public ViewLoader(Context context) {
        mContext = context;
    }

    public ViewLoader url(String url) {
        mUrl = url;
        return this;
    }

    public ViewLoader key(String key) {
        mKey = key;
        return this;
    }

    public ViewLoader client(OkHttpClient client) {
        mClient = client;
        return this;
    }

    public ViewLoader holdDefault(int resourceId) {
        // Zero is ignored, so a resource id set earlier is kept.
        if (resourceId != 0) {
            mResourceId = resourceId;
        }
        return this;
    }

    public String getKey() {
        return mKey;
    }

    public String getUrl() {
        return mUrl;
    }

    public abstract void into(V v);

}
