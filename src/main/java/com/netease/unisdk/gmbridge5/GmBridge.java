/*
 * Bridges a host app to a GM web page and a floating menu button. A refer starting with "http"
 * opens at once; any other refer goes to DataManager for a whole URL, and when none is returned,
 * or when requestMenus runs, a loading dialog is shown and a token fetched through ITokenRequest.
 * mTodoAfterSetGenTokenResponse records what setGenTokenResponse must do when the host passes the
 * response back: reopen the page or expand the menu. Slow work runs on TaskExecutor's pool and
 * view changes are posted to the UI thread. setTokenRequest must come before any token request,
 * and destroy shuts the executor down.
 */
package com.netease.unisdk.gmbridge5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;

import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx;
import com.netease.unisdk.gmbridge5.data.DataManager;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.task.TaskExecutor;
import com.netease.unisdk.gmbridge5.view.FloatWindow;
import com.netease.unisdk.gmbridge5.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class GmBridge {

    private static final String TAG = "gm_bridge";

    //加载菜单出现的逻辑
    private static final int SHOW_MENUS_AFTER_SETGENTOKENRESPONSE = 1;
    //加载新页面出现的逻辑
    private static final int OPEN_PAGE_AFTER_SETGENTOKENRESPONSE = 2;

    /**
     * Static, so one listener is shared by every GmBridge; setWebCloseListener replaces it and
     * destroy clears it.
     */
    public static IWebCloseListener sWebCloseListener;

    private Context mContext;
    private DataManager mDataManager;
    private FloatWindow mFloatWindow;
    private ITokenRequest mTokenRequest;
    private LoadingDialog mLoadingDialog;
    /**
     * Last value given to setFloatBtnVisible, so sdkOnResume does not show a button the host hid.
     */
    private boolean mVisible = true;
    /**
     * Set just before a token request and cleared to 0 when setGenTokenResponse takes it up;
     * whichever of requestMenus and openGMPage ran last decides the action.
     */
    private volatile int mTodoAfterSetGenTokenResponse;
    /**
     * Last refer passed to openGMPage, replayed once a token response arrives.
     */
    private String mRefer;

    public GmBridge(Context context) {
        mContext = context;
        TaskExecutor.init(2, 5, 0);
        mDataManager = new DataManager(context);
    }

    public void sdkOnResume() {
        if (mFloatWindow != null && mVisible) {
            mFloatWindow.show();
        }
    }

    public void sdkOnPause() {
        if (mFloatWindow != null) {
            mFloatWindow.hide();
        }
    }

    public void setDebug(boolean debug) {
        NgLog.setDebug(debug);
    }

    public void setTokenRequest(ITokenRequest request) {
        mTokenRequest = request;
    }

    public void setWebCloseListener(IWebCloseListener listener) {
        sWebCloseListener = listener;
    }

    public void setRoleId(String roleId) {
        mDataManager.setRoleId(roleId);
    }

    /**
     * The dialog is hidden at once; the response is stored on a pool thread before the pending
     * action is read, so the replayed page or menu sees it. With the flag at 0 nothing else
     * happens.
     */
    public void setGenTokenResponse(final String json) {
        hideLoadingDialog();
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                mDataManager.setGenTokenResponse(json);
                // Taken and cleared before acting, so a request made meanwhile keeps its flag.
                int todo = mTodoAfterSetGenTokenResponse;
                mTodoAfterSetGenTokenResponse = 0;
                if (todo == OPEN_PAGE_AFTER_SETGENTOKENRESPONSE) {
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If DataManager still returns an empty URL, this leads to another
                            // token request.
                            openGMPage(mRefer);
                        }
                    });
                } else if (todo == SHOW_MENUS_AFTER_SETGENTOKENRESPONSE) {
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mFloatWindow != null) {
                                mFloatWindow.showExpandLayout();
                            }
                        }
                    });
                }
            }
        });
    }

    public void openGMPage(final String refer) {
        NgLog.d(TAG, "ntOpenGMPage : " + refer);
        mRefer = refer;

        if (!TextUtils.isEmpty(refer) && refer.startsWith("http")) {
            gotoGMWebviewActivity(refer);
        } else {
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    final String url = mDataManager.getWholeUrl(refer);
                    if (TextUtils.isEmpty(url)) {
                        // Set before the request is sent so the response, however soon it comes,
                        // finds the flag.
                        mTodoAfterSetGenTokenResponse = OPEN_PAGE_AFTER_SETGENTOKENRESPONSE;
                        showLoadingDialog();
                        mTokenRequest.doRequest();
                    } else {
                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gotoGMWebviewActivity(url);
                            }
                        });
                    }
                }
            });
        }
    }

    private void gotoGMWebviewActivity(final String url) {
        Intent intent = null;
        int targetSdk = mContext.getApplicationInfo().targetSdkVersion;
        // Android 8.0 is API 26 and O_MR1 is 27; e.g. a device on 26 with target 28 gets
        // GMWebviewActivityEx, while a device on 27 gets GMWebviewActivity.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && targetSdk >= Build.VERSION_CODES.O_MR1) {
            intent = new Intent(mContext, GMWebviewActivityEx.class);
        } else {
            intent = new Intent(mContext, GMWebviewActivity.class);
        }
        intent.putExtra("GM_WEBVIEW_URL", url);
        mContext.startActivity(intent);
        // Also reached on the direct http path, where no dialog was shown; hiding is then a no-op.
        hideLoadingDialog();
    }

    /**
     * mVisible changes on the caller's thread, while the window is created on the UI thread at its
     * first use.
     */
    public void setFloatBtnVisible(final boolean visible) {
        mVisible = visible;
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFloatWindow == null) {
                    mFloatWindow = new FloatWindow(mContext, GmBridge.this, Gravity.BOTTOM|Gravity.LEFT);
                }
                if (visible) {
                    mFloatWindow.show();
                } else {
                    mFloatWindow.hide();
                }
            }
        });
    }

    public void receiveMessage(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // Posted before the showRed task, so the window is created, if needed, before showRed
        // runs.
        setFloatBtnVisible(true);
        try {
            JSONObject info = new JSONObject(json);
            // Either a "msgs" array of objects, each with a menu_id, or one object with its own
            // menu_id; e.g. {"msgs":[{"menu_id":"3"}]} adds "3". Bad JSON is logged and dropped.
            JSONArray msgs = info.optJSONArray("msgs");
            if (msgs != null) {
                int length = msgs.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = msgs.optJSONObject(i);
                    if (obj != null) {
                        mDataManager.addRedIds(obj.optString("menu_id"));
                    }
                }
            } else {
                mDataManager.addRedIds(info.optString("menu_id"));
            }
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFloatWindow.showRed(mDataManager.getRedIds());
                }
            });
        } catch (Exception e) {
            NgLog.e(TAG, "ntReceiveMessage error : " + e.getMessage());
        }
    }

    /**
     * The float window is hidden but kept, and mFloatWindow stays set.
     */
    public void destroy() {
        NgLog.d(TAG, "destroy ##");
        hideLoadingDialog();
        Activity act = GMWebviewActivity.getInstance();
        if (act != null) {
            act.finish();
        }
        if (mFloatWindow != null) {
            mFloatWindow.hide();
        }
        sWebCloseListener = null;
        TaskExecutor.shutdown();
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public FloatWindow getFloatWindow() {
        return mFloatWindow;
    }

    /**
     * The menu opens via showExpandLayout only after the host calls setGenTokenResponse;
     * mTokenRequest must already be set.
     */
    public void requestMenus() {
        mTodoAfterSetGenTokenResponse = SHOW_MENUS_AFTER_SETGENTOKENRESPONSE;
        showLoadingDialog();
        mTokenRequest.doRequest();
    }

    /**
     * Created lazily on the UI thread and reused until hideLoadingDialog drops it.
     */
    private void showLoadingDialog() {
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(mContext);
                }
                mLoadingDialog.show();
            }
        });
    }

    /**
     * The dialog is destroyed and dropped on the UI thread, checked again there as an earlier
     * posted hide may have dropped it; showLoadingDialog builds a new one next time.
     */
    private void hideLoadingDialog() {
        // Read on the calling thread; when null, nothing is posted.
        if (mLoadingDialog != null) {
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.destroy();
                        mLoadingDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Returns before loading ends; the data is loaded on a pool thread.
     */
    public void setLanguage(final String language) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                I18nManager.loadData(mContext, language);
            }
        });
    }
}
