package com.hyphenate.easeui.widget;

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

    /**
     * Only paste is handled here, so pasted text passes through EaseSmileUtils.getSmiledText;
     * other menu items keep the default handling.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean result;
        if (id == android.R.id.paste){
            ClipboardManager clipboard = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            String label;
            if (Build.VERSION.SDK_INT > 11) {
                label = clipboard.getPrimaryClip().getItemAt(0)
                        .getText().toString();
            } else {
                label = clipboard.getText().toString();
            }

            Editable edit = getEditableText();
            int cursorSelect = getSelectionStart();
            // The text goes in at the selection start; selected text is left in place.
            edit.insert(cursorSelect, EaseSmileUtils.getSmiledText(getContext(), label));
            // Returning true marks the paste as handled, so the default paste does not also run.
            result = true;
        } else{
            result = super.onTextContextMenuItem(id);
        }
        return result;
    }
}
