package com.galravio.bysk.bean;

import java.io.Serializable;

/**
 * 录像查询条件，由Gson从web页面的JSON填充。
 */
public class Search implements Serializable {

    /**
     * 日期 "yyyy-MM-dd"
     */
    public String time;
    /**
     * 开始时间 "HH:mm"
     */
    public String startTime;
    /**
     * 结束时间 "HH:mm"
     */
    public String endTime;
    /**
     * 查询的通道
     */
    public int ChannelSelection;

}
