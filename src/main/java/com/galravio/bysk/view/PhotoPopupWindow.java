/*
 * Builds a full-width popup from popup_navigation. Each of its three map rows runs the caller's
 * listener and then dismisses the popup, and the cancel row only dismisses. The window is
 * focusable and touchable outside with a transparent background, so a tap outside or the back key
 * also closes it.
 */
package com.galravio.bysk.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galravio.bysk.R;

/**
 * 导航地图选择弹框：高德、百度、腾讯，选择后执行对应的监听并关闭。
 */
public class PhotoPopupWindow extends PopupWindow {

    private View mView;

    public PhotoPopupWindow(Activity context, View.OnClickListener gaodeListener,
                            View.OnClickListener baiduListener,
                            View.OnClickListener tencentListener) {
        super(context);
        // Inflated with a null parent, so the root's layout params are ignored; the window's width
        // and height are set below instead.
        mView = LayoutInflater.from(context).inflate(R.layout.popup_navigation, null);

        dismissAfter(R.id.tv_gaode, gaodeListener);
        dismissAfter(R.id.tv_baidu, baiduListener);
        dismissAfter(R.id.tv_tencent, tencentListener);
        mView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // 点击弹框外部关闭
        setOutsideTouchable(true);
        // A non-null background drawable is what lets outside touches and the back key dismiss the
        // window on older platform versions.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 点击时执行 listener 后关闭弹框
     */
    private void dismissAfter(int id, final View.OnClickListener listener) {
        mView.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners must be non-null. The listener runs before dismiss, so the popup is
                // still showing when it runs.
                listener.onClick(v);
                dismiss();
            }
        });
    }
}
