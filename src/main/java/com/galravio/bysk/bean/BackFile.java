/*
 * Deserialized recording-query reply: a list of ListFile entries, each giving a file's channel,
 * millisecond time range, byte size and name.
 */
package com.galravio.bysk.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 录像查询(devRecordQuery)的回复，由Gson填充。
 */
public class BackFile implements Serializable {

    public List<ListFile> listFile;

    public static class ListFile implements Cloneable, Serializable {
        public int channel;
        /**
         * 开始时间，毫秒
         */
        public long begintime;
        /**
         * 结束时间，毫秒
         */
        public long endtime;
        /**
         * 文件大小，字节
         */
        public long filesize;
        public String fileName;

        /**
         * 浅拷贝（字段均为基本类型或不可变的String），拷贝失败时返回null。
         */
        @Override
        public Object clone() {
            // Object.clone copies every field, so the copy shares only the immutable fileName
            // string with the original.
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
