// Stand-in for the Qiniu cloud-storage SDK's UpCompletionHandler (com.qiniu.android.storage), which
// cannot be had here; see UploadManager.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /** Called on the main thread once an upload has ended, whatever its outcome. */
    void complete(String key, ResponseInfo info, JSONObject response);
}
