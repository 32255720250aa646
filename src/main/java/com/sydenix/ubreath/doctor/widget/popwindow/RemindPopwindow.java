/*
 * Shows a full-screen, focusable popup with a title at the bottom of a parent view, and it closes
 * itself 1.5 seconds after the most recent update. Each update cancels any pending dismiss message
 * and posts a new one. Repeated calls therefore keep the popup open, and only one dismiss is ever
 * pending.
 */
package com.sydenix.ubreath.doctor.widget.popwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.R;

/**
 * 提示进行操作的弹窗
 */

public class RemindPopwindow {
    /**
     * TAG is attached as the message object, so removeMessages only matches dismiss messages that
     * carry this tag.
     */
    private static final String TAG = "RemindPop";
    private static final int MSG_TYPE_DISMISS = 1;
    private PopupWindow pop;
    private TextView titleTextView;
    private Animation mPopAnim;
    private Handler mHandler;

    public RemindPopwindow(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_remind, null);
        titleTextView = (TextView) contentView.findViewById(R.id.tv_title);
        pop = new PopupWindow(contentView);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setFocusable(true);

        mPopAnim = AnimationUtils.loadAnimation(context, R.anim.popup);
        // The no-argument Handler binds to the Looper of the constructing thread. That thread must
        // have a Looper, and pop.dismiss runs on it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TYPE_DISMISS:
                        pop.dismiss();
                        break;
                    default:
                        break;
                }

            }
        };

    }

    /**
     * Sets the title, replays the animation, shows the popup at the bottom of parentView, then
     * restarts the dismiss timer.
     */
    public void update(String title, View parentView) {
        titleTextView.setText(title);
        titleTextView.startAnimation(mPopAnim);
        pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        // Cancelling before posting keeps a single pending dismiss. For example, calls at 0 s and
        // 1 s give one dismiss at 2.5 s rather than one at 1.5 s.
        finishTimer();
        startTimer();
    }

    private synchronized void finishTimer() {
        mHandler.removeMessages(MSG_TYPE_DISMISS, TAG);
    }

    private synchronized void startTimer() {
        Message msg = new Message();
        msg.what = MSG_TYPE_DISMISS;
        msg.obj = TAG;
        // Delay in milliseconds before the popup closes itself.
        mHandler.sendMessageDelayed(msg, 1500);
    }

}
