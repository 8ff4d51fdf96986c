/*
 * Implemented by listeners that take decoded command replies, one call per frame.
 */
package com.galravio.bysk.interfas;

/**
 * 指令数据回调，data 为一帧的消息体文本。
 */
public interface OnDataCallBack {

    void onData(String data);
}
