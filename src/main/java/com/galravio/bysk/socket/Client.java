/*
 * Runs a line-based TCP client on its own thread and reports events to an Android Handler through
 * the message codes below. run connects, sends CONNECT_SUCCESS and then reads lines until
 * interrupted or end of stream. Each line is posted as RECEIVE_DATA with the text in obj. send
 * writes through the PrintWriter that run creates, so it returns false until run has connected.
 */
package com.galravio.bysk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

@Deprecated
public class Client extends Thread {
    private Handler handler;
    private Socket socket;
    private PrintWriter pw;
    private BufferedReader br;
    private String address;
    private int port;

    private boolean flag = true;

    /**
     * These are the Message.what values posted to the handler. CONNECT_CLOSE means the server
     * closed the stream, while CONNECT_ERROR covers any IOException, including one raised after a
     * successful connect.
     */
    public static final int CONNECT_SUCCESS = 0;//连接成功
    public static final int CONNECT_ERROR = 1;//连接失败
    public static final int RECEIVE_DATA = 2;//接收数据
    public static final int CONNECT_CLOSE = 5;

    public Client(Handler handler, String address, int port) {
        this.handler = handler;
        this.address = address;
        this.port = port;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // new Socket blocks on this thread until it connects or fails, and failure goes straight
        // to the catch.
        try {
            //请求与服务器建立连接
            socket = new Socket(address, port);
            LogUtil.i("连接服务器成功!");
            // CONNECT_SUCCESS is posted before pw exists, so a send triggered by that message can
            // still see a null writer and return false.
            handler.sendEmptyMessage(CONNECT_SUCCESS);//发送连接成功消息
            // The second argument enables autoflush, so println already flushes.
            pw = new PrintWriter(socket.getOutputStream(), true);
            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The interrupt flag is checked only between lines, because readLine itself blocks
            // until a line or end of stream arrives.
            while (!interrupted()) {
                //获取输入流中的内容
                String msg = br.readLine();
                if (msg != null) {
                    dataComing(msg);
                } else {
                    handler.sendEmptyMessage(CONNECT_CLOSE);//服务器关闭了连接
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("连接服务器失败!");
            handler.sendEmptyMessage(CONNECT_ERROR);//发送连接失败消息
            e.printStackTrace();
        } finally {
            try {
                // socket stays null if the constructor threw, so the check avoids closing nothing.
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        // Only sets the interrupt flag; the loop in run ends at its next check.
        interrupt();
    }

    /**
     * 客户端发送数据
     */
    public boolean send(String msg) {
        // pw is null before run connects, and in that case the message is not sent and false is
        // returned.
        if (pw != null) {
            pw.println(msg);
            pw.flush();
            return true;
        }
        return false;
    }

    /**
     * 客户端接收数据
     *
     * @param msg 接收到的消息
     */
    private void dataComing(String msg) {
        System.out.println(msg);
        // The handler delivers the message on its own Looper thread, not on this reader thread.
        Message message = new Message();
        message.what = RECEIVE_DATA;
        message.obj = msg;
        handler.sendMessage(message);
    }
}
