/*
 * Adds a switch that turns off swipe paging. While it is off, touches are neither intercepted nor
 * handled, and pages still change through setCurrentItem.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可以关闭手势滑动的ViewPager，setCurrentItem 不受影响。
 */
public class CustomViewPager extends ViewPager {

    /**
     * 是否允许手势左右滑动
     */
    private boolean isCanScroll = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置是否可以手势滑动切换页面
     */
    public void setScanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When scrolling is off, super is never called, so no drag starts and the event is
        // reported as unhandled.
        return isCanScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 不拦截时触摸事件交给子View处理
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }
}
