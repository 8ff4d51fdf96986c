/*
 * Converts dp values to physical pixels using the current display density.
 */
package com.galravio.bysk.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DimensionUtils {

    /**
     * dp 转 px，四舍五入
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // At density 2.75, 10 dp gives 27.5, which rounds to 28 px.
        return Math.round(dpValue * scale);
    }
}
