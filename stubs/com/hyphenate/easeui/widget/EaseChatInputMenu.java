// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.widget.EaseChatInputMenu: the input area
// of the chat screen, the primary bar (EaseChatPrimaryMenu) over the extend menu
// (EaseChatExtendMenu), which the "+" button shows and hides.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

/**
 * Unlike the kit's input menu, this one has no emoji panel: it holds only the primary bar and the
 * extend menu, so nothing here switches between emojis and the extend menu, and the listener gets
 * no big-expression callback.
 */
public class EaseChatInputMenu extends LinearLayout {
    private EaseChatPrimaryMenu primaryMenu;
    private EaseChatExtendMenu extendMenu;
    private ChatInputMenuListener listener;

    /** What the input area reports to the chat fragment. */
    public interface ChatInputMenuListener {
        /** The send button was tapped with this text. */
        void onSendMessage(String content);

        /** A touch on the hold-to-talk button. */
        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }

    public EaseChatInputMenu(Context context) {
        super(context);
        init(context);
    }

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        primaryMenu = new EaseChatPrimaryMenu(context);
        addView(primaryMenu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        extendMenu = new EaseChatExtendMenu(context);
        extendMenu.setBackgroundColor(Color.WHITE);
        extendMenu.setVisibility(View.GONE);
        addView(extendMenu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        primaryMenu.setListener(new EaseChatPrimaryMenu.Listener() {
            @Override
            public void onSendClicked(String content) {
                if (listener != null) {
                    listener.onSendMessage(content);
                }
            }

            @Override
            public void onMoreClicked() {
                toggleExtendMenu();
            }

            @Override
            public void onVoiceModeSelected() {
                hideExtendMenuContainer();
                hideKeyboard();
            }

            @Override
            public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
                return listener != null && listener.onPressToSpeakBtnTouch(v, event);
            }
        });
        primaryMenu.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideExtendMenuContainer();
                }
            }
        });
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    public EaseChatPrimaryMenu getPrimaryMenu() {
        return primaryMenu;
    }

    public EaseChatExtendMenu getExtendMenu() {
        return extendMenu;
    }

    /** Adds an item to the extend menu. */
    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId,
            EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        extendMenu.registerMenuItem(nameRes, drawableRes, itemId, listener);
    }

    public void toggleExtendMenu() {
        if (extendMenu.getVisibility() == View.VISIBLE) {
            hideExtendMenuContainer();
        } else {
            hideKeyboard();
            primaryMenu.setModeKeyboard();
            extendMenu.setVisibility(View.VISIBLE);
        }
    }

    public void hideExtendMenuContainer() {
        extendMenu.setVisibility(View.GONE);
    }

    /** Hides the extend menu if it shows; true when it did (the back key is then used up). */
    public boolean onBackPressed() {
        if (extendMenu.getVisibility() == View.VISIBLE) {
            hideExtendMenuContainer();
            return true;
        }
        return false;
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(primaryMenu.getEditText().getWindowToken(), 0);
    }
}
