/*
 * An EditText that takes over the paste action. It reads the text of the first clipboard item,
 * passes it through EaseSmileUtils.getSmiledText, and writes the result over the current
 * selection. Every other context menu action goes to the default EditText handling.
 */
package com.hyphenate.easeui.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.hyphenate.easeui.utils.EaseSmileUtils;

/**
 * 支持表情粘贴的EditText
 */
public class EaseSmiledEditText extends EditText {
    public EaseSmiledEditText(Context context) {
        super(context);
    }

    public EaseSmiledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EaseSmiledEditText(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean result;
        // Only paste is handled here, so cut, copy and select-all keep their platform behaviour.
        if (id == android.R.id.paste){
            ClipboardManager clipboard = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence text;
            // Above API 11 the ClipData API is used, and a null or empty primary clip leaves the
            // text null. Older versions read plain text directly.
            if (Build.VERSION.SDK_INT > 11) {
                ClipData clip = clipboard.getPrimaryClip();
                text = (clip == null || clip.getItemCount() == 0)
                        ? null : clip.getItemAt(0).getText();
            } else {
                text = clipboard.getText();
            }
            // When there is nothing to paste, the platform paste runs instead, so the method still
            // returns its normal result.
            if (text == null) {
                return super.onTextContextMenuItem(id);
            }
            String label = text.toString();

            Editable edit = getEditableText();
            // Min and max are needed because the selection start can come after the end after a
            // backwards drag. For example, start 7 and end 3 becomes replace(3, 7, ...).
            int cursorSelect = Math.min(getSelectionStart(), getSelectionEnd());
            int selectEnd = Math.max(getSelectionStart(), getSelectionEnd());
            // The text replaces the current selection, or goes in at the cursor if nothing is selected.
            edit.replace(cursorSelect, selectEnd, EaseSmileUtils.getSmiledText(getContext(), label));
            // Returning true reports that the paste was consumed, so the default paste does not
            // also run.
            result = true;
        } else{
            result = super.onTextContextMenuItem(id);
        }
        return result;
    }
}
