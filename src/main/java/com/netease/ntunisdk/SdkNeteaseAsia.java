/*
 * Connects the Mpay account and payment library to the SdkBase plugin interface. init builds one
 * MpayApi from string and int properties, and login state is always read back from that instance.
 * LoginCallback copies the logged-in user into shared properties (UIN, SESSION, DEVICE_ID,
 * LOGIN_STAT), which the getters return only while Mpay still reports a user. Purchases go to a
 * packaged store plugin when one exists and to Mpay otherwise. Sharing, ranks, achievements and
 * friend queries are forwarded to a login plugin in loginSdkInstMap, chosen by share channel or
 * LOGIN_TYPE. setDebugMode must come before init, and until init has created the MpayApi the
 * account methods log an error and return not-logged-in defaults.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.AuthenticationCallback;
import com.netease.mpay.MpayApi;
import com.netease.mpay.MpayApi.NeteaseMpayGameLanguage;
import com.netease.mpay.MpayApi.NeteaseMpayGameRegion;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.PaymentCallback;
import com.netease.mpay.User;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SdkNeteaseAsia extends SdkBase {
	private static final String TAG = "UniSDK netease asia";
	/**
	 * Created in init; the account methods check it for null first, but the Mpay branch of
	 * checkOrder uses it directly, so init must have run.
	 */
	private MpayApi sdkInstance;
	/**
	 * loginSdkInstMap key of the Facebook plugin; LOGIN_TYPE "facebook" and share channels 108,
	 * 115 and 116 resolve to it.
	 */
	private static final String FACEBOOK_SDK = "facebook_sdk";
	/**
	 * Serves as a loginSdkInstMap key, a LOGIN_TYPE value and a getAuthTypeName result; GOOGLE
	 * below is used the same three ways.
	 */
	private static final String TWITTER = "twitter";
	private static final String GOOGLE = "google";

	/**
	 * Selects the sandbox environment when true; it is read only in init, so changing it after
	 * init leaves the existing MpayApi unchanged.
	 */
	private boolean debugMode = false;

	public SdkNeteaseAsia(Context ctx) {
		super(ctx);
	}

	@Override
	public void init(final OnFinishInitListener initListener) {
		UniSdkUtils.i(TAG, "try netease init current thread:" + Thread.currentThread().getId());
		// Each packaged login plugin is marked as supporting guest login, and a feature flag set
		// to 1 on at least one plugin is raised on this channel; flags are only raised here, never
		// cleared.
		for (String key : loginSdkInstMap.keySet()) {
			loginSdkInstMap.get(key).setPropInt("FEATURE_HAS_GUEST", 1);

			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_GOOGLEGAMESERVICE", 0)) {
				setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_SHARE", 0)) {
				setFeature("FEATURE_HAS_SHARE", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_RANK", 0)) {
				setFeature("FEATURE_HAS_RANK", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_ACHIEVEMENT", 0)) {
				setFeature("FEATURE_HAS_ACHIEVEMENT", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_FRIEND", 0)) {
				setFeature("FEATURE_HAS_FRIEND", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_EXIT_VIEW", 0)) {
				setFeature("FEATURE_EXIT_VIEW", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_MANAGER", 0)) {
				setFeature("FEATURE_HAS_MANAGER", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_QUERYSKUDETAILS", 0)) {
				setFeature("FEATURE_HAS_QUERYSKUDETAILS", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_CCRECORD", 0)){
				setFeature("FEATURE_HAS_CCRECORD", true);
			}
			if (1 == loginSdkInstMap.get(key).getPropInt("FEATURE_HAS_SWRVE", 0)) {
				setFeature("FEATURE_HAS_SWRVE", true);
			}
		}
		setPropInt("FEATURE_HAS_GUEST", 1);
		setPropInt("FEATURE_HAS_LOGOUT", 1);
		setPropInt("FEATURE_HAS_MANAGER", 1);

		// GAME_REGION names another property holding a JSON object, e.g. GAME_REGION "US" with a
		// property US whose JSON has an APPID key replaces APPID; this must stay ahead of the
		// APPID read below for the override to reach MpayApi.
		String gameRegion = getPropStr("GAME_REGION");
		if (!TextUtils.isEmpty(gameRegion)) {
			String regionParams = getPropStr(gameRegion);
			if(!TextUtils.isEmpty(regionParams)){
				setRegionParamsConfig(regionParams);
			}
		}
		String gameId = getPropStr("APPID");
		int scr = getPropInt("SCR_ORIENTATION", 4);

		int loginOptions = 0;
		// The guest option is added only when ENABLE_EXLOGIN_GUEST is set, while Facebook, Google
		// and Twitter are always OR-ed in.
		if (hasFeature("ENABLE_EXLOGIN_GUEST")) {
			loginOptions |= MpayApi.LoginOptionCodes_GUEST;
		}
		loginOptions = loginOptions | MpayApi.LoginOptionCodes_FACEBOOK | MpayApi.LoginOptionCodes_GOOGLE | MpayApi.LoginOptionCodes_TWITTER;
		MpayConfig exConfig = new MpayConfig();
		exConfig.setLoginOptions(loginOptions);

		// EXTRA_DATA is split on commas into removed permissions, e.g. "a,b" gives {"a","b"}; an
		// empty or missing value leaves the config as is.
		String rmPermissions = getPropStr("EXTRA_DATA");
		if (!TextUtils.isEmpty(rmPermissions)) {
			UniSdkUtils.d(TAG, "RemovedPermissions:" + rmPermissions);
			exConfig.setRemovedPermissions(rmPermissions.split(","));
		}

		// When ENABLE_EXLOGIN_GOOGLEPLUS is set, this calls disableGooglePlayGamesLogin on the
		// config.
		if(hasFeature("ENABLE_EXLOGIN_GOOGLEPLUS")){
			exConfig.disableGooglePlayGamesLogin();
		}

		// SCR_ORIENTATION defaults to 4, which, like any value other than 1, 2, 3 or 5, selects
		// automatic orientation.
		if (scr == 2) {
			exConfig.setScreenOrientation(MpayApi.ScreenOrientation_Landscape);
		} else if (scr == 1) {
			exConfig.setScreenOrientation(MpayApi.ScreenOrientation_Portrait);
		} else if (scr == 5) {
			exConfig.setScreenOrientation(MpayApi.ScreenOrientation_Sensor_Landscape);
		} else if (scr == 3) {
			exConfig.setScreenOrientation(MpayApi.ScreenOrientation_Reverse_Landscape);
		} else {
			exConfig.setScreenOrientation(MpayApi.ScreenOrientation_Auto);
		}


		// Any region other than "US" or "SA", including an empty one, stays Asia; the match is
		// case-sensitive.
		NeteaseMpayGameRegion mRegion = NeteaseMpayGameRegion.NeteaseMpayGameRegionAsia;
		if("US".equals(gameRegion)){
			mRegion = NeteaseMpayGameRegion.NeteaseMpayGameRegionUS;
		} else if ("SA".equals(gameRegion)) {
			mRegion = NeteaseMpayGameRegion.NeteaseMpayGameRegionSA;
		}

		String languageCode = getPropStr("LANGUAGE_CODE");
		UniSdkUtils.d(TAG, "LANGUAGE_CODE:" + languageCode);
		// Codes match case-insensitively, so "zh_tw" selects ZH_TW; a missing or unmatched code
		// keeps AUTO.
		NeteaseMpayGameLanguage mLanguage = NeteaseMpayGameLanguage.AUTO;

		if ("ZH_CN".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.ZH_CN;
		} else if ("ZH_HK".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.ZH_HK;
		} else if ("ZH_TW".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.ZH_TW;
		} else if ("EN".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.EN;
		} else if ("ES_EUR".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.ES_EUR;
		} else if ("ES".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.ES;
		} else if ("PT_EUR".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.PT_EUR;
		} else if ("PT".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.PT;
		} else if ("AR".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.AR;
		} else if ("DE".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.DE;
		} else if ("FR".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.FR;
		} else if ("IN".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.IN;
		} else if ("IT".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.IT;
		} else if ("JA".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.JA;
		} else if ("KO".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.KO;
		} else if ("MS".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.MS;
		} else if ("NL".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.NL;
		} else if ("RU".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.RU;
		} else if ("TH".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.TH;
		} else if ("VI".equalsIgnoreCase(languageCode)) {
			mLanguage = NeteaseMpayGameLanguage.VI;
		}

		if (debugMode) {
			this.sdkInstance = new MpayApi((Activity) myCtx, gameId, MpayApi.SANDBOX_ENVIRONMENT, exConfig, mRegion, mLanguage);
		} else {
			this.sdkInstance = new MpayApi((Activity) myCtx, gameId, MpayApi.PRODUCTION_ENVIRONMENT, exConfig, mRegion, mLanguage);
		}
		// Clears any stored device id until a login callback writes one.
		this.setPropStr("DEVICE_ID", null);
		// The authentication callback is registered just before finishInit(0) reports success, so
		// it is in place before the caller can start a login.
		if (initListener != null) {
			if (sdkInstance == null) {
				initListener.finishInit(1);
				hasInit = false;
			} else {
				sdkInstance.setAuthenticationCallback(new LoginCallback());
				initListener.finishInit(0);
			}
		}

	}
	
	@Override
	public void setDebugMode(boolean debug) {
		this.debugMode = debug;
	}
	
	/**
	 * Copies only non-empty APPID, JF_GAMEID and APP_CHANNEL from the JSON object into properties,
	 * so absent keys keep their current values; text that is not valid JSON is logged and ignored.
	 */
	private void setRegionParamsConfig(String config){
		JSONTokener  tokener  =  new JSONTokener(config);
		try {
			JSONObject conf = (JSONObject) tokener.nextValue();
			String appid = conf.optString("APPID");
			if(!TextUtils.isEmpty(appid)){
				this.setPropStr("APPID", appid);
			}
			String jfgameid = conf.optString("JF_GAMEID");
			if(!TextUtils.isEmpty(jfgameid)){
				this.setPropStr("JF_GAMEID", jfgameid);
			}
			String appchannel = conf.optString("APP_CHANNEL");
			if(!TextUtils.isEmpty(appchannel)){
				this.setPropStr("APP_CHANNEL", appchannel);
			}
		} catch (JSONException e) {
			UniSdkUtils.i(TAG, "region params config parse to json error");
		}
	}

	/**
	 * SESSION is returned only while Mpay reports an authenticated user, so a leftover value after
	 * logout reads as "not_login".
	 */
	@Override
	public String getLoginSession() {
		String result;
		if (sdkInstance == null) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			result = "not_login";
		} else {
			result = hasLogin() ? getPropStr("SESSION") : "not_login";	
		}
		return result;
	}
	
	/**
	 * Same gating as getLoginSession: the stored DEVICE_ID, or "" when there is no SDK instance or
	 * no Mpay user.
	 */
	@Override
	public String getDeviceId(){
		String result;
		if (sdkInstance == null){
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			result = "";
		} else {
			result = hasLogin() ? getPropStr("DEVICE_ID") : "";
		}
		return result;
	}
	
	/**
	 * Returns the UIN stored by onLoginSuccess, or "" when there is no SDK instance or no Mpay
	 * user.
	 */
	@Override
	public String getLoginUid() {
		String result;
		if (sdkInstance == null) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			result = "";
		} else {
			result = hasLogin() ? getPropStr("UIN") : "";	
		}
		return result;
	}

	/**
	 * google_play takes precedence over amazon, and each receives the order with its channel
	 * rewritten; only when neither plugin is packaged does Mpay handle the order.
	 */
	@Override
	public void checkOrder(OrderInfo order) {
		UniSdkUtils.d(TAG, String.format("try netease asia checkOrder, orderChannel=%s, orderId=%s", order.getOrderChannel(), order.getOrderId()));

		if (sdkInstMap.containsKey("google_play")) {
			UniSdkUtils.d(TAG, "google_play checkOrder");
			order.setOrderChannel("google_play");
			sdkInstMap.get("google_play").checkOrder(order);
		} else if (sdkInstMap.containsKey("amazon")) {
			UniSdkUtils.d(TAG, "amazon checkOrder");
			order.setOrderChannel("amazon");
			sdkInstMap.get("amazon").checkOrder(order);
		} else {
			UniSdkUtils.d(TAG, "netease_asia checkOrder");

			String appName = getPropStr("APP_NAME");
			String productName = order.getProductName();
			// Total price is unit price times count, formatted as a float string, e.g. 6.0 and 2
			// give "12.0".
			String price = Float.valueOf(order.getProductCurrentPrice() * order.getCount()).toString();
			String uid = getLoginUid();

			// An order whose etc field is "ServerManaged" sends only order id and uid; otherwise
			// app name, product, price and currency are sent too. Both results come back through
			// payCallback.
			if ("ServerManaged".equals(order.getOrderEtc())) {
				this.sdkInstance.pay(order.getOrderId(), uid, this.hasLogin(), 1, new payCallback(order));
			} else {
				this.sdkInstance.pay(order.getOrderId(), uid, appName, productName, price, order.getOrderCurrency(), this.hasLogin(),
						1, new payCallback(order));
			}
		}
	}
	
	/**
	 * Forwards to the base exit only when the hosting activity is already finishing; otherwise the
	 * call does nothing.
	 */
	@Override
	public void exit() {
		if(myCtx!=null){
			Activity act = ((Activity)myCtx);
			if(act.isFinishing()) {
				UniSdkUtils.i(TAG, "netease exit current thread:" + Thread.currentThread().getId());
				super.exit();
			}
		}
	}

	/**
	 * The result arrives asynchronously in LoginCallback, not as a return value here.
	 */
	@Override
	public void login() {
		if (sdkInstance == null) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
		} else {
			sdkInstance.authenticateUser(0);
		}
	}
	
	@Override
	public void openManager() {
		if (sdkInstance == null){
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
		} else {
			sdkInstance.showUserDialog(0);
		}
	}

	/**
	 * Properties are reset and logoutDone(0) is reported right after asking Mpay to log out,
	 * without waiting for the onLogout callback.
	 */
	@Override
	public void logout() {
		if(sdkInstance == null){
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
		} else {
			sdkInstance.logoutAuthenticatedUser();
			resetCommonProp();
			logoutDone(0);
		}
	}
    
    @Override
    public String getChannel() {
            return getChannelSts();
    }
    
    public static String getChannelSts() {
        return "netease_asia";
    }
	
	@Override
	public void upLoadUserInfo() {
		// do nothing
	}

	/**
	 * Login state comes from Mpay's current user rather than LOGIN_STAT, so every getter gated on
	 * this follows Mpay even if the properties are stale.
	 */
	@Override
	public boolean hasLogin() {
		boolean loggedIn = false;
		if (sdkInstance == null) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
		} else {
			User user = sdkInstance.getAuthenticatedUser();
			if (user != null) {
				loggedIn = true;
			}
		}
		return loggedIn;
	}

	// 将 Mpay 的用户类型映射为 UniSDK 的登录类型，未登录时返回 0
	@Override
	public int getAuthType() {
		int authType = 0;

		if (sdkInstance == null) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
		} else {
			User user = sdkInstance.getAuthenticatedUser();
			if (user != null) {
				int type = user.type;
				UniSdkUtils.i(TAG, "getAuthType: " + type);
				// Mpay types 1, 2, 4 and 5 pass through unchanged and 13 becomes 14; any other
				// type leaves 0, as when no user is logged in.
				switch (type) {
				case 1:
					authType = 1;
					break;
				case 2:
					authType = 2;
					break;
				case 4:
					authType = 4;
					break;
				case 5:
					authType = 5;
					break;
				case 13:
					authType = 14;
					break;
				default:
					break;
				}
			}
		}
		return authType;
	}
	
	/**
	 * Reads the same Mpay type codes as getAuthType, e.g. 13 gives "twitter"; unknown types and
	 * the no-user case give "unlogin".
	 */
	@Override
	public String getAuthTypeName() {
		String result;
		if (sdkInstance == null) {
			UniSdkUtils.e(TAG, "SDK is uninitialized!");
			result = "unlogin";
		} else {
			User user = sdkInstance.getAuthenticatedUser();
			if (user == null) {
				result = "unlogin";
			} else {
				int type = user.type;
				UniSdkUtils.i(TAG, "getAuthType: " + type);
				switch (type) {
				case 1:
					result = "native";
					break;
				case 2:
					result = "guest";
					break;
				case 4:
					result = "facebook";
					break;
				case 5:
					result = GOOGLE;
					break;
				case 13:
					result = TWITTER;
					break;
				default:
					result = "unlogin";
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Turns LOGIN_TYPE into a loginSdkInstMap key: "facebook" becomes "facebook_sdk", and an
	 * unrecognised value becomes "unisdk_unknown", so the delegating methods only log unless a
	 * plugin is registered under that key.
	 */
	private String loginType2Channel() {
		String loginType = getPropStr("LOGIN_TYPE");
		UniSdkUtils.d(TAG, "ConstProp.LOGIN_TYPE:" + loginType);
		String channel;
		if (TWITTER.equals(loginType)) {
			channel = TWITTER;
		} else if ("facebook".equals(loginType)) {
			channel = FACEBOOK_SDK;
		} else if (GOOGLE.equals(loginType)) {
			channel = GOOGLE;
		} else {
			channel = "unisdk_unknown";
		}
		return channel;
	}

	/**
	 * Mpay calls these methods on login, logout and guest binding. Each writes the shared
	 * properties before reporting to the base class, so handlers of loginDone and logoutDone
	 * already see the new values.
	 */
	private class LoginCallback implements AuthenticationCallback {

		@Override
		public void onLoginSuccess(User user) {
			UniSdkUtils.i(TAG,
					String.format("netease login succ, thread=%d, uid=%s, token=%s", Thread.currentThread().getId(),
							user.uid, user.token));

			setPropStr("UIN", user.uid);
			setPropStr("SESSION", user.token);
			setPropStr("USR_NAME", user.clientUsername);
			setPropStr("DEVICE_ID", user.devId);
			setPropStr("ORIGIN_GUEST_UID", user.originGuestUid);
			setPropInt("LOGIN_STAT", 1);
			UniSdkUtils.d(TAG, "user.clientUsername:" + getPropStr("USR_NAME"));

			// The device id is also passed to setJFSauth under "deviceid" before loginDone reports
			// success.
			setJFSauth("deviceid", user.devId, false);
			loginDone(0);
		}

		@Override
		public void onLogout(String uid) {
			UniSdkUtils.i(TAG, String.format("netease logout succ, thread=%d, uid=%s", Thread.currentThread().getId(), uid));

			// DEVICE_ID is refreshed from getDeviceId, which gives the stored id only if Mpay
			// still reports a user and "" otherwise.
			setPropStr("UIN", "");
			setPropStr("SESSION", "not_login");
			setPropStr("DEVICE_ID", getDeviceId());
			setPropStr("ORIGIN_GUEST_UID", null);
			setPropInt("LOGIN_STAT", 0);
			logoutDone(0);
		}

		@Override
		public void onDialogFinish() {
		}

		/**
		 * ORIGIN_GUEST_UID is written first; the bound user is then handled like a fresh login,
		 * which writes the same field again and calls loginDone.
		 */
		@Override
		public void onGuestBindSuccess(User user) {
			UniSdkUtils.i(TAG, String.format("netease guest bind succ, thread=%d, uid=%s, guest=%s",
					Thread.currentThread().getId(), user.uid, user.originGuestUid));

			String originGuestUid = user.originGuestUid;
			setPropStr("ORIGIN_GUEST_UID", originGuestUid);
			onLoginSuccess(user);
		}
	};

	@Override
	public String getSDKVersion() {
		return "2.10.3";
	}
	
	@Override
	public String getUniSDKVersion() {
		return getSDKVersion();
	}
	
	@Override
	public void share(ShareInfo shareInfo) {
		UniSdkUtils.d(TAG, String.format("call share, scope:%s, shareChannle:%s, title:%s, text:%s, comment:%s, imgPath:%s, url:%s, bitmap:%s, scope:%s, type:%s", 
				shareInfo.getScope(), shareInfo.getShareChannel(), shareInfo.getTitle(), shareInfo.getText(),
				shareInfo.getDesc(), shareInfo.getImage(), shareInfo.getLink(), shareInfo.getShareBitmap(), shareInfo.getScope(),
				shareInfo.getType()));

		// Routes by numeric share channel: 108, 115 and 116 to Facebook, 107 to Google and 111 to
		// Twitter; a missing plugin or any other channel is only logged.
		int shareChannel = shareInfo.getShareChannel();
		if (108 == shareChannel || 115 == shareChannel || 116 == shareChannel) {
			if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
				loginSdkInstMap.get(FACEBOOK_SDK).share(shareInfo);
			} else {
				UniSdkUtils.d(TAG, "没有打包facebook sdk");
			}
		} else if (107 == shareChannel) {
			if (loginSdkInstMap.containsKey(GOOGLE)) {
				loginSdkInstMap.get(GOOGLE).share(shareInfo);
			} else {
				UniSdkUtils.d(TAG, "没有打包google sdk");
			}
		} else if (111 == shareChannel) {
			if (loginSdkInstMap.containsKey(TWITTER)) {
				loginSdkInstMap.get(TWITTER).share(shareInfo);
			} else {
				UniSdkUtils.d(TAG, "没有打包twitter sdk");
			}
		} else {
			UniSdkUtils.d(TAG, "没有设置分享渠道：shareInfo.setShareChannel");
		}
	}

	/**
	 * Gives null for an unregistered key, which is why each caller checks containsKey first.
	 */
	private SdkBase getSdkInstByChannel(String channel) {
		return this.loginSdkInstMap.get(channel);
	}

	/**
	 * This and the delegating methods below follow one pattern: resolve the plugin from
	 * LOGIN_TYPE, forward the arguments unchanged, and log when no plugin is packaged under that
	 * key.
	 */
	@Override
	public void updateAchievement(String achievenmentId, int step) {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).updateAchievement(achievenmentId, step);
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void updateRank(String rankType, double score) {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).updateRank(rankType, score);
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void updateEvent(String eventId, int incrementAmount) {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).updateEvent(eventId, incrementAmount);
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void queryAvailablesInvitees() {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).queryAvailablesInvitees();
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void queryFriendList() {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).queryFriendList();
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void queryFriendListInGame() {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).queryFriendListInGame();
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	protected void queryInviterList() {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).ntQueryInviterList();
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void queryMyAccount() {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).queryMyAccount();
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void queryRank(QueryRankInfo queryRank) {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).queryRank(queryRank);
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void displayAchievement() {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).displayAchievement();
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	@Override
	public void displayLeaderboard(String leaderboardId) {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).displayLeaderboard(leaderboardId);
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}

	}

	@Override
	public void displayQuests(int[] questSelectors) {
		String loginType = loginType2Channel();
		if (loginSdkInstMap.containsKey(loginType)) {
			this.getSdkInstByChannel(loginType).displayQuests(questSelectors);
		} else {
			UniSdkUtils.d(TAG, loginType + " not exit");
		}
	}

	/**
	 * Keeps the order given to checkOrder so the asynchronous Mpay result can be written into it.
	 */
	private class payCallback implements PaymentCallback {
		private OrderInfo order;

		public payCallback(OrderInfo orderInfo) {
			order = orderInfo;
		}

		@Override
		public void onFinish(int status) {
			UniSdkUtils.i(TAG, String.format("netease checkOrder finish, orderId=%s, status=%d", order.getOrderId(),
					status));

			// Mpay status 0 becomes order status 2 and status 2 becomes 1; statuses 1, 3 and 4 and
			// any other value become 3.
			if (status == 0) {
				order.setOrderStatus(2);
			} else if (status == 1) {
				order.setOrderStatus(3);
			} else if (status == 2) {
				order.setOrderStatus(1);
			} else if (status == 3) {
				order.setOrderStatus(3);
			} else if (status == 4) {
				order.setOrderStatus(3);
			} else {
				order.setOrderStatus(3);
			}

			// Hands the updated order back to the base class, so the caller's checkOrderDone
			// handling runs once per Mpay result.
			checkOrderDone(order);
		}

	}

}
