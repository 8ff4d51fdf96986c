/*
 * Drives a four-pane live video page: the constructor inflates the layout, and init binds four
 * players, texture views, placeholder images, toggles and info labels into arrays indexed by
 * channel 0 to 3. init must run before any other method, because surfaceViews and imageViewBg stay
 * null until its last lines. startRtmpVideo hands a URL to the channel's player and sizes its
 * pane, while the toggles and controlPlay keep the per-channel isPlay and isVoice flags, mute or
 * stop the players and reset the panes. A double tap or a pinch calls screen, which animates one
 * pane to fill the grid by zeroing the other layout weights, restores them on the way back, and
 * reports each change through OnScreenListener. Two handlers use the channel number as message
 * code: one clears info text after 3 s and the other hides control panels after 5 s.
 */
package com.galravio.bysk.view;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageView;

import com.blankj.utilcode.util.ThreadUtils;
import com.galravio.bysk.MainActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.utils.AnimatorUtils;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.MediaCodecUtil;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;

import java.util.Arrays;

/**
 * 实时视频UI
 *
 */
public class RealTimeVideoPager extends BasePager implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener,
        ScaleGestureDetector.OnScaleGestureListener{
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private Activity mActivity;
    private View mView;
    /**
     * Panes in channel order. Each pane's plain tag marks its sizing state: null means reset to
     * the default layout, and false means setWidthHeight has sized it. startRtmpVideo resizes only
     * a pane whose tag is null.
     */
    private TextureView[] surfaceViews;
    private TextureView mSvFirst, mSvSecond, mSvThird, mSvFourth, mSvScreen;
    private AppCompatImageView mImgFirst, mImgSecond, mImgThird, mImgFourth;
    /**
     * The two rows of the grid. Channel i sits in row i / 2, so channels 0 and 1 share row 0 and
     * channels 2 and 3 share row 1.
     */
    private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];
    /**
     * Frame around each pane. screen sets its layout weight to 0 or 1, and its height is used to
     * work out the pane's vertical offset.
     */
    private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];
    private LinearLayout mLlScreen;
    /**
     * Per-channel overlay text written by setInfo and cleared by handler 3 s after the latest
     * write.
     */
    private TextView[] mInfoTv = new TextView[4];
    private ImageView[] mPlayIv = new ImageView[4];

    /**
     * Per-channel control panels. A tap shows them only while the channel plays, and
     * handlerControl hides them 5 s later.
     */
    private LinearLayout[] mLyoutControl = new LinearLayout[4];
    /**
     * onToggleClick keeps at most one of these checked: checking one unchecks and mutes every
     * other channel.
     */
    private ToggleButton[] mToggleVoice = new ToggleButton[4];
    private ToggleButton[] mTogglePlay = new ToggleButton[4];
    private ToggleButton[] mToggleCode = new ToggleButton[4];

    private static final String TAG = "RealTimeVideoPager";
    private static final String MIME_TYPE = "video/avc";
    private volatile MediaCodec mMcScreen;
    private MediaCodec mMcVoice;
    private OnScreenListener onScreenListener;
    /**
     * True while a pane is enlarged. onClick and onScale flip it before calling screen, which
     * flips it back if an animation is still running. startRtmpVideo also reads it to pick size
     * type 20 or 1.
     */
    private volatile boolean isScreen = false;

    /**
     * Channel last passed to screen, or -1 before any. defultBackground uses it to shrink the
     * enlarged pane.
     */
    private int screenChannel = -1;
    private MediaCodecUtil[] mediaCodecUtils;

    /**
     * Per-channel playing flag. It decides whether a tap shows the control panel, whether the play
     * icon comes back after an animation, and which offset the shrink animation starts from.
     */
    private boolean[] isPlay = new boolean[4];


    /**
     * Per-channel sound flag. It starts false, so each onPrepared callback mutes its player until
     * the voice toggle is checked.
     */
    private boolean[] isVoice = new boolean[4];
    private boolean[] isCode = new boolean[4];
    private int frameRate = 15;
    private Dialog progressDialog;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Channel n plays in playerView(n + 1); the switch statements below and the player array in
     * onToggleClick all keep this mapping.
     */
    private MultiSampleVideo playerView1;

    private MultiSampleVideo playerView2;

    private MultiSampleVideo playerView3;

    private MultiSampleVideo playerView4;
    //是否在前台
    public static boolean realTimeIsOnResume;
    /**
     * Only inflates the layout, with no parent, and creates the pinch detector that reports to
     * this pager. No views are bound until init runs.
     */
    public RealTimeVideoPager(Activity mActivity, OnScreenListener onScreenListener) {
        this.mActivity = mActivity;
        this.onScreenListener = onScreenListener;
        mView = View.inflate(mActivity, R.layout.fragment_real_time_viewpager, null);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
    }

    /**
     * 返回控件View
     */
    @Override
    public View getView() {
        return mView;
    }

    /**
     * 初始化控件
     */
    @Override
    public void init() {
        // Binds every view and listener. It has to run before startRtmpVideo, controlPlay, setInfo
        // or screen, which index the arrays filled here.
        mLyoutHorizontal[0] = mView.findViewById(R.id.fragment_real_time_video_ll1);
        mLyoutHorizontal[1] = mView.findViewById(R.id.fragment_real_time_video_ll2);

        mSvFirst = mView.findViewById(R.id.fragment_real_time_video_first_sv);
        mSvSecond = mView.findViewById(R.id.fragment_real_time_video_second_sv);
        mSvThird = mView.findViewById(R.id.fragment_real_time_video_third_sv);
        mSvFourth = mView.findViewById(R.id.fragment_real_time_video_fourth_sv);

        mImgFirst = mView.findViewById(R.id.fragment_real_time_video_first_img);
        mImgSecond = mView.findViewById(R.id.fragment_real_time_video_second_img);
        mImgThird = mView.findViewById(R.id.fragment_real_time_video_third_img);
        mImgFourth = mView.findViewById(R.id.fragment_real_time_video_fourth_img);

        playerView1 = mView.findViewById(R.id.fragment_real_time_video_first_sp);
        playerView2 = mView.findViewById(R.id.fragment_real_time_video_second_sp);
        playerView3 = mView.findViewById(R.id.fragment_real_time_video_third_sp);
        playerView4 = mView.findViewById(R.id.fragment_real_time_video_fourth_sp);

        // Each player gets its own tag and a play position one above its channel index.
        playerView1.setTag("playerView1");
        playerView1.setPlayPosition(1);

        // Only player 1's callback shows the loading dialog when preparing starts, and closes it
        // on prepare or on error. The other three players never touch the dialog.
        playerView1.setVideoAllCallBack(new GSYSampleCallBack(){
            @Override
            public void onStartPrepared(String url, Object... objects) {
                Log.d(TAG, "onStartPrepared: ");
                showProgressDialog(mActivity.getResources().getString(R.string.video_loading));

            }

            @Override
            public void onPrepared(String url, Object... objects) {
                Log.d(TAG, "onPrepared: ");
                // imageViewBg is read when the callback fires. By then init has filled it in its
                // last lines, because playback only starts later through startRtmpVideo.
                imageViewBg[0].setBackground(null);
                cancelProgressDialog();
                // A channel whose voice toggle is off starts muted.
                if(!isVoice[0])
                    playerView1.getGSYVideoManager().getPlayer().setNeedMute(true);
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                cancelProgressDialog();
            }
        });

        playerView2.setTag("playerView2");
        playerView2.setPlayPosition(2);

        playerView2.setVideoAllCallBack(new GSYSampleCallBack(){
            @Override
            public void onStartPrepared(String url, Object... objects) {
                super.onStartPrepared(url, objects);
            }

            @Override
            public void onPrepared(String url, Object... objects) {
                imageViewBg[1].setBackground(null);
                if(!isVoice[1])
                    playerView2.getGSYVideoManager().getPlayer().setNeedMute(true);
            }
        });

        playerView3.setTag("playerView3");
        playerView3.setPlayPosition(3);

        playerView3.setVideoAllCallBack(new GSYSampleCallBack(){
            @Override
            public void onPrepared(String url, Object... objects) {
                imageViewBg[2].setBackground(null);
                if(!isVoice[2])
                    playerView3.getGSYVideoManager().getPlayer().setNeedMute(true);
            }
        });

        playerView4.setTag("playerView4");
        playerView4.setPlayPosition(4);

        playerView4.setVideoAllCallBack(new GSYSampleCallBack(){
            @Override
            public void onPrepared(String url, Object... objects) {
                imageViewBg[3].setBackground(null);
                if(!isVoice[3])
                    playerView4.getGSYVideoManager().getPlayer().setNeedMute(true);
            }
        });

        mLyoutSurfaceFrame[0] = mView.findViewById(R.id.fragment_real_time_video_first_rl);
        mLyoutSurfaceFrame[1] = mView.findViewById(R.id.fragment_real_time_video_second_rl);
        mLyoutSurfaceFrame[2] = mView.findViewById(R.id.fragment_real_time_video_third_rl);
        mLyoutSurfaceFrame[3] = mView.findViewById(R.id.fragment_real_time_video_fourth_rl);

        mLlScreen = mView.findViewById(R.id.fragment_real_time_video_screen_ll);

        mLyoutControl[0] = mView.findViewById(R.id.layout_control1);
        mLyoutControl[1] = mView.findViewById(R.id.layout_control2);
        mLyoutControl[2] = mView.findViewById(R.id.layout_control3);
        mLyoutControl[3] = mView.findViewById(R.id.layout_control4);

        mToggleVoice[0] = mView.findViewById(R.id.toggle_voice1);
        mToggleVoice[1] = mView.findViewById(R.id.toggle_voice2);
        mToggleVoice[2] = mView.findViewById(R.id.toggle_voice3);
        mToggleVoice[3] = mView.findViewById(R.id.toggle_voice4);

        mTogglePlay[0] = mView.findViewById(R.id.toggle_play1);
        mTogglePlay[1] = mView.findViewById(R.id.toggle_play2);
        mTogglePlay[2] = mView.findViewById(R.id.toggle_play3);
        mTogglePlay[3] = mView.findViewById(R.id.toggle_play4);

        mToggleCode[0] = mView.findViewById(R.id.toggle_code);
        mToggleCode[1] = mView.findViewById(R.id.toggle_code);
        mToggleCode[2] = mView.findViewById(R.id.toggle_code);
        mToggleCode[3] = mView.findViewById(R.id.toggle_code);

        mInfoTv[0] = mView.findViewById(R.id.real_time_info1);
        mInfoTv[1] = mView.findViewById(R.id.real_time_info2);
        mInfoTv[2] = mView.findViewById(R.id.real_time_info3);
        mInfoTv[3] = mView.findViewById(R.id.real_time_info4);

        mPlayIv[0] = mView.findViewById(R.id.realtime_play1);
        mPlayIv[1] = mView.findViewById(R.id.realtime_play2);
        mPlayIv[2] = mView.findViewById(R.id.realtime_play3);
        mPlayIv[3] = mView.findViewById(R.id.realtime_play4);

        // Taps on the panes go to this pager's onClick, which handles the control panel and the
        // double tap.
        mSvFirst.setOnClickListener(this);
        mSvSecond.setOnClickListener(this);
        mSvThird.setOnClickListener(this);
        mSvFourth.setOnClickListener(this);

        mPlayIv[0].setOnClickListener(onPlayClick);
        mPlayIv[1].setOnClickListener(onPlayClick);
        mPlayIv[2].setOnClickListener(onPlayClick);
        mPlayIv[3].setOnClickListener(onPlayClick);

        // These two arrays line up by channel with mPlayIv, mLyoutSurfaceFrame and the toggle
        // arrays, so one index addresses every view of a channel.
        surfaceViews = new TextureView[]{mSvFirst, mSvSecond, mSvThird, mSvFourth};
        imageViewBg = new AppCompatImageView[]{mImgFirst, mImgSecond, mImgThird, mImgFourth};

        // Every channel gets the same listeners and starts with the placeholder image until its
        // stream is prepared.
        for (int i = 0; i < 4; i++) {
            mTogglePlay[i].setOnClickListener(onPlayToggleClick);
            mToggleVoice[i].setOnClickListener(onToggleClick);
            mToggleCode[i].setOnClickListener(onToggleClick);
            imageViewBg[i].setBackgroundResource(R.mipmap.def_video_400);
        }
    }


    /**
     * channel must be 0 to 3. The switch ignores other values, but surfaceViews[channel] below is
     * indexed directly.
     */
    public void startRtmpVideo(String videoUrl, int channel) {

        // runOnUiThread runs the block at once when already on the main thread, otherwise it posts
        // it, so the player calls always happen on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (channel) {
                    case 0:
                        playerView1.setUp(videoUrl, false, "");
                        playerView1.startPlayLogic();
                        break;
                    case 1:
                        playerView2.setUp(videoUrl, false, "");
                        playerView2.startPlayLogic();
                        break;
                    case 2:
                        playerView3.setUp(videoUrl, false, "");
                        playerView3.startPlayLogic();
                        break;
                    case 3:
                        playerView4.setUp(videoUrl, false, "");
                        playerView4.startPlayLogic();
                        break;
                }
            }
        });

        // Only a pane reset to a null tag is resized, so repeated starts on a sized pane keep its
        // layout. It gets full width (type 20) while enlarged and half width (type 1) otherwise.
        if (surfaceViews[channel].getTag() == null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The play toggle is checked to show that the channel is running.
                    mTogglePlay[channel].setChecked(true);
                }
            });

            setWidthHeight(surfaceViews[channel], imageViewBg[channel], isScreen ? 20 : 1);
        }
    }


    /**
     * Puts a pane back to its default state: no animation offset, full frame width, wrap height
     * and centred, with the placeholder and play icon back. The null tag lets the next
     * startRtmpVideo size it again.
     */
    private void defWidthHeight(int index) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against calls made before init has built the array.
                if (surfaceViews != null) {
                    surfaceViews[index].setTranslationY(0);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    surfaceViews[index].setLayoutParams(layoutParams);
                    imageViewBg[index].setBackgroundResource(R.mipmap.def_video_400);
                    mPlayIv[index].setVisibility(View.VISIBLE);
                    surfaceViews[index].setTag(null);
                }
            }
        });
    }

    /**
     * Only the ratio of the chosen width and height is used, not their absolute values. For
     * example, type 6 gives 108 / 192 = 0.5625, so on a 1080 px screen the pane becomes 535 x 303.
     * A type not listed keeps 1 x 1, a ratio of 1, so the pane comes out square.
     */
    private void setWidthHeight(final TextureView surfaceView, AppCompatImageView imageView, final int type) {
        LogUtil.i("setWidthHeight:" + type);
        //计算视频高宽
        double videoHeight = 1;
        double videoWidth = 1;
        switch (type) {
            case 0:
            case 1:
                videoWidth = 176;
                videoHeight = 120;
                break;
            case 2:
                videoWidth = 352;
                videoHeight = 120;
                break;
            case 3:
                videoWidth = 352;
                videoHeight = 240;
                break;
            case 4:
            case 5:
                videoWidth = 213.3;
                videoHeight = 120;
                break;
            case 6:
                videoWidth = 192;
                videoHeight = 108;
                break;
            case 18:
                videoWidth = 320;
                videoHeight = 240;
                break;
            case 19:
                videoWidth = 240;
                videoHeight = 160;
                break;
            case 20:
                videoWidth = 352;
                videoHeight = 240;
                break;
        }
        // Final copies are needed so the anonymous Runnable can capture the computed sizes.
        final double finalVideoHeight = videoHeight, finalVideoWidth = videoWidth;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                // Type 20 fills the screen width, so on 1080 px it gives a width of 1075 and a
                // height of 1080 * 240 / 352 = 736. Type 21 shrinks the view to 1 x 1. Any other type
                // takes half the width; type 1 gives 535 x 540 * 120 / 176 = 368.
                if (type == 20) {
                    layoutParams.width = CommonUtil.getScreenWidth(mActivity) - 5;
                    layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) * (finalVideoHeight / finalVideoWidth));
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
                } else if (type == 21) {
                    //隐藏视图
                    layoutParams.width = 1;
                    layoutParams.height = 1;
                } else {
                    layoutParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                    layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * (finalVideoHeight / finalVideoWidth));
                }
                surfaceView.setLayoutParams(layoutParams);
                surfaceView.setVisibility(View.VISIBLE);
                // Finds the channel of this pane, hides its play icon, and records how far the
                // pane sits below its frame's top when centred. For example, a 400 px frame and a
                // 368 px pane give (400 - 368) / 2 = 16.
                for (int i = 0; i < surfaceViews.length; i++) {
                    if (surfaceView.equals(surfaceViews[i])) {
                        mPlayIv[i].setVisibility(View.GONE);
                        top[i] = (mLyoutSurfaceFrame[i].getHeight() - layoutParams.height) / 2;
                    }
                }
                surfaceView.setBackground(null);
                // A false tag marks the pane as sized, so startRtmpVideo skips it until a reset
                // clears the tag again.
                surfaceView.setTag(false);
            }
        });
    }


    @Override
    public void initData() {

    }

    @Override
    public void onDestroy() {
        // The loading dialog is closed, all four players are released, and the pager is marked as
        // no longer in the foreground.
        realTimeIsOnResume = false;
        LogUtil.e("onDestroy");
        cancelProgressDialog();
        playerView1.release();
        playerView2.release();
        playerView3.release();
        playerView4.release();
    }

    @Override
    public synchronized void onClick(View v) {

        Long lastClick = (Long) v.getTag(v.getId());
        long nowTime = System.currentTimeMillis();
        v.setTag(v.getId(), nowTime);
        int channel = -1;
        switch (v.getId()) {
            case R.id.fragment_real_time_video_first_sv:
                channel = 0;
                break;
            case R.id.fragment_real_time_video_second_sv:
                channel = 1;
                break;
            case R.id.fragment_real_time_video_third_sv:
                channel = 2;
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                channel = 3;
                break;
        }
        //开启控制面板隐藏定时

        if (channel != -1 && isPlay[channel]) {
            mLyoutControl[channel].setVisibility(mLyoutControl[channel].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

            handlerControl.removeMessages(channel);
            handlerControl.sendEmptyMessageDelayed(channel, 5000);
        }

        // A first tap only records its time.
        if (lastClick == null) {
            return;
        }

        if (nowTime - lastClick > 500) {
            return;
        }
        v.setTag(v.getId(), null);

        // The flip happens before screen, which reverts it when an animation is already running.
        isScreen = !isScreen;
        screen(channel);
    }

    /**
     * Vertical offset of each pane inside its frame. setWidthHeight and screen record it, and the
     * enlarge and shrink animations start from it.
     */
    private int top[] = new int[]{0, 0, 0, 0};
    /**
     * Pane last touched, used by onScale. It stays -1 until onTouch sees a pane.
     */
    private int touchIndex = -1;
    private boolean isAnimation = false;

    private void screen(final int index) {
        // Only one enter or leave animation runs at a time. The flag is cleared only in
        // onAnimationEnd, so taps and pinches made meanwhile are dropped, and the caller's flip of
        // isScreen is undone.
        if (isAnimation) {
            isScreen = !isScreen;
            return;
        }
        isAnimation = true;
        // The listener learns the new state and channel before the animation starts.
        screenChannel = index;
        onScreenListener.onScreen(isScreen, screenChannel);

        mPlayIv[index].setVisibility(View.GONE);
        // The frame height is read before the weights change below, so the animation gets the
        // grid-sized frame.
        final int frameHeight = mLyoutSurfaceFrame[index].getHeight();
        if (isScreen) {
            // Captures where the pane sits now, so the enlarge animation starts from its current
            // position.
            top[index] = surfaceViews[index].getTop();
            AnimatorUtils.screen(surfaceViews[index], mActivity, top[index], frameHeight, index, new Animator.AnimatorListener() {

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After enlarging, the pane is centred horizontally with no left margin.
                    RelativeLayout.LayoutParams frameLp = (RelativeLayout.LayoutParams) surfaceViews[index].getLayoutParams();
                    frameLp.leftMargin = 0;
                    frameLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    surfaceViews[index].requestLayout();
                    if(!isPlay[index])
                        mPlayIv[index].setVisibility(View.VISIBLE);
                    isAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {

                }
            });

            // Collapses everything but the chosen pane: the other three frames, and the row that
            // does not hold the chosen channel, get weight 0. For index 2, frames 0, 1 and 3 and
            // row 0 go to 0, while row 1 keeps its weight.
            for (int i = 0; i < 4; i++) {
                if (i != index) {
                    LinearLayout.LayoutParams frameLl = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                    frameLl.weight = 0;
                    mLyoutSurfaceFrame[i].setLayoutParams(frameLl);
                }

                if (i / 2 != index / 2) {
                    LinearLayout.LayoutParams layoutLl = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2].getLayoutParams();
                    layoutLl.weight = 0;
                    mLyoutHorizontal[i / 2].setLayoutParams(layoutLl);
                }

            }
        } else {
            // A channel that is not playing re-reads its top. The animation still starts from 0 in
            // that case, but the stored value decides, at the end, whether the pane gets an
            // explicit size.
            if (!isPlay[index]) {
                top[index] = surfaceViews[index].getTop();
            }

            AnimatorUtils.small(surfaceViews[index], mActivity, isPlay[index] ? top[index] : 0, frameHeight, index, new Animator.AnimatorListener() {

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears the offset the animation left and rebuilds the pane's layout params
                    // from scratch.
                    surfaceViews[index].setTranslationY(0);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    if (top[index] != 0) {
                        layoutParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                        // 0.6818182 matches 240 / 352 and 120 / 176, the same ratio as size types
                        // 1, 3 and 20. On a 1080 px screen the pane becomes 535 x 368.
                        layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * 0.6818182F);
                    }

                    surfaceViews[index].setLayoutParams(layoutParams);
                    // Sets weight 1 on both rows and all four frames again, undoing the zeroing
                    // done on enlarge.
                    for (int i = 0; i < 4; i++) {
                        LinearLayout.LayoutParams layoutLl = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2].getLayoutParams();
                        layoutLl.weight = 1;
                        mLyoutHorizontal[i / 2].setLayoutParams(layoutLl);

                        LinearLayout.LayoutParams frameLl = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                        frameLl.weight = 1;
                        mLyoutSurfaceFrame[i].setLayoutParams(frameLl);
                    }

                    if(!isPlay[index])
                        mPlayIv[index].setVisibility(View.VISIBLE);
                    isAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {

                }
            });

        }
    }

    /**
     * Runs on the main looper. The message code is the channel, and the modulo keeps any code
     * inside the four labels.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mInfoTv[msg.what % 4].setText("");
        }
    };

    /**
     * Hides the control panel whose channel matches the message code. This Handler binds to the
     * looper of the thread that builds the pager.
     */
    public Handler handlerControl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLyoutControl[msg.what % 4].setVisibility(View.GONE);
        }
    };

    /**
     * i must be 0 to 3. Removing pending messages first makes the text stay for 3 s after the
     * latest call, not the first one.
     */
    public void setInfo(int i, String info) {
        mInfoTv[i].setText(info);
        handler.removeMessages(i);
        handler.sendEmptyMessageDelayed(i, 3000);
    }

    /**
     * Resets all four panes and stops all four players. If a pane is enlarged, two back-to-back
     * onClick calls on it count as a double tap and shrink it. Because controlPlay has already
     * cleared isPlay, these calls leave the control panels alone.
     */
    public void defultBackground() {
        Log.d(TAG, "defultBackground: ");
        for (int i = 0; i < 4; i++) {
            defWidthHeight(i);
            controlPlay(i, false);
        }

        if(isScreen) {
            onClick(surfaceViews[screenChannel]);
            onClick(surfaceViews[screenChannel]);
        }
    }

    /**
     * Placeholder image per channel: onPrepared clears its background and defWidthHeight puts the
     * placeholder back.
     */
    private AppCompatImageView[] imageViewBg;

    /**
     * Handles the voice and code toggles. cNum ends as the channel of the toggled button, or 0
     * when nothing sets it.
     */
    private View.OnClickListener onToggleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A ToggleButton has already flipped its checked state by the time its click listener
            // runs, so this is the new state.
            boolean isCheck = ((ToggleButton) v).isChecked();
            int cNum = 0;
            for (int i = 0; i < 4; i++) {
                // Unchecking a voice toggle clears only that channel's flag.
                if (!isCheck) {
                    if (v.getId() == mToggleVoice[i].getId()) {
                        isVoice[i] = isCheck;
                        cNum = i;
                    }
                } else if (Arrays.asList(mToggleVoice).contains(v)) {
                    if (v.getId() != mToggleVoice[i].getId()) {
                        isVoice[i] = false;
                        mToggleVoice[i].setChecked(false);
                        // 其余通道静音
                        MultiSampleVideo other = new MultiSampleVideo[]{playerView1, playerView2, playerView3, playerView4}[i];
                        // A player that has not started yet has no underlying player, so it is
                        // skipped.
                        if (other.getGSYVideoManager().getPlayer() != null)
                            other.getGSYVideoManager().getPlayer().setNeedMute(true);
                    } else {
                        isVoice[i] = isCheck;
                        cNum = i;
                    }
                }

                if (v.getId() == mTogglePlay[i].getId()) {
                    isPlay[i] = isCheck;
                    if (isPlay[i]) {
                        surfaceViews[i].setTag(null);
                    }
                    cNum = i;

                }

                if (v.getId() == mToggleCode[i].getId()) {
                    // The code flag is stored but does not change cNum, so a code toggle leaves
                    // cNum at 0.
                    isCode[i] = isCheck;
                }
            }

            //延迟隐藏控制面板
            if(isPlay[cNum]) {
                handlerControl.removeMessages(cNum);
                handlerControl.sendEmptyMessageDelayed(cNum, 5000);
            }

            // Applies the flag of channel cNum to its player's mute state, if that player exists.
            // For a code toggle, this re-applies channel 0's state.
            switch (cNum){
                case 0:
                    if(playerView1.getGSYVideoManager().getPlayer() != null) {
                        if(isVoice[0]) {
                            Log.d(TAG, "onClick: " + cNum + "----" + isVoice[0]);
                            playerView1.getGSYVideoManager().getPlayer().setNeedMute(false);
                        }else {
                            playerView1.getGSYVideoManager().getPlayer().setNeedMute(true);
                        }
                    }
                    break;
                case 1:
                    if(playerView2.getGSYVideoManager().getPlayer() != null) {
                        if(isVoice[1]) {
                            playerView2.getGSYVideoManager().getPlayer().setNeedMute(false);
                        }else {
                            playerView2.getGSYVideoManager().getPlayer().setNeedMute(true);
                        }
                    }
                    break;
                case 2:
                    if(playerView3.getGSYVideoManager().getPlayer() != null) {
                        if(isVoice[2]) {
                            playerView3.getGSYVideoManager().getPlayer().setNeedMute(false);
                        }else {
                            playerView3.getGSYVideoManager().getPlayer().setNeedMute(true);
                        }
                    }
                    break;
                case 3:
                    if(playerView4.getGSYVideoManager().getPlayer() != null) {
                        if(isVoice[3]) {
                            playerView4.getGSYVideoManager().getPlayer().setNeedMute(false);
                        }else {
                            playerView4.getGSYVideoManager().getPlayer().setNeedMute(true);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A play toggle click always stops its channel, whatever the toggle shows. controlPlay(i,
     * false) unchecks it, resets the pane and stops the player.
     */
    private View.OnClickListener onPlayToggleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.toggle_play1:
                    controlPlay(0, false);
                    break;
                case R.id.toggle_play2:
                    controlPlay(1, false);
                    break;
                case R.id.toggle_play3:
                    controlPlay(2, false);
                    break;
                case R.id.toggle_play4:
                    controlPlay(3, false);
                    break;
            }
        }
    };

    /**
     * Sets the flag and the toggle to isChecked. The pane reset and the player stop run whether
     * isChecked is true or false.
     */
    public void controlPlay(int i, boolean isChecked) {
        Log.d(TAG, "controlPlay: " + i + "-----" + isChecked);
        isPlay[i] = isChecked;

        // The null check allows calls before init has bound the toggles.
        if (mTogglePlay[i] != null)
            mTogglePlay[i].setChecked(isChecked);
        defWidthHeight(i);

        // A null player means init has not run, so there is nothing to stop.
        if (playerView1 == null) {
            return;
        }

        switch (i){
            case 0:
                if(playerView1.getGSYVideoManager().getPlayer() != null)
                    playerView1.getGSYVideoManager().getPlayer().stop();
                break;
            case 1:
                if(playerView2.getGSYVideoManager().getPlayer() != null)
                    playerView2.getGSYVideoManager().getPlayer().stop();
                break;
            case 2:
                if(playerView3.getGSYVideoManager().getPlayer() != null)
                    playerView3.getGSYVideoManager().getPlayer().stop();
                break;
            case 3:
                if(playerView4.getGSYVideoManager().getPlayer() != null)
                    playerView4.getGSYVideoManager().getPlayer().stop();
                break;
        }
    }

    /**
     * The play icon asks the hosting activity, which must be a MainActivity, to open that channel.
     * Clearing the tag first lets the following startRtmpVideo size the pane.
     */
    private View.OnClickListener onPlayClick = new View.OnClickListener() {
        int i = -1;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.realtime_play1:
                    i = 0;
                    break;
                case R.id.realtime_play2:
                    i = 1;
                    break;
                case R.id.realtime_play3:
                    i = 2;
                    break;
                case R.id.realtime_play4:
                    i = 3;
                    break;
            }

            // Guards against a view that matches none of the four icons while i is still at its
            // initial -1.
            if (i == -1)
                return;

            surfaceViews[i].setTag(null);
            ((MainActivity) mActivity).openVideo(i);
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int cNum = 0;
        for (int i = 0; i < 4; i++) {
            if (!isChecked) {
                if (buttonView.getId() == mToggleVoice[i].getId()) {
                    isVoice[i] = isChecked;
                    cNum = i;
                }
            } else {
                if (buttonView.getId() != mToggleVoice[i].getId()) {
                    isVoice[i] = false;
                    mToggleVoice[i].setChecked(false);
                } else {
                    isVoice[i] = isChecked;
                    cNum = i;
                }
            }

            if (buttonView.getId() == mTogglePlay[i].getId()) {
                isPlay[i] = isChecked;
                cNum = i;
            }
        }

        // For a playing channel, clears the pane tag so the next start resizes it, and restarts
        // the 5 s panel timer.
        if(isPlay[cNum]) {
            surfaceViews[cNum].setTag(null);
            handlerControl.removeMessages(cNum);
            handlerControl.sendEmptyMessageDelayed(cNum, 5000);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {
            case R.id.fragment_real_time_video_first_sv:
                touchIndex = 0;
                break;
            case R.id.fragment_real_time_video_second_sv:
                touchIndex = 1;
                break;
            case R.id.fragment_real_time_video_third_sv:
                touchIndex = 2;
                break;

            case R.id.fragment_real_time_video_fourth_sv:
                touchIndex = 3;
                break;
        }

        mScaleGestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    //缩放手势检测
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();   //获取当前的缩放因子
        LogUtil.e("scaleFactor:" + scaleFactor);
        if(touchIndex == -1)
            isScreen = false;

        if (scaleFactor > 1.02 && !isScreen) {
            isScreen = true;
            screen(touchIndex);
            return true;
        } else {
            if (scaleFactor < 0.98 && isScreen) {
                isScreen = false;
                screen(touchIndex);
            }
        }
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LogUtil.i("aaaa:" + detector.getCurrentSpan());
        return true;
    }


    /**
     * 打开对话框
     */
    public void showProgressDialog(String msg) {
        // One dialog is created the first time and reused after that.
        if (progressDialog == null) {
            progressDialog = new Dialog(mActivity, R.style.progress_dialog);
        }
        // The content, animation and message are set only when the dialog is not already showing,
        // so a second call while it is visible keeps the first message.
        if (!progressDialog.isShowing()) {//同时只能显示一个

            progressDialog.setContentView(R.layout.dialog_loading);
            // The back key can close the dialog, but a touch outside it cannot.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            ImageView loadingView = progressDialog.findViewById(R.id.id_iv_loading);
            Animation loadingAnimation = AnimationUtils.loadAnimation(mActivity, R
                    .anim.sw_rotate);
            loadingAnimation.setInterpolator(new LinearInterpolator());
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setAnimation(loadingAnimation);
            loadingView.animate();
            TextView loadingMsg = progressDialog.findViewById(R.id.id_tv_loadingmsg);
            loadingMsg.setText(msg);
            progressDialog.show();
        }

    }

    /**
     * 关闭对话框
     */
    public void cancelProgressDialog() {
        // Does nothing when there is no dialog or it is hidden. Any exception from dismiss is
        // printed, not thrown.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
