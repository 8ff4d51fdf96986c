package com.galravio.bysk.bean;

import java.io.Serializable;

/**
 * 导航目的地（车辆位置），由Gson从web页面的 coordinate 填充。
 */
public class LocationInfo implements Serializable {

    /**
     * 纬度
     */
    public double lat;
    /**
     * 经度
     */
    public double lon;
    /**
     * 地址描述
     */
    public String address;

}
