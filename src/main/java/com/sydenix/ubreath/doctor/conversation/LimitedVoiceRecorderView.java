/*
 * Voice recorder view that caps one recording at MAX_RECORD_TIME seconds and shows a countdown for
 * the last ten. Pressing the talk button starts recording and a one-second Timer. Each tick is
 * passed to mHandler, which decrements mCount and, at zero, stops and sends the clip itself.
 * mVoiceSent makes sure a clip goes to the callback at most once per press, whether the timer or
 * the finger-up sends it. Every stop or discard path cancels the timer first.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.R;
import com.hyphenate.easeui.model.EaseVoiceRecorder;
import com.hyphenate.easeui.widget.EaseVoiceRecorderView;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVoicePlayClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class LimitedVoiceRecorderView extends EaseVoiceRecorderView {

    private static final int MSG_TYPE_TIME_COUNTER = 1;

    /**
     * Recording limit in seconds, also the length reported when the timer ends a recording.
     */
    private static final int MAX_RECORD_TIME = 60;
    private int mCount;
    private Timer mTimer = null;
    private boolean mVoiceSent = false;

    private EaseVoiceRecorderCallback mRecorderCallback;
    /**
     * The Timer thread posts ticks here, so the counter and views are changed on the thread that
     * created the view. With mCount starting at 60 and one tick a second, the countdown appears
     * after 50 s showing 10 and the recording stops at 60 s.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_TIME_COUNTER:
                    mCount--;
                    // At 0 a recording that worked is sent with the full MAX_RECORD_TIME as its
                    // length. mVoiceSent then makes the finger-up that follows do nothing.
                    if(mCount == 0) {
                        int length = stopRecoding();
                        // The same length checks as the finger-up path: only a positive length
                        // other than 401 is sent.
                        if (length > 0 && length != 401) {
                            handleSuccess(MAX_RECORD_TIME);
                        }
                    } else if(mCount <= 10) {
                        // From 10 down to 1 the number replaces the microphone image.
                        counterTextView.setText(String.valueOf(mCount));
                        counterTextView.setVisibility(View.VISIBLE);
                        micImage.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    private TextView counterTextView;

    public LimitedVoiceRecorderView(Context context) {
        super(context);
    }

    public LimitedVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedVoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        // Replaces the superclass's layout with one that adds the counter text, then fills the
        // same inherited fields (context, micImage, recordingHint, voiceRecorder, micImages,
        // wakeLock) that the superclass's recording code uses.
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.limited_voice_recorder, this);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        counterTextView = (TextView) findViewById(R.id.tv_counter);
        voiceRecorder = new EaseVoiceRecorder(micImageHandler);
        // animation resources, used for recording
        micImages = new Drawable[] {
                getResources().getDrawable(R.drawable.ease_record_animate_01),
                getResources().getDrawable(R.drawable.ease_record_animate_02),
                getResources().getDrawable(R.drawable.ease_record_animate_03),
                getResources().getDrawable(R.drawable.ease_record_animate_04),
                getResources().getDrawable(R.drawable.ease_record_animate_05),
                getResources().getDrawable(R.drawable.ease_record_animate_06),
                getResources().getDrawable(R.drawable.ease_record_animate_07),
                getResources().getDrawable(R.drawable.ease_record_animate_08),
                getResources().getDrawable(R.drawable.ease_record_animate_09),
                getResources().getDrawable(R.drawable.ease_record_animate_10),
                getResources().getDrawable(R.drawable.ease_record_animate_11),
                getResources().getDrawable(R.drawable.ease_record_animate_12),
                getResources().getDrawable(R.drawable.ease_record_animate_13),
                getResources().getDrawable(R.drawable.ease_record_animate_14), };

        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
    }

    @Override
    public void startRecording() {
        // The timer starts before recording so the countdown and the mVoiceSent reset are in place
        // even if starting the recorder throws; the catch then stops the timer through
        // discardRecording.
        startTimer();
        super.startRecording();
    }

    @Override
    public int stopRecoding() {
        // The timer is cancelled before stopping so no tick can arrive after the recording has
        // ended.
        stopTimer();
        return super.stopRecoding();
    }

    @Override
    public void discardRecording() {
        stopTimer();
        super.discardRecording();
    }

    @Override
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback recorderCallback) {
        // Kept on every touch event so the timer path in handleSuccess can reach the callback when
        // no finger-up sends the clip.
        mRecorderCallback = recorderCallback;
        Log.e("LimitedVoiceRecorderV", "onPressToSpeak = " + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    // Voice playback in the chat is stopped before recording begins.
                    if (EaseChatRowVoicePlayClickListener.isPlaying)
                        EaseChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
                    v.setPressed(true);
                    Log.e("LimitedVoiceRecorderV", "on start voice");
                    startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                    v.setPressed(false);
                    discardRecording();
                    Toast.makeText(context, R.string.send_failure_please, Toast.LENGTH_SHORT).show();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // A negative y means the finger has moved above the top edge of the button, which
                // switches the hint to release-to-cancel.
                if (event.getY() < 0) {
                    showReleaseToCancelHint();
                } else {
                    showMoveUpToCancelHint();
                }
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                // Set when the timer already sent the clip at the limit; stopping or sending again
                // here would send a second message.
                if(mVoiceSent) {
                    // no more action, in case of multiple voice sending
                } else if (event.getY() < 0) {
                    // discard the recorded audio.
                    discardRecording();
                } else {
                    // stop recording and send voice file
                    try {
                        int length = stopRecoding();
                        // 401 is handled apart from other lengths and raises the
                        // Recording_without_permission toast; any other length that is not
                        // positive is reported as too short.
                        if (length > 0 && length != 401) {
                            handleSuccess(length);
                        } else if (length == 401) {
                            Toast.makeText(context, R.string.Recording_without_permission, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.The_recording_time_is_too_short, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.send_failure_please, Toast.LENGTH_SHORT).show();
                    }

                }
                return true;
            default:
                // Any other action, such as a cancel, throws the recording away and reports the
                // event as not handled.
                discardRecording();
                return false;
        }
    }

    /**
     * A running timer is left alone, keeping its count; a fresh one always starts at the full
     * limit with the counter hidden.
     */
    private synchronized void startTimer() {
        mVoiceSent = false;
        if(mTimer == null) {
            mTimer = new Timer();
            // max recording time is 60 seconds
            mCount = MAX_RECORD_TIME;
            counterTextView.setVisibility(View.GONE);
            micImage.setVisibility(View.VISIBLE);
            // The first tick comes one second after starting and then every second.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = MSG_TYPE_TIME_COUNTER;
                    mHandler.sendMessage(msg);
                }
            }, 1000, 1000);
        }
    }

    private synchronized void stopTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Sends at most once per recording: the first caller sets mVoiceSent and later calls do
     * nothing until startTimer clears it. Without a stored callback nothing is sent.
     */
    private synchronized void handleSuccess(int length) {
        if(!mVoiceSent && mRecorderCallback != null) {
            mVoiceSent = true;
            mRecorderCallback.onVoiceRecordComplete(getVoiceFilePath(), length);
        }
    }
}
