package com.netease.mpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.netease.mpay.channel.ChannelSelectActivity;
import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.CallbackRegistry;
import com.netease.mpay.widget.PermissionChecker;
import com.netease.mpay.widget.SystemUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Game-facing entry point. Construction applies region and language, stores the config and starts
 * initialization; the instance then runs the login, user-dialog and payment flows for one activity
 * and game id.
 */
public class MpayApi {
    
    public static final String PRODUCTION_ENVIRONMENT = "Mpay_Product_Environment";
    
    public static final String SANDBOX_ENVIRONMENT = "Mpay_Sandbox_Environment";
    
    /**
     * Login option codes are bit flags combined with OR in MpayConfig.mLoginOptions; all four
     * together give 15.
     */
    public static final int LoginOptionCodes_GUEST = 1;
    
    public static final int LoginOptionCodes_FACEBOOK = 4;
    
    public static final int LoginOptionCodes_TWITTER = 2;

    public static final int LoginOptionCodes_GOOGLE = 8;
    
    public static final int ScreenOrientation_Auto = 0;
    
    public static final int ScreenOrientation_Portrait = 1;
    
    public static final int ScreenOrientation_Landscape = 2;
    
    public static final int ScreenOrientation_Sensor_Landscape = 3;
    
    public static final int ScreenOrientation_Reverse_Landscape = 4;
    
    Activity activity;
    String gameId;
    /**
     * Static and weak, so getGameActivity can reach the activity of the most recently constructed
     * instance without keeping it alive. Each new instance overwrites it.
     */
    protected static WeakReference<Activity> activityReference;
    MpayConfig config;
    private AuthenticationCallback authenticationCallback;
    
    /**
     * Launched activities find their callback by the long id placed in their launch bundle; each
     * register call adds an entry with a new id.
     */
    public static CallbackRegistry<AuthenticationCallback> sAuthenticationCallbacks = new CallbackRegistry<AuthenticationCallback>();
    
    public static CallbackRegistry<BackgroundAuthenticationCallback> sBackgroundAuthenticationCallbacks = new CallbackRegistry<BackgroundAuthenticationCallback>();
    
    /**
     * Leaves every field null, so flows that use activity, gameId or config need one of the public
     * constructors.
     */
    MpayApi() {
    }

    /**
     * The game region from where the user is connected to the SDK services.
     */
    public enum NeteaseMpayGameRegion {
        
        /**
         * Asia
         */
        NeteaseMpayGameRegionAsia("AS"),
        
        /**
         * USA
         */
        NeteaseMpayGameRegionUS("US"),
        
        NeteaseMpayGameRegionSA("SA"),
        
        /**
         * Easebar
         */
        NeteaseMpayGameRegionEaseBar("EASE_BAR");
        
        NeteaseMpayGameRegion(String region) {
            this.region = region;
        }
        
        private String region;
        
        public String getRegion() {
            return this.region;
        }
    }
    
    /**
     * Each value carries a fixed index (0 to 20, in declaration order) plus a language and region
     * pair.
     */
    public enum NeteaseMpayGameLanguage {
        /**
         * Chinese
         */
        ZH_CN(0, "ZH","CN"),
        ZH_HK(1, "ZH", "HK"),
        ZH_TW(2, "ZH", "TW"),

        /**
         * English
         */
        EN(3, "EN", "US"),
        /**
         * Spanish
         */
        ES_EUR(4, "ES", "ES"),
        ES(5, "ES", "AR"),
        /**
         * Portuguese
         */
        PT_EUR(6, "PT", "PT"),
        PT(7, "PT", "BR"),
        /**
         * Arabic
         */
        AR(8, "AR", "AE"),
        /**
         * Deutsch
         */
        DE(9, "DE", "DE"),
        /**
         * French
         */
        FR(10, "FR", "FR"),
        /**
         * Indonesian
         */
        IN(11, "IN", "ID"),
        /**
         * Italian
         */
        IT(12, "IT", "IT"),
        /**
         * Japanese
         */
        JA(13, "JA", "JP"),
        /**
         * Korean
         */
        KO(14, "KO", "KR"),
        /**
         * Malaysian
         */
        MS(15, "MS", "MAL"),
        /**
         * Dutch
         */
        NL(16, "NL", "NL"),
        /**
         * Russian
         */
        RU(17, "RU", "RU"),
        /**
         * Thai
         */
        TH(18, "TH", "TH"),
        /**
         * Vietnamese
         */
        VI(19, "VI", "VN"),

        /**
         * Used by the five-argument constructor when no language is given.
         */
        AUTO(20, "AUTO", "AUTO");


        private int index;
        private String language;
        private String region;

        NeteaseMpayGameLanguage(int index, String language, String region) {
            this.region = region;
            this.language = language;
            this.index = index;
        }

        public String getLanguage() {
            return this.language;
        }

        public String getRegion() {
            return this.region;
        }

        public int index() {
            return this.index;
        }

    }

    /**
     * Configures the MpayApi
     * 
     * @param activity The current activity
     * @param gameid The game ID
     * @param channelid The channel ID
     * @param region The region of the SDK services. Please refer to
     *            {@link NeteaseMpayGameRegion} for details.
     */
    public MpayApi(Activity activity, String gameid, String channelid, NeteaseMpayGameRegion region) {
        // A fresh MpayConfig enables all four login options and Google Play Games login.
        this(activity, gameid, channelid,new MpayConfig(),region);
    }
    
    /**
     * Configures the MpayApi
     * 
     * @param activity The current activity
     * @param gameid The game ID
     * @param channelid The channel ID
     * @param config the SDK configuration, see {@link MpayConfig}.
     * @param region The region of the SDK services. Please refer to
     *            {@link NeteaseMpayGameRegion} for details.
     */
    public MpayApi(Activity activity, String gameid, String channelid, MpayConfig config, NeteaseMpayGameRegion region) {
        this(activity, gameid, channelid, config, region, NeteaseMpayGameLanguage.AUTO);
    }

    /**
     * Configures the MpayApi
     *
     * @param activity The current activity
     * @param gameid The game ID
     * @param channelid The channel ID
     * @param config the SDK configuration, see {@link MpayConfig}.
     * @param region The region of the SDK services. Please refer to
     *            {@link NeteaseMpayGameRegion} for details.
     * @param language The language of the SDK. Please refer to
     *            {@link NeteaseMpayGameLanguage} for details.
     */
    public MpayApi(Activity activity, String gameid, String channelid, MpayConfig config, NeteaseMpayGameRegion region, NeteaseMpayGameLanguage language) {
        // Order matters: activity and gameId are assigned before applyRegion, which reads both to
        // look up a stored server domain. The store migration runs before any other store access
        // in this constructor.
        activityReference = new WeakReference<>(activity);
        this.activity = activity;
        this.gameId = gameid;
        GlobalConfig.language = language;
        applyRegion(region);
        this.config = config;
        AccountStore store = new AccountStore(this.activity, this.gameId);
        store.migratePrefsFiles();
        SystemUtils.applyLanguage(this.activity, language);
        MpayConfigStore.getInstance().putConfig(this.gameId, config);
        // Reads back from MpayConfigStore what was just put for this gameId. Auto-login therefore
        // follows the config passed in (true for a default MpayConfig).
        store.setAutoLogin(MpayConfigStore.getInstance().getConfig(this.gameId).mGooglePlayGamesLogin);
        LoginFlowController controller = LoginFlowController.getInstance(this.activity, this.gameId);
        
        // Same call as the login flows, but with the second flag false and no listener, so nothing
        // reports back here.
        controller.startInit(true, false, null);
    }

    /**
     * Start the login page activity.
     * 
     * @param callback Login result callback
     * @param requestCode The request code
     */
    private void launchAuthentication(AuthenticationCallback callback, Integer requestCode) {
        startAuthenticationActivty(activity, gameId, config, callback, requestCode);
    }

    /**
     * Start the login flow.
     * 
     * @param requestCode The request code
     */
    private void runLoginFlow(final Integer requestCode) {
        // On success the stored device record is paired with the returned account. On failure a
        // non-blank message is shown first, and onDialogFinish fires once the dialog is dismissed,
        // or at once when there is no message. authenticationCallback must already be set.
        LoginTask.LoginTaskListener resultListener = new LoginTask.LoginTaskListener() {

            public void onLoginComplete(LoginTask.LoginResult loginResult) {
                if (loginResult.success) {
                    AccountStore store = new AccountStore(activity, gameId);
                    DeviceRecord device = store.loadDevice();
                    handleLoginResult(requestCode, loginResult.account, device);
                }else{
                    if (loginResult.message != null && loginResult.message.trim().length() != 0) {
                        new AlertDialogHelper(activity).showPositiveDialog(loginResult.message, "确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                authenticationCallback.onDialogFinish();
                            }
                        });
                    }else{
                        authenticationCallback.onDialogFinish();
                    }
                }
            }
        };
        LoginFlowController controller = LoginFlowController.getInstance(activity, gameId);
        controller.startInit(true, true, resultListener);
    }

    /**
     * Decides between logging in directly with the stored session and falling back to the login
     * page. The fallback is taken when the device record, its deviceId or its deviceKey is missing,
     * when the account has no token, or when the account is not both paid and confirmed.
     */
    private void handleLoginResult(Integer requestCode, final AccountRecord account, final DeviceRecord record) {
        final AccountStore store = new AccountStore(activity, gameId);
        if (record == null || record.deviceId == null || record.deviceKey == null || account == null || account.token == null
                || !account.paid || !account.confirmed) {
            launchAuthentication(authenticationCallback, requestCode);
            return;
        }
        boolean skipWithoutConfirm = false;
        // Google account: always go through the login page
        if (account.status == 5) {

            // When Google login is not enabled by the options and stored config, the stored
            // account is refreshed with the profile id from extras key "11" (null if there are no
            // extras). Status 5 then always ends on the login page, whether or not this refresh
            // runs.
            if (!OrientationUtils.isGoogleLoginEnabled(activity, config.mLoginOptions, store.loadConfig())) {
                String profileId = null;
                if(account.extras != null){
                    profileId = account.extras.get("11");
                }
                store.refreshAccount(account.accountName, profileId, 5);
            }
            launchAuthentication(authenticationCallback, requestCode);
            return;
        } else if (account.status == 13) {
            // account with an expiry time
            String expireTimeStr = account.extras.get("15");
            // A missing or blank expiry skips the check, so the account logs in directly.
            // Otherwise the value is compared with currentTimeMillis, so it must be epoch
            // milliseconds; Long.valueOf throws NumberFormatException on non-numeric text.
            if (expireTimeStr != null && !expireTimeStr.trim().equals("")) {
                long expireTime = Long.valueOf(expireTimeStr);
                if (System.currentTimeMillis() > expireTime) {
                    launchAuthentication(authenticationCallback, requestCode);
                    return;
                }
            }
        }
        // skipWithoutConfirm is always false on this path.
        new AccountLoginTask(activity, gameId, account.accountName, account.status, account.token, skipWithoutConfirm,
                new AccountLoginTask.AccountLoginListener() {

                    public void onLoginSuccess(LoginApi.LoginResult loginResult) {
                        // The User combines the stored device account with the identifiers and
                        // token returned by the server.
                        LoginDelegate.showWelcomeToast(activity, gameId, account.accountName, account.status);
                        User user = new User(record.deviceId, loginResult.id, loginResult.token, loginResult.loginType,
                                loginResult.bindUserId, loginResult.clientUsername);
                        authenticationCallback.onLoginSuccess(user);
                    }

                    public void onLoginFailure(String message, boolean retry) {
                        // Non-retryable failures, and every failure for status 2, show the message
                        // first. The button then refreshes the stored account with a null profile
                        // id before reopening the login page. Retryable failures for other
                        // statuses go straight to the login page.
                        if (!retry || (account.status == 2)) {
                            new AlertDialogHelper(activity).showPositiveDialog(message,
                                    activity.getResources().getString(R.string.netease_mpay__login_login_retry),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            store.refreshAccount(account.accountName, null, account.status);
                                            launchAuthentication(authenticationCallback, requestCode);
                                        }
                                    });
                        } else {
                            launchAuthentication(authenticationCallback, requestCode);
                        }
                    }
                }).execute();
    }
    
    /**
     * Every early exit reports result 1, but only when a listener is given. A payment needs a
     * non-null item key and a "loading.html" file in the "netease_mpay" asset folder.
     */
    private void startPayment(String itemKey, String mpayToken, AccountRecord account, String profileId, String serverId,
            String roleId, String roleName, String extras, final Integer requestCode, final boolean loggedIn,
            final PaymentCallback onPaymentFinishedListener) {
        if (itemKey == null) {
            if (onPaymentFinishedListener != null) {
                onPaymentFinishedListener.onFinish(1);
            }
            return;
        }
        AssetManager assetManager = activity.getAssets();
        try {
            Boolean hasHTML = false;
            for (String file : assetManager.list("netease_mpay")) {
                if (file.equals("loading.html")) {
                    hasHTML = true;
                }
            }
            // A missing file is turned into an IOException so it takes the same exit as an
            // unreadable asset list.
            if (!hasHTML)
                throw new IOException();
        } catch (IOException e) {
            if (onPaymentFinishedListener != null) {
                onPaymentFinishedListener.onFinish(1);
            }
            return;
        }

        // Created on the thread that calls pay, so payment results are posted back to that thread.
        // new Handler() needs a Looper on that thread.
        final Handler handler = new Handler();
        PaymentCallback callback = new PaymentCallback() {

            public void onFinish(final int result) {
                handler.post(new Runnable() {

                    public void run() {
                        if (onPaymentFinishedListener != null) {
                            onPaymentFinishedListener.onFinish(result);
                        }
                    }
                });
            }
        };

        Bundle bundle = new Bundle();
        bundle.putString("4", gameId);
        // Session fields are added only for a logged-in payment. Without login the bundle carries
        // the game id, item, server and role data, extras, the flag and the config.
        if (loggedIn) {
            bundle.putString("1", account.userId);
            bundle.putString("2", account.userId);
            bundle.putString("3", account.token);
            bundle.putInt("10", account.status);
            bundle.putString("11", profileId);
            bundle.putString("12", account.bindUserId);
        } 
        bundle.putString("8", itemKey);
        bundle.putString("5", serverId);
        bundle.putString("6", roleId);
        bundle.putString("7", roleName);
        bundle.putString("22", extras);
        bundle.putBoolean("20", loggedIn);
        bundle.putSerializable("9", config);

        // The callback stays in the registry, and only its id travels in the bundle under "0".
        long code = ChannelSelectActivity.callbacks.register(callback);
        bundle.putLong("0", code);
        Intent lunchIntent = MpayActivity.getLaunchIntent(activity, "pay", bundle);
        // With a null request code the activity is started without a result being returned to the
        // caller.
        if (requestCode != null) {
            activity.startActivityForResult(lunchIntent, requestCode.intValue());
        } else {
            activity.startActivity(lunchIntent);
        }
    }

    private void startManageActivity(AuthenticationCallback callback, Integer requestCode) {
        long mCallbackId = sAuthenticationCallbacks.register(callback);
        Bundle bundle = new Bundle();
        bundle.putLong("0", mCallbackId);
        bundle.putSerializable("2", this.config);
        bundle.putString("1", gameId);
        Intent intent = MpayLoginActivity.getLaunchIntent(activity, "manage", bundle);
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode.intValue());
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The Google-account refresh here mirrors handleLoginResult. It runs whatever
     * loginResult.success is, before the session is checked.
     */
    private void runUserDialogFlow(final Integer requestCode) {
        LoginTask.LoginTaskListener resultListener = new LoginTask.LoginTaskListener() {

            public void onLoginComplete(LoginTask.LoginResult loginResult) {
                AccountStore store = new AccountStore(activity, gameId);
                DeviceRecord device = store.loadDevice();
                AccountRecord account = loginResult.account;

                if (account != null && account.status == 5) {

                    if (!OrientationUtils.isGoogleLoginEnabled(activity, config.mLoginOptions, store.loadConfig())) {
                        String profileId = null;
                        if (account.extras != null) {
                            profileId = account.extras.get("11");
                        }
                        store.refreshAccount(account.accountName, profileId, 5);

                    }
                }

                handleUserDialogResult(requestCode, account, device);
            }
        };
        LoginFlowController controller = LoginFlowController.getInstance(activity, gameId);
        controller.startInit(true, true, resultListener);
    }

    /**
     * An incomplete session goes through handleLoginResult, which opens the login page. A complete
     * one opens the manage page.
     */
    private void handleUserDialogResult(Integer requestCode, final AccountRecord account, final DeviceRecord record) {
        if (record == null || record.deviceId == null || record.deviceKey == null || account == null || account.token == null
                || !account.paid || !account.confirmed) {
            handleLoginResult(requestCode, account, record);
        } else {
            startManageActivity(this.authenticationCallback, requestCode);
        }
    }

    /**
     * Get the current game activity
     * 
     * @return the activity, or null if it is gone or finishing
     */
    public static Activity getGameActivity() {
        // Null when no instance has been constructed, the activity has been collected, or it is
        // finishing.
        Activity activity = null;
        if(activityReference != null){
            activity = activityReference.get();
        }
        if(activity == null || activity.isFinishing()){
            activity = null;
        }
        return activity;
    }

    /**
     * Start the login page activity.
     * 
     * @param context the activity context
     * @param productId the product id
     * @param callback Login result callback
     * @param requestCode The request code
     */
    public static void startAuthenticationActivty(Activity context, String productId, MpayConfig config, AuthenticationCallback callback, Integer requestCode) {
        long mCallbackId = sAuthenticationCallbacks.register(callback);
        Bundle bundle = new Bundle();
        bundle.putString("1", productId);
        bundle.putLong("0", mCallbackId);
        bundle.putSerializable("2", config);
        Intent intent = MpayLoginActivity.getLaunchIntent(context, "login", bundle);
        if (requestCode != null) {
            context.startActivityForResult(intent, requestCode.intValue());
        } else {
            context.startActivity(intent);
        }
    }
    
    /**
     * Sets the default service URL for the region. A server domain stored for the region code
     * overrides it, and an empty or null stored domain falls back to the default. A null or
     * unknown region throws IllegalArgumentException before currentServiceUrl, region or
     * serviceUrl are changed.
     */
    protected void applyRegion(final NeteaseMpayGameRegion region) {
        if (region == NeteaseMpayGameRegion.NeteaseMpayGameRegionAsia) {
            GlobalConfig.currentServiceUrl = "https://as.api.example/mpay";
            GlobalConfig.region = region;
        } else if (region == NeteaseMpayGameRegion.NeteaseMpayGameRegionUS) {
            GlobalConfig.currentServiceUrl = "https://us.api.example/mpay";
            GlobalConfig.region = region;
        } else if (region == NeteaseMpayGameRegion.NeteaseMpayGameRegionSA) {
            GlobalConfig.currentServiceUrl = "https://sa.api.example/mpay";
            GlobalConfig.region = region;
        } else if (region == NeteaseMpayGameRegion.NeteaseMpayGameRegionEaseBar) {
            GlobalConfig.currentServiceUrl = "https://dev.api.example/mpay";
            GlobalConfig.region = region;
        } else {
            throw new IllegalArgumentException("region is invalid field.");
        }
        
        // region server update
        final String serverDomain = new AccountStore(activity, gameId).getServerDomain(GlobalConfig.getRegionCode());
        GlobalConfig.serviceUrl = TextUtils.isEmpty(serverDomain) ? GlobalConfig.currentServiceUrl : LoginApi.buildBaseUrl(serverDomain);
    }

    /**
     * Authenticates the user and opens the user dialog for him to log in the
     * game.
     */
    public void authenticateUser() {
        authenticateUser(null);
    }
    
    /**
     * Authenticates the user and opens the user dialog for him to log in the
     * game.
     *
     * @param requestCode the request code which send to the intent to start LoginActivity
     */
    public void authenticateUser(final Integer requestCode) {

        // No extra permissions are requested. mRemovedPermissions is passed through, or null when
        // there is no config. Denial shows a non-cancelable dialog that ends with onDialogFinish.
        PermissionChecker.checkPermissions(activity, GlobalConfig.emptyArray, config != null?config.mRemovedPermissions:null, new MpayCompatActivity.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    runLoginFlow(requestCode);
                }else{
                    new AlertDialogHelper(activity).showNonCancelableDialog(activity.getString(R.string.netease_mpay__login_oauth_weibo_login_failed),activity.getString(R.string
                        .netease_mpay__login_login_failed_login_act_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            authenticationCallback.onDialogFinish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Gets the login user session
     * 
     * @return the user info or null if not found.
     */
    public User getAuthenticatedUser() {
        // Returns null unless the last account is confirmed, a device record exists, and the built
        // user has uid, token and devId.
        AccountStore store = new AccountStore(activity, gameId);
        AccountRecord account = store.getLastAccount();
        if (account == null || !account.confirmed) {
            return null;
        }
        DeviceRecord device = store.loadDevice();
        if (device == null) {
            return null;
        }
        User user = new User(device.deviceId, account.userId, account.token, account.status, account.bindUserId, account.clientUsername);
        if (user.uid == null || user.token == null || user.devId == null) {
            return null;
        } else {
            return user;
        }
    }

    /**
     * Returns null unless the last account is confirmed, has a non-empty token and has login type 5.
     */
    public GoogleApiClient getGoogleApiClient(GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener){

        AccountStore store = new AccountStore(activity, gameId);
        AccountRecord account = store.getLastAccount();
        if (account == null || !account.confirmed || TextUtils.isEmpty(account.token) || 5 != account.status) {
            return null;
        }
        String profileId = account.extras.get("11");
        return GoogleLoginHandler.buildApiClient(activity, gameId, callbacks, failedListener);
    }

    /**
     * Logout the current user's session.
     */
    public void logoutAuthenticatedUser() {
        // Refreshes the last stored account, keeping its status and profile id; does nothing when
        // no account is stored. No onLogout event is sent.
        AccountStore store = new AccountStore(activity, gameId);
        AccountRecord account = store.getLastAccount();
        if(account != null){
            String profileId = null;
            if(account.extras != null){
                profileId = account.extras.get("11");
            }
            store.refreshAccount(account.accountName, profileId, account.status);
        }
    }

    /**
     * Starts the payment flow.
     *
     * @param productKey the product key
     * @param callback the callback to be called after payment finish
     */
    public void pay(String productKey, String gameId, boolean loggedIn, Integer requestCode,
                    PaymentCallback callback) {
        // The second argument is passed on as uid, so it must equal the stored account's userId when
        // loggedIn is true. Role, server and extras are null.
        pay(productKey, gameId, null, null, null, null, loggedIn, requestCode, callback);
    }

        /**
         * Starts the payment flow.
         *
         * @param mPaymentKey the payment key of the object, whose purchase is being made.
         * @param uid must match the logged in account when loggedIn is true
         * @param roleId The role id of the user.
         * @param serverId The server id of the user.
         * @param roleName The role name of the user.
         * @param extras The extra information.
         * @param loggedIn true: pay with the logged in account; false: pay without login
         * @param requestCode the request code which send to the intent to start the payment activity
         * @param onPaymentFinishedListener the callback to be called after payment finish
         */
    public void pay(String mPaymentKey, String uid, String roleId, String serverId, String roleName, String extras,
                    boolean loggedIn, final Integer requestCode, final PaymentCallback onPaymentFinishedListener) {

        // Logged-in results: 3 when no complete stored session exists, 1 when uid does not match
        // the stored account's userId. The account's accountName is passed in the profileId position.
        if (loggedIn) {
        	AccountStore store = new AccountStore(activity, this.gameId);
            DeviceRecord device = store.loadDevice();
			AccountRecord account = store.getLastAccount();
            if (account == null || account.userId == null || account.token == null || device == null
                    || device.deviceId == null) {
                if (onPaymentFinishedListener != null) {
                    onPaymentFinishedListener.onFinish(3);
                }
            } else {
            	// uid is compared with the stored account's userId, not its token.
            	if(!account.userId.equals(uid)){
            		 if (onPaymentFinishedListener != null) {
                         onPaymentFinishedListener.onFinish(1);
                     }
            	}else{
            		startPayment(mPaymentKey, device.deviceId, account, account.accountName, serverId, roleId, roleName, extras, requestCode, loggedIn, onPaymentFinishedListener);
            	}
            }
        } else {
            // Without login, initialization runs first. Payment starts only if the stored config
            // allows paying without login. Otherwise the message is replaced by the "forbidden"
            // text, and result 1 is reported after the dialog is dismissed (or at once if the
            // message is blank).
            LoginTask.LoginTaskListener resultListener = new LoginTask.LoginTaskListener() {
                public void onLoginComplete(LoginTask.LoginResult loginResult) {
                    if (loginResult.success) {
                        AccountStore store = new AccountStore(activity, gameId);
                        if(store.loadConfig().allowPayWithoutLogin){
                            startPayment(mPaymentKey, null, null, null, serverId, roleId, roleName, extras, requestCode, loggedIn, onPaymentFinishedListener);
                            return;
                        }
                        else{
                            loginResult.message = activity.getResources().getString(R.string.netease_mpay__pay_without_login_forbid);
                        }
                    }
                    if (loginResult.message != null && loginResult.message.trim().length() != 0) {
                        new AlertDialogHelper(activity).showPositiveDialog(loginResult.message, "确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (onPaymentFinishedListener != null) {
                                    onPaymentFinishedListener.onFinish(1);
                                }
                            }
                        });
                    }else if (onPaymentFinishedListener != null) {
                        onPaymentFinishedListener.onFinish(1);
                    }

                }
            };
            LoginFlowController controller = LoginFlowController.getInstance(activity, gameId);
            controller.startInit(true, true,resultListener);
        }
    }

    /**
     * Sets a callback to authentication process events.
     * 
     * @param callback Callback to receive login/logout/guest bind/dialog finish
     *            events.
     * @see AuthenticationCallback
     */
    public void setAuthenticationCallback(final AuthenticationCallback callback) {
        // Each event is posted to the Handler of the thread calling this method, so that thread
        // needs a Looper. It must be called before authenticateUser, showUserDialog or any flow
        // that reports to authenticationCallback, since those calls do not check for null.
        final Handler handler = new Handler();
        this.authenticationCallback = new AuthenticationCallback() {

            public void onLoginSuccess(final User user) {
                handler.post(new Runnable() {

                    public void run() {
                        callback.onLoginSuccess(user);
                    }
                });
            }

            public void onGuestBindSuccess(final User user) {
                handler.post(new Runnable() {

                    public void run() {
                        callback.onGuestBindSuccess(user);
                    }
                });
            }

            public void onLogout(final String type) {
                handler.post(new Runnable() {

                    public void run() {
                        callback.onLogout(type);
                    }
                });
            }

            public void onDialogFinish() {
                handler.post(new Runnable() {

                    public void run() {
                        callback.onDialogFinish();
                    }
                });
            }
        };
    }

    public void showUserDialog() {
        showUserDialog(null);
    }
    
    /**
     * Opens the user dialog.
     * 
     * @param requestCode the request code which send to the intent to start LoginActivity
     */
    public void showUserDialog(final Integer requestCode) {

        // Same permission gate as authenticateUser, but with a different failure message and the
        // manage-page flow on success.
        PermissionChecker.checkPermissions(activity, GlobalConfig.emptyArray, config != null?config.mRemovedPermissions:null, new MpayCompatActivity.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    runUserDialogFlow(requestCode);
                }else{
                    new AlertDialogHelper(activity).showNonCancelableDialog(activity.getString(R.string.netease_mpay__login_points_failed_no_login_info),activity.getString(R.string
                        .netease_mpay__login_login_failed_login_act_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            authenticationCallback.onDialogFinish();
                        }
                    });
                }
            }
        });

    }
}
