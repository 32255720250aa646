// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.widget.chatrow
// EaseChatRowVoicePlayClickListener: a tap on a voice message plays its file with MediaPlayer; a
// second tap, or a tap on another voice message, stops it. Only one clip plays at a time, so the
// playing listener is kept in the static fields (as in the real kit): a test harness that ends a
// process should call stopPlayVoice on currentPlayListener when isPlaying.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;

public class EaseChatRowVoicePlayClickListener implements View.OnClickListener {
    private static final String TAG = "VoicePlayClickListener";

    public static boolean isPlaying = false;
    public static EaseChatRowVoicePlayClickListener currentPlayListener = null;
    public static String playMsgId;

    private final EMMessage message;
    private final TextView voiceView;
    private final BaseAdapter adapter;
    private final Context context;
    private MediaPlayer mediaPlayer;

    public EaseChatRowVoicePlayClickListener(EMMessage message, TextView voiceView, BaseAdapter adapter, Context context) {
        this.message = message;
        this.voiceView = voiceView;
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying) {
            boolean same = message.getMsgId().equals(playMsgId);
            currentPlayListener.stopPlayVoice();
            if (same) {
                return;
            }
        }
        playVoice(((EMVoiceMessageBody) message.getBody()).getLocalUrl());
    }

    public void playVoice(String filePath) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            isPlaying = true;
            currentPlayListener = this;
            playMsgId = message.getMsgId();
            mediaPlayer.start();
            if (voiceView != null) {
                voiceView.setSelected(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + filePath, e);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void stopPlayVoice() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop failed", e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (voiceView != null) {
            voiceView.setSelected(false);
        }
        if (currentPlayListener == this) {
            isPlaying = false;
            playMsgId = null;
            currentPlayListener = null;
        }
        adapter.notifyDataSetChanged();
    }
}
