/*
 * Builds the request messages for the endpoint paths declared at the end, from one shared instance
 * that holds the current User and Vehicle. Callers must set the user before any request, and the
 * vehicle before all but register and cmdReqHeart, since the builders read their fields directly.
 * Each builder creates a random UUID session, records it with a request-type constant in typeMap
 * (except devRecCtrl), fills a parameter map and appends it to its path through CommonUtil. Except
 * for devRecCtrl, that text then goes to generalPackage, which wraps it in a binary frame carrying
 * the device id as BCD bytes from string2Bcd.
 */
package com.galravio.bysk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CommandUtils {

    private static final String TAG = "CommandUtils";
    private boolean isRegister = false;
    /**
     * Request types stored against session ids in typeMap; each value is distinct, from 1 to 7.
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;
    public static final int REQUEST_TYPE_REGISTER = 3;
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;
    public static final int REQUEST_TYPE_BACK_FILE_OPEN = 5;
    public static final int REQUEST_TYPE_HEARTBEAT = 6;
    public static final int REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;
    private User user;
    private Vehicle vehicle;
    public Vehicle getVehicle() {
        return vehicle;
    }
    /**
     * Maps each issued session id to its request type; all builders except devRecCtrl add one
     * entry per call, and getTypeMap hands out this same map.
     */
    private Map<String, Integer> typeMap = new HashMap<>();

    public Map<String, Integer> getTypeMap() {
        return typeMap;
    }

    public boolean isRegister() {
        return isRegister;
    }

    public void setRegister(boolean register) {
        isRegister = register;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }
    /**
     * Created at class load and returned by getCommandUtils, so callers using it share one user,
     * vehicle and typeMap.
     */
    private static final CommandUtils commandUtils = new CommandUtils();

    public static CommandUtils getCommandUtils() {
        return commandUtils;
    }

    /**
     * 注册
     */
    public byte[] register() {
        // Needs setUser first. The fixed 12-digit id fills the six BCD id bytes of the frame
        // exactly.
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REGISTER);

        Map<String, Object> map = new HashMap<>();
        map.put("token", user.token);
        map.put("clientType", user.clientType);
        map.put("session", session);
        map.put("userkey", user.sid);
        map.put("responseUseFdProtocol",1);
        Log.d(TAG, "register: " + REGISTER + CommonUtil.getNewParams(map));
        return generalPackage("000000000000", REGISTER + CommonUtil.getNewParams(map));
    }


    /**
     * 发送心跳包
     */
    public byte[] cmdReqHeart(String devChn){//设备通道，null/""时不携带

        // Only user.token is read from the shared state, so this works before any vehicle is set.
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_HEARTBEAT);
        Map<String, Object> map = new HashMap<>();
        map.put("session", session);
        map.put("token", user.token);
        if(!TextUtils.isEmpty(devChn)){
            map.put("devChn", devChn);
        }
        return generalPackage("000000000000", CMDREQHEART + CommonUtil.getNewParams(map));
    }

    /**
     * 开启实时视频(请求音视频通道)
     */
    public byte[] realMediaReq(int channel,int codeType) {
        // A null SpecialSign is sent as 0; protocolType is 2 only when vehicle.type equals "GA系列"
        // exactly, and 1 otherwise, a null type included.
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);

        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", channel);
        map.put("datatype", 0);
        map.put("codetype", codeType);
        map.put("clientType", user.clientType);
        map.put("SpecialSign", vehicle.SpecialSign != null ? vehicle.SpecialSign :0);
        map.put("session", session);
        map.put("token", user.token);
        map.put("username", user.name);
        map.put("protocolType",  "GA系列".equals(vehicle.type) ? 2 : 1);
        LogUtils.d(TAG, "realMediaReq:" + REALMEDIAREQ + CommonUtil.getNewParams(map));
        return generalPackage(vehicle.terminalNo,REALMEDIAREQ + CommonUtil.getNewParams(map));
    }
    /**
     * Sends ctrlcmd 0 on the given channel to the control path, without SpecialSign, tagged as a
     * control request in typeMap.
     */
    public byte[] realMediaCtrl(int channel,int codeType) {
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", channel);
        map.put("datatype", 0);
        map.put("codetype", codeType);
        map.put("clientType", user.clientType);
        map.put("ctrlcmd", 0);
        map.put("session", session);
        map.put("token", user.token);
        map.put("username", user.name);
        map.put("protocolType",  "GA系列".equals(vehicle.type) ? 2 : 1);
        return generalPackage(vehicle.terminalNo,REALMEDIACTRL + CommonUtil.getNewParams(map));
    }
    /**
     * 回放控制
     */
    public byte[] devRecCtrl(BackFile.ListFile listfile, int ctrlCmd){
        // Its session is not recorded in typeMap, its params come from CommonUtil.getParams, and
        // it returns the bare UTF-8 path and params with no generalPackage frame.
        String session = UUID.randomUUID().toString();
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", listfile.channel);
        // seekpos uses the file's begintime divided by 1000, the same scaling devRecReq applies to
        // begintime and endtime.
        map.put("seekpos", listfile.begintime / 1000L);
        map.put("ctrlcmd", ctrlCmd);
        map.put("playspeed",0);
        map.put("output","json");
        map.put("token", user.token);
        map.put("session", session);
        map.put("username", user.name);
        map.put("protocolType",  "GA系列".equals(vehicle.type) ? 2 : 1);
        return (DEVRECCTRL + CommonUtil.getParams(map)).getBytes(StandardCharsets.UTF_8);
    }
    /**
     * 查询回放录像文件
     */
    public byte[] devRecordQuery(Search search){
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_BACK_FILE_SEARCH);

        // search.time must match yyyy-MM-dd and startTime and endTime must match HH:mm; they are
        // parsed in the device's default time zone, and the epoch milliseconds are divided by 1000
        // to give seconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", search.ChannelSelection);
        try {
            long begintime = simpleDateFormat.parse(search.time + " " + search.startTime).getTime() / 1000;
            long endtime = simpleDateFormat.parse(search.time + " " + search.endTime).getTime() / 1000;
            map.put("begintime", begintime);
            map.put("endtime", endtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        map.put("alarmSign", 0);
        map.put("datatype", 0);
        map.put("codetype", 1);
        map.put("storgetype", 0);
        map.put("clientType", user.clientType);
        map.put("token", user.token);
        map.put("session", session);
        map.put("protocolType",  "GA系列".equals(vehicle.type) ? 2 : 1);
        map.put("username", user.name);
        return generalPackage(vehicle.terminalNo,DEVRECORDQUERY + CommonUtil.getNewParams(map));
    }

    /**
     * 回放(开启)
     */
    public byte[] devRecReq(BackFile.ListFile listFile){
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_BACK_FILE_OPEN);

        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", listFile.channel);
        map.put("begintime", listFile.begintime / 1000L);
        map.put("endtime", listFile.endtime / 1000L);
        // contains needs a non-null vehicle.type, unlike the equals checks used elsewhere; a type
        // containing GB sends datatype 0, any other 4.
        if (vehicle.type.contains("GB")) {
            map.put("datatype", 0);
        } else {
            map.put("datatype", 4);
        }
        map.put("codetype", 1);
        map.put("storgetype", 0);
        map.put("clientType", user.clientType);
        map.put("token", user.token);
        map.put("session", session);
        map.put("playspeed", 0);
        map.put("SpecialSign", vehicle.SpecialSign != null ? vehicle.SpecialSign :0);
        map.put("username", user.name);
        if("GA系列".equals(vehicle.type)){
            map.put("protocolType", 2);
            map.put("startoff", listFile.fileName);
        }else {
            map.put("protocolType", 1);
        }

        return generalPackage(vehicle.terminalNo,DEVRECREQ + CommonUtil.getNewParams(map));
    }
    public byte[] realTalkBack(){
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_TALK_BACK);
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        // Channel is 1 for the GA type, otherwise 0x24 (36); clientType is fixed at 2 rather than
        // the user's, and this talk-back request goes to the realMediaReq path with datatype 2.
        map.put("channel",  "GA系列".equals(vehicle.type)  ? 1 : 0x24);
        map.put("datatype", 2);
        map.put("codetype", 1);
        map.put("clientType", 2);
        map.put("SpecialSign", vehicle.SpecialSign == null ?    0 : vehicle.SpecialSign);
        map.put("session", session);
        map.put("token", user.token);
        map.put("username", user.name);
        map.put("protocolType",  "GA系列".equals(vehicle.type) ? 2 : 1);
        return generalPackage(vehicle.terminalNo,REALMEDIAREQ + CommonUtil.getNewParams(map));
    }
    /**
     * typeMap tags this session the same as a realMediaReq session; the request sends ctrlcmd 4 on
     * the talk-back channel chosen as in realTalkBack.
     */
    public byte[] realTalkBackCtrl(int codeType){
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel",  "GA系列".equals(vehicle.type)  ? 1 : 0x24);
        map.put("datatype", 0);
        map.put("codetype", codeType);
        map.put("clientType", user.clientType);
        map.put("ctrlcmd", 4);
        map.put("session", session);
        map.put("token", user.token);
        map.put("username", user.name);
        map.put("protocolType",  "GA系列".equals(vehicle.type) ? 2 : 1);
        return generalPackage(vehicle.terminalNo,REALMEDIACTRL + CommonUtil.getNewParams(map));
    }

    /**
     * Frame layout: two 0xFD bytes, six id bytes at 2 to 7, type byte 1 at 8, body length at 9 and
     * 10, the UTF-8 body from 11, then bytes 0 and 13, so the frame is 13 bytes longer than the
     * body.
     */
    public byte[] generalPackage(String deviceId,String content) {
        byte[] bodyUtf8;
        try {
            bodyUtf8 = content.getBytes("utf-8");
        } catch (Exception e) {
            // A null content throws inside the try, so the caller gets null instead of a frame.
            return null;
        }
        int packageLen = bodyUtf8.length + 13;
        byte[] bytes = new byte[packageLen];
        bytes[0] = (byte) 0xfd;
        bytes[1] = (byte) 0xfd;
        byte[] bcdId = string2Bcd(deviceId);
        // The id fits only if it has at most 12 digits; a shorter one fills fewer bytes and leaves
        // the rest of bytes 2 to 7 at 0.
        System.arraycopy(bcdId, 0, bytes, 2, bcdId.length);
        bytes[8] = 1;//数据包类型
        // Length is big-endian in two bytes, covering 0 to 65535; a 300-byte body gives 1 and 44,
        // in a 313-byte frame.
        bytes[9] = (byte) (bodyUtf8.length / 256);//数据长度
        bytes[10] = (byte) (bodyUtf8.length % 256);//数据长度
        System.arraycopy(bodyUtf8, 0, bytes, 11, bodyUtf8.length);
        bytes[bytes.length - 2] = 0;
        bytes[bytes.length - 1] = 13;
        return bytes;
    }

    /**
     * Two hex characters per byte, high nibble first; an odd-length string gets a leading 0, so
     * 12345 becomes 01 23 45.
     */
    public byte[] string2Bcd(String src)
    {
        // 如果不是偶数
        if ((src.length() & 1) == 1) {
            src = "0" + src;
        }
        byte[] ret = new byte[src.length() / 2];
        byte[] bs = src.getBytes();
        for (int i = 0; i < ret.length; i++) {
            byte high = ascII2Bcd(bs[2 * i]);
            byte low = ascII2Bcd(bs[2 * i + 1]);

            ret[i] = (byte) ((high << 4) | low);
        }
        return ret;
    }
    private byte ascII2Bcd(byte asc) {
        // Hex digits of either case map to 0 to 15, e.g. b gives 11.
        if ((asc >= '0') && (asc <= '9'))
            return (byte) (asc - '0');
        else if ((asc >= 'A') && (asc <= 'F'))
            return (byte) (asc - 'A' + 10);
        else if ((asc >= 'a') && (asc <= 'f'))
            return (byte) (asc - 'a' + 10);
        else
            return (byte) (asc - 48);
    }

    /**
     * 实时视频接口，云台控制参数
     */
    public static final String REALMEDIAREQ = "/v3/realMediaReq.do";//实时视频接口
    /**
     * Each path is prefixed to the parameter string built by CommonUtil; all but DEVRECCTRL then
     * go through generalPackage.
     */
    public static final String REALMEDIACTRL = "/v3/realMediaCtrl.do";//实时音视频控制
    /**
     * 历史回放参数
     */
    public static final String DEVRECREQ = "/v3/devRecReq.do";//历史回放(打开音视频通道)
    public static final String DEVRECORDQUERY = "/v3/devRecordQuery.do";//历史回放查询
    public static final String DEVRECCTRL = "/v3/devRecCtrl.do";//历史回放控制
    /**
     * 公用参数
     */
    public static final String REGISTER = "/v3/register.do";
    public static final String CMDREQHEART = "/v3/cmdReqHeart.do";
}
