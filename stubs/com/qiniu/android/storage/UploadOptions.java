// Stand-in for the Qiniu cloud-storage SDK's UploadOptions (com.qiniu.android.storage); the app
// passes null, so it carries nothing.
package com.qiniu.android.storage;

public final class UploadOptions {
}
