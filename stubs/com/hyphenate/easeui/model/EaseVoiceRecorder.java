// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.model.EaseVoiceRecorder: records the
// microphone with AudioRecord (8 kHz, 16-bit mono) into a WAV file in PathUtil's voice folder and,
// while recording, sends the loudness (0-13) to the handler about ten times a second. The
// recording thread takes no more samples than the elapsed time holds, so a source that answers at
// once (as under Robolectric) still gives a file as long as the recording.
package com.hyphenate.easeui.model;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.hyphenate.chat.EMClient;
import com.hyphenate.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class EaseVoiceRecorder {
    private static final String TAG = "EaseVoiceRecorder";
    /** What stopRecoding returns when nothing was recorded, as when the app may not record. */
    public static final int NO_PERMISSION = 401;
    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final int WAV_HEADER = 44;

    private volatile boolean isRecording;
    private Thread recordThread;
    private long startTime;
    private File file;
    private final Handler handler;

    public EaseVoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /** Starts recording into a new file and returns its path, or null when it could not start. */
    public String startRecording(Context appContext) {
        stop();
        file = null;
        final AudioRecord record;
        final RandomAccessFile out;
        try {
            String user = EMClient.getInstance().getCurrentUser();
            File dir = PathUtil.getInstance().getVoicePath();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            file = new File(dir, (user == null ? "voice" : user) + System.currentTimeMillis() + ".wav");
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, BYTES_PER_SECOND / 5));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new IOException("microphone not available");
            }
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[WAV_HEADER]);
            record.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "cannot record", e);
            isRecording = false;
            return null;
        }
        isRecording = true;
        startTime = System.currentTimeMillis();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(record, out);
            }
        }, "EaseVoiceRecorder");
        recordThread.start();
        return file.getAbsolutePath();
    }

    /** Reads samples into the file until stopped, then writes the WAV header. */
    private void record(AudioRecord record, RandomAccessFile out) {
        byte[] buffer = new byte[BYTES_PER_SECOND / 10];
        long written = 0;
        long began = System.nanoTime();
        try {
            while (isRecording) {
                long due = (System.nanoTime() - began) / 1000000L * BYTES_PER_SECOND / 1000;
                if (written > due) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                int n = record.read(buffer, 0, buffer.length);
                if (n <= 0) {
                    break;
                }
                out.write(buffer, 0, n);
                written += n;
                int peak = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
                }
                handler.sendEmptyMessage(Math.min(13, peak * 14 / 0x8000));
            }
            writeHeader(out, written);
        } catch (IOException e) {
            Log.e(TAG, "recording failed", e);
        } finally {
            try {
                record.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop failed", e);
            }
            record.release();
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private static void writeHeader(RandomAccessFile out, long dataLength) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (dataLength + WAV_HEADER - 8)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1)); // PCM
        out.writeShort(Short.reverseBytes((short) 1)); // mono
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(BYTES_PER_SECOND));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataLength));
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
     * recording could not start (the app may not record, or the microphone is busy).
     */
    public int stopRecoding() {
        boolean wasRecording = isRecording;
        stop();
        if (!wasRecording || file == null || !file.isFile()) {
            return NO_PERMISSION;
        }
        return (int) (System.currentTimeMillis() - startTime) / 1000;
    }

    /** Ends the recording thread and waits until the file is complete. */
    private void stop() {
        isRecording = false;
        Thread thread = recordThread;
        recordThread = null;
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }
}
