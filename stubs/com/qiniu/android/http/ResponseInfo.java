// Stand-in for the Qiniu cloud-storage SDK's ResponseInfo (com.qiniu.android.http): the outcome of
// an upload to the backend stand-in's storage (see com.qiniu.android.storage.UploadManager).
package com.qiniu.android.http;

public final class ResponseInfo {
    /** The HTTP status of the upload, or -1 when the storage could not be reached. */
    public final int statusCode;
    /** The storage's error text, or null. */
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }
}
