package com.galravio.bysk.interfas;

/**
 * 下载服务结束时的回调。
 */
public interface OnDownloadResultListener {

    /**
     * @param code     DownloadService.RESULT_SUCCESS 或 DownloadService.RESULT_ERROR
     * @param filePath 下载的文件路径，失败时为null
     */
    void onResult(int code, String filePath);
}
