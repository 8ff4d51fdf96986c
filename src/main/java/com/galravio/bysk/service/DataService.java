/*
 * Bound Android service that keeps one ClientConn to IContants.SERVER on DATA_PORT and turns user
 * actions on vehicles into server request paths. A client binds, gets the instance through
 * DataBinder, and must call start before anything else. Incoming text then runs from dataListener
 * through splitString to callBack, but only once callBack is set. Most request methods make a UUID
 * session, record it with a request-type code in typeMap, build the path and write it to the log.
 * The vehicle requests pick protocolType 2 for the "GA系列" type and 1 otherwise. generalPackage and
 * string2Bcd build the binary frame layout that splitByte takes apart.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.galravio.bysk.bean.AdasParam;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 数据服务
 */
public class DataService extends Service {
    private static final String TAG = "DataService";

    /**
     * Request-type codes; each is stored in typeMap as the value for the session of the request
     * that uses it, and SET_TYPE_ADAS_PARAM is the code for setAdasParam.
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;//实时视频开启
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;//视频控制
    public static final int REQUEST_TYPE_REGISTER = 3;//注册
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;//录像回放查询
    public static final int REQUEST_TYPE_BACK_FILE_OPEN = 5;//录像回放
    public static final int REQUEST_TYPE_HEARTBEAT = 6;//心跳
    public static final int REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;//实时对讲
    public static final int REQUEST_TYPE_ADAS_PARAM = 8;//获取adas信息
    public static final int SET_TYPE_ADAS_PARAM = 9;//设置adas信息

    /**
     * Receives each JSON message split out of incoming data; set by start, and while it is null
     * splitString and splitByte drop their input.
     */
    private OnDataCallBack callBack;
    private OnDataCallBack onDisconnect;
    /**
     * Current data connection; start stops and replaces it, onDestroy stops it.
     */
    private ClientConn mConn;

    /**
     * Bytes held between splitByte calls: an incomplete frame, the remainder after a complete
     * frame, or input that did not start with the frame header; they are put in front of the next
     * chunk.
     */
    private byte[] tempData;
    /**
     * Handed to every binding client; its getService returns this instance.
     */
    public Binder iBinder = new DataBinder();

    /**
     * 是否已经注册了
     */
    public boolean isRegist = false;

    /**
     * 是否已经连接了
     */
    public boolean isConnect = false;

    /**
     * 判断是否已经进入离线模式了
     */
    public boolean isTimeOff = false;

    /**
     * Session UUID to request-type code; each recording request adds one entry under its fresh
     * session.
     */
    public Map<String, Integer> typeMap = new HashMap<>();

    /**
     * Listener on mConn: text goes through splitString, connection status is only logged, and
     * video and voice data are ignored.
     */
    private ClientConn.Listener dataListener = new ClientConn.Listener() {

        @Override
        public void onData(String s) {
            splitString(s);
        }

        @Override
        public void onConnectStatus(ClientConn clientConn, int status) {
            LogUtil.i(TAG, "连接状态---" + status);
        }

        @Override
        public void onVideo(byte[] bytes, int currentMs, int dataType, int encodeFormat) {

        }

        @Override
        public void onVoice(byte[] bytes, int encodeFormat) {

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * 开启连接
     */
    public void start(OnDataCallBack callBack, OnDataCallBack onDisconnect) {
        // The callbacks are stored before connecting, so data that arrives right after connect
        // already has a receiver.
        this.callBack = callBack;
        this.onDisconnect = onDisconnect;
        ClientConn.Configuration configuration = new ClientConn.Configuration();
        configuration.host = IContants.SERVER;
        configuration.port = IContants.DATA_PORT;

        // A previous connection is stopped first, so calling start again leaves one open
        // connection rather than two.
        if (mConn != null) {
            mConn.stop();
        }
        mConn = new ClientConn(dataListener);
        mConn.connect(configuration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mConn != null) {
            mConn.stop();
        }
    }

    public void setTimeOff(int timeOff) {

    }

    /**
     * Reassembles frames from raw chunks; a frame is 0xFD 0xFD, header bytes up to 8, a body
     * length in bytes 9 and 10 read with FormatUtil.byteToInt, the body from byte 11 and two
     * trailing bytes, the same layout generalPackage writes.
     */
    private void splitByte(byte[] sources) {
        if (callBack == null) {
            return;
        }
        byte[] bytes;
        // Leftover bytes from the previous call go first, then the new chunk.
        if (tempData != null) {
            bytes = new byte[tempData.length + sources.length];
            System.arraycopy(tempData, 0, bytes, 0, tempData.length);
            System.arraycopy(sources, 0, bytes, tempData.length, sources.length);
        } else {
            bytes = new byte[sources.length];
            System.arraycopy(sources, 0, bytes, 0, sources.length);
        }

        // Cleared here; the branches below set it again whenever bytes remain.
        tempData = null;


        //返回值
        byte[] data = null;
        // At least 11 bytes are needed so that length bytes 9 and 10 exist; shorter input falls to
        // the else branch and is kept.
        if (bytes.length > 10 && (bytes[0] & 0xff) == 0xfd && (bytes[1] & 0xff) == 0xfd) {
            //数据长度
            int length = FormatUtil.byteToInt(bytes[9], bytes[10]);
            // Total frame size is 11 header bytes, the body and 2 trailing bytes, so a body length
            // of 5 gives 18.
            int count = 11 + length + 2;
            // Frame not complete yet: everything is kept and the next chunk is appended to it.
            if (count > bytes.length) {
                //需要一个临时的data
                tempData = new byte[bytes.length];
                System.arraycopy(bytes, 0, tempData, 0, bytes.length);
            } else if (count < bytes.length) {//包含
                data = new byte[count];

                tempData = new byte[bytes.length - count];

                System.arraycopy(bytes, 0, data, 0, count);
                System.arraycopy(bytes, count, tempData, 0, bytes.length - count);
            } else if (count == bytes.length) {//完整
                data = new byte[bytes.length];

                System.arraycopy(bytes, 0, data, 0, bytes.length);
            }

            if (data != null) {
                // Only the body is decoded; header and trailing bytes are dropped, and new String
                // uses the platform default charset.
                byte[] dataTemp = new byte[length];
                System.arraycopy(data, 11, dataTemp, 0, length);
                String json = new String(dataTemp);
                Log.i(TAG, "发送数据: " + json);
                callBack.onData(json);
                // A further frame in the same chunk is handled now rather than on the next chunk.
                if (tempData != null) {
                    splitByte(new byte[0]);
                }
            }
        } else {
            // Without the header the whole buffer is kept as it is, and the next chunk is appended
            // after it, so these bytes stay at the front of later buffers.
            tempData = new byte[bytes.length];
            System.arraycopy(bytes, 0, tempData, 0, bytes.length);
        }
    }


    /**
     * Splits text holding several JSON objects back to back, cutting at each "}{" and restoring
     * the braces the split removed: "{a}{b}{c}" splits into "{a", "b", "c}" and is passed on as
     * "{a}", "{b}", "{c}".
     */
    private void splitString(String json) {
        if (callBack == null) {
            return;
        }

        // Text without "}{" is passed on whole, whether or not it is JSON.
        if (!json.contains("}{")) {
            callBack.onData(json);
        } else {
            String[] split = json.split("\\}\\{");
            for (int i = 0; i < split.length; i++) {
                String sub=split[i];
                // The first piece lost only its closing brace, the last only its opening one, and
                // middle pieces lost both.
                if(i==0){
                    sub+="}";
                }else if(i==split.length-1){
                    sub="{"+sub;
                }else{
                    sub="{"+sub+"}";
                }

                callBack.onData(sub);
            }
        }

    }

    /**
     * 请求视频
     */
    public void openVideo(User user, Vehicle vehicle, int num, String[] channelRemark) {
        // Registers first unless already registered; realMediaReq calls register again, which
        // returns at once when isRegist is true.
        if (!isRegist) {
            register(user);
        }

        // Sends one request only, on channel 4 when num is 0 and on channel 8 otherwise.
        int channel = 0;
        if (num != 0) {
            channel = 4;
        }

        realMediaReq(user, vehicle, channel + 4, 1, 1);

    }

    /**
     * 切换
     */
    public void switchVideo(User user, Vehicle vehicle, int num, String[] channelRemark) {
        // Offset 0 when num is 0 and 4 otherwise, with one request per channelRemark entry; num 1
        // with three entries requests channels 5, 6 and 7.
        int channel = 0;
        if (num != 0) {
            channel = 4;
        }

        for (int i = 0; i < channelRemark.length; i++) {
            realMediaReq(user, vehicle, channel + i + 1, 1, 1);
        }

    }

    /**
     * Registers, then builds a live-media request with datatype 0 for the given channel and
     * codeType; the path ends with ";".
     */
    public void realMediaReq(User user, Vehicle vehicle, int channel, int type, int codeType) {
        register(user);

        int protocolType = 1;
        // Only a type exactly equal to "GA系列" gives protocolType 2; any other type, null included,
        // gives 1, since equals is called on the literal.
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }

        // A fresh session for every request, mapped in typeMap to the open-video code.
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);

        String url = "/v3/realMediaReq.do?device=" + vehicle.terminalNo + "&channel=" + channel +
                "&datatype=0&codetype=" + codeType + "&clientType=2&token=" + user.sid +
                "&session=" + session + "&username=" + user.name +
                "&SpecialSign=" + vehicle.SpecialSign + "&protocolType=" + protocolType + ";";

        LogUtil.i("发送打开视频数据:" + url);

    }

    /**
     * 发送注册请求
     */
    public void register(User user) {
        // Does nothing once registered; while isRegist stays false, every call makes a new session
        // and a new typeMap entry.
        if (isRegist) {
            return;
        }
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REGISTER);

        // user.sid is sent both as token and as userkey.
        String url = "/v3/register.do?token=" + user.sid + "&clientType=2&session=" + session + "&username=" + user.name + "&userkey=" + user.sid + ";";

        LogUtil.i("register", url);
    }

    /**
     * 实时媒体控制（视频）
     * 关闭，停止
     */
    public void realMediaCtrl(Vehicle vehicle, int ctrlCmd, String device, User user, int codeType, int channel) {
        // Each control request gets its own session, recorded under the video-control code;
        // ctrlCmd goes into ctrlcmd.
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);

        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }
        String url = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo + "&protocolType=" + protocolType +
                "&channel=" + channel + "&ctrlcmd=" + ctrlCmd + "&datatype=0&codetype=" +
                codeType + "&clientType=2&token=" + user.sid + "&session=" + session + "&username=" + user.name + ";";


        LogUtil.i("发送关闭视频数据:" + url);
    }

    /**
     * 录像查询
     */
    public void videoFileSearch(Search search, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_BACK_FILE_SEARCH);

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Query parameters come from this map through CommonUtil.getParams; HashMap has no fixed
        // iteration order, so parameter order in the path may vary.
        Map<String, Object> params = new HashMap<>();
        params.put("device", vehicle.terminalNo);
        params.put("channel", search.ChannelSelection);
        try {
            // Times are parsed as "yyyy-MM-dd HH:mm" in the default time zone and sent as epoch
            // seconds. If either parse fails, no query is built.
            long startTime = sdf.parse(search.time + " " + search.startTime).getTime() / 1000;
            long endTime = sdf.parse(search.time + " " + search.endTime).getTime() / 1000;
            params.put("begintime", startTime);
            params.put("endtime", endTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        params.put("alarmSign", 0);
        params.put("datatype", 0);
        params.put("codetype", 1);

        params.put("storgetype", 0);
        params.put("clientType", 2);
        params.put("token", user.sid);
        params.put("session", session);

        if ("GA系列".equals(vehicle.type)) {
            params.put("protocolType", 2);
        } else {
            params.put("protocolType", 1);
        }

        params.put("username", user.name);
        String url = "/v3/devRecordQuery.do" + CommonUtil.getParams(params);

        LogUtil.i("发送数据:" + url);

    }

    /**
     * 回放
     */
    public void videoFile(BackFile.ListFile file, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_BACK_FILE_OPEN);

        Map<String, Object> params = new HashMap<>();
        params.put("device", vehicle.terminalNo);
        params.put("channel", file.channel);
        params.put("begintime", file.begintime / 1000);
        params.put("endtime", file.endtime / 1000);

        // datatype is 0 when the vehicle type contains "GB" and 4 otherwise; contains needs a
        // non-null vehicle.type, unlike the equals checks.
        if (vehicle.type.contains("GB")) {
            params.put("datatype", 0);
        } else {
            params.put("datatype", 4);
        }

        params.put("codetype", 1);
        params.put("storgetype", 0);
        params.put("clientType", 2);
        params.put("token", user.sid);
        params.put("session", session);

        params.put("playspeed", 0);
        params.put("SpecialSign", vehicle.SpecialSign);
        params.put("username", user.name);

        // Only "GA系列" vehicles also send the file name as startoff.
        if ("GA系列".equals(vehicle.type)) {
            params.put("protocolType", 2);
            params.put("startoff", file.fileName);
        } else {
            params.put("protocolType", 1);
        }
        String url = "/v3/devRecReq.do" + CommonUtil.getParams(params);
        LogUtil.i("发送数据:" + url);
    }

    /**
     * 设备录像重放控制
     */
    public void devRecCtrl(BackFile.ListFile listFile, Vehicle vehicle, User user, int ctrlCmd) {
        // Seeks to the file's start time divided by 1000; the session here is a UUID object handed
        // to getParams and is not recorded in typeMap.
        register(user);

        Map<String, Object> params = new HashMap<>();
        params.put("device", vehicle.terminalNo);
        params.put("channel", listFile.channel);
        params.put("seekpos", listFile.begintime / 1000);
        params.put("ctrlcmd", ctrlCmd);//控制命令
        params.put("playspeed", 0);
        params.put("output", "json");
        params.put("token", user.sid);
        params.put("session", UUID.randomUUID());
        params.put("username", user.name);

        if ("GA系列".equals(vehicle.type)) {
            params.put("protocolType", 2);
        } else {
            params.put("protocolType", 1);
        }

        String url = "/v3/devRecCtrl.do" + CommonUtil.getParams(params);
        LogUtil.i("发送数据:" + url);
    }

    /**
     * 心跳请求
     */
    public void cmdReqHeart(User user, String terminalNo) {
        // Heartbeats are skipped until registered.
        if (!isRegist) {
            return;
        }
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_HEARTBEAT);

        Map<String, Object> params = new HashMap<>();
        params.put("session", session);
        params.put("token", user.sid);
        // devChn is added only when terminalNo is neither null nor empty.
        if (!TextUtils.isEmpty(terminalNo)) {
            params.put("devChn", terminalNo);
        }

        String url = "/v3/cmdReqHeart.do" + CommonUtil.getParams(params);

        LogUtil.i("发送数据:" + url);
    }

    /**
     * 实时媒体请求(对讲)
     */
    public void realTalkBack(User user, Vehicle vehicle, int type) {
        // Talk requests use channel 1 on "GA系列" vehicles and 36 on all others, with datatype taken
        // from type.
        int channel = 1;
        Integer protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocolType = 2;
        } else {
            channel = 36;
        }

        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_TALK_BACK);
        String url = "/v3/realMediaReq.do?device=" + vehicle.terminalNo + "&channel=" + channel +
                "&datatype=" + type + "&codetype=1&clientType=2&token=" + user.sid +
                "&session=" + session + "&SpecialSign=" + vehicle.SpecialSign +
                "&username=" + user.name + "&protocolType=" + protocolType;

        LogUtil.i("发送对讲数据:" + url);
    }

    /**
     * 实时媒体请求(对讲，关闭)
     */
    public void realTalkBackCtrl(Vehicle vehicle, int ctrlCmd, String session, User user, int codeType) {
        // Same channel choice as realTalkBack; the session is the caller's rather than a new one,
        // and nothing is added to typeMap.
        int channel = 1;
        Integer protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocolType = 2;
        } else {
            channel = 36;
        }

        String url = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo + "&channel=" +
                channel + "&protocolType=" + protocolType + "&ctrlcmd=" + ctrlCmd +
                "&datatype=0&codetype=" + codeType + "&clientType=2&token=" + user.sid +
                "&session=" + session + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + url);
    }

    /**
     * 获取adas信息
     */
    public void getAdasParam(Vehicle vehicle, int clientType, User user) {
        // clientType comes from the caller here, whereas most other requests send a fixed 2.
        Integer protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }

        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_ADAS_PARAM);
        String url = "/v3/getAdasParam.do?device=" + vehicle.terminalNo + "&clientType=" + clientType +
                "&token=" + user.sid + "&session=" + session + "&protocolType=" + protocolType + ";";

        LogUtil.i("发送数据:" + url);
    }

    /**
     * 设置adas信息
     */
    public void setAdasParam(Vehicle vehicle, int clientType, User user, AdasParam adasParam) {
        Integer protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }

        String session = UUID.randomUUID().toString();
        typeMap.put(session, SET_TYPE_ADAS_PARAM);

        // Each value from adasParam is appended as its own query parameter.
        String url = "/v3/setAdasParam.do?device=" + vehicle.terminalNo + "&clientType=" + clientType + "&protocolType=" + protocolType + "&session=" + session
                + "&token=" + user.sid + "&centerX=" + adasParam.getCenterX() + "&centerY=" + adasParam.getCenterY() +
                "&cameraInstallHeight=" + adasParam.getCameraInstallHeight() + "&cameraToBumperDistance=" + adasParam.getCameraToBumperDistance() +
                "&cameraToLeftWheelDistance=" + adasParam.getCameraToLeftWheelDistance() +
                "&cameraToRightWheelDistance=" + adasParam.getCameraToRightWheelDistance() +
                "&cameraToAxleDistance=" + adasParam.getCameraToAxleDistance() + ";";

        LogUtil.i("发送数据:" + url);
    }


    /**
     * Builds a binary frame: bytes 0-1 are 253 (0xFD), bytes 2-7 hold the BCD terminal number,
     * byte 8 is 1, and bytes 9-10 hold the body length, high byte first. The UTF-8 body follows,
     * then bytes 0 and 13; a 2-byte body gives a 15-byte frame with bytes 9 and 10 set to 0 and 2.
     */
    public byte[] generalPackage(String terminalNo, String json) {
        byte[] body;
        try {
            body = json.getBytes("utf-8");
        } catch (Exception e) {
            // Returns null if encoding throws.
            return null;
        }
        byte[] frame = new byte[13 + body.length];
        frame[0] = (byte) 253;
        frame[1] = (byte) 253;

        // Bytes 2-7 fit at most 12 characters of terminal number; a shorter id leaves the rest of
        // that range 0.
        byte[] bcdId = string2Bcd(terminalNo);
        System.arraycopy(bcdId, 0, frame, 2, bcdId.length);
        frame[8] = 1;
        // body.length / 256 is cast to byte, which keeps only its low 8 bits, so lengths above
        // 65535 are not represented.
        frame[9] = (byte) (body.length / 256);
        frame[10] = (byte) (body.length % 256);
        System.arraycopy(body, 0, frame, 11, body.length);
        frame[frame.length - 2] = 0;
        frame[frame.length - 1] = 13;
        return frame;
    }

    /**
     * Packs two characters per byte, the first in the high nibble; odd-length input gets a leading
     * "0", so "12345" becomes "012345" and then 0x01, 0x23, 0x45.
     */
    public byte[] string2Bcd(String s) {
        if ((s.length() & 1) == 1) {
            s = "0" + s;
        }
        byte[] bcd = new byte[s.length() / 2];
        // getBytes uses the default charset; digits and hex letters take one byte each.
        byte[] ss = s.getBytes();
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = asciiToBcd(ss[2 * i]);
            bcd[i] = (byte) ((bcd[i] << 4) | asciiToBcd(ss[2 * i + 1]));
        }
        return bcd;
    }

    /**
     * Maps "0"-"9" to 0-9 and "A"-"F" or "a"-"f" to 10-15; any other character gets ascii - 48,
     * which can fall outside 0-15 and then overlaps the high nibble when string2Bcd ORs it in.
     */
    private byte asciiToBcd(byte ascii) {
        byte bcd;
        if ((ascii >= '0') && (ascii <= '9')) {
            bcd = (byte) (ascii - '0');
        } else if ((ascii >= 'A') && (ascii <= 'F')) {
            bcd = (byte) (ascii - 'A' + 10);
        } else if ((ascii >= 'a') && (ascii <= 'f')) {
            bcd = (byte) (ascii - 'a' + 10);
        } else {
            bcd = (byte) (ascii - 48);
        }
        return bcd;
    }

    /**
     * Gives a client in the same process direct access to this service after binding.
     */
    public class DataBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }

    public void test(User user, Vehicle vehicle, int i, int position) {
    }


}
