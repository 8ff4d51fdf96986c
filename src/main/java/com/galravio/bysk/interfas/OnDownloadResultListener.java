package com.galravio.bysk.interfas;

/**
 * 下载服务结束时的回调。
 */
public interface OnDownloadResultListener {
}
