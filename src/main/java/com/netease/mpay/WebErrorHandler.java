/*
 * Turns WebView load errors into alert dialogs, with one variant for login pages and one for
 * payment pages. Both do nothing while the activity is finishing. Both show a dismiss-only dialog
 * when the failing URL is the local loading page, and both ignore unsupported-scheme errors for JS
 * command URLs. Other errors are sorted by code into fatal, proxy or retriable dialogs. The login
 * variant aborts by setting result 4 and finishing, while the payment variant hands the abort to
 * PayResultHelper.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.channel.PayResultHelper;
import com.netease.mpay.widget.AlertDialogHelper;

public class WebErrorHandler {
    /**
     * Fills in the default abort label for the login variant.
     */
    public static void handleWebError(final Activity activity, final WebView view, int errorCode, String description, final String failingUrl) {
        if (!activity.isFinishing()) {
            handleWebErrorWithMessage(activity, view, errorCode, description, failingUrl, activity.getResources().getString(R.string.netease_mpay__login_login_failed_login_act_abort));
        }
    }

    public static void handleWebErrorWithMessage(final Activity activity, final WebView view, int errorCode, String description, final String failingUrl, final String abortMessage) {
        if (!activity.isFinishing()) {
            AlertDialogHelper dialog = new AlertDialogHelper(activity);
            Resources resources = activity.getResources();
            DebugLog.debug("WebView got error: " + (description == null ? "null" : description));
            // failingUrl must not be null, because equals is called on it. A failed local loading
            // page gets a dialog whose button only dismisses it.
            if (failingUrl.equals(GlobalConfig.getLoadingPageUrl())) {
                dialog.showNonCancelableDialog(resources.getString(R.string.netease_mpay__login_login_failed_network_err_local_file), resources.getString(R.string.netease_mpay__login_login_failed_login_act_cancel), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return;
            }
            // Bad URL and both authentication codes break out to the fatal dialog below the
            // switch, as do unsupported-scheme errors for non-command URLs.
            switch (errorCode) {
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    // Unsupported scheme errors for JS command URLs are ignored
                    if (!JsUrlCommandHandler.isUrlJsCommand(failingUrl)) {
                        break;
                    }
                    return;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    // A proxy error can only be closed by aborting with result 4.
                    dialog.showNonCancelableDialog(resources.getString(R.string.netease_mpay__login_login_failed_network_err_proxy), abortMessage, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.setResult(4);
                            activity.finish();
                        }
                    });
                    return;
                default:
                    // Any other code is treated as retriable: one button reloads the same WebView
                    // and the other aborts with result 4.
                    dialog.showDialog(resources.getString(R.string.netease_mpay__login_login_failed_network_err_retriable), resources.getString(R.string.netease_mpay__login_login_failed_login_act_refresh), new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            view.reload();
                        }
                    }, abortMessage, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.setResult(4);
                            activity.finish();
                        }
                    }, false);
                    return;
            }
            DebugLog.debug("*** ERROR_BAD_URL ***");
            // The fatal dialog offers only the abort action.
            dialog.showNonCancelableDialog(resources.getString(R.string.netease_mpay__login_login_failed_network_err_fatal), abortMessage, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.setResult(4);
                    activity.finish();
                }
            });
        }
    }

    public static void handleWebErrorForPay(final Activity activity, final WebView view, int errorCode, String description, final String failingUrl) {
        if (!activity.isFinishing()) {
            AlertDialogHelper dialog = new AlertDialogHelper(activity);
            Resources resources = activity.getResources();
            // Created before the dialogs so every abort listener can share it.
            final PayResultHelper payResultHelper = new PayResultHelper(activity);
            DebugLog.debug("WebView got error: " + (description == null ? "null" : description));
            if (failingUrl.equals(GlobalConfig.getLoadingPageUrl())) {
                dialog.showNonCancelableDialog(resources.getString(R.string.netease_mpay__network_err_local_file), resources.getString(R.string.netease_mpay__pay_act_cancel), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return;
            }
            // Routing is the same as the login variant; only the strings and the abort action
            // differ.
            switch (errorCode) {
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    // Unsupported scheme errors for JS command URLs are ignored
                    if (!JsUrlCommandHandler.isUrlJsCommand(failingUrl)) {
                        break;
                    }
                    return;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    dialog.showNonCancelableDialog(resources.getString(R.string.netease_mpay__network_err_proxy), resources.getString(R.string.netease_mpay__pay_act_abort), new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            payResultHelper.abortPayment();
                        }
                    });
                    return;
                default:
                    dialog.showDialog(resources.getString(R.string.netease_mpay__network_err_retriable), resources.getString(R.string.netease_mpay__pay_act_refresh), new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            view.reload();
                        }
                    }, resources.getString(R.string.netease_mpay__pay_act_abort), new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            payResultHelper.abortPayment();
                        }
                    }, false);
                    return;
            }
            DebugLog.debug("*** ERROR_BAD_URL ***");
            dialog.showNonCancelableDialog(resources.getString(R.string.netease_mpay__network_err_fatal), resources.getString(R.string.netease_mpay__pay_act_abort), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    payResultHelper.abortPayment();
                }
            });
        }
    }
}
