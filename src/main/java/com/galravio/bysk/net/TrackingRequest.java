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
     * POST body 到 url
     *
     * @param body    请求体文本，null 或 "" 时不带请求体
     * @param headers 请求头，可以为null
     */
    public static Callback.Cancelable sendRecordRequest(Context context, String url, String body,
                                                        Map<String, String> headers,
                                                        final SuccessResponseListener successListener,
                                                        final ErrorResponseListener errorListener) {
        RequestParams params = new RequestParams(url);
        params.setCharset("UTF-8");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                params.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (body != null && body.length() > 0) {
            params.setBodyContent(body);
        }
        return x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (successListener != null) {
                    successListener.onResponse(result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(ex == null ? "request failed" : String.valueOf(ex.getMessage()));
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (errorListener != null) {
                    errorListener.onErrorResponse("request cancelled");
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }
}
