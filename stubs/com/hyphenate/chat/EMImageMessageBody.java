// Stand-in for the Hyphenate IM SDK's com.hyphenate.chat.EMImageMessageBody. The image travels
// inside the message, so both sides have it as a local file.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMMessageBody {
    private final String localUrl;

    public EMImageMessageBody(File imageFile) {
        this.localUrl = imageFile.getAbsolutePath();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    @Override
    public String toString() {
        return "image:" + localUrl;
    }
}
