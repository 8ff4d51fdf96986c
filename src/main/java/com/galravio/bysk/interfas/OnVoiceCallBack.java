package com.galravio.bysk.interfas;

/**
 * 收到对讲语音数据的回调。
 */
public interface OnVoiceCallBack {

    /**
     * @param bytes      音频数据
     * @param encodeType 编码格式：0 ADPCM，1 G.711A，2 G.726
     */
    void onVoice(byte[] bytes, int encodeType);
}
