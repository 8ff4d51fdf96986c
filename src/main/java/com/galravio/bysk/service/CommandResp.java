/*
 * Command-port reply that takes the body of a decoded frame and decodes it to UTF-8 text without
 * parsing the JSON.
 */
package com.galravio.bysk.service;

import com.galravio.bysk.socket.BaseMsg;

import java.nio.charset.StandardCharsets;

/**
 * 指令端口的应答：包体为 UTF-8 的 JSON 文本
 */
public class CommandResp extends BaseMsg {
    public String commandStr;

    public CommandResp(BaseMsg msg) {
        bodyData = msg.bodyData;
        commandStr = new String(bodyData, StandardCharsets.UTF_8);
    }
}
