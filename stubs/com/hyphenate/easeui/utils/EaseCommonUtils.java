// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.utils.EaseCommonUtils.
package com.hyphenate.easeui.utils;

import android.os.Environment;

public class EaseCommonUtils {
    /** Whether external storage is mounted. */
    public static boolean isSdcardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
