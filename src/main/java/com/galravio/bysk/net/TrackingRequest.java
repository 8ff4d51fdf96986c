/*
 * Sends a POST through xUtils and turns the xUtils callback into one of two small listener
 * interfaces. Success passes the response text on, while both failure and cancellation go to the
 * error listener with a message. Both listeners are called without a null check, so callers must
 * always supply both.
 */
package com.galravio.bysk.net;

import android.content.Context;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

/**
 * 简单的POST请求，结果在主线程回调。
 */
public class TrackingRequest {

    /**
     * 请求成功，response 为返回的文本
     */
    public interface SuccessResponseListener {
        void onResponse(String response);
    }

    /**
     * 请求失败或被取消
     */
    public interface ErrorResponseListener {
        void onErrorResponse(String message);
    }

    /**
     * 不带请求体与请求头 POST 到 url（调用方的 body 为 ""，headers 为 null）
     */
    public static void sendRecordRequest(Context context, String url, String body,
                                         Map<String, String> headers,
                                         final SuccessResponseListener successListener,
                                         final ErrorResponseListener errorListener) {
        RequestParams params = new RequestParams(url);
        params.setCharset("UTF-8");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                successListener.onResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // String.valueOf turns a null exception message into the text "null", so the
                // listener never receives a null string.
                errorListener.onErrorResponse(String.valueOf(ex.getMessage()));
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation is reported as an error with a fixed message, so callers need only
                // the two listeners.
                errorListener.onErrorResponse("request cancelled");
            }

            // Nothing to do here, because each outcome has already been reported in the callbacks
            // above.
            @Override
            public void onFinished() {

            }
        });
    }
}
