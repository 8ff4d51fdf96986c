/*
 * Keeps a TCP client connected and reconnects until stopped. connect starts a ReadThread that
 * repeatedly calls doConnect. Each doConnect opens the socket, starts a "808Send" thread running
 * sendLoop and then runs recvLoop itself. sendLoop drains the mSendItems queue that sendMsg fills,
 * and recvLoop decodes frames with Decoder (video mode) or CommDecoder and forwards them to the
 * Listener. mQuit, mSocket and the queue are shared across these threads. disconnect closes the
 * socket under the object lock, which ends both loops; doConnect then reports DisConnected, and
 * the read thread waits reconnectTimeout seconds before trying again.
 */
package com.galravio.bysk.socket;

import com.blankj.utilcode.util.LogUtils;
import com.galravio.bysk.service.CommandResp;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.QuietCloser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * 处理Socket网络数据收发的总体流程
 */
public class ClientConn {
    private static final String TAG = "ClientConn";
    /**
     * Status values reported through Listener.onConnectStatus, in the order Connecting, Connected
     * and then DisConnected once a connection ends.
     */
    public static final int DisConnected = 0;
    public static final int Connecting = 1;
    public static final int Connected = 2;

    /**
     * A static counter that gives each ReadThread a number for log messages.
     */
    private static int sReadThreadNumber = 0;

    private int mMsgSequence = 1;
    int mConnectStatus = DisConnected;
    private ReadThread mReadThread;
    /**
     * true means not running. connect sets it to false and disconnect(true) sets it back, and
     * sendLoop, recvLoop and ReadThread all stop once it is true.
     */
    private boolean mQuit = true;

    private Socket mSocket;
    private Listener mListener;
    private Configuration mConfig;

    /**
     * A FIFO guarded by its own monitor. sendMsg adds and notifies, sendLoop waits and removes
     * from index 0, and connect, doConnect and disconnect clear it.
     */
    private final ArrayList<SendItem> mSendItems = new ArrayList<>();

    public ClientConn(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    public void stop() {
        // Passing true makes the stop permanent: the read thread is told to quit, so no reconnect
        // follows the socket close.
        disconnect(true);
    }

    public int sendMsg(byte[] data) {
        // Data is dropped with -1 unless the status is Connected. data.toString() logs the array's
        // identity, not its bytes.
        if (mConnectStatus == DisConnected || mConnectStatus == Connecting) {
            LogUtil.w(TAG, String.format("Status %d not OK, ignore sendMsg:%s", mConnectStatus, data.toString()));
            return -1;
        }

        return doSendMsg(data);
    }
    /**
     * Only queues the data, so 0 means accepted, not written; a later write failure in sendLoop is
     * not reported back.
     */
    private int doSendMsg(byte[] data) {
        SendItem item = new SendItem();
        item.data = data;
        synchronized (mSendItems) {
            mSendItems.add(item);
            mSendItems.notify();
        }

        return 0;
    }

    public void connect(Configuration config) {
        synchronized (this) {
            // A second connect without stop in between throws, because mQuit is still false.
            if (!mQuit) {
                throw new RuntimeException("Already called connect!");
            }

            mQuit = false;
            mConfig = config;
        }

        synchronized (mSendItems) {
            // Clears items left from a previous session.
            mSendItems.clear();
        }

        synchronized (this) {
            if (mReadThread != null) {
                // The old thread is only flagged, so it leaves its loop after its current
                // doConnect returns.
                mReadThread.quit();
            }

            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    static final class SendItem {
        byte[] data;

    }

    /**
     * Blocks on the read thread for the life of one connection and returns once the socket fails,
     * closes or the decoder returns null.
     */
    private void doConnect(String host, int port) {
        OutputStream os = null;
        InputStream is = null;
        try {
            LogUtil.i(TAG, "Start connect to " + host + ":" + port + "...");
            mConnectStatus = Connecting;
            mListener.onConnectStatus(ClientConn.this, mConnectStatus);

            // The Socket constructor blocks until connected, and a failure jumps to the catch and
            // the finally, which report DisConnected.
            mSocket = new Socket(host, port);
            mSocket.setTcpNoDelay(true);
            os = mSocket.getOutputStream();
            is = mSocket.getInputStream();

            synchronized (mSendItems) {
                // Drops anything queued before this connection was established.
                mSendItems.clear();
            }

            LogUtil.i(TAG, "Connect to " + host + ":" + port + " OK!");
            mConnectStatus = Connected;
            mListener.onConnectStatus(ClientConn.this, mConnectStatus);

            final OutputStream outArgs = os;
            Thread sendTh = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // sendLoop exits when mQuit is set or mSocket becomes null. The finally
                        // calls disconnect(false), which closes the socket so recvLoop's read
                        // fails and this connection ends without a permanent stop.
                        sendLoop(outArgs, host, port);
                    } catch (SocketException e) {
                        // A SocketException with mSocket already null comes from a deliberate
                        // close, so it is not printed.
                        if (mSocket != null) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ClientConn.this.disconnect(false);
                    }

                    LogUtil.i(TAG, Thread.currentThread().getName() + " thread exited");
                }
            }, "808Send");
            sendTh.start();

            // Runs on the read thread until the decoder returns null or a read throws.
            recvLoop(is);
        } catch (SocketException recvError) {
            if (mConnectStatus <= Connected || mSocket != null) {
                LogUtil.w(TAG, "socket error" + recvError);
            }
        } catch (Exception recvError) {
            LogUtil.w(TAG, "recvError" + recvError);
            recvError.printStackTrace();
        } finally {
            // Closing under the object lock keeps this from racing disconnect over mSocket, and
            // nulling it makes the send thread leave its loop.
            mConnectStatus = DisConnected;
            synchronized (this) {
                QuietCloser.close(mSocket, is, os); //与disconnect加互斥
                mSocket = null;
            }
            mListener.onConnectStatus(this, mConnectStatus);
        }
    }

    /**
     * Each pass waits up to 250 ms for a notify, so mQuit and mSocket are rechecked at least that
     * often even when nothing is queued.
     */
    private void sendLoop(OutputStream os, String host, int port) throws IOException {
        while (!mQuit) {
            SendItem item;
            if (mSocket == null) { //已经disconnect
                break;
            }
            synchronized (mSendItems) {
                try {
                    mSendItems.wait(250);
                } catch (InterruptedException ignore) {
                }
                if (mSendItems.isEmpty()) {
                    item = null;
                } else {
                    item = mSendItems.remove(0);
                }
            }
            if (item == null) {
                continue;
            }
            try {
                os.write(item.data);
                os.flush();
            } catch (Exception e) {
                // A failed write drops that item and keeps looping. The loop ends only through
                // mQuit or mSocket becoming null.
                continue;
            }
        }
    }

    /**
     * Read by ReadThread and recvLoop: isVideo picks the decoder, and reconnectTimeout is in
     * seconds, multiplied by 1000 for the wait.
     */
    public static class Configuration {
        public String host;
        public int port;

        public boolean isVideo = false;
        public boolean printSendDataDetail = true;
        public boolean printRecvDataDetail;

        public int heartBeatInterval = 20;
        public int reconnectTimeout = 5;
        public int serverResponseTimeout = 20;
    }

    /**
     * doConnect and recvLoop make every listener call here, so each callback runs on the 808Read
     * thread.
     */
    public interface Listener {
        void onConnectStatus(ClientConn connection, int status);

        void onData(String dataResp);

        void onVideo(byte[] videoResp, int currentMs, int dataType, int encodeFormat);

        void onVoice(byte[] voiceResp, int encodeFormat);
    }

    private final class ReadThread extends Thread {
        private int mThreadNumber = sReadThreadNumber++;

        /**
         * A per-thread stop flag, so connect can retire an old thread without touching the shared
         * mQuit.
         */
        private boolean mThreadExit;

        ReadThread() {
            super("808Read");
        }

        public void quit() {
            LogUtil.d(TAG, "read thread quit called");
            mThreadExit = true;
        }

        @Override
        public void run() {
            LogUtil.i(TAG, Thread.currentThread().getName() + " threadName " + mThreadNumber + " enter");
            while (!mQuit && !mThreadExit) {
                doConnect(mConfig.host, mConfig.port);
                // Rechecks after the connection ends, so a stop skips the reconnect delay.
                if (mQuit || mThreadExit) {
                    break;
                }
                synchronized (this) {
                    LogUtil.i(TAG, "retry connect after " + mConfig.reconnectTimeout + " secs ");
                    try {
                        // Waits on this thread's own monitor; with the default reconnectTimeout of
                        // 5, the wait is 5000 ms.
                        this.wait(mConfig.reconnectTimeout * 1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            LogUtil.i(TAG, Thread.currentThread().getName() + " thread " + mThreadNumber + " exited as quited");
        }
    }

    private byte[] subBytes(byte[] src, int begin, int count) {
        // Copies count bytes starting at begin into a new array.
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    private void recvLoop(InputStream is) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(is);
        Decoder decoder = new Decoder();
        CommDecoder commDecoder = new CommDecoder();
        while (!mQuit) {
            // Video mode frames go through Decoder and VideoResp, and all other frames go through
            // CommDecoder and CommandResp.
            if (mConfig.isVideo) {
                BaseMsg baseMsg = decoder.decodeMsg(bis);
                if (baseMsg != null) {
                    VideoResp videoResp = new VideoResp(baseMsg);
                    LogUtils.d("VideoResp:" + videoResp.toString());
                    // Empty payloads are skipped without any callback.
                    if (videoResp.videoByte.length > 0) {
                        // When channel is above 127, the currentMs argument gets the timestamp
                        // divided by 1000; otherwise the channel number goes in that position.
                        if (videoResp.channel > 127) {//透传音频或视频
                            if (videoResp.dataType == 3) {
                                // Reads bytes 2 and 3 as a little-endian count, doubles it and
                                // adds 4. If that equals the payload size, the first 4 bytes are
                                // cut off. Example: bytes 0x50,0x00 give 80*2+4 = 164, so a
                                // 164-byte payload is passed on as its last 160 bytes.
                                int length = ((videoResp.videoByte[2] & 0xff) +
                                        ((videoResp.videoByte[3] & 0xff) << 8)) * 2;
                                length = length + 4;
                                if (length == videoResp.videoByte.length) {
                                    mListener.onVideo(subBytes(videoResp.videoByte, 4, videoResp.videoByte.length - 4), (int) (videoResp.timestamp / 1000), videoResp.dataType, videoResp.encodeFormat);
                                } else {
                                    mListener.onVideo(videoResp.videoByte, (int) (videoResp.timestamp / 1000), videoResp.dataType, videoResp.encodeFormat);
                                }
                            } else if (videoResp.dataType == 5) {
                                int length = ((videoResp.videoByte[2] & 0xff) +
                                        ((videoResp.videoByte[3] & 0xff) << 8)) * 2;
                                length = length + 4;
                                if (length == videoResp.videoByte.length) {
                                    mListener.onVoice(subBytes(videoResp.videoByte, 4, videoResp.videoByte.length - 4), videoResp.encodeFormat);
                                } else {
                                    mListener.onVoice(videoResp.videoByte, videoResp.encodeFormat);
                                }
                            } else {
                                mListener.onVideo(videoResp.videoByte, (int) (videoResp.timestamp / 1000), videoResp.dataType, videoResp.encodeFormat);
                            }
                        } else {
                            if (videoResp.dataType == 3) {
                                int length = ((videoResp.videoByte[2] & 0xff) +
                                        ((videoResp.videoByte[3] & 0xff) << 8)) * 2;
                                length = length + 4;
                                if (length == videoResp.videoByte.length) {
                                    mListener.onVideo(subBytes(videoResp.videoByte, 4, videoResp.videoByte.length - 4), videoResp.channel, videoResp.dataType, videoResp.encodeFormat);
                                } else {
                                    mListener.onVideo(videoResp.videoByte, videoResp.channel, videoResp.dataType, videoResp.encodeFormat);
                                }
                            } else if (videoResp.dataType == 5) {
                                int length = ((videoResp.videoByte[2] & 0xff) +
                                        ((videoResp.videoByte[3] & 0xff) << 8)) * 2;
                                length = length + 4;
                                if (length == videoResp.videoByte.length) {
                                    mListener.onVoice(subBytes(videoResp.videoByte, 4, videoResp.videoByte.length - 4), videoResp.encodeFormat);
                                } else {
                                    mListener.onVoice(videoResp.videoByte, videoResp.encodeFormat);
                                }
                            } else {
                                mListener.onVideo(videoResp.videoByte, videoResp.channel, videoResp.dataType, videoResp.encodeFormat);
                            }
                        }
                    }
                } else {
                    // A null from the decoder means end of stream or a bad frame. Leaving the loop
                    // ends this connection and leads to a reconnect.
                    break;
                }
            } else {
                BaseMsg dataMsg = commDecoder.decodeMsg(bis);
                if (dataMsg != null) {
                    CommandResp commandResp = new CommandResp(dataMsg);
                    // Only a non-empty commandStr is passed to onData.
                    if (commandResp.commandStr.length() > 0) {
                        mListener.onData(commandResp.commandStr);
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * quit=true stops for good. quit=false only closes the current socket, so recvLoop's blocked
     * read fails and the read thread reconnects.
     */
    private void disconnect(boolean quit) {
        LogUtil.i(TAG, "disconnect :" + quit);
        synchronized (this) {
            if (quit) {
                mQuit = true;
                if (mReadThread != null) {
                    mReadThread.quit();
                    mReadThread = null;
                }
            }
            Socket socket = mSocket;
            // Setting mSocket to null makes sendLoop exit on its next pass and tells doConnect's
            // error handling that the close was deliberate.
            mSocket = null;
            QuietCloser.close(socket); //与doConnect加互斥
            // Wakes threads waiting on this ClientConn's monitor.
            notifyAll();
        }

        synchronized (mSendItems) {
            mSendItems.clear();
            // notifyAll wakes a sendLoop waiting on the queue, so it sees the null socket right
            // away.
            mSendItems.notifyAll();
        }
    }

    /**
     * 分包粘包处理
     * 包头包尾分别为{}
     */
    private void splitString(String dataStr) {
        // Input without "}{" is one whole packet and is forwarded unchanged.
        if (!dataStr.contains("}{")) {
            mListener.onData(dataStr);
            return;
        }
        String[] array = dataStr.split("\\}\\{");

        for (int i = 0; i < array.length; i++) {
            String string = array[i];
            // split removes the braces at each joint, so each piece gets its missing brace back.
            // "{a}{b}{c}" splits into "{a", "b" and "c}", which become "{a}", "{b}" and "{c}".
            if (i == 0) {
                string = string + "}";
            } else if (i == array.length - 1) {
                string = "{" + string;
            } else {
                string = "{" + string + "}";
            }
            mListener.onData(string);
        }
    }

}
