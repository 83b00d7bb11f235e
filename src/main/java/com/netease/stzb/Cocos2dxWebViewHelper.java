/*
 * Embeds a single WebView over a Cocos2d-x activity's FrameLayout and passes page file-upload
 * requests through a system file chooser. All state is static and shared: the activity and layout
 * set by the constructor, the view itself, and two pending upload callbacks (one per Android API
 * path). The constructor must run before createWebView or the other UI methods, since they reach
 * the activity and layout through those fields. createWebView builds the view on the UI thread;
 * the setters then post to the UI thread and do nothing when no view exists. The activity must
 * forward its results to onActivityResult for a chosen file to reach the page.
 */
package com.netease.stzb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Cocos2dxWebViewHelper {
    /**
     * The single embedded view, or null when none exists; it is set inside createWebView's UI
     * runnable and cleared inside removeWebView's runnable.
     */
    private static WebView m_webView = null;
    private static Cocos2dxActivity sCocos2dxActivity = null;
    private static FrameLayout sLayout = null;

    /**
     * Keeps the current activity and target layout in static fields, so the most recently built
     * helper decides where later views go.
     */
    public Cocos2dxWebViewHelper(FrameLayout layout) {
        sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        sLayout = layout;
    }

    /**
     * Callback from the pre-5.0 openFileChooser path, waiting for a chosen file; it is non-null
     * only while a chooser is open.
     */
    private static ValueCallback<Uri> mUploadMessage;
    /**
     * Request code passed to startActivityForResult and checked again on return; results carrying
     * any other code are ignored.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Callback from onShowFileChooser on 5.0 and up; it receives an array of Uris, or null for no
     * file.
     */
    private static ValueCallback<Uri[]> uploadMessage;//上传文件时用到

    //适配android 5.0+, android 5.0以下请看 uploadFile_
    public static void uploadFile_h(int requestCode, int resultCode, Intent data) {
        if (m_webView != null) {
            Log.d("onActivityResult image", "requestCode=" + requestCode + " resultCode=" + resultCode);
            // Results from unrelated activities, or from a chooser with no pending callback,
            // return here and leave any pending upload untouched.
            if (requestCode != FILECHOOSER_RESULTCODE || uploadMessage == null) {
                return;
            } else {
                // A cancelled chooser (resultCode not RESULT_OK) or missing data yields null, and
                // the page is told that no file was picked.
                Uri result = data != null && resultCode == Activity.RESULT_OK ? data.getData() : null;
                if (result == null) {
                    uploadMessage.onReceiveValue(null);
                    // The callback is cleared after every delivery; otherwise the next chooser
                    // request would send a second null to this finished callback.
                    uploadMessage = null;
                    return;
                } else {
                    Log.d("UPFILE", "onActivityResult" + result.toString());
                    // Resolves the returned content Uri to a file path; TextUtils.isEmpty also
                    // treats a null path as empty, so an unresolvable Uri counts as a cancel.
                    String path = FileUtils.getPath(sCocos2dxActivity, result);
                    if (TextUtils.isEmpty(path)) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                        return;
                    } else {
                        // Rebuilds a file-scheme Uri from the path and hands it to the page as a
                        // one-element array.
                        Uri uri = Uri.fromFile(new File(path));
                        Log.d("UPFILE", "onActivityResult after parser uri:" + uri.toString());
                        uploadMessage.onReceiveValue(new Uri[]{uri});
                        uploadMessage = null;
                        return;
                    }
                }
            }
        }
    }

    //适配android 5.0以下
    public static void uploadFile_(int requestCode, int resultCode, Intent data) {
        // Same steps as uploadFile_h, except that the result goes to mUploadMessage as a single
        // Uri instead of an array.
        if (m_webView != null) {
            Log.d("onActivityResult image", "requestCode=" + requestCode + " resultCode=" + resultCode);
            if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                return;
            } else {
                Uri result = data != null && resultCode == Activity.RESULT_OK ? data.getData() : null;
                if (result == null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                    return;
                } else {
                    Log.d("UPFILE", "onActivityResult" + result.toString());
                    String path = FileUtils.getPath(sCocos2dxActivity, result);
                    if (TextUtils.isEmpty(path)) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                        return;
                    } else {
                        Uri uri = Uri.fromFile(new File(path));
                        Log.d("UPFILE", "onActivityResult after parser uri:" + uri.toString());
                        mUploadMessage.onReceiveValue(uri);
                        mUploadMessage = null;
                        return;
                    }
                }
            }
        }
    }

    //统一入口 根据version 不同分别调用
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // API 21 (LOLLIPOP) and up are served from uploadMessage, which onShowFileChooser fills;
        // older versions are served from mUploadMessage, which openFileChooser fills.
        int currentVersion = android.os.Build.VERSION.SDK_INT;
        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            uploadFile_h(requestCode, resultCode, data);
        } else {
            uploadFile_(requestCode, resultCode, data);
        }
    }

    public static void createWebView(final String url, final int left, final int top, final int maxWidth, final int maxHeight, final String str) {
        // All view work runs on the UI thread, so this method returns before the view exists;
        // m_webView stays null until the runnable has run.
        sCocos2dxActivity.runOnUiThread (new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            public void run() {
                m_webView = new WebView(sCocos2dxActivity);
                m_webView.setFocusable(true);
                m_webView.setFocusableInTouchMode(true);
                m_webView.getSettings().setDomStorageEnabled(true);
                m_webView.getSettings().setAllowFileAccess(true);
                //允许js自动打开窗口
                m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                //支持缓存
                m_webView.getSettings().setAppCacheEnabled(true);
                //关闭缩放
                m_webView.getSettings().setSupportZoom(false);
                //支持js
                m_webView.getSettings().setJavaScriptEnabled(true);
                // 移除系统注入的 searchBoxJavaBridge_ 接口
                try {
                    // Reflection call; any exception is swallowed, so view creation goes on
                    // whether or not the method exists.
                    Method method = m_webView.getClass().getMethod("removeJavascriptInterface", String.class);
                    method.invoke(m_webView, "searchBoxJavaBridge_");
                } catch (Exception e) {
                }
                // These wrap-content params are replaced at once by setWebViewRect. That call
                // comes from the UI thread, so runOnUiThread runs it immediately, and the margins
                // and size are in place before loadUrl.
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                m_webView.setBackgroundColor(Color.TRANSPARENT);// 透明背景
                sLayout.addView(m_webView , lParams);
                setWebViewRect(left, top, maxWidth, maxHeight);
                //设置要加载的页面
                m_webView.loadUrl(url);

                // The openFileChooser overloads carry no @Override; older WebView versions find
                // them by signature when a page opens a file input.
                m_webView.setWebChromeClient(new WebChromeClient() {
                    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                        Log.d("UPFILE", "in openFile Uri Callback");
                        // An earlier pending callback is first answered with null, so that request
                        // finishes before the new callback replaces it.
                        if(mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(null);
                        }
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        sCocos2dxActivity.startActivityForResult (
                                Intent.createChooser(i, "File Chooser"),
                                FILECHOOSER_RESULTCODE);
                    }

                    protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                        Log.d("UPFILE", "in openFile Uri Callback has accept Type" + acceptType);
                        if(mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(null);
                        }
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                        sCocos2dxActivity.startActivityForResult(
                                Intent.createChooser(i, "File Browser"),
                                FILECHOOSER_RESULTCODE);
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        Log.d("UPFILE", "in openFile Uri Callback has accept Type" + acceptType + "has capture" + capture);
                        if(mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(null);
                        }
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                        sCocos2dxActivity.startActivityForResult(
                                Intent.createChooser(i, "File Chooser"),
                                FILECHOOSER_RESULTCODE);
                    }

                    // For Android 5.0+
                    @SuppressLint("NewApi")
                    public boolean onShowFileChooser(WebView mWebView,  android.webkit.ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                        if(uploadMessage != null) {
                            uploadMessage.onReceiveValue(null);
                        }
                        Log.d("UPFILE", "file chooser params："+fileChooserParams.toString());
                        uploadMessage = filePathCallback;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                            i.setType(fileChooserParams.getAcceptTypes()[0]);
                        } else {
                            i.setType("*/*");
                        }
                        sCocos2dxActivity.startActivityForResult(
                                Intent.createChooser(i, "File Chooser"),
                                FILECHOOSER_RESULTCODE);
                        // Returning true tells the WebView that the app will answer through
                        // filePathCallback, which uploadFile_h does later.
                        return true;
                    }

                    //重写 alert dialog 样式
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result){
                        Log.d("", "onJsAlert:" + message);

                                        // Themes the dialog with a style resource looked up by the
                                        // name ICAppTheme at runtime, rather than through a
                                        // compiled R reference.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(sCocos2dxActivity, sCocos2dxActivity.getResources().getIdentifier("ICAppTheme", "style", sCocos2dxActivity.getPackageName())));

                        builder.setTitle("提示");

                        builder.setMessage(message);

                        builder.setCancelable(false);

                        builder.setPositiveButton("confire", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // The result is confirmed right after show(), so the page's alert()
                        // returns without waiting for the button; the button only closes the
                        // dialog.
                        result.confirm();
                        return true;
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, JsResult result){
                        Log.d("", "onJsConfirm:" + message);
                            // The result is confirmed before super is consulted, so the page's
                            // confirm() gets a positive answer without a dialog from this code.
                            result.confirm();
                            return super.onJsConfirm(view, url, message, result);
                    }

                    @Override
                    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){
                        Log.d("", "onJsPrompt:" + message);
                            // The prompt is confirmed at once with no entered value before super
                            // is consulted.
                            result.confirm();
                            return super.onJsPrompt(view, url, message, message, result);
                    }

            });

                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if(url.indexOf("tel:") < 0) {
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The view is made visible and the GL view told that loading is done.
                        // onReceivedError does the same, so the game side hears back after both
                        // success and failure.
                        view.setVisibility(View.VISIBLE);
                        Cocos2dxGLSurfaceView.getInstance().webviewLoadFinished();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        view.setVisibility(View.VISIBLE);
                        Cocos2dxGLSurfaceView.getInstance().webviewLoadFinished();
                    }
                });
            }
        });
    }

    /**
     * Loads on the UI thread, as WebView calls must come from there.
     */
    public static void loadUrl(final String url) {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The null check runs on the UI thread, so a view removed before the runnable runs
                // is skipped.
                if (m_webView != null) {
                    m_webView.loadUrl(url);
                }
            }
        });
    }


    public static void setWebViewVisible(final boolean visible) {
        sCocos2dxActivity.runOnUiThread (new Runnable() {
            public void run() {
                if (m_webView != null) {
                    // GONE also takes the view out of layout, unlike INVISIBLE, so it occupies no
                    // space while hidden.
                    m_webView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Positions the view from the layout's top-left corner in pixels, and uses width and height as
     * its exact size. For example, (100, 50, 800, 600) covers x 100 to 900 and y 50 to 650.
     */
    public static void setWebViewRect(final int left, final int top, final int maxWidth, final int maxHeight) {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (m_webView != null) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;
                    layoutParams.width = maxWidth;
                    layoutParams.height = maxHeight;
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    m_webView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    public static void setWebViewOption(String option) {
        // The view is checked before posting and again inside the runnable, because removeWebView
        // may clear it in between.
        if (m_webView != null) {
            final String theOption = option;
            sCocos2dxActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(Cocos2dxWebViewHelper.sLayout != null && m_webView != null){
                        // Only "forward", "goback" and "reload" act; forward and back happen only
                        // when history allows, and any other string does nothing.
                        if(theOption.equals("forward") && m_webView.canGoForward())
                            m_webView.goForward();
                        else if(theOption.equals("goback") && m_webView.canGoBack()) {
                            m_webView.goBack();
                        }else if(theOption.equals("reload")) {
                            m_webView.reload();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the URL on the calling thread without posting, and returns "" when no view exists.
     */
    public static String getUrl() {
        if (m_webView != null) {
            return m_webView.getUrl();
        }
        return "";
    }

    /**
     * Never handles the back key here; it returns false every time.
     */
    public static boolean onBackPressed() {
        return false;
    }

    /**
     * Reports whether a view exists rather than returning an instance.
     */
    public static boolean getInstance() {
        if (m_webView != null) {
            return true;
        }
        return false;
    }

    /**
     * The view is removed, destroyed and its reference cleared on the UI thread; until that runs,
     * getInstance still returns true.
     */
    public static void removeWebView() {
        if (m_webView != null) {
            sCocos2dxActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(Cocos2dxWebViewHelper.sLayout != null && m_webView != null) {
                        // The view is taken out of the layout before destroy() and the field is
                        // cleared afterward, so later calls become no-ops.
                        Cocos2dxWebViewHelper.sLayout.removeView(m_webView);
                        m_webView.destroy();
                        m_webView = null;
                    }
                }
            });

        }
    }
}
