// Stand-in for the Hyphenate IM SDK's com.hyphenate.util.PathUtil: the folders where the SDK keeps
// image and voice files. EMClient.init sets them up under the app's files folder.
package com.hyphenate.util;

import android.content.Context;

import java.io.File;

public class PathUtil {
    private static PathUtil instance = new PathUtil();

    private File imagePath;
    private File voicePath;

    private PathUtil() {
        // Until EMClient.init runs, the files go to the JVM's temporary folder.
        initDirs(new File(System.getProperty("java.io.tmpdir"), "hyphenate"));
    }

    public static PathUtil getInstance() {
        return instance;
    }

    public void initDirs(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        initDirs(new File(base, "hyphenate"));
    }

    private void initDirs(File base) {
        imagePath = new File(base, "image");
        voicePath = new File(base, "voice");
    }

    public File getImagePath() {
        return imagePath;
    }

    public File getVoicePath() {
        return voicePath;
    }
}
