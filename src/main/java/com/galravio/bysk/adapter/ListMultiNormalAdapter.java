/*
 * Binds each string in the list to a row inflated from list_video_item_mutli and configures that
 * row's MultiSampleVideo. Each bind sets the play position and turns off automatic rotation,
 * landscape lock, release on audio-focus loss, the full-screen animation, touch gestures and
 * full-screen locking.
 */
package com.galravio.bysk.adapter;

import com.galravio.bysk.R;
import com.galravio.bysk.view.MultiSampleVideo;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 列表下正常播放配置
 */
 public class ListMultiNormalAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public ListMultiNormalAdapter(List<String> list) {
        super(R.layout.list_video_item_mutli, list);
    }

    @Override
    protected void convert(BaseViewHolder holder, String model) {
        // The view is looked up inside the layout passed to the base class in the constructor, so
        // that layout must contain video_item_player.
        MultiSampleVideo videoPlayer = holder.getView(R.id.video_item_player);
        // The play position is the row's index in the data list, so duplicate strings each get
        // their own.
        videoPlayer.setPlayPosition(holder.getLayoutPosition() - getHeaderLayoutCount());
        videoPlayer.getCurrentPlayer().isInPlayingState();

        videoPlayer.setRotateViewAuto(false);

        videoPlayer.setLockLand(false);

        videoPlayer.setReleaseWhenLossAudio(false);

        //关闭全屏动画效果
        videoPlayer.setShowFullAnimation(false);

        //是否可以滑动调整
        videoPlayer.setIsTouchWiget(false);

        videoPlayer.setNeedLockFull(false);
    }
}
