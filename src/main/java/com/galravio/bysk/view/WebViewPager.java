/*
 * Wraps a full-size DWebView as a pager page. The constructor configures the view and registers
 * the shared JsApi in the default namespace, init loads IContants.FILE_TIME, and onDestroy
 * detaches the view from its parent before destroying it. Pages loaded here can call the same
 * native methods as the main page.
 */
package com.galravio.bysk.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.dsbridge.JsApi;
import com.galravio.bysk.interfas.BasePager;

import wendu.dsbridge.DWebView;

/**
 * 录像回放的时间选择页：web页面的 #/fileTime 路由，与主页面共用同一个 JsApi。
 */
public class WebViewPager extends BasePager {

    private DWebView mWebView;

    public WebViewPager(Activity activity, JsApi jsApi) {
        mWebView = new DWebView(activity);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // 允许file协议页面访问文件
        settings.setAllowFileAccessFromFileURLs(true);
        // Together with the line above, this lets scripts in a page loaded from a file URL read
        // other files and reach remote URLs.
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //内容及排版
        settings.setDefaultTextEncodingName("UTF-8");
        // An HTTPS page here may load HTTP resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // A null namespace registers the methods without a prefix, matching the names the page
        // calls.
        mWebView.addJavascriptObject(jsApi, null);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    public View getView() {
        return mWebView;
    }

    /**
     * 加载时间选择页面
     */
    @Override
    public void init() {
        mWebView.loadUrl(IContants.FILE_TIME);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onDestroy() {
        // The view is taken out of the hierarchy first, because WebView.destroy is meant for a
        // detached view.
        ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
        }
        mWebView.destroy();
    }
}
