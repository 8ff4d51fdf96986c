/*
 * Resizes a view between a roughly half-screen tile and a near full-width window, for a tile in
 * one of four corners picked by type 0 to 3: screen grows it and small shrinks it. Each method
 * computes start and end sizes from CommonUtil.getScreenWidth, the caller's margin and
 * frameHeight. It installs fresh RelativeLayout params, then runs width, height and
 * vertical-translation animators together in one AnimatorSet that reports to the caller's
 * listener. The update listeners edit the view's params in place and cast them to
 * RelativeLayout.LayoutParams, which holds because those params are installed before the set
 * starts. A margin of 0 switches both methods to sizes based on frameHeight alone.
 */
package com.galravio.bysk.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AnimatorUtils {

    private static final String TAG = "AnimatorUtils";
    /**
     * Used by every animator and set here; at 0 the animations jump straight to their end values
     * instead of moving visibly.
     */
    private static final int duration = 0;

    /**
     * 将窗口放大到屏幕宽度，type 为窗口所在的位置
     */
    public static void screen(final View view, Activity activity, int margin, int frameHeight, final int type, Animator.AnimatorListener
            listener) {
        // The view's current params are read before being replaced, and their width and height are
        // the start size when margin is non-zero, so the view must already have params.
        Log.d(TAG, "screen: " + margin + "----" + frameHeight);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        Log.d(TAG, "screen: " + layoutParams.width + "-----" + layoutParams.height);
        // With margin 0 the start size comes from the screen and frameHeight. Otherwise it is the
        // view's current size. A 1080 screen gives start width 535 and final width 1075.
        int startWidth = margin == 0 ? CommonUtil.getScreenWidth(activity) / 2 - 5 : layoutParams.width;
        int startHeight = margin == 0 ? frameHeight : layoutParams.height;

        int finalWidth = CommonUtil.getScreenWidth(activity) - 5;
        // With margin 0 the height doubles frameHeight; otherwise it is screen width times
        // 0.6818182, truncated, e.g. 736 on a 1080-wide screen.
        int finalHeight = margin == 0 ? frameHeight * 2 : (int) (CommonUtil.getScreenWidth(activity) * 0.6818182f);

        // These params carry only a width and height, so any margins or layout rules the view had
        // are dropped when they replace its own.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.width = startWidth;
        layoutParams1.height = startHeight;
        int toX = 1;
        int toY = 0;
        int x = 0;
        int y = 0;
        // y is the starting translationY and toY the end. With margin 20, a current height of 300
        // and a 1080 screen (finalHeight 736), toY = (80 + 600 - 736) / 2 = -28, so a top tile
        // moves from 20 to -28 and a bottom tile from 300 + 60 = 360 to -28. With margin 0, top
        // tiles stay at 0 and bottom ones move from startHeight to 0.
        switch (type) {
            case 0://左上角
                y = margin == 0 ? 0 : (margin);
                toY = margin == 0 ? 0 : ((4 * margin + 2 * startHeight - finalHeight) / 2);
                x = 1;
                break;
            case 1://右上角
                y = margin == 0 ? 0 : (margin);
                toY = margin == 0 ? 0 : ((4 * margin + 2 * startHeight - finalHeight) / 2);
                x = startWidth + 5 + 2;
                break;
            case 2://左下角
                y = margin == 0 ? startHeight : startHeight + margin * 3;
                toY = margin == 0 ? 0 : (4 * margin + 2 * startHeight - finalHeight) / 2;
                x = 1;
                break;
            case 3://右下角
                y = margin == 0 ? startHeight : startHeight + margin * 3;
                toY = margin == 0 ? 0 : ((4 * margin + 2 * startHeight - finalHeight) / 2);
                x = startWidth + 5 + 2;
                break;
            // An unknown type zeroes every size, so the view ends 0 by 0.
            default:
                toY = 0;
                finalHeight = 0;
                startHeight = 0;
                startWidth = 0;
                finalWidth = 0;
                y = 0;
                x = 1;
                break;
        }
        view.setLayoutParams(layoutParams1);
        /**
         * 此处为最大宽度,为了根据type移动item时使用
         */
        int maxwidth = CommonUtil.getScreenWidth(activity) - 2;
        // maxwidth is the right edge kept for types 1 and 3: on a 1080 screen it is 1078, and as
        // the width grows from 535 to 1075 leftMargin falls from 543 to 3.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startWidth, finalWidth);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams2.width = animatedValue;

                //根据type移动id,与下面保持一致,使其保持为当前view的左边距离屏幕的边距,同时为了动画消失时不造成闪烁,和当前宽度保持一致
                if (type == 1 || type == 3) {
                    layoutParams2.leftMargin = maxwidth - animatedValue;
                }
                LogUtil.i("width:" + animatedValue);
                // Editing the params fields in place doesn't trigger layout, so each frame asks
                // for a new pass.
                view.requestLayout();
            }
        });
        ValueAnimator valueAnimator2 = ValueAnimator.ofInt(startHeight, finalHeight);
        valueAnimator2.setDuration(duration);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams2.height = animatedValue;
                LogUtil.i("height:" + animatedValue);
                view.requestLayout();
            }
        });

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "TranslationY", y, toY);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(view, "TranslationX", x, toX);

        AnimatorSet animatorSet = new AnimatorSet();
        // The set's duration overrides each child's, and the listener sees the start and end of
        // the whole group.
        animatorSet.play(valueAnimator).with(valueAnimator2).with(objectAnimator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(listener);
        animatorSet.start();
    }


    /**
     * 将窗口从屏幕宽度缩小回原来的大小，type 为窗口所在的位置
     */
    public static void small(final View view, Activity activity, int margin, int frameHeight, final int type, Animator.AnimatorListener
            listener) {
        // Unlike screen, the current params are not read: the view always shrinks from the near
        // full-width target to the milestone size, both derived from the screen width, or from
        // frameHeight down to frameHeight / 2 when margin is 0.
        int milestoneWidth = CommonUtil.getScreenWidth(activity) / 2 - 5;
        // The integer halving runs before the float multiply: 1080 / 2 = 540, times 0.6818182 is
        // 368.18, stored as 368.
        int milestoneHeight = margin == 0 ? frameHeight / 2 : (int) (CommonUtil.getScreenWidth(activity) / 2 * 0.6818182f);


        int targetWidth = CommonUtil.getScreenWidth(activity) - 5;
        // Full-width size that the shrink starts from. A 1080 screen gives 1075 × 736, or frameHeight
        // tall when margin is 0.
        int targetHeight = margin == 0 ? frameHeight : (int) (CommonUtil.getScreenWidth(activity) * 0.6818182f);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.width = milestoneWidth;
        layoutParams1.height = milestoneHeight;
        int translationY = 0;
        int y = 0;


        // y is the start translation and translationY the end. With margin 20 on a 1080 screen
        // (milestone 368, target 736), the start is (80 + 736 - 736) / 2 = 40 for every corner;
        // top tiles end at 20 and bottom tiles at 60 + 368 = 428.
        switch (type) {
            case 0://左上角
                translationY = margin == 0 ? 0 : (margin);
                y = margin == 0 ? 0 : (4 * margin + 2 * milestoneHeight - targetHeight) / 2;
                break;
            case 1://右上角
                translationY = margin == 0 ? 0 : (margin);
                y = margin == 0 ? 0 : (4 * margin + 2 * milestoneHeight - targetHeight) / 2;
                break;
            case 2://左下角
                translationY = margin == 0 ? milestoneHeight : 3 * margin + milestoneHeight;
                y = margin == 0 ? 0 : (4 * margin + 2 * milestoneHeight - targetHeight) / 2;
                break;
            case 3://右下角
                translationY = margin == 0 ? milestoneHeight : 3 * margin + milestoneHeight;
                y = margin == 0 ? 0 : (4 * margin + 2 * milestoneHeight - targetHeight) / 2;
                break;
            default:
                y = 0;
                targetHeight = 0;
                milestoneWidth = 0;
                milestoneHeight = 0;
                targetWidth = 0;
                translationY = 0;
                break;
        }
        view.setLayoutParams(layoutParams1);
        int maxwidth = CommonUtil.getScreenWidth(activity) - 2;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(targetWidth, milestoneWidth);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams2.width = animatedValue;
                //根据type移动id,与下面保持一致,使其保持为当前view的左边距离屏幕的边距,同时为了动画消失时不造成闪烁,和当前宽度保持一致
                if (type == 1 || type == 3) {
                    // On a 1080 screen leftMargin rises from 1078 - 1075 = 3 to 1078 - 535 = 543
                    // as the width shrinks, holding the right edge at 1078.
                    layoutParams2.leftMargin = maxwidth - animatedValue;
                }
                view.requestLayout();
            }
        });
        ValueAnimator valueAnimator2 = ValueAnimator.ofInt(targetHeight, milestoneHeight);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams2.height = animatedValue;
                LogUtil.i("height:" + animatedValue);
                view.requestLayout();
            }
        });

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "TranslationY", y, translationY);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(valueAnimator).with(valueAnimator2).with(objectAnimator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(listener);
        animatorSet.start();
    }
}
