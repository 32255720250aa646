// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.model.EaseVoiceRecorder: records the
// microphone with MediaRecorder (AMR) into PathUtil's voice folder and, while recording, sends
// the loudness (0-13) to the handler ten times a second.
package com.hyphenate.easeui.model;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.hyphenate.chat.EMClient;
import com.hyphenate.util.PathUtil;

import java.io.File;

public class EaseVoiceRecorder {
    private static final String TAG = "EaseVoiceRecorder";
    /** What stopRecoding returns when nothing was recorded, as when the app may not record. */
    public static final int NO_PERMISSION = 401;

    private MediaRecorder recorder;
    private volatile boolean isRecording;
    private long startTime;
    private File file;
    private final Handler handler;

    public EaseVoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /** Starts recording into a new file and returns its path, or null when it could not start. */
    public String startRecording(Context appContext) {
        file = null;
        try {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            String user = EMClient.getInstance().getCurrentUser();
            File dir = PathUtil.getInstance().getVoicePath();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            file = new File(dir, (user == null ? "voice" : user) + System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(64);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            isRecording = true;
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot record", e);
            isRecording = false;
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            return null;
        }
        final MediaRecorder current = recorder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRecording && current == recorder) {
                    try {
                        int level = current.getMaxAmplitude() * 13 / 0x7FFF;
                        handler.sendEmptyMessage(Math.max(0, Math.min(13, level)));
                        SystemClock.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }, "EaseVoiceRecorder-level").start();
        startTime = System.currentTimeMillis();
        return file.getAbsolutePath();
    }

    /** Stops and deletes the recording. */
    public void discardRecording() {
        stop();
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Stops recording and returns its length in seconds (0 for less than a second), or 401 when
     * no file was written (recording was not allowed or failed).
     */
    public int stopRecoding() {
        stop();
        if (file == null || !file.isFile() || file.length() == 0) {
            if (file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            return NO_PERMISSION;
        }
        return (int) (System.currentTimeMillis() - startTime) / 1000;
    }

    private void stop() {
        isRecording = false;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop failed", e);
            }
            recorder.release();
            recorder = null;
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }
}
