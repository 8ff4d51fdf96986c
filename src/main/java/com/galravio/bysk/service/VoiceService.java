/*
 * Bound service for a voice connection to IContants.SERVER on VIDEO_PORT, with the configuration
 * flagged isVideo. init stores the callback and creates the ClientConn without connecting, and
 * start queues a text command and then connects. When the listener sees ClientConn.Connected, it
 * sends the oldest queued command. Audio from the connection reaches the OnVoiceCallBack through
 * onVoice, sendVoiceMsg sends packed audio the other way, and closeSocket clears the queue and
 * stops the connection.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.FormatUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * 录音服务
 */
public class VoiceService extends Service {
    private static final String TAG = "VoiceService";

    private ClientConn clientConns;
    private ClientConn.Configuration configuration;
    private OnVoiceCallBack mCallBack;
    public boolean isPlay = false;
    /**
     * Commands waiting for the connection, oldest first; one is sent per Connected status.
     */
    private LinkedList<String> sendList = new LinkedList<>();
    public Binder iBinder = new DataBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * 初始化连接配置
     */
    public void init(OnVoiceCallBack callBack) {
        this.mCallBack = callBack;
        configuration = new ClientConn.Configuration();
        configuration.host = IContants.SERVER;
        configuration.port = IContants.VIDEO_PORT;
        configuration.isVideo = true;
        clientConns = new ClientConn(listener);
    }

    /**
     * 开启连接
     */
    public void start(String cmd) {
        // The command is wrapped as "/cmd;", for example "abc" becomes "/abc;". It is queued before
        // connecting, so it is there when the connection reports status 2.
        sendList.add("/" + cmd + ";");
        clientConns.connect(configuration);
    }

    /**
     * 发送语音给服务器
     */
    public void sendVoiceMsg(byte[] buf, Vehicle vehicle) {
        // Returns without sending when init has not run yet.
        if (clientConns == null) {
            return;
        }

        try {
            // The terminal number gets a leading "0" before FormatUtil.generalPackage2 packs it
            // with the audio and the "02" argument.
            byte[] bytes = FormatUtil.generalPackage2(buf, "0" + vehicle.terminalNo, "02");
            clientConns.sendMsg(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    /**
     * 关闭连接
     */
    public void closeSocket() {
        // Needs init first, since clientConns is only created there.
        isPlay = false;
        sendList.clear();
        clientConns.stop();
    }


    private ClientConn.Listener listener = new ClientConn.Listener() {

        @Override
        public void onData(String s) {

        }

        @Override
        public void onConnectStatus(ClientConn clientConn, int status) {
            // 已连接，发送待发命令
            if (status == ClientConn.Connected && sendList.size() > 0) {
                clientConns.sendMsg(sendList.remove(0).getBytes(StandardCharsets.UTF_8));
            }
        }

        @Override
        public void onVideo(byte[] bytes, int currentMs, int dataType, int encodeFormat) {

        }


        @Override
        public void onVoice(byte[] bytes, int encodeFormat) {
            // Needs init first, since mCallBack is set there.
            mCallBack.onVoice(bytes, encodeFormat);
        }
    };

    public class DataBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

}
