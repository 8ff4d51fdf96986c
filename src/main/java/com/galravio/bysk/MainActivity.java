/*
 * Runs a vehicle-monitoring screen that combines a DSBridge web view with native panes for live
 * video, recorded-file playback and two-way talk. Commands go out through a ClientConn that the
 * bound VideoService supplies. JSON replies come back through commandListener, move to the UI
 * thread, and commandData routes them by the request type that CommandUtils stores for each
 * session id. A main-looper handler runs the timed work: heartbeat, request timeout, the playback
 * clock, hiding the controls and closing live video after a set time. Talk audio from VoiceService
 * is decoded into one shared AudioTrack.
 */
package com.galravio.bysk;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.model.LatLng;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.dsbridge.JsApi;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.interfas.OnWebAndNativeListener;
import com.galravio.bysk.net.TrackingRequest;
import com.galravio.bysk.receiver.DownloadReceiver;
import com.galravio.bysk.record.AudioRecorder;
import com.galravio.bysk.record.RecordStreamListener;
import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.service.VoiceService;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.CommandUtils;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DimensionUtils;
import com.galravio.bysk.utils.G711A;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.MapUtil;
import com.galravio.bysk.utils.ToastUtil;
import com.galravio.bysk.utils.WifiSupport;
import com.galravio.bysk.view.BackFilePager;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.MultiSampleVideo;
import com.galravio.bysk.view.PhotoPopupWindow;
import com.galravio.bysk.view.RealTimeVideoPager;
import com.galravio.bysk.view.WebViewPager;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

/**
 * Implements the web-bridge, screen, voice, recorder, page and seek-bar callback interfaces, so
 * the JsApi bridge, the pagers, VoiceService, AudioRecorder and the widgets all call back into
 * this single activity.
 */
public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener, OnScreenListener,
        OnVoiceCallBack, View.OnClickListener, ViewPager.OnPageChangeListener, RecordStreamListener,
        SeekBar.OnSeekBarChangeListener {


    private static final String TAG = "MainActivity";

    /**
     * DSBridge web view that hosts the main UI; mJsApi is registered on it as the JavaScript
     * object, and the activity calls page handlers such as CommandDown and PageGoBack through it.
     */
    private DWebView mDWebView;
    private ImageView mImageWelcome;
    private JsApi mJsApi;

    //实时视频
    private LinearLayout mLayoutRealTime;
    private CustomViewPager mRealtimeViewPager;
    /**
     * Three live-video pages, each holding up to four channel tiles. Page index times four is the
     * offset into totalChannel, so page 1 covers entries 4 to 7.
     */
    private RealTimeVideoPager[] realTimeVideoPagers = new RealTimeVideoPager[3];
    private ToggleButton mToggleRealtimePlay;
    private ImageView mImageViewTalkBack;


    //历史回放界面
    private RelativeLayout mLayoutPlyback;
    private TextureView mPlayBackSv;
    private AppCompatImageView mPlayBackImg;
    private LinearLayout mLayoutControl;
    private ToggleButton mToggleBackVideoPlay;
    private SeekBar mSeekBar;
    private TextView mNowTimeTv, mEndTimeTv;
    private CustomViewPager mPlaybackViewPager;
    /**
     * Volatile because it is written from reply handling and from the playback toggle, and read
     * when switching tabs to decide whether to close video first.
     */
    private volatile boolean isPlay = false;
    private TextView rightTv, leftTv;
    private int prePos = 0;
    private boolean dir = true;

    /**
     * Channel numbers parsed from the vehicle's cameraLine, kept as strings and trimmed at use. It
     * holds the single entry "" when the vehicle has no channels.
     */
    private String[] totalChannel;

    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Tab most recently chosen by the web page, -1 until the first switch. 2 and 4 show the
     * playback pane (2 also shows the file list), and 3 shows the live pane; the heartbeat and
     * error toasts also branch on it.
     */
    private int mFooterSelected = -1;
    public VideoService videoService;

    /**
     * Set when a reply's info equals the open-success literal and cleared by closeVideo; taps on
     * the playback area are ignored while it is false.
     */
    private boolean isOpen = false;
    /**
     * Text of a reply that failed to parse, kept so the next chunk from the connection can be
     * appended to it before parsing again.
     */
    private String errStr = null;

    /**
     * Index of the live page currently shown; it picks which RealTimeVideoPager receives streams
     * and tile updates.
     */
    private int mPagerSelected = 0;

    /**
     * Hardware G.711 A-law decoder used for voice packets whose encodeType is 1; it is created and
     * started in initData and released in onDestroy.
     */
    private MediaCodec mMcVoice;
    /**
     * Becomes true once the user accepts the mobile-data prompt, after which
     * checkVehicleStateAndIsWifi skips the Wi-Fi check for the rest of this activity's life.
     */
    private boolean isWifiPay = false;

    /**
     * G.726 decoder state created once and passed to every encodeType 2 decode, because this ADPCM
     * decoder carries its predictor state from one packet to the next.
     */
    G726_state_s mBitstream_state_s;


    //浮窗
    private AudioRecorder audioRecorder;
    private Dialog mDialogTalkBack;
    private Timer mTalkTimeTimer;
    private TimerTask mTalkTimerTask;
    private TextView mTvCancle, mTvSure, mTvContent, mTvTitle;
    private ImageView ivToFloatView, mGifView;
    private TextView tvShowTalkTime, mTalkTimeStatus;
    private Button btnStopTalk;
    private PopupWindow mPwCommon;
    private View views;

    // 指令连接
    private ClientConn mCommandConn;

    /**
     * One entry per tile in the form terminal_channel_flag, filled when a stream opens and
     * reported in the heartbeat; closeVideo resets all four entries to empty.
     */
    private String[] openedVideo = new String[]{"", "", "", ""};
    private int currentClient = 0;
    private int[] chnnel = new int[4];
    /**
     * Session id per tile index 0 to 3, written when a stream opens and cleared when the live page
     * changes.
     */
    private String[] session = new String[4];
    private int[] openChannel = new int[4];
    /**
     * Raw device channel numbers of every stream opened so far. The close paths send
     * realMediaCtrl(channel, 1) for each entry and then clear the list.
     */
    private LinkedList<Integer> openChannelList = new LinkedList<>();
    private String[] openSession = new String[4];
    private Map<String, String> session2 = new HashMap<>();

    public boolean isReady = false;
    /**
     * Audio address and session id taken from the talk-back reply; a later reply carrying the same
     * session id with status 1 opens the voice socket to this address.
     */
    private String mVoiceAddress;
    private int mChannel = 0;
    private String mTalkSession;
    /**
     * Bound to the main looper, so every message below runs on the UI thread and may touch views
     * directly; the what codes are the constants declared after it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Builds the channel list for the heartbeat. On tab 2 only the last non-empty
                // openedVideo entry is sent; on tab 3 all non-empty entries are joined with a bar.
                case HEARTBEAT:
                    String devChn = "";
                    if (mFooterSelected == 2) {
                        for (int i = 0; i < openedVideo.length; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                devChn = openedVideo[i];
                            }
                        }
                    } else if (mFooterSelected == 3) {
                        for (int i = 0; i < openedVideo.length; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                // Example: openedVideo {"T_1_0", "", "T_3_0", ""} builds
                                // "T_1_0|T_3_0|", and the trailing bar is removed below.
                                devChn += openedVideo[i] + "|";
                            }
                        }
                        if (devChn.length() > 0) {
                            devChn = devChn.substring(0, (devChn.length() - 1));
                        }
                    }
                    // While a talk session is active the heartbeat reports the talk channel
                    // instead of video: 1 for the GA series type, 36 for the GF-1078 type, each
                    // with flag 3. Other types keep the video list.
                    if (isOnChat) {
                        if ("GA系列".equals(mVehicle.type)) {
                            devChn = mVehicle.terminalNo + "_" + 1 + "_" + 3;
                        } else if ("GF-1078".equals(mVehicle.type)) {
                            devChn = mVehicle.terminalNo + "_" + 36 + "_" + 3;
                        }
                    }
                    mCommandConn.sendMsg(CommandUtils.getCommandUtils().cmdReqHeart(devChn));
                    // Removing before re-posting keeps at most one pending heartbeat, so the
                    // 60-second cycle does not multiply when registration also posts one.
                    handler.removeMessages(HEARTBEAT);
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
                    break;
                // Fires 30 seconds after showProgressDialog. It acts only if the loader is still
                // up, which means no reply dismissed it, and then resets the live toggle and
                // reports a timeout.
                case TIMEOUT:
                    if (progressDialog.isShowing()) {
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort(R.string.request_timeout);
                    }
                    break;
                // Advances the playback clock by one second and shows it as mm:ss, so 75 becomes
                // "01:15"; the seek bar moves with it.
                case PLAY_BACK_TIME:
                    playBackTime++;
                    int minute = playBackTime / 60;
                    int second = playBackTime % 60;
                    String time = (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second);
                    mNowTimeTv.setText(time);
                    mSeekBar.setProgress(playBackTime);
                    // Stops at either the last or the second-to-last second of the clip. For a
                    // 120-second file the finish is scheduled when the clock reaches 119 or 120,
                    // and the clock is reset to 0.
                    if ((playBackTime == (mSeekBar.getMax() - 1)) || (playBackTime == mSeekBar.getMax())) {
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                        playBackTime = 0;//播放完毕重置当前播放时间
                    } else {
                        // Otherwise re-arms itself for the next second; removing first keeps a
                        // single ticking chain even if PLAY_BACK_TIME was posted twice.
                        removeMessages(PLAY_BACK_TIME);
                        sendEmptyMessageDelayed(PLAY_BACK_TIME, 1000);
                    }
                    break;
                // End of a clip: closes the streams, clears the surface tag and restores the
                // placeholder image.
                case PLAY_BACK_FINISH:
                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackImg.setBackgroundResource(R.mipmap.def_video_300);
                    ToastUtil.showShort(R.string.end_playing);
                    break;
                // Hides the playback controls; each interaction re-posts this 5 seconds ahead, so
                // the controls disappear 5 seconds after the last touch.
                case CONTROL_HINT:
                    mLayoutControl.setVisibility(View.GONE);
                    break;
                // Posted when a live stream opens and the vehicle has a play-time limit; it
                // unchecks the toggle, closes the streams and resets the current page's tiles.
                case TIMED_OFF: // 按设定时长关闭视频
                    mToggleRealtimePlay.setChecked(false);
                    closeVideo();
                    realTimeVideoPagers[mPagerSelected].defultBackground();
                    break;
                // Replays the connected callback once a user is set, because onConnectStatus skips
                // registration while no user exists; this covers a connection that came up before
                // login.
                case GET_USER_INFO: // 登录后在已有连接上注册
                    if (mCommandConn != null && mCommandConn.getConnectStatus() == ClientConn.Connected) {
                        commandListener.onConnectStatus(mCommandConn, ClientConn.Connected);
                    }
                    break;
                default:
            }
        }
    };
    private MultiSampleVideo multiSampleVideo;
    private BasePager[] mPlayBackPagers;
    private int playBackTime = 0;
    /**
     * Handler message codes; each must stay distinct because removeMessages and the switch above
     * match on the value alone.
     */
    private static final int TIMEOUT = 1001;
    private static final int HEARTBEAT = 1888;
    private static final int PLAY_BACK_TIME = 666;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int CONTROL_HINT = 998;
    private static final int GET_USER_INFO = 22;
    private static final int TIMED_OFF = 21;
    private BackFile.ListFile mListFile;
    /**
     * Static code passed to realTalkBackCtrl when the user hangs up a talk session.
     */
    public static int codeType = 1;
    private AudioTrack audioTrack;
    private Search mSearch;
    private Vehicle mVehicle;
    private LinearLayout mLinearLayout;
    private TextView mTvShowTlakTime;
    /**
     * True from the server's confirmation of the talk session until hang-up; while set, the
     * heartbeat reports the talk channel.
     */
    private boolean isOnChat;

    /**
     * The views must exist before initData and the pagers: initViews creates mJsApi, which the
     * WebViewPagers take, and finds the view pagers that receive adapters here. The services are
     * bound in initData, and the command connection arrives later through videoConnection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initData();
        initFloatView();
        showFloatView();
        realTimeVideoPagers[0] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this, this);
        mRealtimeViewPager.setAdapter(new RealTimeVideoAdapter(realTimeVideoPagers));
        mRealtimeViewPager.addOnPageChangeListener(this);

        new WebViewPager(this, mJsApi);
        BasePager backFilePager = new BackFilePager(this);
        mPlayBackPagers = new BasePager[]{new WebViewPager(this, mJsApi), backFilePager};

        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(mPlayBackPagers));

        mDWebView.loadUrl(IContants.HTML_PATH);
        mImageWelcome.setImageResource(R.mipmap.welcome);
        checkUpdate();
    }

    /**
     * Loading dialog, created the first time showProgressDialog runs; the TIMEOUT handler and
     * cancelProgressDialog both read it.
     */
    private Dialog progressDialog;

    /**
     * If any of storage, coarse location or microphone is missing, all five permissions are
     * requested in one batch. The rationale toast depends on the storage permission alone.
     */
    private void checkFilePermission() {
        //文件读写、定位、录音权限申请
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //申请WRITE_EXTERNAL_STORAGE权限
                Toast.makeText(this, R.string.open_permissions, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.REQUEST_INSTALL_PACKAGES
                    }, REQUEST_PERMISSIONS);
        }
        // Runs whether or not the request above was made or granted, so the location service
        // starts right after login in every case.
        mJsApi.startLocationService();
    }

    /**
     * Both bindings are asynchronous: videoService and voiceService stay null until their
     * onServiceConnected runs. The decoders and the AudioTrack are ready before this method
     * returns.
     */
    private void initData() {
        Intent mIntent = new Intent(this, VideoService.class);
        bindService(mIntent, videoConnection, BIND_AUTO_CREATE);

        Intent voiceIntent = new Intent(this, VoiceService.class);
        bindService(voiceIntent, voiceConnection, BIND_AUTO_CREATE);

        // 8 kHz A-law input with a 102,400-byte (1024 * 100) input buffer limit, so one incoming
        // voice packet fits in a single codec buffer.
        MediaFormat format = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 2);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 100);
        try {
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
        } catch (IOException e) {
            // Turns a missing A-law decoder into an unchecked exception, so the activity fails in
            // onCreate instead of running without voice playback.
            throw new RuntimeException(e);
        }
        mMcVoice.configure(format, null, null, 0);
        mMcVoice.start();

        // Minimum buffer for 8 kHz 16-bit mono output; the track below is given four times this
        // size.
        int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(8000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // One streaming track shared by both voice paths: MediaCodec output from playAudio and the
        // software decoders in onVoice write into it. It starts playing at once and plays whatever
        // PCM arrives.
        audioTrack = new AudioTrack(attributes, audioFormat, minBufferSize * 4, AudioTrack.MODE_STREAM, 1);
        audioTrack.play();

        // Initialised once here; the same state object is reused by every G.726 packet for as long
        // as the activity lives.
        mBitstream_state_s = G726_32k.g726_init();
    }


    /**
     * 指令连接数据接收
     */
    private final ClientConn.Listener commandListener = new ClientConn.Listener() {
        @Override
        public void onConnectStatus(ClientConn conn, int status) {
            LogUtil.i(TAG, "连接状态---" + status);
            // The connection object is first captured here; every later sendMsg in this class goes
            // through this reference.
            mCommandConn = conn;
            // 登录前没有用户，连上后等登录再注册
            if (status == ClientConn.Connected && CommandUtils.getCommandUtils().getUser() != null) {
                mCommandConn.sendMsg(CommandUtils.getCommandUtils().register());
                // The first heartbeat goes out 60 seconds after registration; each heartbeat then
                // schedules the next one.
                handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
            }
        }

        @Override
        public void onData(String s) {

            // Moves parsing onto the UI thread so commandData and the views it updates run on one
            // thread; the runOnUiThread calls inside it then run immediately.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commandData(s);
                }
            });
        }

        @Override
        public void onVideo(byte[] bufArrays, int offset, int size, int session) {

        }

        @Override
        public void onVoice(byte[] buffArrays, int i) {

        }
    };


    /**
     * Parses one JSON reply from the command connection and acts on it by request type.
     * Talk-session confirmations are handled before the switch, and replies with unknown sessions
     * fall through to the default case.
     */
    private void commandData(String buff) {
        LogUtils.d("commandData", buff);
        // 拼接上次未能解析的残余数据
        final String finalData = errStr != null ? errStr + buff : buff;
        Map<String, Object> data = null;
        try {
            // Gson maps JSON numbers to Double and nested objects to LinkedTreeMap, which is why
            // status is compared as Double and media_address is cast to LinkedTreeMap below.
            data = new Gson().fromJson(finalData, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            errStr = finalData;
            e.printStackTrace();
        }
        if (data == null) return;

        // CommandUtils keeps the request type for each session id it issued; an unknown session
        // gives 0, which lands in the default branch.
        Integer requestType = CommandUtils.getCommandUtils().getTypeMap().get(data.get("session"));
        if (requestType == null) {
            requestType = 0;
        }

        //判断是否对讲启动成功
        if (data.get("session").equals(mTalkSession)) {
            if ((Double) data.get("status") == 1 && !"关闭对讲成功".equals(data.get("info"))) { //通知启动对讲Socket连接
                openVoice(mVoiceAddress);
                /*开始对讲计时*/
                mTalkTimeTimer.schedule(mTalkTimerTask, 0, 1000);
                isOnChat = true;
                return;
            }
        }

        switch (requestType) {
            // First reply to a talk request: stores the session and the audio address for the
            // confirmation step above. Channel 1 is used for the GA series type and 36 for every
            // other type.
            case CommandUtils.REQUEST_TYPE_REAL_TIME_TALK_BACK: // 实时对讲
                mTalkSession = (String) data.get("session");
                mVoiceAddress = (String) ((LinkedTreeMap) data.get("media_address")).get("audio_address");
                if ("GA系列".equals(mVehicle.type)) {
                    mChannel = 1;
                } else {
                    mChannel = 36;
                }
                break;
            // Live stream reply. Status 2 means the stream address is ready; status 1 is ignored
            // as an intermediate reply; any other status is a failure whose info text is shown.
            case CommandUtils.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN:// 实时视频
                if ("打开成功".equals(data.get("info"))) {
                    isOpen = true;
                }
                int channel;
                if ((Double) data.get("status") == 2) { // 打开成功 开始接收视频数据
                    String videoAddress = (String) ((LinkedTreeMap) data.get("media_address")).get("video_address");
                    LogUtil.i("接收打开视频数据:" + videoAddress);
                    // The second underscore-separated field of the address is the device channel,
                    // so an address whose fields are terminal, 6, ... gives channel 6.
                    String[] str = videoAddress.split("_");
                    channel = Integer.parseInt(str[1].trim());
                    isPlay = true;
                    openChannelList.add(channel);
                    // Folds device channels onto tile indexes 0 to 3: 9 to 12 subtract 9, 5 to 8
                    // subtract 5, 1 to 4 subtract 1. Example: channel 6 becomes tile 1, and
                    // openChannel[1] is set back to 6.
                    if ((channel > 8)) {
                        channel = channel - 9;
                        openChannel[channel] = channel + 9;
                    } else if ((channel > 4)) {
                        channel = channel - 5;
                        openChannel[channel] = channel + 5;
                    } else {
                        channel = channel - 1;
                        openChannel[channel] = channel + 1;
                    }
                    session[channel] = (String) data.get("session");
                    LogUtil.i("onDataChnnel", "" + channel);
                    //按设定时长关闭视频
                    if (mVehicle.videoPlayTime > 0) {
                        handler.removeMessages(TIMED_OFF);
                        handler.sendEmptyMessageDelayed(TIMED_OFF, mVehicle.videoPlayTime * 60 * 1000);
                    }
                    Log.d(TAG, "commandData: " + videoAddress + "----" + channel);
                    // The stream goes to the tile on the page shown now, not to a page derived
                    // from the channel number.
                    realTimeVideoPagers[mPagerSelected].startRtmpVideo(videoAddress, channel);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                            mToggleRealtimePlay.setTag(false);
                            mToggleRealtimePlay.setChecked(true);
                        }
                    });
                    // In this branch requestType is the live-open type, so the suffix is 0; the
                    // result looks like terminal_6_0 and is what the heartbeat reports.
                    openedVideo[channel] = str[0] + "_" + str[1] + "_" + (requestType == CommandUtils.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN ? 0 : 2);
                } else if ((Double) data.get("status") != 1) {
                    final String infos = (String) data.get("info");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure message is written into all four tiles of the visible
                            // page; the toast is shown only while the playback tab (2) is
                            // selected.
                            cancelProgressDialog();
                            for (int i = 0; i < 4; i++) {
                                realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i, infos);
                            }
                            if (mFooterSelected == 2) {
                                Toast.makeText(MainActivity.this, infos, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            // Server accepted the login registration; the flag is kept in CommandUtils for the
            // rest of the app.
            case CommandUtils.REQUEST_TYPE_REGISTER: // 登录
                CommandUtils.getCommandUtils().setRegister(true);
                String info = (String) data.get("info");
                LogUtil.i("接收到登录数据", new Gson().toJson(info));
                break;
            case CommandUtils.REQUEST_TYPE_BACK_FILE_SEARCH: // 录像回放查询
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Parses the whole reply again as a BackFile. A non-empty file list is
                        // loaded into the list pager and that page is shown; an empty list shows a
                        // no-data toast. The loader is dismissed either way.
                        BackFile source = new Gson().fromJson(finalData, BackFile.class);
                        if (source.listFile != null && source.listFile.size() > 0) {
                            ((BackFilePager) mPlayBackPagers[1]).updateData(source.listFile);
                            mPlaybackViewPager.setCurrentItem(1);
                        } else {
                            ToastUtil.showShort(R.string.data_null);
                        }
                        cancelProgressDialog();
                    }
                });
                break;
            // Playback stream reply, handled like the live case: status 2 starts the player,
            // status 1 is ignored, and other statuses close the streams and return.
            case CommandUtils.REQUEST_TYPE_BACK_FILE_OPEN: // 回放视频
                if ("打开成功".equals(data.get("info"))) {
                    isOpen = true;
                }
                if ((Double) data.get("status") == 2) {
                    final String backVideoAddress = (String) ((LinkedTreeMap) data.get("media_address")).get("video_address");
                    String[] backStr = backVideoAddress.split("_");
                    int backChannel = Integer.parseInt(backStr[1].trim());
                    openChannelList.add(backChannel);
                    // Folds playback channels onto tile indexes 0 to 3 in steps: 128 and up
                    // subtract 127, above 8 subtract 8, above 4 subtract 4, then subtract 1.
                    // Example: 130 becomes 3 and then tile 2; 10 becomes 2 and then tile 1.
                    if (backChannel >= 128) {
                        backChannel = backChannel - 127;
                    }
                    if (backChannel > 8) {
                        backChannel = backChannel - 8;
                    }
                    if (backChannel > 4) {
                        backChannel = backChannel - 4;
                    }
                    isPlay = true;
                    backChannel = backChannel - 1;
                    session[backChannel] = (String) data.get("session");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The GSY player takes the stream address directly as its URL, and its
                            // onPrepared callback then starts the playback clock.
                            multiSampleVideo.setUp(backVideoAddress, false, "");
                            multiSampleVideo.startPlayLogic();
                        }
                    });
                    // Here requestType is the file-open type, so the suffix is 2.
                    openedVideo[backChannel] = backStr[0] + "_" + backStr[1] + "_" + (requestType == CommandUtils.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN ? 0 : 2);
                } else if ((Double) data.get("status") != 1) {
                    closeVideo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    return;
                }
                break;
            // Any other reply: status 17 closes the streams and shows the info for a long time.
            // The loader is always dismissed, and on tab 2 the info is shown again as a short
            // toast.
            default:
                info = (String) data.get("info");
                // Compared with Double.valueOf(17) because Gson parsed the number as a Double;
                // comparing with an Integer would never match.
                if (Double.valueOf(17).equals(data.get("status"))) {
                    closeVideo();
                    Toast.makeText(this, info, Toast.LENGTH_LONG).show();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });

                if (mFooterSelected == 2) {
                    Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
                }
                break;
        }


    }


    /**
     * Binds every view, sets up the playback player callbacks and configures the web view before
     * JsApi is registered; it also sizes the live pager and hides the playback list until tab 2 is
     * chosen.
     */
    private void initViews() {

        mDWebView = findViewById(R.id.webview);
        mImageWelcome = findViewById(R.id.splash);
        mLayoutRealTime = findViewById(R.id.layout_realtime);
        mRealtimeViewPager = findViewById(R.id.realtime_video_viewpager);
        mToggleRealtimePlay = findViewById(R.id.toggle_realtime_play);
        mImageViewTalkBack = findViewById(R.id.img_talk_back);
        mLayoutPlyback = findViewById(R.id.layout_playback);
        mPlayBackSv = findViewById(R.id.playback_sv);


        multiSampleVideo = findViewById(R.id.playback_mv);
        multiSampleVideo.setPlayPosition(128);
        multiSampleVideo.setTag("playBack");
        // onPrepared removes the placeholder and starts the clock from the current playBackTime,
        // which requestBackFile sets to 0 and a seek sets to the chosen second.
        multiSampleVideo.setVideoAllCallBack(new GSYSampleCallBack() {

            @Override
            public void onPrepared(String url, Object... objects) {
                cancelProgressDialog();
                mPlayBackImg.setBackground(null);

                handler.sendEmptyMessage(PLAY_BACK_TIME);
            }

            // Tapping the player toggles the controls and re-arms the 5-second auto-hide.
            @Override
            public void onClickBlank(String url, Object... objects) {
                mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                cancelProgressDialog();
            }
        });
        mLayoutPlyback.setOnClickListener(this);
        mPlayBackImg = findViewById(R.id.playback_img);
        mLayoutControl = findViewById(R.id.layout_control);
        mToggleBackVideoPlay = findViewById(R.id.toggle_fileback);
        mSeekBar = findViewById(R.id.playback_seekbar);
        mNowTimeTv = findViewById(R.id.tv_time_now);
        mEndTimeTv = findViewById(R.id.tv_time_max);
        mPlaybackViewPager = findViewById(R.id.playback_viewpager);
        rightTv = findViewById(R.id.rightTv);
        leftTv = findViewById(R.id.leftTv);

        mToggleBackVideoPlay.setOnClickListener(this);
        mToggleRealtimePlay.setOnClickListener(this);
        mImageViewTalkBack.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);

        // Looked up by reflection and invoked only if found; any failure is printed and the
        // remaining settings still apply.
        try {
            Method getAllowUniversalAccessFromFileURLs = mDWebView.getSettings().getClass()
                    .getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
            if (getAllowUniversalAccessFromFileURLs != null) {
                getAllowUniversalAccessFromFileURLs.invoke(mDWebView.getSettings(), true);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        mDWebView.getSettings().setAllowFileAccess(true);
        DWebView.setWebContentsDebuggingEnabled(true);
        // JsApi is created here, before onCreate builds the WebViewPagers that take it.
        mJsApi = new JsApi(this);
        mDWebView.addJavascriptObject(mJsApi, null);
        mDWebView.setWebViewClient(new mWebViewClient());

        mDWebView.getSettings().setDomStorageEnabled(true);
        mDWebView.getSettings().setUseWideViewPort(true);
        mDWebView.getSettings().setLoadWithOverviewMode(true);
        //内容及排版
        mDWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        /*
         * 允许file协议页面访问文件
         */
        mDWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mDWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // The live pager takes three fifths of the screen height with integer division: a height
        // of 2340 px gives 2340 / 5 * 3 = 1404 px.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        layoutParams.height = CommonUtil.getScreenHeight(this) / 5 * 3;
        mRealtimeViewPager.setLayoutParams(layoutParams);

        mPlayBackSv.setOnClickListener(this);
        mPlayBackImg.setBackgroundResource(R.mipmap.def_video_300);
        audioRecorder = new AudioRecorder(this);
        mPlaybackViewPager.setVisibility(View.GONE);
        rightTv.setText(R.string.next_page);
        rightTv.setVisibility(View.VISIBLE);
    }

    /**
     * Generic confirm dialog; the positive button is labelled "connect" and the negative "cancel",
     * and a null listener leaves that button just closing the dialog.
     */
    public AlertDialog showAlert(int title, int msg,
                                 DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {
        return new AlertDialog.Builder(this)
                .setTitle(this.getResources().getText(title))
                .setMessage(this.getResources().getText(msg))
                .setPositiveButton(this.getResources().getText(R.string.connect), positiveClick)
                .setNegativeButton(this.getResources().getText(R.string.cancel), negativeClick)
                .show();
    }

    /**
     * 文件读取、定位权限申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Shows one toast at the first denied permission and stops; nothing is re-requested here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, R.string.open_permissions, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * The web page reports it has finished loading, which hides the splash image laid over it.
     */
    @Override
    public void onWebFinishLoad() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageWelcome.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Switches native panes for the tab chosen in the web page. Any playing stream is closed
     * first, even when the same tab is chosen again, which then returns without further changes.
     */
    @Override
    public void onHeaderViewToPlayView(final String index) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPlay) {
                    closeVideo();
                }
                int newIndex = Integer.parseInt(index.trim());
                if (mFooterSelected == newIndex) {
                    return;
                }
                // Leaving the live tab unchecks its toggle and resets its tiles; moving from there
                // to a playback tab brings the surface back.
                if (mFooterSelected == 3 && newIndex != 3) {
                    mToggleRealtimePlay.setChecked(false);
                    realTimeVideoPagers[mPagerSelected].defultBackground();

                    if (newIndex == 2 || newIndex == 4) {
                        mPlayBackSv.setVisibility(View.VISIBLE);
                    }
                }
                if (mFooterSelected == 2 && newIndex != 2) {
                    closeVideo();
                }
                // The new tab is stored before the visibility updates, because the later handler
                // and reply code branch on it.
                mFooterSelected = newIndex;
                mLayoutPlyback.setVisibility(newIndex == 2 || newIndex == 4 ? View.VISIBLE : View.GONE);

                mPlaybackViewPager.setVisibility(newIndex == 2 ? View.VISIBLE : View.GONE);
                mPlayBackSv.setVisibility(newIndex == 2 || newIndex == 4 ? View.VISIBLE : View.GONE);
                mLayoutRealTime.setVisibility(newIndex == 3 ? View.VISIBLE : View.GONE);
                // Playback tabs start from the placeholder image with an empty surface tag; other
                // tabs stop the GSY player if it exists and stop the playback clock.
                if (newIndex == 2 || newIndex == 4) {
                    mPlayBackImg.setBackgroundResource(R.mipmap.def_video_300);
                    mPlayBackSv.setTag(null);
                } else {
                    if (null != multiSampleVideo.getGSYVideoManager().getPlayer()) {// 关闭看车窗口
                        multiSampleVideo.getGSYVideoManager().getPlayer().stop();
                        multiSampleVideo.onVideoReset();
                        handler.removeMessages(PLAY_BACK_TIME);
                    }
                }
                if (newIndex == 3) {
                    mRealtimeViewPager.setCurrentItem(0);
                }
            }
        });

    }

    /**
     * A null vehicle clears the selection and returns without touching the UI. Otherwise the
     * channel list is parsed, and page swiping is allowed only when there are more than four
     * channels.
     */
    @Override
    public void onGetVehicleInfo(Vehicle vehicle) {
        if (vehicle == null) {
            mVehicle = null;
            return;
        }
        totalChannel = parseCameraLine(vehicle.cameraLine);//总的视频通道数
        LogUtils.d(TAG, "总的视频通道数:" + Arrays.toString(totalChannel));
        if (totalChannel.length > 4) {
            mRealtimeViewPager.setScanScroll(true);
        } else {
            mRealtimeViewPager.setScanScroll(false);
        }
        mVehicle = vehicle;
        CommandUtils.getCommandUtils().setVehicle(vehicle);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // States 1, 2 and 5 count as online. An online vehicle with ACC not 0 gets the red
                // play button unless it is the GPRS type, which keeps its current background;
                // every other case gets the normal button.
                if (mVehicle.state == 1 || mVehicle.state == 2 || mVehicle.state == 5) {

                    if (mVehicle.ACC != 0) {
                        if (!"GPRS-部标".equals(mVehicle.type)) {
                            mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play_red));
                        }
                    } else {
                        mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play));
                    }
                } else {
                    mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play));
                }
                if (mFooterSelected == 3) {
                    mRealtimeViewPager.setCurrentItem(0);
                }
                mPlaybackViewPager.setCurrentItem(0);
                if (realTimeVideoPagers[mPagerSelected] != null) {
                    realTimeVideoPagers[mPagerSelected].defultBackground();
                }
            }
        });
    }

    @Override
    public void onGetUserInfo(User user) {
        checkFilePermission();
        if (user == null) return;
        user.token = UUID.randomUUID().toString();
        CommandUtils.getCommandUtils().setUser(user);
        handler.sendEmptyMessage(GET_USER_INFO);
    }

    /**
     * Removes the first and last characters, assumed to be brackets, and splits on commas without
     * trimming. Example: "[1, 2]" gives {"1", " 2"}, which callers trim. Null, empty or "[]" gives
     * {""}.
     */
    private String[] parseCameraLine(String cameraLine) {
        String[] parts;
        if (cameraLine == null || "".equals(cameraLine) || "[]".equals(cameraLine)) {
            return new String[]{""};
        }
        int length = cameraLine.length();
        cameraLine = cameraLine.substring(1, length - 1);
        parts = cameraLine.split(",");

        return parts;
    }


    /**
     * Closes every channel opened earlier, then opens each channel of the visible page once the
     * vehicle and network checks pass. It does nothing until CommandUtils holds a vehicle.
     */
    @Override
    public void onPlayVideo(Vehicle vehicle) {
        if (CommandUtils.getCommandUtils().getVehicle() == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setVisibility(View.VISIBLE);
            }
        });
        for (int i = 0; i < openChannelList.size(); i++) {
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
        }
        openChannelList.clear();
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToggleRealtimePlay.setTag(null);
                        mToggleRealtimePlay.setChecked(true);
                        for (int i = 0; i < 4; i++) {
                            realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                        }
                    }
                });
                // Converts the page index into an offset into totalChannel: pages 0, 1 and 2 start
                // at entries 0, 4 and 8.
                int pageBase = -1;
                if (mRealtimeViewPager.getCurrentItem() == 0) { //第一个页面
                    pageBase = 0;
                } else if (mRealtimeViewPager.getCurrentItem() == 1) {//第二个页面
                    pageBase = 4;
                } else if (mRealtimeViewPager.getCurrentItem() == 2) {//第三个页面
                    pageBase = 8;
                }
                for (int j = 0; j < pageChannelCount(); j++) {
                    mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaReq(Integer.parseInt(totalChannel[j + pageBase].trim()), 1));
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Moves the live pane down when the web page shows its search area: 251 dp top margin and a
     * -162 dp pager offset when shown, 90 dp and 0 when hidden. On the live tab the pane is hidden
     * while search is shown.
     */
    @Override
    public void onSearchHight(boolean isShow) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        layoutParams.topMargin = DimensionUtils.dip2px(this, isShow ? 251 : 90);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        params.topMargin = DimensionUtils.dip2px(this, isShow ? -162 : 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(layoutParams);
                mRealtimeViewPager.setLayoutParams(params);
                if (mFooterSelected == 3) {
                    if (isShow) {
                        mLayoutRealTime.setVisibility(View.GONE);
                    } else {
                        mLayoutRealTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Slides the live pane one screen width to the right over 400 ms when the drawer opens, and
     * back to 0 when it closes; the animator is started on the UI thread.
     */
    @Override
    public void onDrawIsShow(boolean isShow) {
        ObjectAnimator animator;
        if (isShow) { // 打开
            animator = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", 0, CommonUtil.getScreenWidth(this));
        } else { // 关闭
            animator = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", CommonUtil.getScreenWidth(this), 0);
        }
        animator.setDuration(400);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        });
    }

    /**
     * Queries the device's recordings for the search. It requires a selected vehicle that is not
     * the GPRS type and is in state 1, 2 or 5. The reply is handled in the file-search branch of
     * commandData.
     */
    @Override
    public void onVideoFileSearch(Search search) {
        if (mVehicle == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }
        mSearch = search;
        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.cannot_play_video);
            return;
        }
        if (mVehicle.state != 1 && mVehicle.state != 2 && mVehicle.state != 5) {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }
        mCommandConn.sendMsg(CommandUtils.getCommandUtils().devRecordQuery(mSearch));

        // The search is cleared right after sending, so the field holds no search between queries.
        mSearch = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeVideo();
                mPlayBackImg.setBackgroundResource(R.mipmap.def_video_300);
                showProgressDialog(getResources().getString(R.string.video_loading));
            }
        });
    }


    /**
     * Ends the process from a background thread without finishing the activity first.
     */
    @Override
    public void onExitSystem() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }).start();
    }

    @Override
    public void onExitAdasCalibration() {
    }

    @Override
    public void onAgreement() {
    }

    /**
     * Needs a network connection. It offers three navigation apps, each checked by package name
     * before launch; the first passes the start point as origin, the other two pass 0, 0.
     */
    @Override
    public void onNavigation(final LocationInfo locationInfo, final LatLng start) {
        //发生此消息进入导航界面
        if (!CommonUtil.isNetworkConnected(this)) {
            ToastUtil.showShort(R.string.network_abnormal);
            return;
        }
        mPhotoPopupWindow = new PhotoPopupWindow(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //高德地图
                if (MapUtil.isInstalledPackage(MainActivity.this, "com.autonavi.minimap")) {
                    //如果安装了
                    MapUtil.openGaoDeNavi(MainActivity.this, start.latitude, start.longitude, "我的位置",
                            locationInfo.lat, locationInfo.lon, locationInfo.address);
                } else {
                    //没有安装
                    Toast.makeText(MainActivity.this, getString(R.string.no_gaode_map), Toast.LENGTH_SHORT).show();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //百度地图
                if (MapUtil.isInstalledPackage(MainActivity.this, "com.baidu.BaiduMap")) {
                    //如果安装了
                    MapUtil.openBaiDuNavi(MainActivity.this, 0, 0, "我的位置",
                            locationInfo.lat, locationInfo.lon, locationInfo.address);

                } else {
                    //没有安装
                    Toast.makeText(MainActivity.this, getString(R.string.no_baidu_map), Toast.LENGTH_SHORT).show();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //腾讯地图
                if (MapUtil.isInstalledPackage(MainActivity.this, "com.tencent.map")) {
                    //如果安装了
                    MapUtil.openTencentMap(MainActivity.this, 0, 0, "我的位置",
                            locationInfo.lat, locationInfo.lon, locationInfo.address);
                } else {
                    //没有安装
                    Toast.makeText(MainActivity.this, getString(R.string.no_tencent_map), Toast.LENGTH_SHORT).show();
                }
            }
        });

        runOnUiThread(new Runnable() {
            public void run() {
                View rootView = LayoutInflater.from(MainActivity.this).inflate(R.layout.
                        activity_main, null);//这里必须是R.layout.activity_main
                mPhotoPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * Without microphone permission it only requests it and returns, so the user must start talk
     * again after granting.
     */
    @Override
    public void onIntercom() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                //申请RECORD_AUDIO权限
                Toast.makeText(this, R.string.open_microphone, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);
            return;
        }

        openTalkBack(mVehicle);
    }

    /**
     * Replaces the bundled page with the copy stored under the app's download directory.
     */
    @Override
    public void onToView() {
        mDWebView.loadUrl("file://" + IContants.FILE_PATH + "/download/dist/index.html");
    }

    /**
     * 开启关闭界面view
     *
     * @param isRealTime
     * @param isTalkBack
     */
    @Override
    public void onGetPermissions(final boolean isRealTime, final boolean isTalkBack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isRealTime) {
                    mToggleRealtimePlay.setVisibility(View.GONE);
                } else {
                    mToggleRealtimePlay.setVisibility(View.VISIBLE);
                }
                if (!isTalkBack) {
                    mImageViewTalkBack.setVisibility(View.GONE);
                } else {
                    mImageViewTalkBack.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 保存二维码到本地
     *
     * @param qrcode
     */
    @Override
    public void onSaveQrcode(String qrcode) {
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(qrcode, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("saveQrcode", "saveQrcode: " + bitmap);
        if (bitmap != null) {
            saveImageToGallery(bitmap);
        }
    }

    @Override
    public void finishRecord() {

    }

    /**
     * 退出系统或者重新登录
     */
    @Override
    public void onQuitProgram() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(1000);
                System.exit(0);
            }
        }).start();
    }

    /**
     * true-横屏    false-竖屏
     *
     * @param state
     */
    @Override
    public void onHorizontalOff(boolean state) {
        if (state) {
            if (isScreenOriatationPortrait()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            if (!isScreenOriatationPortrait()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    private boolean isScreenOriatationPortrait() {

        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    /**
     * Writes the bitmap as a quality-100 JPEG named after the current milliseconds, in a folder at
     * the external storage root. On a file error it returns before the scan broadcast and the
     * success toast.
     */
    public void saveImageToGallery(Bitmap bmp) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!appDir.exists()) {
            // mkdir creates a single level, which is enough here because the parent is the storage
            // root itself.
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // 通知图库更新
        Uri uri = Uri.fromFile(file);
        // Asks the media scanner to index the new file so it appears in the gallery.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * encodeType 1 goes through the hardware A-law decoder. Types 2 and 0 use the G.726 and ADPCM
     * software decoders into a fixed 1024-byte buffer, which is written to the track whole. Other
     * types are dropped.
     */
    @Override
    public void onVoice(byte[] bytes, int encodeType) {
        if (encodeType == 1) {
            playAudio(mMcVoice, bytes);
        } else {
            byte[] out = new byte[1024];
            if (encodeType == 2) {
                G726_32k.decoder(mBitstream_state_s, out, bytes, 0, bytes.length);
            } else if (encodeType == 1) {
                G711A.decoder(bytes, 0, bytes.length, out);
            } else if (encodeType == 0) {
                Adpcm.decoder(bytes, 0, bytes.length, out);
            } else {
                return;
            }

            audioTrack.write(out, 0, 1024);
        }


    }

    /**
     * Feeds one packet without waiting: if no input buffer is free right now, the packet is
     * skipped. It then drains every decoded buffer that is ready into the AudioTrack.
     */
    public void playAudio(MediaCodec decoder, byte[] data) {
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        int inputBufferIndex = decoder.dequeueInputBuffer(0);

        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            // The presentation time is in seconds; the decoder output is written to the track in
            // arrival order, so only the packet order matters.
            decoder.queueInputBuffer(inputBufferIndex, 0, data.length,
                    System.currentTimeMillis() / 1000, 0);
        }

        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

        while (outputBufferIndex >= 0) {
            int byteCount = bufferInfo.size;
            byte[] pcmData = new byte[byteCount];
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            outputBuffer.get(pcmData);
            outputBuffer.clear();

            audioTrack.write(pcmData, 0, pcmData.length);
            // Each output buffer must be released back to the codec, or its output queue fills and
            // dequeueOutputBuffer keeps returning no buffer.
            decoder.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    private void openVoice(String address) {
        voiceService.start(address);
    }

    PhotoPopupWindow mPhotoPopupWindow;
    private VoiceService voiceService;
    /**
     * Gives the command listener to VideoService on connect; mCommandConn stays null until that
     * service reports a connection status.
     */
    private ServiceConnection videoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder) service).getService();
            videoService.init(commandListener);
        }
    };


    /**
     * Registers this activity as the voice callback, so decoded packets arrive in onVoice and the
     * socket is opened through openVoice.
     */
    private ServiceConnection voiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            voiceService = ((VoiceService.DataBinder) service).getService();
            voiceService.init(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceService = null;
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Checking the toggle validates the vehicle and channels and then, after the network
            // check, requests every channel of the visible page. Unchecking closes the streams and
            // resets the tiles.
            case R.id.toggle_realtime_play: {
                ToggleButton button = (ToggleButton) v;
                boolean isChecked = button.isChecked();
                LogUtil.i("onCheckedChanged");
                if (isChecked) {
                    if (mVehicle == null) {
                        ToastUtil.showShort(R.string.select_vehicle);
                        button.setChecked(false);
                        return;
                    }
                    // With no channels it returns before the tile loop below, leaving the toggle
                    // checked but requesting nothing.
                    if ("".equals(totalChannel[0]) || totalChannel.length <= 0)
                        return;
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mToggleRealtimePlay.setTag(null);
                            int pageBase = -1;
                            if (mRealtimeViewPager.getCurrentItem() == 0) { //第一个页面
                                pageBase = 0;
                            } else if (mRealtimeViewPager.getCurrentItem() == 1) {//第二个页面
                                pageBase = 4;
                            } else if (mRealtimeViewPager.getCurrentItem() == 2) {//第三个页面
                                pageBase = 8;
                            }
                            for (int i = 0; i < pageChannelCount(); i++) {
                                LogUtils.d(TAG, "pageChannelCount:" + pageChannelCount());

                                realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaReq(Integer.parseInt(totalChannel[i + pageBase].trim()), 1));
                            }
                        }
                    });
                } else {
                    if (!isChecked) {
                        closeVideo();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                realTimeVideoPagers[mPagerSelected].defultBackground();
                            }
                        });
                    }
                }
                // Runs right away for both states, before the asynchronous Wi-Fi dialog answers,
                // so the tiles show the chosen state at once.
                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, isChecked);
                }
            }
            break;
            case R.id.layout_playback: {
                Log.d(TAG, "onClick: " + isOpen);
                // Ignored until a stream has opened; after that, taps toggle the controls with the
                // same 5-second auto-hide.
                if (!isOpen) {
                    return;
                }
                mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
            }
            break;
            case R.id.toggle_fileback: {
                // Pauses or resumes the GSY player and its clock together, so the displayed time
                // stays in step with the picture.
                isPlay = ((ToggleButton) v).isChecked();
                if (!isPlay) {
                    if (null != multiSampleVideo.getGSYVideoManager().getPlayer()) {
                        multiSampleVideo.getGSYVideoManager().getPlayer().pause();
                        handler.removeMessages(PLAY_BACK_TIME);
                    }
                } else {
                    if (null != multiSampleVideo.getGSYVideoManager().getPlayer()) {
                        multiSampleVideo.getGSYVideoManager().getPlayer().start();
                        handler.sendEmptyMessage(PLAY_BACK_TIME);
                    }
                }
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
            }
            break;

            case R.id.img_talk_back:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        //申请WRITE_EXTERNAL_STORAGE权限
                        Toast.makeText(this, R.string.open_microphone, Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);
                    return;
                }
                openTalkBack(mVehicle);
                break;
            default:
        }
    }

    /**
     * Number of channels on the visible page. Example with 6 channels: page 0 gives 4 and page 1
     * gives 6 - 4 = 2. With 3 channels page 0 falls through and returns 3.
     */
    private int pageChannelCount() {
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            if (totalChannel.length >= 4) {
                return 4;
            }
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            if (totalChannel.length >= 8) {
                return 4;
            }
            return totalChannel.length - 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
            if (totalChannel.length >= 12) {
                return 4;
            }
            return totalChannel.length - 8;
        }
        return totalChannel.length;
    }


    /**
     * 悬浮窗权限及状态监听
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail() {

        }
    };
    private ViewStateListener mViewStateListener = new ViewStateListener() {
        @Override
        public void onPositionUpdate(int x, int y) {

        }

        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onMoveAnimStart() {

        }

        @Override
        public void onMoveAnimEnd() {

        }

        @Override
        public void onBackToDesktop() {

        }
    };

    /**
     * Builds the talk float view: a rounded panel with the logo and an elapsed-time label. Tapping
     * it hides the float and brings back the talk dialog.
     */
    private void initFloatView() {
        int backGroundColor = getResources().getColor(R.color.talk_gif);
        GradientDrawable floatViewDrawable = new GradientDrawable();
        floatViewDrawable.setCornerRadius(15.0f);
        floatViewDrawable.setColor(backGroundColor);
        floatViewDrawable.setBounds(15, 15, 15, 15);

        mLinearLayout = new LinearLayout(getApplicationContext());
        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.talk_gif));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setBackgroundDrawable(floatViewDrawable);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(100, 100));

        ImageView mImageViewTalkLogo = new ImageView(getApplicationContext());
        mImageViewTalkLogo.setImageResource(R.mipmap.talk_logo);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(80, 80);
        mLinearLayout.addView(mImageViewTalkLogo, params);
        mTvShowTlakTime = new TextView(getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);
        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));
        ViewGroup.MarginLayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime, params1);
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }

    /**
     * Builds the floating window once in onCreate; later code only shows and hides it through
     * FloatWindow.get().
     */
    private void showFloatView() {
        FloatWindow
                .with(getApplicationContext())
                .setView(mLinearLayout)
                .setWidth(130)                               //设置控件宽高
                .setHeight(130)
                .setX(100)                                   //设置控件初始位置
                .setY(100)
                .setDesktopShow(true)
                .setFilter(false, MainActivity.class)
                .setMoveType(3, 50, 50)
                .setMoveStyle(500, new BounceInterpolator())
                .setViewStateListener(mViewStateListener)    //监听悬浮控件状态改变
                .setPermissionListener(mPermissionListener)  //监听权限申请结果
                .build();
    }

    //对讲
    public void openTalkBack(Vehicle vehicle) {
        mVehicle = vehicle;
        //判断设备在线
        if (mVehicle == null || mVehicle.terminalNo == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }
        if (mVehicle.state != 1 && mVehicle.state != 2 && mVehicle.state != 5) {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }
        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.device_cant_talk);
            return;
        }
        if (mVehicle.ACC != 0) {
            ToastUtil.showShort(R.string.device_acc_offline);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }

    /**
     * A dialog that still exists was only hidden into the float view, so it is just shown again.
     * Otherwise the talk request is sent, the dialog is built, recording starts and the per-second
     * timer task is prepared.
     */
    private void showDialogTalkBack() {
        if (mDialogTalkBack != null) {
            mDialogTalkBack.show();
            return;
        }
        mCommandConn.sendMsg(CommandUtils.getCommandUtils().realTalkBack());
        //初始化语音对讲布局
        mDialogTalkBack = new Dialog(this, R.style.edit_AlertDialog_style);
        mDialogTalkBack.setContentView(R.layout.dialog_show_talk_back);
        ivToFloatView = mDialogTalkBack.findViewById(R.id.ivToFloatView);
        tvShowTalkTime = mDialogTalkBack.findViewById(R.id.tvShowTalkTime);
        btnStopTalk = mDialogTalkBack.findViewById(R.id.btnStopTalk);
        mTalkTimeStatus = mDialogTalkBack.findViewById(R.id.tvShowTalkStatus);

        tvShowTalkTime.setText(R.string.connecting);
        btnStopTalk.setText(R.string.hang_up);

        ivToFloatView.setOnClickListener(clickListener);
        btnStopTalk.setOnClickListener(clickListener);

        mGifView = mDialogTalkBack.findViewById(R.id.test_gif);
        Glide.with(this).load(R.drawable.talk_gif).into(mGifView);

        mDialogTalkBack.setCanceledOnTouchOutside(true);

        // 设置宽度
        Window dialogWindow = mDialogTalkBack.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT; // 高度铺满屏幕
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度铺满屏幕
        mDialogTalkBack.onWindowAttributesChanged(lp);
        mDialogTalkBack.show();
        // The timer is created here but scheduled only when the server confirms the talk session
        // in commandData, so the clock starts at confirmation rather than at the request.
        mTalkTimeTimer = new Timer();
        if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
            //创建文件
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String timStr = simpleDateFormat.format(new Date());
            audioRecorder.createDefaultAudio(timStr);
            audioRecorder.startRecord();
        }
        // The counter is updated on the UI thread and written to both the dialog and the float
        // label in their two formats.
        mTalkTimerTask = new TimerTask() {
            int talkSeconds = 0;

            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        talkSeconds += 1;
                        tvShowTalkTime.setText(CommonUtil.getStringTime(talkSeconds));
                        mTvShowTlakTime.setText(CommonUtil.getStringTime2(talkSeconds));
                    }
                });
            }
        };
    }

    /**
     * The float button hides the dialog but keeps it, so talk continues in the float view. Hang-up
     * cancels the timer, drops the dialog so the next talk sends a new request, stops recording,
     * sends the stop command and closes the voice socket.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ivToFloatView:
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
                case R.id.btnStopTalk:
                    FloatWindow.get().hide();
                    mTalkTimerTask.cancel();
                    mTalkTimeTimer.cancel();
                    mDialogTalkBack.dismiss();
                    mDialogTalkBack = null;
                    if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {
                        audioRecorder.stopRecord();
                    }
                    mCommandConn.sendMsg(CommandUtils.getCommandUtils().realTalkBackCtrl(codeType));
                    voiceService.closeSocket();
                    isOnChat = false;
                    break;
            }
        }
    };

    /**
     * Opens one tile of the visible page. The device channel is offset plus tile plus 1: page 1,
     * tile 2 requests channel 7. With 6 channels, that tile is refused because 4 + 2 is not below
     * 6.
     */
    public void openVideo(final int channel) {
        if (mVehicle == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }
        mToggleRealtimePlay.setChecked(true);
        realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
        int pageBase = -1;
        if (mRealtimeViewPager.getCurrentItem() == 0) { //第一个页面
            pageBase = 0;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {//第二个页面
            pageBase = 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {//第三个页面
            pageBase = 8;
        }
        if ((pageBase == 8 && totalChannel.length < 8) || pageBase + channel >= totalChannel.length) {
            ToastUtil.showShort(R.string.channel_not_video);
            return;
        }
        final int finalIndex = pageBase;
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mToggleRealtimePlay.setChecked(true);
                realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
                mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaReq(finalIndex + channel + 1, 1));
            }
        });
    }


    /**
     * Gate used before every stream request: it rejects a missing, GPRS-type or offline vehicle.
     * ACC not 0 sends command 7 through the page and shows a toast but still continues. The action
     * then runs directly on Wi-Fi, or after the user accepts mobile data.
     */
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener) {
        if (mVehicle == null) return;
        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.cannot_play_video);
            return;
        }
        if (mVehicle.state != 1 && mVehicle.state != 2 && mVehicle.state != 5) {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }
        if (mVehicle.ACC != 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("vehicleId", mVehicle.vid + "");
            map.put("terminalNo", mVehicle.terminalNo);
            map.put("cmd", 7 + "");
            map.put("commandMsg", "");
            Log.i("dfdf", "checkVehicleStateAndIsWifi: " + new JSONObject[]{new JSONObject(map)});
            mDWebView.callHandler("CommandDown", new JSONObject[]{new JSONObject(map)}, new OnReturnValue<Object>() {
                @Override
                public void onValue(Object result) {

                }
            });
            ToastUtil.showShort(R.string.acc_close_play);
        }
        if (isWifiPay) {
            // With no prompt shown, the callback gets a null dialog and which set to 1; no caller
            // here reads either value.
            onClickListener.onClick(null, 1);
            return;
        }
        if (!WifiSupport.isWifi(getApplicationContext())) {
            // The negative button has no listener, so cancelling the prompt drops the request.
            showAlert(R.string.mobile_traffic_watching, R.string.continue_playing, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isWifiPay = true;
                    onClickListener.onClick(dialog, which);
                }
            }, null);
        } else {
            onClickListener.onClick(null, 1);
        }
    }

    /**
     * Does nothing when the loader was never created or is already closed; a dismiss failure is
     * only printed.
     */
    public void cancelProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns early while a loader is already showing, which also leaves its existing 30-second
     * timeout running instead of starting a new one.
     */
    public void showProgressDialog(String loadingMsg) {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
        }
        if (progressDialog.isShowing())
            return;
        progressDialog.setContentView(R.layout.dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = progressDialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        ImageView mImageView = progressDialog.findViewById(R.id.id_iv_loading);
        Animation mAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.sw_rotate);
        mAnimation.setInterpolator(new LinearInterpolator());
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setAnimation(mAnimation);
        mImageView.animate();
        TextView loadingTextView = progressDialog.findViewById(R.id.id_tv_loadingmsg);
        loadingTextView.setText(loadingMsg);
        progressDialog.show();
        // Each new loader restarts the 30-second timeout, which TIMEOUT uses to report that no
        // reply came.
        handler.removeMessages(TIMEOUT);
        handler.sendEmptyMessageDelayed(TIMEOUT, 30000);
    }

    /**
     * Skips cleanup until VideoService has bound. Otherwise it closes the streams and resets the
     * visible pane's placeholder.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (videoService == null) return;
        closeVideo();
        if (mFooterSelected == 3) {
            realTimeVideoPagers[0].defultBackground();
        } else if (mFooterSelected == 2) {
            mPlayBackSv.setTag(null);
            mPlayBackImg.setBackgroundResource(R.mipmap.def_video_300);
        }

        for (int i = 0; i < openChannelList.size(); i++) {
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
        }
        openChannelList.clear();
    }

    /**
     * Sends a close command for every opened channel, then clears the channel bookkeeping and
     * isOpen; the toggle change runs on the UI thread, while the tag is cleared at once.
     */
    private void closeVideo() {
        if (mRealtimeViewPager.getCurrentItem() == 0) { //第一个页面
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {//第二个页面
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {//第三个页面
        }

        for (int i = 0; i < openChannelList.size(); i++) {
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
        }
        openChannelList.clear();
        openedVideo = new String[]{"", "", "", ""};
        currentClient = 0;
        isOpen = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleRealtimePlay.setChecked(false);
                mPlayBackSv.performClick();
            }
        });
        mToggleRealtimePlay.setTag(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Resets the per-page state, closes the previous page's channels and requests every channel of
     * the new page. Example with 10 channels: page 2 uses offset 8 and count 2, so it requests
     * entries 8 and 9.
     */
    @Override
    public void onPageSelected(int position) {
        currentClient = 0;
        mPagerSelected = position;
        session = new String[4];
        mToggleRealtimePlay.setTag(null);
        int pageBase = -1;
        if (mPagerSelected == 0) { //第一个页面
            pageBase = 0;
        } else if (mPagerSelected == 1) {//第二个页面
            pageBase = 4;
        } else if (mPagerSelected == 2) {//第三个页面
            pageBase = 8;
        }
        realTimeVideoPagers[mPagerSelected].defultBackground();
        for (int i = 0; i < openChannelList.size(); i++) {
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
        }
        openChannelList.clear();

        for (int i = 0; i < pageChannelCount(); i++) {
            realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
            LogUtils.d(TAG, "pageChannelCount:" + pageChannelCount());

            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaReq(Integer.parseInt(totalChannel[i + pageBase].trim()), 1));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.i(TAG, "onPageScrollStateChanged" + state);
    }

    /**
     * Closes the open channels only while a vehicle is set, then unbinds both services and tears
     * down the float window. Removing every handler message stops the heartbeat and clocks before
     * the audio objects are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVehicle != null) {
            for (int i = 0; i < openChannelList.size(); i++) {
                mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
            }
        }
        openChannelList.clear();
        unbindService(videoConnection);
        unbindService(voiceConnection);
        FloatWindow.get().hide();
        FloatWindow.destroy();
        handler.removeCallbacksAndMessages(null);
        audioTrack.release();
        mMcVoice.release();
    }


    /**
     * Each recorded microphone chunk goes straight to the voice socket, tagged with the current
     * vehicle.
     */
    @Override
    public void onRecording(byte[] voiceData, int rawSampleRate, int rawChannels) {
        voiceService.sendVoiceMsg(voiceData, mVehicle);
    }

    @Override
    public void onScreen(boolean isFullScreen, int channel) {
    }

    /**
     * Stops any current clip and resets the clock. After the vehicle and network gate it requests
     * the file, sets up the time bar and keeps the file for seeking.
     */
    public void requestBackFile(final BackFile.ListFile listFile) {
        if (null != multiSampleVideo.getGSYVideoManager().getPlayer()) {
            multiSampleVideo.getGSYVideoManager().getPlayer().stop();
            multiSampleVideo.onVideoReset();
        }
        playBackTime = 0;
        mPlayBackSv.setTag(null);
        mPlayBackImg.setBackgroundResource(R.mipmap.def_video_300);
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mCommandConn.sendMsg(CommandUtils.getCommandUtils().devRecReq(listFile));
                mToggleBackVideoPlay.setChecked(true);
                // Begin and end are milliseconds, each divided separately: 1,000,000 and 1,125,000
                // give 125 s, shown as "02:05" with the seek bar maximum set to 125.
                int totalTime = (int) (listFile.endtime / 1000 - listFile.begintime / 1000);
                int minute = totalTime / 60;
                int second = totalTime % 60;
                String timeText = (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second);
                mEndTimeTv.setText(timeText);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(totalTime);
                mListFile = listFile;
                showProgressDialog(getResources().getString(R.string.video_loading));
            }
        });
    }

    /**
     * Queues one packet into the given decoder and releases every ready output buffer with
     * rendering on, so frames go to the decoder's output surface and no bytes are copied out.
     */
    public void playVideo(MediaCodec decoder, byte[] data) {
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        int inputBufferIndex = decoder.dequeueInputBuffer(System.currentTimeMillis());
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            decoder.queueInputBuffer(inputBufferIndex, 0, data.length,
                    System.currentTimeMillis() / 1000, 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

        while (outputBufferIndex >= 0) {
            decoder.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Dragging the seek bar closes the current stream and stops only the playback timers; the
     * heartbeat and other pending messages stay queued.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        closeVideo();
        // 只停回放计时，心跳等其他消息保留
        handler.removeMessages(PLAY_BACK_TIME);
        handler.removeMessages(PLAY_BACK_FINISH);
        handler.removeMessages(CONTROL_HINT);
    }

    /**
     * Requests the file from the dragged second and sets the clock there, so counting continues
     * from the new point once the player is prepared.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controlBackVideo(seekBar.getProgress());
        prePos = seekBar.getProgress();
        playBackTime = seekBar.getProgress();
        showProgressDialog(getResources().getString(R.string.video_loading));
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
        mPlayBackSv.setTag(null);
        mPlayBackImg.setBackgroundResource(R.mipmap.def_video_300);
    }

    /**
     * Works on a copy so the stored file keeps its original start. Progress is in seconds and
     * begintime in milliseconds, so progress 30 moves the start forward by 30,000 ms.
     */
    private void controlBackVideo(int progress) {
        if (null != multiSampleVideo.getGSYVideoManager().getPlayer()) {
            multiSampleVideo.getGSYVideoManager().getPlayer().stop();
            multiSampleVideo.onVideoReset();
        }
        BackFile.ListFile clone = (BackFile.ListFile) mListFile.clone();
        if (clone == null) return;
        clone.begintime += progress * 1000;
        mCommandConn.sendMsg(CommandUtils.getCommandUtils().devRecReq(clone));
        mToggleBackVideoPlay.setChecked(true);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Back asks the web page through PageGoBack. When the page answers true, a second press within
     * 2 seconds finishes the activity; the first press only shows the exit hint.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mDWebView.callHandler("PageGoBack", new OnReturnValue<Boolean>() {
                @Override
                public void onValue(Boolean canGoBack) {
                    if (canGoBack) {
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            ToastUtil.showShort(R.string.exit_program);
                            exitTime = System.currentTimeMillis();
                        } else {
                            finish();
                        }

                    }
                }
            });
        }
        return false;
    }

    private long exitTime = 0;

    /**
     * Asks the user on each certificate error whether to continue. The string-URL overload returns
     * true, so the web view does not load those URLs itself; the request overload defers to the
     * base class.
     */
    private class mWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(getString(R.string.ssl_tip));
            builder.setPositiveButton(MainActivity.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslHandler.proceed();
                }
            });

            builder.setNegativeButton(MainActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslHandler.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

    /**
     * Fetches version text from the server on port 8274. The reply is cut at the closing address
     * tag and its first eight characters are dropped; the second comma field is the version and
     * the third the download URL.
     */
    private void checkUpdate() {
        TrackingRequest.sendRecordRequest(MainActivity.this, "http://" + IContants.SERVER + ":8274/", "", null, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "onResponse: " + response);
                response = response.split("</address>")[0];
                response = response.substring(8);
                String[] split = response.split(",");
                String[] versionNew = split[1].trim().split("\\.");
                final String downloadUrl = split[2];
                String[] versionCurr = CommonUtil.getCurrentVersionName(MainActivity.this).trim().split("\\.");
                // 逐段比较版本号，1.0.10 低于 1.1.0
                int compare = 0;
                // Compares segment by segment, treating missing segments as 0: 1.0.10 against
                // 1.1.0 differs at the second segment (0 below 1), so an update is offered, while
                // 1.2 and 1.2.0 are equal.
                for (int i = 0; compare == 0 && i < Math.max(versionNew.length, versionCurr.length); i++) {
                    compare = Long.compare(i < versionCurr.length ? Long.parseLong(versionCurr[i]) : 0,
                            i < versionNew.length ? Long.parseLong(versionNew[i]) : 0);
                }
                if (compare < 0) {
                    showPopupWindow(R.string.warm_prompt, R.string.new_version, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //开启下载服务
                            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                            intent.putExtra("downloadUrl", downloadUrl);
                            // The name keeps the leading slash, because the substring starts at
                            // the last slash itself.
                            intent.putExtra("apkName", downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                            startService(intent);

                            //隐藏popupwindow
                            mPwCommon.dismiss();
                            // Restores full window opacity after showPopupWindow dimmed it to 0.2.
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            params.alpha = 1.0f;
                            getWindow().setAttributes(params);
                            ToastUtil.showShort(R.string.background_download);
                        }
                    });
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String message) {
                System.out.println(message);
            }
        });
    }


    /**
     * Shows a centred confirm popup at 90% of the screen width and dims the activity window to 0.2
     * alpha. Confirm runs the given listener; cancel closes the popup and restores the alpha.
     */
    private void showPopupWindow(int resTitle, int resContent, View.OnClickListener oConfirmClickListener) {
        views = LinearLayout.inflate(this, R.layout.dialog_common, null);
        mPwCommon = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(this) * 0.9),
                WindowManager.LayoutParams.WRAP_CONTENT);
        mTvTitle = views.findViewById(R.id.dialog_common_title_tv);
        mTvContent = views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle = views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = views.findViewById(R.id.dialog_common_certain_tv);
        mPwCommon.setOutsideTouchable(false);
        mPwCommon.setFocusable(false);
        mPwCommon.setContentView(views);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.2f;
        getWindow().setAttributes(params);

        mPwCommon.showAtLocation(views, Gravity.CENTER, 0, 0);
        mTvTitle.setText(getResources().getText(resTitle));
        mTvContent.setText(getResources().getText(resContent));
        mTvSure.setText(getResources().getText(R.string.confirm));
        mTvCancle.setText(getResources().getText(R.string.cancel));
        mTvSure.setOnClickListener(oConfirmClickListener);

        //取消弹框
        mTvCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPwCommon.dismiss();
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });
    }

    private String apkName;

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Opens the system page where the user allows this package to install unknown apps; the
     * new-task flag starts it as its own task.
     */
    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:" + "com.galravio.bysk");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
