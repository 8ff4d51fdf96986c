package com.galravio.bysk.interfas;

import android.view.View;

/**
 * ViewPager中一页的基类，由 RealTimeVideoAdapter 加入ViewPager。
 */
public abstract class BasePager {

    /**
     * 返回页面的View
     */
    public abstract View getView();

    /**
     * 初始化控件，页面加入ViewPager前调用
     */
    public abstract void init();

    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 释放资源
     */
    public abstract void onDestroy();
}
