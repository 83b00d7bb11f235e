/*
 * Client for a game account and payment service. Each public method builds a URL from the shared
 * GlobalConfig.serviceUrl and gameId, adds form parameters (usually from buildCommonParams) and
 * headers from buildHeaders, sends one blocking request through RequestHelper, and turns a 200 or
 * 201 JSON body into a result object. Any other status goes through parseResponse, and selected
 * server codes become typed LoginException values. Transport failures usually go through
 * toLoginException, which can call resetRegion and revert GlobalConfig.serviceUrl. fetchGameConfig
 * is the only call that stores and switches to a server-supplied domain, so later requests from
 * any instance use the base URL it last set.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.netease.mpay.channel.ChannelInfo;
import com.netease.mpay.channel.ProductItem;
import com.netease.mpay.net.RequestException;
import com.netease.mpay.net.RequestHelper;
import com.netease.mpay.net.Response;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.SystemUtils;

/**
 * Holds no per-request state beyond what the constructor fills, so one instance serves many calls;
 * the base URL, however, is global and can change between calls through updateBaseUrl and
 * resetRegion.
 */
public class LoginApi {
    /**
     * Used as a URL path segment by every call except queryOrderStatus, which takes its own
     * orderGameId, and the Google and Twitter logins, which send it as the game_id parameter.
     */
    private String gameId;
    private Activity activity;
    private Resources resources;
    /**
     * The last dot-separated segment of the package name, for example com.example.game gives game;
     * it is empty when the package lookup fails. Only buildHeaders reads it, as the start of the
     * User-agent.
     */
    private String appName;
    /**
     * The package versionCode as a string, sent as gv by fetchGameConfig and placed in the
     * User-agent; empty when the lookup fails.
     */
    private String appVersion;
    /**
     * Fallback text that getErrorMessage returns for any transport error code without an entry in
     * errorMessages.
     */
    private String defaultErrorMessage;
    /**
     * Maps RequestException codes 1 to 8 to localized text; filled once by initErrorMessages
     * during construction and only read afterwards.
     */
    private HashMap<Integer, String> errorMessages;

    /**
     * Error body as decoded by parseResponse: code comes from the JSON code field, or is -1 when
     * the body can't be read, in which case reason holds the data-parsing message instead of
     * server text.
     */
    private class ServerResponse {
        public int code;
        public String reason;

        public ServerResponse(int code, String msg) {
            this.code = code;
            reason = msg;
        }
    }

    /**
     * Carries a user-facing message and an errorType that callers test through the isTypeX
     * methods. The one-argument constructor gives type 0, the generic case. The non-zero types set
     * in this class are 2 for server code 1311, 4 for 1306 (payment calls and
     * loginWithExtAccount), 5 for 1312, 6 for 1314, 7 for 1202, 8 for 1315 and 9 for 1387.
     */
    public static final class LoginException extends Exception {
        /**
         * The message is kept in this field and not passed to Exception, so getMessage() returns
         * null; read it through getErrorMessage.
         */
        private String errorMessage;
        private int errorType;

        public LoginException(String msg) {
            errorMessage = msg;
            errorType = 0;
        }

        public LoginException(String msg, int errorType) {
            errorMessage = msg;
            this.errorType = errorType;
        }

        public boolean isTypeOne() {
            return errorType == 1;
        }

        public boolean isTypeTwo() {
            return errorType == 2;
        }

        public boolean isTypeSeven() {
            return errorType == 7;
        }

        public boolean isTypeEight() {
            return 8 == errorType;
        }

        public boolean isTypeFive() {
            return errorType == 5;
        }

        public boolean isTypeSix() {
            return errorType == 6;
        }

        public boolean isTypeFour() {
            return errorType == 4;
        }

        public boolean isTypeNine() {
            return errorType == 9;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getType() {
            return errorType;
        }
    }

    /**
     * Returned by loginWithPassword, postLoginWithHeaders and loginWithExtAccount. Only
     * loginWithPassword sets deviceId, from its argument, and only postLoginWithHeaders sets
     * nextRefresh; the fields a path doesn't set stay null.
     */
    public static final class LoginResult {
        public String token;
        public String id;
        public int loginType;
        public String bindUserId;
        public String displayUsername;
        public String deviceId;
        public String nextRefresh;
        public String clientUsername;

        public LoginResult() {
            bindUserId = null;
            displayUsername = null;
            deviceId = null;
            nextRefresh = null;
            clientUsername = null;
        }
    }

    /**
     * Result of registerDevice. key is the decoded byte form that the encrypting calls here
     * (logout, loginAsGuest, loginWithPassword) take as their key argument. The fields are
     * package-private, so only same-package code can read them.
     */
    public static final class DeviceInfo {
        byte[] key;
        String id;
        String ursDeviceId;
    }

    /**
     * Returned by loginAsGuest and unbindAccount, which fill it from the response's user object in
     * the same way: every field is required except clientUsername, which becomes "" when absent.
     */
    public static final class DeviceUser {
        public String displayUsername;
        public String id;
        public String token;
        public String udid;
        public int loginType;
        public String clientUsername;
    }

    /**
     * A non-static inner class, so an instance exists only with a LoginApi; fetchGameConfig fills
     * it. Most modules have an Enabled flag, a Status forced to 1 when enabled and otherwise taken
     * from the server with 3 as the default, and a Reason. The guest, Facebook, Google and Twitter
     * login flags default to true when missing. login.skip and all other flags default to false.
     */
    public class GameConfig {
        /**
         * Taken from the required game.config.expire_time; if it is missing or not a number,
         * fetchGameConfig fails as a whole.
         */
        public long expireTime;
        public boolean forumEnabled;
        public String forumReason;
        public int forumStatus;
        public String forumUrl;
        public String forumTitle;
        public boolean pointsEnabled;
        public String pointsReason;
        public int pointsStatus;
        public String pointsRuleUrl;
        public String pointsGuestRuleUrl;
        public boolean shareEnabled;
        public int shareStatus;
        public String shareReason;
        public boolean mallEnabled;
        public int mallStatus;
        public String mallReason;
        public boolean taskEnabled;
        public int taskStatus;
        public String taskReason;
        public boolean gamecenterEnabled;
        public int gamecenterStatus;
        public String gamecenterReason;
        public boolean unbindEnabled;
        public int unbindStatus;
        public String unbindReason;
        public boolean depositEnabled;
        public int depositStatus;
        public String depositReason;
        public boolean loginGuestEnabled;
        public String loginGuestName;
        public boolean loginFacebookEnabled;
        public String loginFacebookName;
        public boolean loginGoogleEnabled;
        public String loginGoogleName;
        public boolean loginTwitterEnabled;
        public String loginTwitterName;
        public boolean loginSkipEnabled;
        public boolean registerMobileEnabled;
        public String registerMobileUrl;
        public String registerUrsUrl;
        public boolean paymentwallEnabled;
        public boolean paymentwallHot;
        public boolean skrillEnabled;
        public boolean skrillHot;
        public boolean gashplusEnabled;
        public boolean gashplusHot;
        public boolean darenEnabled;
        /**
         * The version and enabled fields from here on come from the separate updates object, not
         * from modules, so shareEnabled and shareUpdateEnabled are independent flags.
         */
        public long darenVersion;
        public int darenExpireTime;
        public boolean shareUpdateEnabled;
        public long shareUpdateVersion;
        public boolean mallUpdateEnabled;
        public long mallUpdateVersion;
        public boolean taskUpdateEnabled;
        public long taskUpdateVersion;
        public boolean gamecenterUpdateEnabled;
        public long gamecenterUpdateVersion;
    }

    /**
     * hasUser is false only for the no-argument constructor, which queryUserProfile uses when the
     * server reports codes 1306 or 1200.
     */
    public static class UserProfile {
        public boolean hasUser;
        public String clientUsername;
        public String token;

        UserProfile() {
            hasUser = false;
        }

        UserProfile(String clientUsername, String token) {
            this.hasUser = true;
            this.clientUsername = clientUsername;
            this.token = token;
        }
    }

    /**
     * Reads package info only to build appName and appVersion, which go into request headers and
     * parameters; a lookup failure is swallowed and leaves both empty.
     */
    public LoginApi(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
        // resources must be assigned before initErrorMessages runs, because that method reads
        // every string through this field, not through its Context argument.
        resources = this.activity.getResources();
        initErrorMessages(activity);
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // lastIndexOf returns -1 when there is no dot, so substring(0) keeps the whole package
            // name; for example com.a.shooter gives shooter.
            appName = info.packageName.substring(info.packageName.lastIndexOf(".") + 1);
            appVersion = String.valueOf(info.versionCode);
        } catch (Exception e) {
            // With both values empty, buildHeaders produces a User-agent that starts with "/ ".
            this.appName = "";
            this.appVersion = "";
        }
    }

    /**
     * Sends the user token encrypted with the device key and returns nothing on 200 or 201. Every
     * server error, whatever its code, becomes a type 0 LoginException carrying the server's
     * reason.
     */
    public void logout(String deviceId, byte[] key, String userToken, String userId) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/devices/"
            + deviceId + "/users/" + userId + "/logout";

        HashMap<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("token", userToken);
        JSONObject jsonObject = new JSONObject(jsonParams);

        // The token JSON is encrypted with the caller's key, and CryptoUtil.encode turns the
        // encrypted bytes into the string that a form parameter needs.
        byte[] encrypted = AesCrypto.encrypt(jsonObject.toString().getBytes(), key);
        String encodedParams = CryptoUtil.encode(encrypted);

        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("params", encodedParams));
        try {
            // A RequestException here goes through toLoginException, which may reset the region
            // domain before the exception is rethrown.
            Response response = RequestHelper.execute(1, url, defaultHeaders(), params, 30000, 30000);

            if (response.statusCode != 200 && response.statusCode != 201) {
                throw new LoginException(parseResponse(new String(response.body)).reason);
            }
            return;
        } catch (RequestException e) {
            throw toLoginException(e);
        }
    }

    /**
     * Signs in a guest on a device. The request body is an encrypted JSON object holding only
     * udid, or "{}" when udid is null. The server's user object comes back as a DeviceUser.
     */
    public DeviceUser loginAsGuest(String deviceId, byte[] key, String udid) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/devices/" + deviceId + "/users/by_guest";
        // The data-parsing message is used both when building the JSON fails and when the response
        // is not a JSON object; a valid object that lacks fields gets the server-error message
        // instead.
        String errMsg = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        ArrayList<NameValuePair> params = buildCommonParams();
        JSONObject json = new JSONObject();
        if (udid != null) {
            try {
                json.put("udid", udid);
            } catch (JSONException e) {
                throw new LoginException(errMsg);
            }
        }
        byte[] encrypted = AesCrypto.encrypt(json.toString().getBytes(), key);
        String encodedParams = CryptoUtil.encode(encrypted);
        params.add(new BasicNameValuePair("params", encodedParams));
        try {
            Response responseObject = RequestHelper.execute(1, url, defaultHeaders(), params, 30000, 30000);
            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                ServerResponse serverResponse = parseResponse(new String(responseObject.body));
                // Only these four codes are given a type; any other code, including -1 from an
                // unreadable body, falls through to a type 0 exception.
                if (serverResponse.code == 1311) {
                    throw new LoginException(serverResponse.reason, 2);
                } else if (serverResponse.code == 1312) {
                    throw new LoginException(serverResponse.reason, 5);
                } else if (serverResponse.code == 1314) {
                    throw new LoginException(serverResponse.reason, 6);
                } else if (serverResponse.code == 1202) {
                    throw new LoginException(serverResponse.reason, 7);
                }
                throw new LoginException(serverResponse.reason);
            }

            JSONObject responseJson = null;
            try {
                // The cast turns a top-level JSON array or bare value into a ClassCastException,
                // which is reported like malformed JSON.
                responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(errMsg);
            } catch (JSONException e) {
                throw new LoginException(errMsg);
            }
            try {
                DeviceUser deviceUser = new DeviceUser();
                // Every getString or getInt throws when its key is missing, sending control to the
                // server-error message; optString lets client_username be absent and yields "".
                JSONObject user = responseJson.getJSONObject("user");
                deviceUser.id = user.getString("id");
                deviceUser.token = user.getString("token");
                deviceUser.udid = user.getString("udid");
                deviceUser.displayUsername = user.getString("display_username");
                deviceUser.clientUsername = user.optString("client_username");
                deviceUser.loginType = user.getInt("login_type");
                return deviceUser;
            } catch (JSONException err) {
                throw new LoginException(resources.getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (RequestException e) {
            throw toLoginException(e);
        }
    }

    /**
     * Registers the device as plain form parameters, with nothing encrypted because no key exists
     * yet, and returns the device id, urs_device_id and decoded key that later calls take as
     * arguments.
     */
    public DeviceInfo registerDevice(int version, String mac, String deviceType, int systemVersion,
        String resolution, String uniqueId) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/devices";
        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("version", "" + version));
        // device_type keeps at most 50 characters; a 60-character model name keeps characters 0 to
        // 49. A null deviceType throws NullPointerException here, before any request is sent.
        params.add(new BasicNameValuePair("device_type", deviceType.length() > 50 ? deviceType.substring(0, 50)
            : deviceType));
        params.add(new BasicNameValuePair("system_name", "android"));
        params.add(new BasicNameValuePair("system_version", "" + systemVersion));
        params.add(new BasicNameValuePair("resolution", resolution));
        params.add(new BasicNameValuePair("mac", mac));
        params.add(new BasicNameValuePair("unique_id", uniqueId));
        String errMsg = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        try {
            Response responseObject = RequestHelper.execute(1, url, defaultHeaders(), params, 30000, 30000);
            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                // Server codes are not mapped on this path: any error status becomes a type 0
                // exception with the parsed reason.
                throw new LoginException(parseResponse(new String(responseObject.body)).reason);
            }

            JSONObject responseJson = null;
            try {
                responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(errMsg);
            } catch (JSONException e) {
                throw new LoginException(errMsg);
            }
            try {
                DeviceInfo deviceInfo = new DeviceInfo();
                JSONObject device = responseJson.getJSONObject("device");
                deviceInfo.id = device.getString("id");
                deviceInfo.ursDeviceId = device.getString("urs_device_id");
                // The key arrives as a string and CryptoUtil.decode turns it into bytes; a missing
                // key field is handled as a server error, like the other required fields.
                deviceInfo.key = CryptoUtil.decode(device.getString("key"));
                return deviceInfo;
            } catch (JSONException err) {
                throw new LoginException(resources.getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (RequestException e) {
            throw toLoginException(e);
        }
    }

    /**
     * Sends the external user id and access token as plain parameters and hands parsing and error
     * mapping to postLogin, so server codes 1311, 1202 and 1315 become types 2, 7 and 8.
     */
    public LoginResult loginWithFacebook(String deviceId, String accessToken, String userId) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/devices/" + deviceId
            + "/users/by_oauth/facebook";

        String errMsg = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("ext_user_id", userId));
        params.add(new BasicNameValuePair("ext_access_token", accessToken));

        return postLogin(url, errMsg, params);
    }

    /**
     * Uses the same endpoint as loginWithFacebook but goes through loginWithExtAccount, which also
     * sends bind_user_id and bind_token and maps 1306 to type 4. The arguments are ordered userId
     * then accessToken, the reverse of loginWithFacebook.
     */
    public LoginResult loginWithFacebookBind(String deviceId, String userId, String accessToken, String bindUserId,
        String bindToken) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/devices/" + deviceId
            + "/users/by_oauth/facebook";

        return loginWithExtAccount(url, deviceId, userId, accessToken, bindUserId, bindToken);
    }

    /**
     * Returns the device user that remains after unbinding. Server error codes are not mapped, so
     * every failure is type 0. A RequestException is turned into a message directly with
     * getErrorMessage, skipping toLoginException, so resetRegion does not run on this path.
     */
    public DeviceUser unbindAccount(String deviceId, String userId, String userToken) throws LoginException {
        String errMsg = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/devices/" + deviceId + "/users/" + userId
            + "/unbind";

        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("token", userToken));
        try {
            Response responseObject = RequestHelper.execute(1, url, defaultHeaders(), params,
                30000, 30000);
            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                ServerResponse serverResponse = parseResponse(new String(responseObject.body));
                throw new LoginException(serverResponse.reason);
            }

            JSONObject responseJson = null;
            try {
                responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(errMsg);
            } catch (JSONException e) {
                throw new LoginException(errMsg);
            }
            try {
                DeviceUser deviceUser = new DeviceUser();
                JSONObject user = responseJson.getJSONObject("user");
                deviceUser.id = user.getString("id");
                deviceUser.token = user.getString("token");
                deviceUser.udid = user.getString("udid");
                deviceUser.displayUsername = user.getString("display_username");
                deviceUser.clientUsername = user.optString("client_username");
                deviceUser.loginType = user.getInt("login_type");
                return deviceUser;
            } catch (JSONException err) {
                throw new LoginException(resources.getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (RequestException e) {
            // Only the transport code is kept; the message comes from errorMessages, or the cmwap
            // variant for codes 3 and 4.
            throw new LoginException(getErrorMessage(e.getCode()));
        }
    }

    /**
     * Fetches the per-game config with its own parameter list, which includes gv (appVersion) but
     * no user data. game.config and its expire_time, updates, modules, payments and modules.forum
     * entries are required. Any other module entry is optional and falls back to fixed defaults,
     * so a sparse config still succeeds. The server_domain value is applied only after everything
     * has parsed.
     */
    public GameConfig fetchGameConfig() throws LoginException {
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/config";
        String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cv", "a2.10.3"));
        params.add(new BasicNameValuePair("gv", "" + appVersion));
        params.add(new BasicNameValuePair("lang", SystemUtils.getGameLanguageTag()));
        params.add(new BasicNameValuePair("region", GlobalConfig.getRegionCode()));
        params.add(new BasicNameValuePair("cv", "a2.10.3"));
        try {
            Response responseObject = RequestHelper.execute(0, url, defaultHeaders(), params,
                30000, 30000);
            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                // A rejected config clears the stored domain for the current region and falls back
                // to GlobalConfig.currentServiceUrl, provided the network is up, before the server
                // error is raised.
                resetRegion();
                ServerResponse serverResponse = parseResponse(new String(responseObject.body));
                throw new LoginException(serverResponse.reason);
            } else {
                // ClassCastException and JSONException thrown from here down, including from the
                // required getJSONObject calls, are caught at the end of the method and reported
                // with parseError.
                JSONObject responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
                responseJson = responseJson.getJSONObject("game");
                responseJson = responseJson.getJSONObject("config");
                GameConfig gameConfig = new GameConfig();
                gameConfig.expireTime = responseJson.getLong("expire_time");
                // optString gives "" when server_domain is absent, and updateBaseUrl then stores
                // "" for the region without changing the current URL.
                String serviceUrl = responseJson.optString("server_domain");
                JSONObject updatesObj = responseJson.getJSONObject("updates");
                JSONObject usersObj = responseJson.getJSONObject("modules");
                JSONObject paymentsObj = responseJson.getJSONObject("payments");
                // forum is read outside any inner try, so a config without modules.forum fails the
                // whole call instead of falling back to defaults.
                JSONObject tmp = usersObj.getJSONObject("forum");
                gameConfig.forumEnabled = tmp.optBoolean("enabled", false);
                // Status is 1 whenever enabled is true, whatever status the server sends; enabled
                // false with no status gives 3, and enabled false with status 2 gives 2. The same
                // rule is repeated for each module below.
                gameConfig.forumStatus = gameConfig.forumEnabled ? 1 : tmp.optInt("status", 3);
                gameConfig.forumReason = tmp.optString("reason");
                gameConfig.forumTitle = tmp.optString("title");
                gameConfig.forumUrl = tmp.optString("url");
                try {
                    tmp = usersObj.getJSONObject("points");
                    gameConfig.pointsEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.pointsStatus = gameConfig.pointsEnabled ? 1 : tmp.optInt("status", 3);
                    gameConfig.pointsReason = tmp.optString("reason");
                    gameConfig.pointsRuleUrl = tmp.optString("rule_url");
                    gameConfig.pointsGuestRuleUrl = tmp.optString("guest_rule_url");
                } catch (JSONException e) {
                    gameConfig.pointsEnabled = false;
                    gameConfig.pointsStatus = 3;
                    gameConfig.pointsReason = null;
                    gameConfig.pointsRuleUrl = null;
                    gameConfig.pointsGuestRuleUrl = null;
                }
                try {
                    tmp = usersObj.getJSONObject("share");
                    gameConfig.shareEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.shareStatus = gameConfig.shareEnabled ? 1 : tmp.optInt("status", 3);
                    gameConfig.shareReason = tmp.optString("reason");
                } catch (JSONException e) {
                    gameConfig.shareEnabled = false;
                    gameConfig.shareStatus = 3;
                    gameConfig.shareReason = null;
                }
                try {
                    tmp = usersObj.getJSONObject("mall");
                    gameConfig.mallEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.mallStatus = gameConfig.mallEnabled ? 1 : tmp.optInt("status", 3);
                    gameConfig.mallReason = tmp.optString("reason");
                } catch (JSONException e) {
                    gameConfig.mallEnabled = false;
                    gameConfig.mallStatus = 3;
                    gameConfig.mallReason = null;
                }
                try {
                    tmp = usersObj.getJSONObject("task");
                    gameConfig.taskEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.taskStatus = gameConfig.taskEnabled ? 1 : tmp.optInt("status", 3);
                    gameConfig.taskReason = tmp.optString("reason");
                } catch (JSONException e) {
                    gameConfig.taskEnabled = false;
                    gameConfig.taskStatus = 3;
                    gameConfig.taskReason = null;
                }
                try {
                    tmp = usersObj.getJSONObject("gamecenter");
                    gameConfig.gamecenterEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.gamecenterStatus = gameConfig.gamecenterEnabled ? 1 : tmp.optInt("status", 3);
                    gameConfig.gamecenterReason = tmp.optString("reason");
                } catch (JSONException e) {
                    gameConfig.gamecenterEnabled = false;
                    gameConfig.gamecenterStatus = 3;
                    gameConfig.gamecenterReason = null;
                }
                try {
                    tmp = usersObj.getJSONObject("unbind");
                    gameConfig.unbindEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.unbindStatus = gameConfig.unbindEnabled ? 1 : tmp.optInt("status", 3);
                    gameConfig.unbindReason = tmp.optString("reason");
                } catch (JSONException e) {
                    gameConfig.unbindEnabled = false;
                    gameConfig.unbindStatus = 3;
                    gameConfig.unbindReason = null;
                }
                try {
                    tmp = usersObj.getJSONObject("deposit");
                    gameConfig.depositEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.depositStatus = gameConfig.depositEnabled ? 1 : tmp.optInt("status", 3);
                    gameConfig.depositReason = tmp.optString("reason");
                } catch (JSONException e) {
                    gameConfig.depositEnabled = false;
                    gameConfig.depositStatus = 3;
                    gameConfig.depositReason = null;
                }
                try {
                    // The dotted names are literal single keys in the modules object; org.json
                    // does not read them as nested paths.
                    tmp = usersObj.getJSONObject("login.guest");
                    // The login flags default to true in both cases: when the enabled field is
                    // missing and when the whole entry is missing.
                    gameConfig.loginGuestEnabled = tmp.optBoolean("enabled", true);
                    gameConfig.loginGuestName = tmp.optString("name");
                } catch (JSONException e) {
                    // loginGuestName stays null when the entry is missing but becomes "" when the
                    // entry exists without a name. The same holds for the Facebook, Google and
                    // Twitter names.
                    gameConfig.loginGuestEnabled = true;
                }
                try {
                    tmp = usersObj.getJSONObject("login.facebook");
                    gameConfig.loginFacebookEnabled = tmp.optBoolean("enabled", true);
                    gameConfig.loginFacebookName = tmp.optString("name");
                } catch (JSONException e) {
                    DebugLog.debug(e.getMessage());
                    gameConfig.loginFacebookEnabled = true;
                }
                try {
                    tmp = usersObj.getJSONObject("login.google");
                    gameConfig.loginGoogleEnabled = tmp.optBoolean("enabled", true);
                    gameConfig.loginGoogleName = tmp.optString("name");
                } catch (JSONException e) {
                    DebugLog.debug(e.getMessage());
                    gameConfig.loginGoogleEnabled = true;
                }
                try {
                    tmp = usersObj.getJSONObject("login.twitter");
                    gameConfig.loginTwitterEnabled = tmp.optBoolean("enabled", true);
                    gameConfig.loginTwitterName = tmp.optString("name");
                } catch (JSONException e) {
                    DebugLog.debug(e.getMessage());
                    gameConfig.loginTwitterEnabled = true;
                }
                try {
                    tmp = usersObj.getJSONObject("login.skip");
                    // Unlike the other login entries, skip defaults to false.
                    gameConfig.loginSkipEnabled = tmp.optBoolean("enabled", false);
                } catch (JSONException e) {
                    DebugLog.debug(e.getMessage());
                    gameConfig.loginSkipEnabled = false;
                }
                try {
                    tmp = usersObj.getJSONObject("register.mobile");
                    gameConfig.registerMobileEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.registerMobileUrl = tmp.optString("url");
                } catch (JSONException e) {
                    gameConfig.registerMobileEnabled = false;
                    gameConfig.registerMobileUrl = null;
                }
                try {
                    tmp = usersObj.getJSONObject("register.urs");
                    // The urs entry carries only a url; no enabled flag is read for it.
                    gameConfig.registerUrsUrl = tmp.optString("url");
                } catch (JSONException e) {
                    gameConfig.registerUrsUrl = null;
                }
                try {
                    tmp = paymentsObj.getJSONObject("paymentwall");
                    // Each payment entry gives an enabled flag and a hot flag, and both default to
                    // false when the entry or the field is missing.
                    gameConfig.paymentwallEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.paymentwallHot = tmp.optBoolean("hot", false);
                } catch (JSONException e) {
                    gameConfig.paymentwallEnabled = false;
                    gameConfig.paymentwallHot = false;
                }
                try {
                    tmp = paymentsObj.getJSONObject("gashplus");
                    gameConfig.gashplusEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.gashplusHot = tmp.optBoolean("hot", false);
                } catch (JSONException e) {
                    gameConfig.gashplusEnabled = false;
                    gameConfig.gashplusHot = false;
                }

                try {
                    tmp = paymentsObj.getJSONObject("skrill");
                    gameConfig.skrillEnabled = tmp.optBoolean("enabled", false);
                    gameConfig.skrillHot = tmp.optBoolean("hot", false);
                } catch (JSONException e) {
                    gameConfig.skrillEnabled = false;
                    gameConfig.skrillHot = false;
                }

                try {
                    tmp = updatesObj.getJSONObject("daren");
                    // optBoolean, optLong and optInt without defaults give false and 0, so an
                    // update entry that is present but empty ends up the same as a missing one.
                    gameConfig.darenEnabled = tmp.optBoolean("enabled");
                    gameConfig.darenVersion = tmp.optLong("version");
                    gameConfig.darenExpireTime = tmp.optInt("expire_time");
                } catch (JSONException e) {
                    gameConfig.darenEnabled = false;
                    gameConfig.darenVersion = 0;
                    gameConfig.darenExpireTime = 0;
                }

                try {
                    tmp = updatesObj.getJSONObject("share");
                    gameConfig.shareUpdateEnabled = tmp.optBoolean("enabled");
                    gameConfig.shareUpdateVersion = tmp.optLong("version");
                } catch (JSONException e) {
                    gameConfig.shareUpdateEnabled = false;
                    gameConfig.shareUpdateVersion = 0;
                }

                try {
                    tmp = updatesObj.getJSONObject("mall");
                    gameConfig.mallUpdateEnabled = tmp.optBoolean("enabled");
                    gameConfig.mallUpdateVersion = tmp.optLong("version");
                } catch (JSONException e) {
                    gameConfig.mallUpdateEnabled = false;
                    gameConfig.mallUpdateVersion = 0;
                }

                try {
                    tmp = updatesObj.getJSONObject("task");
                    gameConfig.taskUpdateEnabled = tmp.optBoolean("enabled");
                    gameConfig.taskUpdateVersion = tmp.optLong("version");
                } catch (JSONException e) {
                    gameConfig.taskUpdateEnabled = false;
                    gameConfig.taskUpdateVersion = 0;
                }

                try {
                    tmp = updatesObj.getJSONObject("gamecenter");
                    gameConfig.gamecenterUpdateEnabled = tmp.optBoolean("enabled");
                    gameConfig.gamecenterUpdateVersion = tmp.optLong("version");
                } catch (JSONException e) {
                    gameConfig.gamecenterUpdateEnabled = false;
                    gameConfig.gamecenterUpdateVersion = 0;
                }

                // Called last, so a config that fails to parse never changes the stored domain or
                // GlobalConfig.serviceUrl.
                updateBaseUrl(serviceUrl);
                return gameConfig;
            }
        } catch (RequestException e) {
            // Transport failures also reset the region domain through toLoginException. A bad body
            // (ClassCastException or JSONException) does not reset it.
            throw toLoginException(e);
        } catch (ClassCastException e) {
            throw new LoginException(parseError);
        } catch (JSONException e) {
            throw new LoginException(parseError);
        }
    }

    /**
     * Saves the domain for the current region through AccountStore, even when it is empty, and
     * switches the global base URL only for a non-empty domain. The new URL applies to every later
     * request in the process.
     */
    private void updateBaseUrl(String serviceUrl) {
        AccountStore store = new AccountStore(activity, gameId);
        String regionCode = GlobalConfig.getRegionCode();
        store.putServerDomain(regionCode, serviceUrl);

        if (!TextUtils.isEmpty(serviceUrl)) {
            GlobalConfig.serviceUrl = buildBaseUrl(serviceUrl);
        }
    }

    /**
     * Appends a path chosen by GlobalConfig.sdkMode: mpay by default, mpay_sandbox for mode 1 and
     * mpay_test for mode 2. For example, domain d in mode 0 gives d/mpay, and d/ in mode 2 gives
     * d/mpay_test without a doubled slash. A null or empty domain is returned unchanged.
     */
    public static String buildBaseUrl(String serverDomain) {
        if (!TextUtils.isEmpty(serverDomain)) {
            String path = "mpay";
            switch (GlobalConfig.sdkMode) {
                case 1:
                    path = "mpay_sandbox";
                    break;
                case 2:
                    path = "mpay_test";
                    break;
                default:
                    break;
            }

            if (serverDomain.endsWith("/")) {
                serverDomain += path;
            } else {
                serverDomain += "/" + path;
            }
        }
        return serverDomain;
    }

    /**
     * Encrypts the username, password and unique_id with the device key into one params value.
     * password_level is added only when level is at least 0, so passing -1 leaves it out. The
     * response is parsed into a LoginResult that also records the deviceId argument.
     */
    public LoginResult loginWithPassword(String deviceId, byte[] key, String username, String password,
        String deviceUUID, int level) throws LoginException {

        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/devices/" + deviceId + "/users";
        String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password", password);
            json.put("unique_id", deviceUUID);
            if (level >= 0) {
                json.put("password_level", level);
            }
        } catch (JSONException e) {
            // JSONObject.put can throw only for values it rejects, such as a non-finite number, so
            // the string fields here rarely reach this branch.
            throw new LoginException(parseError);
        }
        byte[] encrypted = AesCrypto.encrypt(json.toString().getBytes(), key);
        String encodedParams = CryptoUtil.encode(encrypted);

        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("params", encodedParams));
        try {
            Response responseObject = RequestHelper.execute(1, url, defaultHeaders(), params,
                30000, 30000);
            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                ServerResponse serverResponse = parseResponse(new String(responseObject.body));
                // Maps only 1311 and 1202. Other codes, including 1315, which the OAuth paths map
                // to type 8, become type 0 here.
                if (serverResponse.code == 1311) {
                    throw new LoginException(serverResponse.reason, 2);
                } else if (serverResponse.code == 1202) {
                    throw new LoginException(serverResponse.reason, 7);
                }
                throw new LoginException(serverResponse.reason);
            }

            JSONObject responseJson = null;
            try {
                responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(parseError);
            } catch (JSONException e) {
                throw new LoginException(parseError);
            }
            try {
                LoginResult loginResult = new LoginResult();
                JSONObject user = responseJson.getJSONObject("user");
                loginResult.id = user.getString("id");
                loginResult.token = user.getString("token");
                loginResult.loginType = user.getInt("login_type");
                loginResult.deviceId = deviceId;
                loginResult.displayUsername = user.getString("display_username");
                loginResult.clientUsername = user.optString("client_username");
                try {
                    // This path uses getString plus a catch to make a missing bind_user_id null,
                    // which gives the same result as optString with a null default on the OAuth
                    // paths.
                    loginResult.bindUserId = user.getString("bind_user_id");
                } catch (JSONException e) {
                    loginResult.bindUserId = null;
                }
                return loginResult;
            } catch (JSONException err) {
                throw new LoginException(resources.getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (RequestException e) {
            throw toLoginException(e);
        }
    }

    /**
     * Uses the path /api/users/login/google, which carries game_id and device_id as parameters
     * instead of URL segments. authToken is sent as code, and display_username is left out when
     * username is null or empty.
     */
    public LoginResult loginWithGoogle(String deviceId, String username, String authToken) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/api/users/login/google";
        String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("game_id", gameId));
        params.add(new BasicNameValuePair("device_id", deviceId));
        if (!TextUtils.isEmpty(username)) {
            params.add(new BasicNameValuePair("display_username", username));
        }
        params.add(new BasicNameValuePair("code", authToken));

        return postLogin(url, parseError, params);
    }

    /**
     * Adds bind_token and bind_user_id to the Google login parameters; note that the token
     * argument is sent as bind_token and userId as bind_user_id.
     */
    public LoginResult loginWithGoogleBind(String deviceId, String username, String authToken, String userId,
        String token) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/api/users/login/google";
        String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("game_id", gameId));
        params.add(new BasicNameValuePair("device_id", deviceId));
        if (!TextUtils.isEmpty(username)) {
            params.add(new BasicNameValuePair("display_username", username));
        }
		params.add(new BasicNameValuePair("code", authToken));
        params.add(new BasicNameValuePair("bind_token", token));
        params.add(new BasicNameValuePair("bind_user_id", userId));

        return postLogin(url, parseError, params);
    }

    /**
     * Caller headers are merged over the defaults in buildHeaders, so they can replace
     * Content-type, Accept-Language or User-agent. ori_token is sent only when it is non-null.
     */
    public LoginResult loginWithTwitter(String deviceId, String oriToken, Map<String, String> headers) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/api/users/login/twitter";
        String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("game_id", gameId));
        if(oriToken != null)
            params.add(new BasicNameValuePair("ori_token", oriToken));
        params.add(new BasicNameValuePair("device_id", deviceId));

        return postLoginWithHeaders(url, parseError, params, headers);
    }

    /**
     * Binds through the Twitter endpoint. Unlike loginWithTwitter, it never sends ori_token and
     * instead sends bind_token and bind_user_id.
     */
    public LoginResult loginWithTwitterBind(String deviceId, String userId, String token, Map<String, String> headers) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/api/users/login/twitter";
        String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("game_id", gameId));
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("bind_token", token));
        params.add(new BasicNameValuePair("bind_user_id", userId));

        return postLoginWithHeaders(url, parseError, params, headers);
    }

    /**
     * Shared sender and parser for the Facebook, Google and Twitter logins. It maps server codes
     * 1311, 1202 and 1315 to types 2, 7 and 8, and it is the only path that fills nextRefresh.
     */
    @NonNull
    private LoginResult postLoginWithHeaders(String url, String parseError, ArrayList<NameValuePair> params, Map<String, String> headers)
            throws LoginException {

        try {
            Response response = RequestHelper.execute(1, url,
                buildHeaders(headers), params, 30000, 30000);
            if (response.statusCode != 200 && response.statusCode != 201) {
                ServerResponse serverResponse = parseResponse(new String(response.body));
                if (serverResponse.code == 1311) {
                    throw new LoginException(serverResponse.reason, 2);
                } else if (serverResponse.code == 1202) {
                    throw new LoginException(serverResponse.reason, 7);
                } else if (serverResponse.code == 1315) {
                    throw new LoginException(serverResponse.reason, 8);
                }
                throw new LoginException(serverResponse.reason);
            }

            JSONObject responseJson = null;
            LoginResult loginResult;
            try {
                responseJson = (JSONObject) new JSONTokener(new String(response.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(parseError);
            } catch (JSONException e) {
                throw new LoginException(parseError);
            }
            try {
                loginResult = new LoginResult();
                JSONObject user = responseJson.getJSONObject("user");
                loginResult.id = user.getString("id");
                loginResult.token = user.getString("token");
                loginResult.loginType = user.getInt("login_type");
                // The null default makes a missing bind_user_id or next_refresh null, whereas
                // client_username below becomes "" when missing. A caller should test the first
                // two for null and the last for emptiness.
                loginResult.bindUserId = user.optString("bind_user_id", null);
                loginResult.nextRefresh = user.optString("next_refresh", null);
                loginResult.displayUsername = user.getString("display_username");
                loginResult.clientUsername = user.optString("client_username");
            } catch (JSONException err) {
                throw new LoginException(resources.getString(R.string.netease_mpay__login_network_err_server));
            }
            return loginResult;
        } catch (RequestException e) {
            throw toLoginException(e);
        }
    }

    /**
     * username is sent only when gamecenterStatus is 1. opt_fields asks the server to include
     * client_username.
     */
    public UserProfile queryUserProfile(final String userId, final String deviceId, String userToken, String username, int gamecenterStatus)
        throws LoginException {

        final String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/devices/" + deviceId + "/users/" + userId;
        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("token", userToken));
        params.add(new BasicNameValuePair("opt_fields", "client_username"));
        if(gamecenterStatus == 1){
            params.add(new BasicNameValuePair("username", username));
        }
        try {
            // No region-independent fallback exists here: any RequestException goes through
            // toLoginException and may reset the region domain.
            Response responseObject = RequestHelper.execute(0, url, defaultHeaders(), params,
                30000, 30000);
            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                ServerResponse serverResponse = parseResponse(new String(responseObject.body));
                if (serverResponse.code == 1311) {
                    throw new LoginException(serverResponse.reason, 2);
                } else if (serverResponse.code == 1202) {
                    throw new LoginException(serverResponse.reason, 7);
                } else if (serverResponse.code == 1306 || serverResponse.code == 1200) {
                    return new UserProfile();
                } else if (serverResponse.code == 1387) {
                    // 1387 is mapped only on this path, to type 9.
                    throw new LoginException(serverResponse.reason, 9);
                }
                throw new LoginException(serverResponse.reason);
            }

            JSONObject responseJson = null;
            try {
                responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(parseError);
            } catch (JSONException e) {
                throw new LoginException(parseError);
            }
            try {
                JSONObject user = responseJson.getJSONObject("user");
                // hasUser is true whenever a "user" object exists, even if both fields come back as
                // "".
                return new UserProfile(user.optString("client_username"), user.optString("token"));
            } catch (JSONException err) {
                throw new LoginException(parseError);
            }
        } catch (RequestException e) {
            throw toLoginException(e);
        } catch (ClassCastException e) {
            throw new LoginException(parseError);
        }
    }

    /**
     * Loads the pay methods for an order. The parameters include id and token only when withUser
     * is true, and carry no region. The result is the recursive ChannelInfo list parsed from
     * pay_methods.
     */
    public ArrayList<ChannelInfo> fetchPayMethods(String userId, String userToken, String orderId,
        final String productName, final String productDesc, boolean withUser) throws LoginException {
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/orders/" + orderId + "/init";
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (withUser) {
            params.add(new BasicNameValuePair("id", userId));
            params.add(new BasicNameValuePair("token", userToken));
        }
        params.add(new BasicNameValuePair("cv", "a2.10.3"));
        params.add(new BasicNameValuePair("lang", SystemUtils.getGameLanguageTag()));

        final String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            Response responseObject = RequestHelper.execute(0, url, defaultHeaders(), params,
                30000, 30000);
            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                ServerResponse serverResponse = parseResponse(new String(responseObject.body));
                // 1306 becomes type 4. The body is parsed again for the reason, which gives the
                // same result as serverResponse.
                if (serverResponse.code == 1306) {
                    throw new LoginException(parseResponse(new String(responseObject.body)).reason, 4);
                }
                throw new LoginException(parseResponse(new String(responseObject.body)).reason);
            }

            JSONObject responseJson = null;
            try {
                responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(parseError);
            } catch (JSONException e) {
                throw new LoginException(parseError);
            }
            try {
                // Both order and pay_methods must be present; a missing one throws the
                // server-error message, even though only pay_methods is returned.
                JSONObject order = responseJson.getJSONObject("order");
                JSONArray payMethodsJson = responseJson.getJSONArray("pay_methods");
                return parsePaymentMethods(payMethodsJson);
            } catch (JSONException err) {
                throw new LoginException(resources.getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (RequestException e) {
            throw toLoginException(e);
        } catch (ClassCastException e) {
            throw new LoginException(parseError);
        }
    }

    /**
     * Converts each element in array order; an element that isn't a JSON object throws
     * JSONException, which the caller reports as a server error.
     */
    @NonNull
    private ArrayList<ChannelInfo> parsePaymentMethods(JSONArray payMethodsJson) throws JSONException {
        ArrayList<ChannelInfo> payMethods;
        if (payMethodsJson == null) {
            payMethods = null;
        } else {
            payMethods = new ArrayList<ChannelInfo>();
            int k = payMethodsJson.length();
            for (int i = 0; i < k; ++i) {
                payMethods.add(parsePaymentMethod(payMethodsJson.getJSONObject(i)));
            }
        }
        return payMethods;
    }

    /**
     * Recursive: each submethods entry is parsed by this same method into children, to any depth.
     * products and children stay unset when their keys are absent, whereas an empty array gives an
     * empty list.
     */
    @NonNull
    private ChannelInfo parsePaymentMethod(JSONObject object) throws JSONException {
        // The opt readers mean that missing fields give "" for strings, 0 for pay_type and false
        // for enabled instead of failing.
        String key = object.optString("key");
        int payType = object.optInt("pay_type");
        String defaultCurrency = object.optString("currency");

        ChannelInfo channelInfo = new ChannelInfo(defaultCurrency, payType);
        channelInfo.code = key;
        channelInfo.note = object.optString("paid");
        channelInfo.currencySymbol = object.optString("currency_unit");
        channelInfo.enabled = object.optBoolean("enabled");
        channelInfo.tips = object.optString("description");
        channelInfo.name = object.optString("name");
        JSONArray array = object.optJSONArray("price");
        if (array != null) {
            channelInfo.products = new ArrayList<ProductItem>();
            int length = array.length();
            for (int i = 0; i < length; ++i) {
                channelInfo.products.add(parseProduct(array.getJSONObject(i)));
            }
        }

        array = object.optJSONArray("submethods");
        if (array != null) {
            channelInfo.children = new ArrayList<ChannelInfo>();
            int length = array.length();
            for (int i = 0; i < length; ++i) {
                channelInfo.children.add(parsePaymentMethod(array.getJSONObject(i)));
            }
        }
        return channelInfo;
    }

    /**
     * Returns the order's numeric status. Unlike the other calls, the parameters are encoded into
     * the URL query string and execute receives null. The URL uses orderGameId, not this
     * instance's gameId, and no region is sent.
     */
    public int queryOrderStatus(String userId, String orderGameId, String userToken, String orderId, boolean withUser)
        throws LoginException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (withUser) {
            params.add(new BasicNameValuePair("id", userId));
            params.add(new BasicNameValuePair("token", userToken));
        }
        params.add(new BasicNameValuePair("cv", "a2.10.3"));
        params.add(new BasicNameValuePair("lang", SystemUtils.getGameLanguageTag()));
        // The query string is built before the URL, so id and token appear in it only when
        // withUser is true.
        String url = GlobalConfig.serviceUrl + "/games/" + orderGameId + "/orders/" + orderId + ".json?"
            + RequestHelper.buildQueryString(params);

        final String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            Response responseObject = RequestHelper.execute(0, url, defaultHeaders(), null,
                30000, 30000);
            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                // 1306 becomes type 4; every other code is type 0. Each check parses the body
                // again, with the same result.
                if (parseResponse(new String(responseObject.body)).code == 1306) {
                    throw new LoginException(parseResponse(new String(responseObject.body)).reason, 4);
                }
                throw new LoginException(parseResponse(new String(responseObject.body)).reason);
            }

            JSONObject responseJson = null;
            try {
                responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(parseError);
            } catch (JSONException e) {
                throw new LoginException(parseError);
            }
            try {
                JSONObject order = responseJson.getJSONObject("order");
                // getInt throws when status is missing or not numeric, which is reported as a
                // server error.
                return order.getInt("status");
            } catch (JSONException err) {
                throw new LoginException(resources.getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (RequestException e) {
            throw toLoginException(e);
        }
    }

    /**
     * Missing price fields become "" for the strings and 0 for product_num, so a product always
     * parses.
     */
    private ProductItem parseProduct(JSONObject priceJson) {
        ProductItem product = new ProductItem();
        product.value = priceJson.optString("amount");
        product.name = priceJson.optString("product_name");
        product.unit = priceJson.optString("product_unit");
        product.quantity = priceJson.optInt("product_num");
        return product;
    }

    /**
     * The headers that every call except the Twitter logins uses, with no caller overrides.
     */
    private HashMap<String, String> defaultHeaders() {
        return buildHeaders(null);
    }

    /**
     * Builds a fresh map on each call. For example, a package ending in .game, versionCode 12,
     * model M1 and SDK 30 give game/12, a fixed product token with a2.10.3, and then (M1;30);
     * models longer than 50 characters are cut. Caller headers are merged last so they win. If
     * anything in the try throws, for example a null Build.MODEL, the fallback User-agent is used
     * and caller headers are not added.
     */
    private HashMap<String, String> buildHeaders(Map<String,String> headers) {
        String mobileType = null;
        String androidVersion = null;
        HashMap<String, String> headersMap = new HashMap<String, String>();
        headersMap.put("Content-type", "application/x-www-form-urlencoded");
        String systemLanguage = SystemUtils.getSystemLanguage();
        headersMap.put("Accept-Language", systemLanguage);
        try {
            mobileType = Build.MODEL;
            androidVersion = String.valueOf(Build.VERSION.SDK_INT);
            String userAgent = appName + "/" + appVersion + " " + "NeteaseMobileGame" + "/" + "a2.10.3"
                + " (" + (mobileType.length() > 50 ? mobileType.substring(0, 50) : mobileType) + ";" + androidVersion
                + ")";
            headersMap.put("User-agent", userAgent);
            if (headers != null) {
                headersMap.putAll(headers);
            }
        } catch (Exception e) {
            headersMap.put("User-agent", "NeteaseMobileGame/a2.10.3");
        }
        return headersMap;
    }

    /**
     * Fills errorMessages for transport codes 1 to 8 and sets the default used for any other code;
     * it must run after resources is set.
     */
    @SuppressLint("UseSparseArrays")
	private void initErrorMessages(Context context) {
        errorMessages = new HashMap<Integer, String>();
        errorMessages.put(4, resources
            .getString(R.string.netease_mpay__login_network_err_client_protocol));
        errorMessages.put(5, resources
            .getString(R.string.netease_mpay__login_network_err_request_method));
        errorMessages.put(2,
            resources.getString(R.string.netease_mpay__login_network_err_server_status));
        errorMessages.put(3,
            resources.getString(R.string.netease_mpay__login_network_err_server_read));
        errorMessages.put(1,
            resources.getString(R.string.netease_mpay__login_network_err_param_encoding));
        errorMessages.put(6,
            resources.getString(R.string.netease_mpay__login_network_err_no_perr_certificate));
        errorMessages.put(8,
            resources.getString(R.string.netease_mpay__login_network_err_no_perr_certificate_date_error));
        errorMessages.put(7,
            resources.getString(R.string.netease_mpay__login_network_err_invalid_url_address));
        defaultErrorMessage = resources.getString(R.string.netease_mpay__login_network_err_fetchurl_others);
    }

    /**
     * Never throws. A body that isn't a JSON object, lacks code or reason, or has a non-integer
     * code gives code -1 with the data-parsing message. For example, code "1311" with reason x
     * gives (1311, x); code 1311 as a JSON number also works because getString converts it; code
     * "abc" gives -1. An empty body gives -1.
     */
    private ServerResponse parseResponse(String responseObject) {
        JSONObject jsonObject = null;
        ServerResponse loginResult = null;
        String errMsg = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        try {
            jsonObject = (JSONObject) new JSONTokener(new String(responseObject)).nextValue();
        } catch (ClassCastException e) {
            loginResult = new ServerResponse(-1, errMsg);
            return loginResult;
        } catch (JSONException e) {
            loginResult = new ServerResponse(-1, errMsg);
            return loginResult;
        }
        try {
            Integer code = Integer.valueOf(jsonObject.getString("code"));
            String reason = jsonObject.getString("reason");
            loginResult = new ServerResponse(code, reason);
        } catch (JSONException e) {
            loginResult = new ServerResponse(-1, errMsg);
        } catch (NumberFormatException err) {
            loginResult = new ServerResponse(-1, errMsg);
        }
        return loginResult;
    }

    /**
     * Works only when the network is reported available, so a failure while offline keeps both the
     * stored domain and the current URL. Otherwise it erases the region's stored domain and
     * restores GlobalConfig.serviceUrl from currentServiceUrl.
     */
    private void resetRegion() {
        if (SystemUtils.isNetworkAvailable(activity)) {
            AccountStore store = new AccountStore(activity, gameId);
            String regionCode = GlobalConfig.getRegionCode();
            store.putServerDomain(regionCode, null);
            GlobalConfig.serviceUrl = GlobalConfig.currentServiceUrl;
        }
    }

    /**
     * True only when the active network is available, its type name is mobile and its extra info
     * is exactly cmwap; no active network gives false.
     */
    private boolean isCmwapNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            if (activeNetInfo.getTypeName().equals("mobile") && "cmwap".equals(activeNetInfo.getExtraInfo())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Looks up the code in errorMessages and falls back to defaultErrorMessage. Codes 3 and 4 are
     * replaced by the cmwap message on a cmwap connection. For example, code 4 gives the cmwap
     * text on cmwap and the client-protocol text elsewhere, while code 99 gives the default.
     */
    private String getErrorMessage(int errorCode) {
        String errMsg = null;
        errMsg = errorMessages.get(errorCode);
        if (errMsg == null) {
            errMsg = defaultErrorMessage;
        } else if (errorCode == 4
            || errorCode == 3) {
            if (isCmwapNetwork()) {
                errMsg = resources.getString(R.string.netease_mpay__login_network_err_cmwap_bad_network);
            }
        }
        return errMsg;
    }

    /**
     * Returns a new list on each call, so callers may append freely. The region value is read from
     * GlobalConfig each time, so it follows the current region.
     */
    private ArrayList<NameValuePair> buildCommonParams() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cv", "a2.10.3"));
        params.add(new BasicNameValuePair("lang", SystemUtils.getGameLanguageTag()));
        params.add(new BasicNameValuePair("region", GlobalConfig.getRegionCode()));
        return params;
    }

    /**
     * Sends the request with the default headers only.
     */
    private LoginResult postLogin(String url, String parseError, ArrayList<NameValuePair> params) throws LoginException {
        return postLoginWithHeaders(url, parseError, params, null);
    }

    /**
     * Sends the external account credentials together with the account to bind. The error mapping
     * matches postLoginWithHeaders and also maps 1306 to type 4. next_refresh is not read, so
     * nextRefresh stays null.
     */
    private LoginResult loginWithExtAccount(String url, String deviceId, String userId, String accessToken, String bindUserId, String bindToken)
        throws LoginException {
        String parseError = resources.getString(R.string.netease_mpay__login_network_err_data_parsing);
        Response responseObject = null;

        ArrayList<NameValuePair> params = buildCommonParams();
        params.add(new BasicNameValuePair("ext_user_id", userId));
        params.add(new BasicNameValuePair("ext_access_token", accessToken));
        params.add(new BasicNameValuePair("bind_user_id", bindUserId));
        params.add(new BasicNameValuePair("bind_token", bindToken));
        try {
            responseObject = RequestHelper.execute(1, url, defaultHeaders(), params, 30000, 30000);

            if (responseObject.statusCode != 200 && responseObject.statusCode != 201) {
                ServerResponse serverResponse = parseResponse(new String(responseObject.body));
                if (serverResponse.code == 1311) {
                    throw new LoginException(serverResponse.reason, 2);
                } else if (serverResponse.code == 1306) {
                    throw new LoginException(serverResponse.reason, 4);
                } else if (serverResponse.code == 1202) {
                    throw new LoginException(serverResponse.reason, 7);
                } else if (serverResponse.code == 1315) {
                    throw new LoginException(serverResponse.reason, 8);
                }
                throw new LoginException(serverResponse.reason);
            }
            JSONObject responseJson = null;
            try {
                responseJson = (JSONObject) new JSONTokener(new String(responseObject.body)).nextValue();
            } catch (ClassCastException e) {
                throw new LoginException(parseError);
            } catch (JSONException e) {
                throw new LoginException(parseError);
            }
            try {
                LoginResult loginResult = new LoginResult();
                JSONObject user = responseJson.getJSONObject("user");
                loginResult.id = user.getString("id");
                loginResult.token = user.getString("token");
                loginResult.loginType = user.getInt("login_type");
                loginResult.bindUserId = user.optString("bind_user_id", null);
                loginResult.displayUsername = user.getString("display_username");
                loginResult.clientUsername = user.optString("client_username");
                return loginResult;
            } catch (JSONException err) {
                throw new LoginException(resources.getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (RequestException e) {
            throw toLoginException(e);
        }
    }

    /**
     * Has a side effect before it builds the exception: resetRegion may revert
     * GlobalConfig.serviceUrl, so a transport failure on any caller can change the base URL for
     * the next request.
     */
    private LoginException toLoginException(RequestException e) {
        resetRegion();
        return new LoginException(getErrorMessage(e.getCode()));
    }
}
