package com.galravio.bysk.socket;

/**
 * 解码后的一帧数据：只保存包体
 */
public class BaseMsg {
    /**
     * 包体（不含帧头、长度和帧尾）
     */
    public byte[] bodyData;
}
