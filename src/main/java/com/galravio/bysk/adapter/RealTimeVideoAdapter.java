/*
 * Adapts a fixed array of BasePager pages to a ViewPager, where each position is the pager at that
 * index. The page's view is added to the container on instantiate and removed on destroy. That
 * same view is returned as the page key, which is why isViewFromObject compares by identity.
 */
package com.galravio.bysk.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.galravio.bysk.interfas.BasePager;

/**
 * ViewPager的适配器，每页是一个 BasePager 的View。
 */
public class RealTimeVideoAdapter extends PagerAdapter {

    private BasePager[] pagers;

    public RealTimeVideoAdapter(BasePager[] pagers) {
        this.pagers = pagers;
    }

    @Override
    public int getCount() {
        return pagers.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        BasePager pager = pagers[position];
        // 页面被ViewPager销毁后再次加入时 init 重新执行
        pager.init();
        View view = pager.getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
