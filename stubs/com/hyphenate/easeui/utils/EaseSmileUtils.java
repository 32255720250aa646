// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.utils.EaseSmileUtils. The stand-in has
// no emoji images, so the text comes back as it is.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class EaseSmileUtils {
    public static Spannable getSmiledText(Context context, CharSequence text) {
        return new SpannableString(text);
    }
}
