package com.galravio.bysk.record;

/**
 * 录音数据回调，在录音线程上调用。
 */
public interface RecordStreamListener {

    /**
     * @param data       一次读到的PCM数据（16位小端）
     * @param sampleRate 采样率
     * @param channels   声道数
     */
    void onRecording(byte[] data, int sampleRate, int channels);
}
