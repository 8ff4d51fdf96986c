/*
 * Bound service holding a second ClientConn to IContants.SERVER on DATA_PORT, with a listener
 * supplied by the caller, and sending raw bytes over it. Clients get the instance through
 * DataBinder and must call init before sendMsg does anything.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.socket.ClientConn;

/**
 * 视频服务
 */
public class VideoService extends Service {
    private static final String TAG = "VideoService";

    private ClientConn mCommandConn;
    public Binder iBinder=new DataBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public void init(ClientConn.Listener dataListener) {
        ClientConn.Configuration configuration=new ClientConn.Configuration();
        configuration.host = IContants.SERVER;
        configuration.port = IContants.DATA_PORT;
        mCommandConn=new ClientConn(dataListener);
        mCommandConn.connect(configuration);
    }

    /**
     * Bytes are dropped without notice until init has created the connection.
     */
    public void sendMsg(byte[] bytes) {
        if(mCommandConn!=null){
            mCommandConn.sendMsg(bytes);
        }
    }

    public class DataBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }
}
