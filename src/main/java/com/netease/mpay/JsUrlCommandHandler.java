package com.netease.mpay;

import android.app.Activity;

import com.netease.mpay.channel.PayResultHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/*
 * 处理页面向native传递的参数
 */
public class JsUrlCommandHandler {
    /**
     * statsMode is handed to the pay, silentpay and oauth handlers as their escapeMode argument;
     * handleUrl always passes the default.
     */
    static public class CommandOptions {
        public String statsMode = "no_stats";
    }

    public class JsCommand {
        public String name;
        public String target;
        public String subTarget;
        public HashMap<String, String> params;
    }

    /**
     * The failure constructor sets only code and the success constructor leaves code at 0, so
     * fields a constructor does not set keep Java defaults.
     */
    public class LoginResult {
        public boolean success;
        public int code;
        public String id;
        public String token;
        public String displayUsername;
        public int loginType;
        public String bindUserId;
        public String clientUsername;

        // failure
        public LoginResult(int code) {
            success = false;
            this.code = code;
        }

        // success
        public LoginResult(String id, String token, String displayUsername, int loginType, String bindUserId, String clientUsername) {
            success = true;
            this.id = id;
            this.token = token;
            this.displayUsername = displayUsername;
            this.loginType = loginType;
            this.bindUserId = bindUserId;
            this.clientUsername = clientUsername;
        }
    }

    public static enum PayState {
        UNINITIALIZED,
        SUCCESS,
        FAILURE,
        UNKNOWN
    }

    private PayResultHelper host;
    private boolean navVisible;
    private boolean backEnabled = true;
    /**
     * Only silentpay and oauth commands change this; it stays UNINITIALIZED until one of them
     * matches.
     */
    private PayState status = PayState.UNINITIALIZED;

    public boolean isNavVisible() {
        return navVisible;
    }

    public void setNavVisible(boolean value) {
        if (value) {
            navVisible = true;
        } else {
            navVisible = false;
        }
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    public void setBackEnabled(boolean value) {
        if (value) {
            backEnabled = true;
        } else {
            backEnabled = false;
        }
    }

    /**
     * The default branch covers UNINITIALIZED, so calling this before any status was recorded
     * finishes with the unknown result.
     */
    public void notifyStatus() {
        switch (status) {
            case SUCCESS:
                onSuccess();
                break;
            case FAILURE:
                onFailure();
                break;
            case UNKNOWN:
                onUnknown();
                break;
            default:
                onUnknown();
        }
    }

    /**
     * Nav starts hidden, while back navigation starts enabled from the field initializer.
     */
    public JsUrlCommandHandler(Activity activity) {

        host = new PayResultHelper(activity);
        setNavVisible(false);
    }

    /**
     * Only the target "error_id_token" is acted on; dispatchCommand ignores the returned flag.
     */
    private boolean handleErrors(JsCommand cmd) {
        boolean result = false;
        if (cmd.target != null && cmd.target.equals("error_id_token")) {
            result = true;

            onError();
        }
        return result;
    }

    private boolean handleSilentPay(JsCommand cmd, String escapeMode) {
        boolean result = false;
        if (cmd.target == null) {
            setBackEnabled(true);
            return result;
        }

        setBackEnabled(false);
        if (cmd.subTarget == null && cmd.params == null && cmd.target.equals("success")) {
            status = PayState.SUCCESS;
        } else if (cmd.subTarget == null && cmd.params == null && cmd.target.equals("failure")) {
            status = PayState.FAILURE;
        } else if (cmd.subTarget == null && cmd.params == null && cmd.target.equals("unknown")) {
            status = PayState.UNKNOWN;
        }
        result = true;

        return result;
    }

    private boolean handlePay(JsCommand cmd, String escapeMode) {
        boolean result = false;
        if (cmd.target == null) {
            // nothing to handle
        } else if (cmd.subTarget == null && cmd.params == null && cmd.target.equals("success")) {
            result = true;

            onSuccess();
        } else if (cmd.target.equals("failure")) {
            result = true;

            onFailure();
        } else if (cmd.target.equals("unknown")) {
            result = true;

            onUnknown();
        }
        return result;
    }

    public void onSuccess() {
        host.finishWithSuccess();
    }

    public void onFailure() {
        host.finishWithFailure();
    }

    public void onUnknown() {
        host.finishWithUnknown();
    }

    public void onError() {
        host.finishWithError();
    }

    /**
     * Returns null when params or "code" is missing or the code is not an integer; "code=12"
     * yields a failure result with code 12.
     */
    private LoginResult parseCodeResult(HashMap<String, String> params) {
        LoginResult result = null;
        if (params == null) {
            return result;
        }

        String code = params.get("code");
        if (code == null) {
            return result;
        }

        try {
            result = new LoginResult(Integer.valueOf(code).intValue());
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * id, token, display_username and login_type are required and login_type must parse as an
     * integer; bind_user_id and client_username may be absent and then stay null.
     */
    private LoginResult parseLoginResult(HashMap<String, String> params) {
        LoginResult result = null;
        if (params == null) {
            return result;
        }

        String id = params.get("id");
        String token = params.get("token");
        String displayUsername = params.get("display_username");
        String loginType = params.get("login_type");
        String bindUserId = params.get("bind_user_id");
        String clientUsername = params.get("client_username");

        if (id == null || token == null || displayUsername == null || loginType == null) {
            return result;
        }

        try {
            result = new LoginResult(id, token, displayUsername, Integer.valueOf(loginType).intValue(), bindUserId, clientUsername);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Only a bare "oauth/failure" is recorded here; shapes such as "oauth/weibo/success" return
     * false and are read through parseOAuthResult instead.
     */
    private boolean handleOAuth(JsCommand cmd, String escapeMode) {
        boolean result = false;
        if (cmd.target != null && cmd.subTarget == null && cmd.params == null && cmd.target.equals("failure")) {
            status = PayState.FAILURE;
            result = true;
        }
        return result;
    }

    private boolean handleNav(JsCommand cmd) {
        boolean result = false;
        if (cmd.target == null) {
            return result;
        }

        // The flag changes only for enable exactly "true" or "false"; any other value or a missing
        // query leaves it as it was.
        if (cmd.target.equals("go_back") && cmd.params != null) {
            String enable = cmd.params.get("enable");
            if (enable == null) {
                return result;
            }

            if (enable.equals("true")) {
                setNavVisible(true);
            } else if (enable.equals("false")) {
                setNavVisible(false);
            } else {
                return result;
            }

            result = true;
        }

        return result;
    }

    private JsCommand toCommand(String url) {
        JsCommand result = null;
        if (url != null && isUrlJsCommand(url)) {
            result = parseCommand("mpayjs://", url);
        }
        return result;
    }

    public static boolean isUrlJsCommand(String url) {
        return url != null && url.startsWith("mpayjs://");
    }

    public boolean handleUrl(String url) {
        return dispatchCommand(url, new CommandOptions());
    }

    public boolean dispatchCommand(String url, CommandOptions options) {
        boolean result = false;
        JsCommand cmd = toCommand(url);
        if (cmd == null) {
            return result;
        }

        if (cmd.name == null) {
            return result;
        }

        if (cmd.name.equals("errors")) {
            handleErrors(cmd);
        } else if (cmd.name.equals("pay")) {
            handlePay(cmd, options.statsMode);
        } else if (cmd.name.equals("nav")) {
            handleNav(cmd);
        } else if (cmd.name.equals("silentpay")) {
            handleSilentPay(cmd, options.statsMode);
        } else if (cmd.name.equals("oauth")) {
            handleOAuth(cmd, options.statsMode);
        } else {
            return result;
        }

        result = true;
        return result;
    }

    /**
     * "oauth/failure?code=5" and "oauth/weibo/failure?code=5" give a failure result,
     * "oauth/urs/success?id=..&token=..&display_username=..&login_type=1" gives a success result,
     * and every other shape gives null.
     */
    public LoginResult parseOAuthResult(String url) {
        LoginResult result = null;
        JsCommand cmd = toCommand(url);
        if (cmd == null) {
            return result;
        }

        if (cmd.name == null || cmd.target == null) {
            return result;
        }

        if (!cmd.name.equals("oauth")) {
            return result;
        }

        if (cmd.target.equals("failure")) {
            result = parseCodeResult(cmd.params);
        } else if ((cmd.target.equals("weibo") || cmd.target.equals("urs")) && cmd.subTarget != null) {
            if (cmd.subTarget.equals("failure")) {
                result = parseCodeResult(cmd.params);
            } else if (cmd.subTarget.equals("success")) {
                result = parseLoginResult(cmd.params);
            }
        }
        return result;
    }

    public boolean hasPrefix(String prefix, String url) {
        return url != null && prefix != null && url.startsWith(prefix);
    }

    public JsCommand parseCommand(String prefix, String url) {
        JsCommand result = null;
        if (!hasPrefix(prefix, url)) {
            return result;
        }

        String postfix = url.substring(prefix.length());
        // String.split drops trailing empty pieces, so "pay/success/" still counts as two
        // segments.
        String[] names = postfix.split("/");

        JsCommand cmd = new JsCommand();
        String query = null;
        // A query is looked for only in the last segment; with three segments a "?" inside the
        // middle one stays part of target.
        if (names.length == 2) {
            // Only the piece after the first "?" becomes the query, so "success?a=1?b=2" keeps
            // "a=1" and drops the rest.
            String[] protocontainer = names[1].split("\\?");
            cmd.target = protocontainer[0];
            cmd.subTarget = null;
            if (protocontainer.length > 1) {
                query = protocontainer[1];
            }
        } else if (names.length == 3) {
            cmd.target = names[1];

            String[] protocontainer = names[2].split("\\?");
            cmd.subTarget = protocontainer[0];
            if (protocontainer.length > 1) {
                query = protocontainer[1];
            }
        } else {
            // One segment or more than three makes the whole URL unparseable and returns null.
            return result;
        }
        cmd.name = names[0];
        cmd.params = parseQuery(query);
        result = cmd;
        return result;
    }

    /**
     * Returns null for no query, and also throws away the whole map when any pair lacks "=", so
     * "a=1&b" gives null rather than just dropping "b".
     */
    private HashMap<String, String> parseQuery(String query) {
        HashMap<String, String> result = null;
        if (query == null) {
            return result;
        }

        result = new HashMap<String, String>();
        String params[] = query.split("&");
        for (String param : params) {
            int pos = param.indexOf("=");
            if (pos < 0) {
                return null;
            }
            try {
                // The pair is cut at its first "=", so a value may itself contain "="; key and
                // value are decoded separately, and a repeated key keeps its last value.
                result.put(URLDecoder.decode(param.substring(0, pos), "UTF-8"), URLDecoder.decode(param.substring(pos + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // A decoding failure returns null for the whole query, the same as a malformed
                // pair.
                result = null;
                DebugLog.debug("parse query string for url-js-command failed.");
                break;
            }
        }
        return result;
    }

}
