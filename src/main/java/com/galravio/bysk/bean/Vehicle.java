package com.galravio.bysk.bean;

import java.io.Serializable;

/**
 * 车辆信息，由Gson从web页面的JSON填充；字段名即JSON键名。
 */
public class Vehicle implements Serializable {

    /**
     * 设备类型，如 "GA系列"、"GF-1078"、"GPRS-部标"
     */
    public String type;
    /**
     * 终端号，最多12位数字（BCD 6字节）
     */
    public String terminalNo;
    /**
     * 视频通道列表文本，如 "[1,2,3,4]"
     */
    public String cameraLine;
    /**
     * 在线状态：1、2、5 为在线
     */
    public int state;
    /**
     * ACC状态：0 为开
     */
    public int ACC;
    /**
     * 视频限时播放时长（分钟），0 为不限
     */
    public int videoPlayTime;
    /**
     * 车辆id
     */
    public int vid;
    public String SpecialSign;

}
