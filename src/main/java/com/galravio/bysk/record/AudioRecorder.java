/*
 * Captures microphone audio as 8000 Hz mono 16-bit PCM and passes each chunk to a
 * RecordStreamListener from a dedicated reader thread. A volatile status drives the life cycle.
 * createDefaultAudio goes from NO_READY to READY only if the AudioRecord initialized, and
 * startRecord goes from READY to START and starts the reader. stopRecord goes through STOP back to
 * NO_READY. The reader loop runs only while the status is START, so stopRecord changes the status
 * before it stops and releases the device.
 */
package com.galravio.bysk.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * 对讲录音：麦克风 8000Hz、单声道、16位PCM，每次读到的数据交给 RecordStreamListener。
 * 流程：createDefaultAudio -> startRecord -> stopRecord，停止后回到 STATUS_NO_READY，可以重新开始。
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    //音频输入-麦克风
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;
    //采样率
    private static final int AUDIO_SAMPLE_RATE = 8000;
    //声道 单声道
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_COUNT = 1;
    //编码
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    public enum Status {
        //未开始
        STATUS_NO_READY,
        //预备
        STATUS_READY,
        //录音
        STATUS_START,
        //停止
        STATUS_STOP
    }

    private final RecordStreamListener listener;
    /**
     * Volatile because the reader thread polls it without taking the lock.
     */
    private volatile Status status = Status.STATUS_NO_READY;
    private AudioRecord audioRecord;
    private int bufferSizeInBytes = 0;
    private String fileName;
    private Thread recordThread;

    public AudioRecorder(RecordStreamListener listener) {
        this.listener = listener;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * 创建录音对象
     *
     * @param fileName 本次录音的名称（用于日志）
     */
    public synchronized void createDefaultAudio(String fileName) {
        // The minimum buffer size is used both for the AudioRecord buffer and for each read, so a
        // single callback carries at most that many bytes.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING);
        audioRecord = new AudioRecord(AUDIO_INPUT, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING, bufferSizeInBytes);
        // 麦克风被占用时初始化失败
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "createDefaultAudio: AudioRecord not initialized");
            // The status is left unchanged, so starting from NO_READY, a later startRecord logs
            // and refuses to run.
            audioRecord.release();
            audioRecord = null;
            return;
        }
        this.fileName = fileName;
        status = Status.STATUS_READY;
    }

    /**
     * 开始录音，录音数据在单独的线程里读取
     */
    public synchronized void startRecord() {
        if (status != Status.STATUS_READY) {
            Log.e(TAG, "startRecord: not ready, status = " + status);
            return;
        }
        Log.d(TAG, "startRecord: " + fileName);
        audioRecord.startRecording();
        status = Status.STATUS_START;
        // Copied to finals so that the reader keeps this exact AudioRecord after stopRecord clears
        // the field.
        final AudioRecord record = audioRecord;
        final int size = bufferSizeInBytes;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readData(record, size);
            }
        }, "AudioRecorder");
        recordThread.start();
    }

    /**
     * 停止录音并释放录音对象，回到 STATUS_NO_READY
     */
    public void stopRecord() {
        AudioRecord record;
        Thread thread;
        synchronized (this) {
            // Nothing was created, or the recorder is already fully stopped, so there is nothing
            // to release.
            if (status == Status.STATUS_NO_READY) {
                return;
            }
            // STOP makes the reader loop exit at its next check. The device is stopped and the
            // thread is joined outside the lock, so other synchronized calls are not blocked for
            // up to a second.
            status = Status.STATUS_STOP;
            record = audioRecord;
            thread = recordThread;
            audioRecord = null;
            recordThread = null;
        }
        record.stop();
        // 等读线程退出后再释放，避免在 read 中释放
        try {
            // Waits at most one second, and release goes ahead even if the reader has not finished
            // by then.
            thread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so code up the
            // stack can still see it.
            Thread.currentThread().interrupt();
        }
        record.release();
        synchronized (this) {
            status = Status.STATUS_NO_READY;
        }
    }

    private void readData(AudioRecord record, int size) {
        byte[] buffer = new byte[size];
        while (status == Status.STATUS_START) {
            int read = record.read(buffer, 0, size);
            // A negative result is an AudioRecord error code; the thread ends even though the
            // status may still be START.
            if (read < 0) {
                Log.e(TAG, "readData: read error " + read);
                break;
            }
            // The status is checked again after the blocking read, so a chunk that finishes after
            // stopRecord began is dropped.
            if (read > 0 && status == Status.STATUS_START) {
                // Only the filled part is copied, and it is a copy because the next read reuses
                // the buffer.
                listener.onRecording(Arrays.copyOf(buffer, read), AUDIO_SAMPLE_RATE, CHANNEL_COUNT);
            }
        }
    }
}
