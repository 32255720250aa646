// Stand-in for the EaseUI chat kit's primary input bar (com.hyphenate.easeui.widget
// EaseChatPrimaryMenu): a voice/keyboard switch, the text field (EaseSmiledEditText) or the
// hold-to-talk button, the "+" button for the extend menu and the send button, which shows while
// there is text. Its views come from the app's layout ease_chat_primary_menu.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sydenix.ubreath.doctor.R;

/**
 * Inflates ease_chat_primary_menu into a horizontal bar and wires its buttons to the one Listener
 * given to setListener, skipping each call while none is set. Typing shows the send button and
 * hides "+" (and the reverse once the field is empty). setModeKeyboard and setModeVoice swap the
 * text field and the hold-to-talk button. Send hands the text to the listener before setText("")
 * clears the field, which fires the watcher again and hides send.
 */
public class EaseChatPrimaryMenu extends LinearLayout {
    private EditText editText;
    private View voiceButton;
    private View keyboardButton;
    private View speakButton;
    private View moreButton;
    private View sendButton;
    private Listener listener;

    /** What the bar reports to EaseChatInputMenu. */
    interface Listener {
        void onSendClicked(String content);

        void onMoreClicked();

        void onVoiceModeSelected();

        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }

    public EaseChatPrimaryMenu(Context context) {
        super(context);
        init(context);
    }

    public EaseChatPrimaryMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.ease_chat_primary_menu, this);
        editText = (EditText) findViewById(R.id.et_sendmessage);
        voiceButton = findViewById(R.id.btn_set_mode_voice);
        keyboardButton = findViewById(R.id.btn_set_mode_keyboard);
        speakButton = findViewById(R.id.btn_press_to_speak);
        moreButton = findViewById(R.id.btn_more);
        sendButton = findViewById(R.id.btn_send);

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the text while its spans (e.g. @ chips) are still there.
                String content = editText.getText().toString();
                if (listener != null) {
                    listener.onSendClicked(content);
                }
                editText.setText("");
            }
        });
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClicked();
                }
            }
        });
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setModeVoice();
                if (listener != null) {
                    listener.onVoiceModeSelected();
                }
            }
        });
        keyboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setModeKeyboard();
            }
        });
        speakButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return listener != null && listener.onPressToSpeakBtnTouch(v, event);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasText = s.length() > 0;
                sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
                moreButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    /** Shows the text field (and the switch to voice). */
    public void setModeKeyboard() {
        editText.setVisibility(View.VISIBLE);
        speakButton.setVisibility(View.GONE);
        keyboardButton.setVisibility(View.GONE);
        voiceButton.setVisibility(View.VISIBLE);
        boolean hasText = editText.length() > 0;
        sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        moreButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }

    /** Shows the hold-to-talk button in place of the text field. */
    public void setModeVoice() {
        editText.setVisibility(View.GONE);
        speakButton.setVisibility(View.VISIBLE);
        voiceButton.setVisibility(View.GONE);
        keyboardButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
    }
}
