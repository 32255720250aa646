// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.widget.EaseVoiceRecorderView: the panel
// shown while the hold-to-talk button is held. It records through EaseVoiceRecorder, shows the
// loudness with micImages and a hint, and hands a finished clip to the callback. init(Context) is
// called from every constructor and may be replaced by a subclass (which then builds its views).
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.model.EaseVoiceRecorder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVoicePlayClickListener;
import com.sydenix.ubreath.doctor.R;

/**
 * init, which each constructor calls, builds the mic image and hint views in code and passes
 * micImageHandler to EaseVoiceRecorder. The handler is a field initializer, so it already exists
 * at that point; it shows one of 14 frames and ignores any level outside 0-13.
 * onPressToSpeakBtnTouch drives the panel. Down stops a playing clip and starts recording. Move
 * switches the hint on whether the finger is above the button's top (y < 0). Up discards the clip
 * or stops and reports it. The wake lock is taken for 65 s (60000 + 5000 ms) and released on stop,
 * on discard or when a start fails.
 */
public class EaseVoiceRecorderView extends LinearLayout {
    protected Context context;
    protected ImageView micImage;
    protected TextView recordingHint;
    protected EaseVoiceRecorder voiceRecorder;
    protected PowerManager.WakeLock wakeLock;
    protected Drawable[] micImages;

    /** Shows the loudness that the recorder reports (0-13). Set before init runs. */
    protected Handler micImageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (micImage != null && micImages != null && msg.what >= 0 && msg.what < micImages.length) {
                micImage.setImageDrawable(micImages[msg.what]);
            }
        }
    };

    /** Gets the recorded clip. */
    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }

    public EaseVoiceRecorderView(Context context) {
        super(context);
        init(context);
    }

    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EaseVoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        micImage = new ImageView(context);
        micImage.setImageResource(R.drawable.ease_record_animate_01);
        addView(micImage);
        recordingHint = new TextView(context);
        recordingHint.setTextColor(Color.WHITE);
        addView(recordingHint);
        voiceRecorder = new EaseVoiceRecorder(micImageHandler);
        micImages = new Drawable[14];
        int[] ids = {R.drawable.ease_record_animate_01, R.drawable.ease_record_animate_02,
                R.drawable.ease_record_animate_03, R.drawable.ease_record_animate_04,
                R.drawable.ease_record_animate_05, R.drawable.ease_record_animate_06,
                R.drawable.ease_record_animate_07, R.drawable.ease_record_animate_08,
                R.drawable.ease_record_animate_09, R.drawable.ease_record_animate_10,
                R.drawable.ease_record_animate_11, R.drawable.ease_record_animate_12,
                R.drawable.ease_record_animate_13, R.drawable.ease_record_animate_14};
        for (int i = 0; i < ids.length; i++) {
            micImages[i] = getResources().getDrawable(ids[i]);
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ease:voice");
    }

    /**
     * Hold-to-talk: down starts recording, moving above the button offers to cancel, up sends
     * the clip (or discards it when released above the button).
     */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback recorderCallback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    if (EaseChatRowVoicePlayClickListener.isPlaying) {
                        EaseChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
                    }
                    v.setPressed(true);
                    startRecording();
                } catch (Exception e) {
                    v.setPressed(false);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getY() < 0) {
                    showReleaseToCancelHint();
                } else {
                    showMoveUpToCancelHint();
                }
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (event.getY() < 0) {
                    discardRecording();
                } else {
                    int length = stopRecoding();
                    if (length == EaseVoiceRecorder.NO_PERMISSION) {
                        Toast.makeText(context, R.string.Recording_without_permission, Toast.LENGTH_SHORT).show();
                    } else if (length > 0) {
                        if (recorderCallback != null) {
                            recorderCallback.onVoiceRecordComplete(getVoiceFilePath(), length);
                        }
                    } else {
                        Toast.makeText(context, R.string.The_recording_time_is_too_short, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            default:
                discardRecording();
                return false;
        }
    }

    public void startRecording() {
        try {
            wakeLock.acquire(60 * 1000L + 5000L);
            setVisibility(View.VISIBLE);
            showMoveUpToCancelHint();
            voiceRecorder.startRecording(context);
        } catch (Exception e) {
            e.printStackTrace();
            releaseWakeLock();
            voiceRecorder.discardRecording();
            setVisibility(View.INVISIBLE);
            Toast.makeText(context, R.string.Recording_without_permission, Toast.LENGTH_SHORT).show();
        }
    }

    public void showReleaseToCancelHint() {
        recordingHint.setText("松开手指，取消发送");
        recordingHint.setBackgroundColor(Color.parseColor("#FFE0413A"));
    }

    public void showMoveUpToCancelHint() {
        recordingHint.setText("手指上滑，取消发送");
        recordingHint.setBackgroundColor(Color.TRANSPARENT);
    }

    public void discardRecording() {
        releaseWakeLock();
        voiceRecorder.discardRecording();
        setVisibility(View.INVISIBLE);
    }

    /** The length in seconds, or 401 when nothing could be recorded. */
    public int stopRecoding() {
        setVisibility(View.INVISIBLE);
        releaseWakeLock();
        return voiceRecorder.stopRecoding();
    }

    public String getVoiceFilePath() {
        return voiceRecorder.getVoiceFilePath();
    }

    public boolean isRecording() {
        return voiceRecorder.isRecording();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
