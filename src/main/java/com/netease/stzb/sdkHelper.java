/*
 * Static bridge between the game's native engine and Android and the game SDKs. Most methods are
 * thin static wrappers: they forward to the SdkMgr singleton or to other helpers, read device
 * state, or post work to the UI or GL thread. The declared native methods carry results and events
 * back to the engine. Shared state ties calls together. init must store sContext before the
 * device, URL and OBB methods that read it are used. openGallery stores the picture settings that
 * saveImage later reads, and ntOpenGMSite writes tokenStr for the listener it registers.
 */
package com.netease.stzb;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.androidcrashhandler.MyPostEntity;
import com.netease.environment.EnvManager;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.pushclient.PushManager;
import com.netease.unisdk.dctool.unisdkdctool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all state here is process-wide and shared by every caller, whichever
 * thread it runs on.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class sdkHelper{
	/**
	 * Written only by setGPUInfo; getGPUInfo returns null until that has been called.
	 */
	private static String mGPUName;
	/**
	 * These three CPU fields cache the last values getCPUInfo read; they start empty so a failed
	 * read leaves an empty segment in the '#'-joined result.
	 */
	private static String mCpuName = "";
	private static String mCoreCount = "";
	private static String mCpuMHZ = "";
	
	/**
	 * Set by init and cast to Activity by the device queries, so it must be an Activity by the
	 * time they run; until init they return empty results.
	 */
	private static Context sContext = null;
	/**
	 * Only the context is kept; nothing else from the engine helper setup is stored here.
	 */
	public static void init(Context pContext,
			Cocos2dxHelper.Cocos2dxHelperListener pCocos2dxHelperListener) {
		sContext = pContext;
	}
	public static void setGPUInfo(String name){
		mGPUName = name;
	}
	/**
	 * These native methods are implemented on the engine side; calling one before the native
	 * library is linked throws UnsatisfiedLinkError.
	 */
	public static native void finishInitNotification();
	public static native void loginNotification();
	public static native void logoutNotification();
	public static native void onDialogClickOk();
	public static native void openExitView();
	public static native void checkOBBResult(long result);
	public static native void netWorkConnect();
	public static native void netWorkError();
	public static native void onReceivedNotification();
	public static native void sendFinishedOrder(String orderID,String goodsID);
	public static native void onWebviewLoadFinished();
	public static native void openGalleryChoosePhotoCancel();
	
	/**
	 * Written by ntOpenGMSite and read later by the extend-function listener it registers, so that
	 * listener answers with the token from the most recent call.
	 */
	public static String tokenStr = "";
	
	public static native void sendReportInfo(String sdkType,String reportInfo);
	public static native void sendSDKNoticication(String notice);
	public static native void sendPayOrderDetail(String orderJsonStr);
	public static native void sendPayFailInfo(String orderid,String productid,String ext);
	public static native void sendMultiTouch(float x1,float y1,float x2,float y2);
    public static native void shareResult(long result,String message);//分享结果回调
    public static native void openGalleryChoosePhotoCallback(String path);
    public static native void getSystemClipboardContentTextCallback(String str);
	/**
	 * Public entry for leaving the game; the choice between the SDK exit dialog and the game's own
	 * one is made in tryExit.
	 */
	public static void tryExitGame()
	{
		Log.d("tryExitGame","tryExitGame");

		tryExit();
	}
	
	private static String getGPUInfo(){
		return mGPUName;
	}
	/**
	 * Assumes the global engine context is a Cocos2dxActivity; any other context fails with
	 * ClassCastException.
	 */
	private static void exitGame(){
		Cocos2dxActivity a = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		a.exitApp();
	}
	/**
	 * When the SDK offers an exit view it is used, and user info is uploaded first if a uid exists
	 * and the channel is one specific value; otherwise the native side is asked to show the game's
	 * own exit view.
	 */
	private static void tryExit(){
		if(SdkMgr.getInst().hasFeature("FEATURE_EXIT_VIEW")){
			if(SdkMgr.getInst().getUserInfo("USERINFO_UID")!=null&&SdkMgr.getInst().getChannel().equals("netease_asia")){
				SdkMgr.getInst().ntUpLoadUserInfo();
			}
			SdkMgr.getInst().ntOpenExitView();
		}else{
			//出游戏内部的退出界面
			openExitView();
		}
	}
	private static void ntGetAnnouncementInfo(){
		SdkMgr.getInst().ntGetAnnouncementInfo();
	}
	/**
	 * Joins manufacturer and model with '#', so a device reports "Maker#Model".
	 */
	private static String getDeviceInfo(){
		return android.os.Build.MANUFACTURER+"#"+android.os.Build.MODEL;
	}
	
	/**
	 * Returns the window's pixel width as a decimal string, for example 1080 becomes "1080";
	 * returns "" before init has stored a context.
	 */
	private static String getDeviceWidth()
	{
		String sRet = "";
		Activity mActivity = (Activity)sContext;
		if (mActivity == null) 
			return "";
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int iWidth=mDisplayMetrics.widthPixels;
		sRet = String.valueOf(iWidth);
		return sRet;
	}
	/**
	 * Same approach as getDeviceWidth but for heightPixels; "" when no context is stored.
	 */
	private static String getDeviceHeight()
	{
		String sRet = "";
		Activity mActivity = (Activity)sContext;
		if (mActivity==null) 
			return sRet;
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int iHeight=mDisplayMetrics.heightPixels;
		sRet = String.valueOf(iHeight);
		return sRet;
	}
	/**
	 * Returns "" when the phone-state permission is missing or no context is stored, "none" with
	 * no active network, "3g" for any mobile network, "wifi" for Wi-Fi, and "" for any other
	 * network type.
	 */
	private static String getConnectType()
	{
		String sRet = "";
		
		Activity mActivity = (Activity)sContext;
		// The permission is checked against the global engine context, not sContext, so both must
		// be set for this method to reach the network query.
		if (ActivityCompat.checkSelfPermission(Cocos2dxActivity.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}

		if (mActivity != null)
		{
			ConnectivityManager conMan = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
			if (networkInfo == null)
                return "none";
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			    return "3g";
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			    return "wifi";	
		}
		
		return sRet;
	}
	private static String getOSName()
	{
		return "android";
	}
	private static String getOSVer()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	/**
	 * Only attempts the lookup when getConnectType reports "wifi", so it also inherits that
	 * method's permission gate; "" in every other case.
	 */
	private static String getMacAddr()
	{
		if (getConnectType().equals("wifi"))
		{
			Activity mActivity = (Activity)sContext;
			if (mActivity!=null)
			{
				WifiManager wifi = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		        if (wifi != null)
		        {
		        	WifiInfo info = wifi.getConnectionInfo();
		        	if (info!=null && info.getMacAddress()!=null)
		        		return info.getMacAddress();
		        }	
			}
		}
		return "";
	}
	private static String getUDID()
	{
		return SdkMgr.getInst().getUdid();
	}
	/**
	 * Returns "" without the phone-state permission or a stored context; otherwise the subscriber
	 * id, or "" when the telephony service reports none.
	 */
	private static String getIMSI()
	{
		String sRet="";
		
		Activity mActivity = (Activity)sContext;
		if (ActivityCompat.checkSelfPermission(Cocos2dxActivity.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}

		if (mActivity != null) {
			TelephonyManager telephonyMgr = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		    if (telephonyMgr.getSubscriberId()!=null)
		    	sRet = telephonyMgr.getSubscriberId();
	    }
        return sRet;
	}
	/**
	 * Runs three external cat processes and joins CPU name, core count and max MHz as
	 * "name#cores#MHz". Results are cached in the static fields, so a failed read keeps the
	 * previous value; without the permission the cached values, or "##" on first use, are
	 * returned.
	 */
	private static String getCPUInfo()
	{
		if (ActivityCompat.checkSelfPermission(Cocos2dxActivity.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try
			{
				String[] args =
						{
								"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
						};
				ProcessBuilder cmd = new ProcessBuilder(args);
				Process process = cmd.start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = reader.readLine();
				if(line != null)
				{
					// The file holds kHz, so dividing by 1000 gives MHz, for example 1800000
					// becomes 1800; only IOException is caught, so a non-numeric line propagates
					// as NumberFormatException.
					int nCPUSpeed = Integer.parseInt(line)/1000;
					mCpuMHZ = nCPUSpeed + "";
				}
				reader.close();
				process.destroy();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			try
			{
				String[] args =
						{
								"/system/bin/cat", "/sys/devices/system/cpu/kernel_max"
						};
				ProcessBuilder cmd = new ProcessBuilder(args);
				Process process = cmd.start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = reader.readLine();

				if(line != null)
				{
					// kernel_max holds the highest possible CPU index, counting from zero, so
					// adding one gives the count; for example 7 becomes 8.
					int nCoreNum = Integer.parseInt(line) + 1;
					mCoreCount = nCoreNum + "";
				}
				reader.close();
				process.destroy();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			try {
				String[] args =
						{
								"/system/bin/cat", "/proc/cpuinfo"
						};
				ProcessBuilder cmd = new ProcessBuilder(args);
				Process process = cmd.start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = "";
				String[] array;
				do {
					line = reader.readLine();
					if (line != null) {
						// Splits on a colon followed by whitespace into at most two parts, so a
						// value containing colons stays whole; the key keeps trailing tabs, which
						// is why startsWith is used, and the first matching line ends the loop.
						array = line.split(":\\s+", 2);
						if (array[0] != null) {
							if (array[0].startsWith("Hardware")) {
								mCpuName = array[1];
								break;
							}
						}
					}
				} while (line != null);
				reader.close();
				process.destroy();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		return mCpuName+"#"+mCoreCount+"#"+mCpuMHZ;
	}
	/**
	 * Reads only the first line of /proc/meminfo and takes its second whitespace-separated token
	 * in kB, then converts to MB; "MemTotal: 3881236 kB" gives 3881236 / 1024 = 3790. On
	 * IOException memory stays 0, so 0 is returned.
	 */
	private static int getRAMSize()
	{
		int sRet = 0;
		
	    String path = "/proc/meminfo";
	    long memory = 0;
	    try
	    {
	    	FileReader fileReader = new FileReader(path);
	    	BufferedReader reader = new BufferedReader(fileReader, 8192);
	    	String line = reader.readLine();
	    	String[] array = line.split("\\s+");
	    	for(String s : array)
	    		Log.i(line, s + "\t");

	    	memory = Integer.valueOf(array[1]);
	    	reader.close();
	    } catch (IOException e) {
	    }
	    sRet = (int)(memory/1024);
	    return sRet;
	}
	/**
	 * Builds a time for the current day in GMT+0 at hourOfDay:minute:01, so hour 12 means 12:00:01
	 * UTC regardless of the device zone; milliseconds keep their current value because set does
	 * not clear them.
	 */
	private static void setAlarmTime(String alarmID,String title,String msg,int hourOfDay,int minute){
		Calendar t=Calendar.getInstance();
		t.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		t.set(Calendar.HOUR_OF_DAY,hourOfDay);
		t.set(Calendar.MINUTE, minute);
		t.set(Calendar.SECOND, 1);
		PushMsgMgr.nativePushSample(t,alarmID,title,msg);
	}

	/**
	 * The delay in seconds is passed through unchanged along with the alarm id, title and message.
	 */
	private static void setAlarmTimeOnce(String alarmID, String title, String msg, int sec){
		PushMsgMgr.nativePushSampleOnce(sec,alarmID,title,msg);
	}
	private static void removeLocalPush(String alarmID){
		PushMsgMgr.removeLocalPush(alarmID);
	}
	/**
	 * This and the following web view wrappers forward their arguments unchanged to
	 * Cocos2dxWebViewHelper, which owns the view itself.
	 */
	private static void createWebView(final String url, final int x, final int y, final int sx,final int sy,final String linkText){
		 Cocos2dxWebViewHelper.createWebView(url, x, y, sx, sy, linkText);
	}

	private static void removeWebView(){
		Cocos2dxWebViewHelper.removeWebView();
	}

	private static void setWebViewVisible(boolean flag){
		Cocos2dxWebViewHelper.setWebViewVisible(flag);
	}
	private static void loadUrl(String url){
		Cocos2dxWebViewHelper.loadUrl(url);
	}
	private static void setWebViewRect(int x, int y,int x2,int y2){
		Cocos2dxWebViewHelper.setWebViewRect(x, y, x2, y2);
	}
	//调开发者自己的GM
	private static void ntOpenDevGMSite(String json,String url)  throws JSONException {
		ntOpenGMSite(json, url);
	}
	private static String getUrl(){
		return Cocos2dxWebViewHelper.getUrl();
	}
	private static void setWebViewOption(String str){
		Cocos2dxWebViewHelper.setWebViewOption(str);
	}

	/**
	 * Reads "open_url" and "token" from the JSON; optString yields "" for a missing key, so the
	 * length and equals checks decide each branch. Invalid JSON throws JSONException to the caller
	 * before any SDK call is made.
	 */
	private static void ntOpenGMSite(final String json, String url)  throws JSONException {
		JSONObject data = new JSONObject(json);
		final String isOpen = data.optString("open_url");
		final String token_str = data.optString("token");
		// Overwritten even when the token is empty, so a listener registered by an earlier call
		// will then answer genToken with "".
		tokenStr = token_str;

		if(token_str!=null&&token_str.length()>0){
			final String uid = SdkMgr.getInst().getUserInfo("USERINFO_UID");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("methodId","ntSetRoleId");
			// If the SDK has no uid, put with a null value removes the key, so roleId is simply
			// absent from the request.
			jsonObject.put("roleId",uid);
			SdkMgr.getInst().ntExtendFunc(jsonObject.toString());

			// A new listener is registered on every call with a non-empty token; when the SDK
			// sends a genToken request it replies with ntSetGenTokenResponse carrying the current
			// tokenStr.
			SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener(){
				@Override
				public void onExtendFuncCall(String json) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						String methodId  = jsonObject.optString("methodId");
						if("genToken".equals(methodId)){
							JSONObject tokenResponse = new JSONObject();
							tokenResponse.put("methodId","ntSetGenTokenResponse");
							tokenResponse.put("response",tokenStr);
							SdkMgr.getInst().ntExtendFunc(tokenResponse.toString());
						}
						if("onWebClose".equals(methodId)){
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			},2);
		}

		// The GM page opens only when open_url is exactly the string "true"; the url argument is
		// passed as the refer field.
		if(isOpen!=null&&isOpen.equals("true")){
			//调用自己的GM系统
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("methodId", "ntOpenGMPage");
			jsonObject.put("refer", url);
			SdkMgr.getInst().ntExtendFunc(jsonObject.toString());
		}
	}
	private static void startLogin(){
		SdkMgr.getInst().ntLogin();
	}
	/**
	 * Silently does nothing when the SDK lacks the manager feature.
	 */
	private static void openManagerView(){
		if(SdkMgr.getInst().hasFeature("FEATURE_HAS_MANAGER")){
			SdkMgr.getInst().ntOpenManager();
		}
	}
	private static void closeManagerView(){
	}
	private static void ntLogout(){
		SdkMgr.getInst().ntLogout();
	}
	/**
	 * Changes the floating button only after login and when the app channel is not one specific
	 * value; otherwise the call is ignored.
	 */
	private static void ntSetFloatBtnVisible(boolean bVisible){
		if(SdkMgr.getInst().hasLogin()&&!SdkMgr.getInst().getAppChannel().equals("funcell")){
			SdkMgr.getInst().ntSetFloatBtnVisible(bVisible);
		}
	}
	private static void ntOpenPauseView(){
		SdkMgr.getInst().ntOpenPauseView();
	}
	/**
	 * The key "UID" is stored under "UIN", so this and setPropStr must apply the same mapping for
	 * reads and writes to meet; a null key or missing value yields "".
	 */
	private static String getPropStr(String key){
		String propStr = null;
		if(key!=null){
			String storedKey = key;
			if(key.equals("UID")){
				storedKey = "UIN";
			}
			propStr = SdkMgr.getInst().getPropStr(storedKey);
			if(propStr!=null){
				return propStr;
			}
		}
		return "";
	}
	private static void setPropStr(String key,String val){
		if(key!=null){
			String storedKey = key;
			if(key.equals("UID")){
				storedKey = "UIN";
			}
			SdkMgr.getInst().setPropStr(storedKey, val);
		}
	}
	/**
	 * The default val is handed to the SDK, which decides what to return for an unknown key.
	 */
	private static int getPropInt(String key,int val){
		return SdkMgr.getInst().getPropInt(key, val);
	}
	private static void setPropInt(String key,int val){
		SdkMgr.getInst().setPropInt(key, val);
	}
	/**
	 * "MODE_HAS_MANAGER" is accepted as an alias for "FEATURE_HAS_MANAGER"; a null key fails at
	 * equals with NullPointerException.
	 */
	private static boolean hasFeature(String key){//MODE_HAS_MANAGER
		String storedKey = key;
		if(key.equals("MODE_HAS_MANAGER")){//特殊处理
			storedKey = "FEATURE_HAS_MANAGER";
		}
		return SdkMgr.getInst().hasFeature(storedKey);
	}
	/**
	 * Switching accounts and opening nearby are both gated on SDK features and do nothing when the
	 * feature is absent.
	 */
	private static void ntSwitchAccount(){
		if(SdkMgr.getInst().hasFeature("FEATURE_HAS_SWITCH_ACCOUNT")){
			SdkMgr.getInst().ntSwitchAccount();
		}
	}
	private static void ntOpenNearby(){
		if(SdkMgr.getInst().hasFeature("FEATURE_HAS_NEARBY")){
			SdkMgr.getInst().ntOpenNearby();
		}
	}

	/**
	 * Chooses the data partition or external storage from the app's install-location flag and
	 * returns free space in MB. If the package lookup fails the flag stays false and the data
	 * partition is measured; external storage that is not mounted gives -1.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static int getFreeDiskSpace() {
		//返回值，如果是在SD卡中返回SD卡剩余空间，如果是在手机自带内存，返回剩余空间
		//返回值，为int类型的M数，应用装在SD卡但SD卡未挂载时返回-1
		//获取当前项目的包名
		String pkName = Cocos2dxActivity.getContext().getPackageName();
		//获取当前包
		PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();

		boolean isInSDcard = false;
		try {
			ApplicationInfo info = pm.getApplicationInfo(
					pkName, 0);
			//判断安装位置上有没有标志----判断用户设置的应用程序安装位置
			if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				isInSDcard = true;
			} else {
				isInSDcard = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (!isInSDcard) {//应用安装在手机内存时获取手机内存
			//获取根目录
			//手机剩余内存
			File path = Environment
					.getDataDirectory();
			//获取手机内部内存
			StatFs stat = new StatFs(path.getPath());
			long blockSize;
			long availableBlocks;
			// On API 18 and later the long getters are used; older devices fall back to the int
			// ones. The product is computed in long either way because blockSize is declared long.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			} else {
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			}
			//blockSize * availableBlocks 的值是剩余的手机内存
			return (int) (blockSize * availableBlocks / 1024L /1024L);
		}
		//SD卡扩充
		else {
			String status = Environment.getExternalStorageState();
			//判断是否有SD卡 ---Environment:环境
			if (Environment.MEDIA_MOUNTED.equals(status)) {//如果有SD卡
				//获取根目录
				File sdcardDir = Environment.getExternalStorageDirectory();
				//获取SD卡的信息
				StatFs sf = new StatFs(sdcardDir.getPath());
				long blockSize;
				long availableBlocks;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					//如果当前sdk版本不低于18(4.3系统),调用高版本的方法
					blockSize = sf.getBlockSizeLong();
					availableBlocks = sf.getAvailableBlocksLong();
				} else {
					blockSize = sf.getBlockSize();
					availableBlocks = sf.getAvailableBlocks();
				}
				//blockSize * availableBlocks 的值是SD卡剩余空间
				return (int) (blockSize * availableBlocks / 1024L /1024L);
			} else {//如果都没有
				return -1;
			}
		}
	}
	private static boolean hasLogin(){
		return SdkMgr.getInst().hasLogin();
	}
	private static String getSDKVersion(){
		return SdkMgr.getInst().getSDKVersion(SdkMgr.getInst().getChannel());
	}

	private static int getAuthType(){
		return SdkMgr.getInst().getAuthType();
	}
	//游客绑定接口
	private static void ntGuestBind(){
		SdkMgr.getInst().ntGuestBind();
	}
	private static String getChannel(){
		return SdkMgr.getInst().getChannel();
	}
	private static void ntApplyFriend(String url){
		SdkMgr.getInst().ntApplyFriend(url);
	}
	//排行榜相关
	//查询榜单
	private static void ntQueryRank(){
		SdkMgr.getInst().ntQueryRank(null);
	}
	//更新分数 rankType分数类型 score为分数
	private static void ntUpdateRank(String rankType,double score){
		SdkMgr.getInst().ntUpdateRank(rankType,score);
	}

	/**
	 * Builds a ShareInfo from JSON: shareChannel must be a numeric string, since Integer.parseInt
	 * on the "" that optString returns for a missing key throws NumberFormatException. The Type
	 * string chooses which fields are copied, and channels 116 and 108 add their own fields
	 * afterwards.
	 */
	private static void ntShare(String share) throws JSONException {

		Log.d("ntShare",share);
		ShareInfo shareInfo = new ShareInfo();
		JSONObject data = new JSONObject(share);
		String shareChannelStr = data.optString("shareChannel");
		int shareChannel = Integer.parseInt(shareChannelStr);
		shareInfo.setShareChannel(shareChannel);
		//分享其实有很多种类型
		String eventType = data.optString("Type");
		// For channels 116 and 108 the type is not set on the ShareInfo, although eventType still
		// drives the per-type blocks below.
		if(116!=shareChannel&&108!=shareChannel){
			shareInfo.setType(eventType);
		}
		if ("TYPE_INVITE".equals(eventType)) {
			String link = data.optString("Link");
			String Image = data.optString("Image");

			shareInfo.setLink(link);
			shareInfo.setImage(Image);
		}

		if ("TYPE_LINK".equals(eventType)) {
			String link = data.optString("Link");
			String title = data.optString("title");
			String Image = data.optString("Image");
			String text = data.optString("subtitle");
			String desc = data.optString("desc");
			shareInfo.setLink(link);
			shareInfo.setImage(Image);
			shareInfo.setTitle(title);
			shareInfo.setText(text);
			shareInfo.setDesc(desc);
		}
		if ("TYPE_IMAGE".equals(eventType)) {

			String Image = data.optString("Image");
			// Image is treated as a local file path; decodeFile returns null when the file cannot
			// be decoded, and that null bitmap is passed on as is.
			Bitmap rawBitmap = BitmapFactory.decodeFile(Image,null);
			Log.d("ntShare", "TYPE_IMAGE");
			shareInfo.setShareBitmap(rawBitmap);
		}
		if ("TYPE_VIDEO".equals(eventType)) {
			String videoUrl = data.optString("videoUrl");
			shareInfo.setVideoUrl(videoUrl);
		}

		// Channel 116 only needs a link; it overwrites any link set by a type block above.
		if(116==shareChannel) {
			Log.d("ntShare","NT_SHARE_TYPE_FACEBOOK_LIKE");
			//get the "want" likeurl
			String link = data.optString("Link");

			shareInfo.setLink(link);
		}

		// Channel 108 copies the same five fields as TYPE_LINK, whatever Type was given.
		if(108==shareChannel) {
			Log.d("ntShare","NT_SHARE_TYPE_FACEBOOK");

			String link = data.optString("Link");
			String title = data.optString("title");
			String Image = data.optString("Image");
			String text = data.optString("subtitle");
			String desc = data.optString("desc");
			shareInfo.setLink(link);
			shareInfo.setImage(Image);
			shareInfo.setTitle(title);
			shareInfo.setText(text);
			shareInfo.setDesc(desc);
		}

		SdkMgr.getInst().ntShare(shareInfo);

	}
	private static void ntTrackCustomEvent(String eventType,String eventVal){
		SdkMgr.getInst().ntTrackCustomEvent(eventType, eventVal);
	}
	private static void ntShowConversation(){
		SdkMgr.getInst().ntShowConversation();
	}
	//darenshow
	private static void ntShowDaren(){
		SdkMgr.getInst().ntShowDaren();
	}
	//darenshow end
	private static boolean isPlatformInstalled(String type){
		return SdkMgr.getInst().ntHasPlatform(type);
	}

	private static void sendDRPF(String msg){
		Log.d("jsonsjosnsjon","msg jsonss ="+msg);
		SdkMgr.getInst().DRPF(msg);
	}

	//分享图片到指定平台
	private static void shareImageToPlatform(String imageType, String title, String imgUrl,int sharechannel,String link) {
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.setShareChannel(sharechannel);
		shareInfo.setTitle("Immortal Conquest");
		shareInfo.setText(title);
		if(link.length()>0){
			shareInfo.setLink(link);
		}
		if(imgUrl.length()>0){
			Bitmap rawBitmap = BitmapFactory.decodeFile(imgUrl,null);
			shareInfo.setShareBitmap(rawBitmap);
		}
		SdkMgr.getInst().ntShare(shareInfo);
	}

	private static void ntIsDarenUpdated(){
		SdkMgr.getInst().ntIsDarenUpdated();
	}
	private static String getPlatform(){
		return SdkMgr.getInst().getPlatform();
	}
	private static String getAppChannel(){
		return SdkMgr.getInst().getAppChannel();
	}
	private static void setUserInfo(String key,String value){
		SdkMgr.getInst().setUserInfo(key, value);
	}
	/**
	 * A null from the SDK becomes "", so the engine never receives null for a missing key.
	 */
	private static String getUserInfo(String key){
		String retStr = SdkMgr.getInst().getUserInfo(key);
		if(retStr==null)retStr="";
		return retStr;
	}
	private static void ntUpLoadUserInfo(){
		SdkMgr.getInst().ntUpLoadUserInfo();
	}
	//---防沉迷、实名认证接口---
	private static void ntAntiAddiction(String token){
		SdkMgr.getInst().ntAntiAddiction(token);
	}

	private static void ntDoSdkRealNameRegister(){
		SdkMgr.getInst().ntDoSdkRealNameRegister();
	}
	private static void ntQueryMyAccount(){
		SdkMgr.getInst().ntQueryMyAccount();
	}
	//登录结束调
	private static void ntGameLoginSuccess(){
		SdkMgr.getInst().ntGameLoginSuccess();
	}
	private static void ntExtendFunc(String params){
		SdkMgr.getInst().ntExtendFunc(params);
    }
	private static String getPayChannel(){
		return SdkMgr.getInst().getPayChannel();
	}
	private static String getPayChannelByPid(String pid){
		return SdkMgr.getInst().getPayChannelByPid(pid);
	}

	private static void ntMoreGame(){

	}

	private static void ntPresentQRCodeScanner(String extra, int requestCode) {
		SdkMgr.getInst().ntPresentQRCodeScanner(extra, requestCode);
	}

	private static String getChannelByImsi(){
		return SdkMgr.getInst().getChannelByImsi();
	}
	private static void regProduct(String pid, String set, float price, int price_num) {
		OrderInfo.regProduct(pid, set, price, price_num);
	}
	/**
	 * keys and values are ';'-separated lists paired by index, so "a;b" with "1;2" gives {a=1,
	 * b=2}. values needs at least as many entries as keys, a repeated key keeps its last value,
	 * and split drops trailing empties so "a;b;" has two keys.
	 */
	private static void regProductHasSdkPids(String pid, String set, float price, int price_num, String keys, String values) {
		String [] arr_key = keys.split(";");
		String [] arr_value = values.split(";");
		Map<String, String> sdkPids = new HashMap<String, String>();

		for(int i=0;i<arr_key.length;i++){
			sdkPids.put(arr_key[i],arr_value[i]);
		}
		OrderInfo.regProduct(pid, set, price, price_num,sdkPids);

	}

	/**
	 * The JSON payload is stored under one channel key and tracked under the given event name.
	 */
	private static void sendAppEvent(String json,String trackEventName) {
		Map<String, String> chnlDtl = new HashMap<String, String>();
		chnlDtl.put("appsflyer", json);
		AdvertMgr.getInst().trackEvent(trackEventName,chnlDtl,null);
		Log.d("trackEventAppsfly","sendAppEvent [json]: "+json+" [trackEventName]"+trackEventName);
	}


	private static void stopAppEvent() {
		AdvertMgr.getInst().trackEvent("stopTracking","appsflyer",null,null);
	}
	/**
	 * The parameter named set becomes the order id and orderId becomes the description. The uid is
	 * attached when non-empty, the currency when the SDK has one, and extraData only when
	 * non-empty, so extraData must not be null. The order channel is forced for one app channel
	 * before the order is checked.
	 */
	private static void payProduct(String pid, String set, String orderId, String extraData,int count) {

		Log.d("payProduct","pId ="+pid+
				"getAppChannel ="+SdkMgr.getInst().getAppChannel()+
				"getChannel ="+SdkMgr.getInst().getChannel());
		OrderInfo order = new OrderInfo(pid);
		order.setOrderId(set);
		order.setOrderDesc(orderId);
		order.setCount(count);
		String uid = SdkMgr.getInst().getUserInfo("USERINFO_UID");
		if (uid != null && uid.length() > 0) {
			Log.d("payProduct","setUserData = "+uid);
			order.setUserData(uid);
		}
		String currency = SdkMgr.getInst().getPropStr("currency");
		if (currency!=null) {
			order.setOrderCurrency(currency);
		}
		if(extraData.length()>0){
			order.setOrderEtc(extraData);
		}
		if(SdkMgr.getInst().getAppChannel().equals("amazon")){
			order.setOrderChannel("amazon");
		}
		SdkMgr.getInst().ntCheckOrder(order);
	}

	//按SDK订单号下单
	private static void payProductBySdkOrder(String pid, String set, String sdkOrderId, String orderId, String extraData,int count) {
		OrderInfo order = new OrderInfo(pid);
		order.setOrderId(set);
		order.setSdkOrderId(sdkOrderId);
		order.setOrderDesc(orderId);
		order.setCount(count);
		if(extraData.length()>0){
			order.setOrderEtc(extraData);
		}
		SdkMgr.getInst().ntCheckOrder(order);
	}

	/**
	 * Lowercase hex digits indexed by a 4-bit value.
	 */
	private static final String[] strDigits = { "0", "1", "2", "3", "4", "5","6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
	/**
	 * Each digest byte becomes two hex characters, high nibble first, giving 32 characters; any
	 * exception returns null.
	 */
	public static final String MD5(byte[] bytes)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			byte[] md = digest.digest();
			StringBuilder strbld = new StringBuilder();
			for (int i = 0; i < md.length; i++)
			{
				byte digestByte = md[i];
				// >>> binds tighter than &, and the byte is sign-extended to int first; 0xA5 (-91)
				// becomes 0xFFFFFFA5, shifts to 0x0FFFFFFA, and masking leaves 0xA, so "a" then
				// "5" gives "a5".
				strbld.append(strDigits[digestByte >>> 4 & 0xf]);
				strbld.append(strDigits[digestByte & 0xf]);
			}
			return strbld.toString();
		}
		catch (Exception e)
		{}
		return null;
	}

    /**
     * Hashes the UTF-8 bytes; a null string throws inside the try and returns null.
     */
    public static final String MD5(String str) {
        try {
            return MD5(str.getBytes("UTF-8"));
        } catch (Exception e) {}
        return null;
    }

	/**
	 * Picture settings written by openGallery and read by saveImage, which is why openGallery has
	 * to run first; width and height default to 128.
	 */
	public static String s_pic_tmpPath;
	public static int s_pic_saveDir;
	public static String s_pic_fileName;
	public static int i_pic_width = 128;
	public static int i_pic_height = 128;

	/**
	 * Storage codes chosen by getPicPath's switch; any other value yields an empty path.
	 */
	public final static int SAVE_INTERNAL = 0;
	public final static int SAVE_PUBLIC_PICTURE = 1;
	public final static int SAVE_PRIVATE_FILES = 2;
	public final static int SAVE_PRIVATE_CACHE = 3;
	public final static String IMAGE_DIRECTORY_NAME = "pics";

	/**
	 * The identify string is hashed with MD5, so the attached file is named with 32 hex characters
	 * plus ".script", and the entity starts from the crash handler's default entity.
	 */
	private static void post_lua_script_dump(String identify, String content){
		String temp_identify = MD5(identify);
		AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
		MyNetworkUtils networkUtils = ach.getNetworkUtils();
        MyPostEntity entity = new MyPostEntity(networkUtils.getDefaultPostEntity());
        entity.setParam("identify", temp_identify);
        entity.setParam("error_type", "SCRIPT_ERROR");
        entity.setFile(content, temp_identify + ".script", "text/plain");
        networkUtils.postScriptError(entity);
	}

	/**
	 * Unlike the script dump, the title is used unhashed both as identify and in the attachment
	 * name.
	 */
	private static void post_message(String title,String msg){
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();
        MyPostEntity entity = new MyPostEntity(networkUtils.getDefaultPostEntity());
        entity.setParam("identify", title);
        entity.setParam("error_type", "OTHER");
        entity.setFile(msg, title + ".other", "text/plain");
        networkUtils.post(entity);
	}
	/**
	 * Opens the URL with ACTION_VIEW through sContext; if no app handles it Android throws
	 * ActivityNotFoundException.
	 */
	private static void openURL(String strURL){
		Uri uri = Uri.parse(strURL);   
		Intent it = new Intent(Intent.ACTION_VIEW, uri);   
		sContext.startActivity(it);
	}
	
	/**
	 * Writes server id, uid and username onto the entity returned by getDefaultPostEntity, the
	 * same source both post methods above start from; the values are read at call time, so call
	 * again after they change.
	 */
	private static void setCrashHunterInfo(){
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();
        MyPostEntity defaultEntity = networkUtils.getDefaultPostEntity();
        defaultEntity.setParam("server_id", SdkMgr.getInst().getUserInfo("USERINFO_HOSTID"));
        defaultEntity.setParam("uid", SdkMgr.getInst().getUserInfo("USERINFO_UID"));
        defaultEntity.setParam("username", SdkMgr.getInst().getUserInfo("USERINFO_NAME"));
	}

	//-----getDevId---------------------
	private static String getDevId(){
		String deviceId = PushManager.getDevId();
		if(deviceId != null)
		{
			Log.d("deviceId","getDevId ="+deviceId);
		}else
		{
			deviceId = "";
		}
		return deviceId;
	}

	//-----------------------------语音相关--------------------------------------------------------
	//begin ,end--播放语音 被打断
	public static void recorderBegin(){
		onplayBeginCallback();
	}

	/**
	 * The native notification is posted to the UI thread rather than run on the calling thread.
	 */
	public static void webviewLoadFinished(){

		Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		sCocos2dxActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onWebviewLoadFinished();
			}
		});

	}
	public static void recorderEnd(){
		onplayEndCallback();
	}

	public static native void onplayBeginCallback();
	public static native void onplayEndCallback();
	/**
	 * One recorder shared by all voice calls: startRecord stops playback first, and startPlay
	 * stops both playback and recording first, so the two never overlap.
	 */
	private static VoiceRecorder mVoice = new VoiceRecorder();

	private static String startRecord(String fileName){
		mVoice.stopPlay();
		// The file name is followed by two fixed option strings passed to the recorder as is.
		String[] msg1 = {fileName,"8","MR475"};
		return mVoice.startRecord(msg1);
	}
	private static String stopRecord(){
		String[] msg = {};
		return mVoice.stopRecord(msg);
	}
	private static boolean isRecording(){
		return mVoice.isRecording();
	}
	private static String startPlay(String fileName){
		mVoice.stopPlay();
		String[] msg = {};
		mVoice.stopRecord(msg);
		String[] msg1 = {fileName};
		return mVoice.startPlay(msg1);
	}
	private static void stopPlay(){
		mVoice.stopPlay();
	}
	private static boolean isPlaying(){
		return mVoice.isPlaying();
	}
	private static String getPowerForRecord(){

		String[] msg = {};
		return mVoice.getPowerForRecord(msg);

	}
	private static int getPowerLevelForRecord(){
		return mVoice.getPowerLevelForRecord();
	}

	//打开紧凑型论坛接口
	private static void ntShowCompactView(final boolean bVisible){
		SdkMgr.getInst().ntShowCompactView(bVisible);
	}


	/**
	 * Applies the count to the current GL surface view; the view must already exist.
	 */
	private static void setTouchCount(final int count){
		Cocos2dxGLSurfaceView sCocos2dxGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
		sCocos2dxGLSurfaceView.setTouchCount(count);
	}
	private static void openReportWebView(final String url){
		SdkMgr.getInst().ntOpenWebView(url);
	}

	/**
	 * Removes the SDK's checked orders for the product id; the two log lines mark before and
	 * after.
	 */
	private static void Consume(String productid)
	{
		Log.d("Consume","consume purchase before:"+productid);
		SdkMgr.getInst().ntRemoveCheckedOrders(productid);
		Log.d("Consume","consume purchase now:"+productid);
	}

	private static void ntQueryFriendListInGame()
	{
		SdkMgr.getInst().ntQueryFriendListInGame();
	}
	private static void ntQueryAvailablesInvitees(){
		SdkMgr.getInst().ntQueryAvailablesInvitees();
	}
	private static void ntQueryFriendList() {
		SdkMgr.getInst().ntQueryFriendList();
	}
	//获取设备信息
	private static String  getDataByStr(String str) {
		Log.d("getDataByStr","getDataByStr: "+str);
		if (str.equals("ppi")){
			Cocos2dxActivity sactivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
			DisplayMetrics displayMetrics = sactivity.getResources().getDisplayMetrics();
			return String.valueOf(displayMetrics.xdpi);
		}else if(str.equals("language")){
			return Locale.getDefault().getLanguage();
		}else if(str.equals("country")){
			return Locale.getDefault().getCountry();
		}else if(str.equals("timezone")){
			Calendar   c= Calendar.getInstance();
			TimeZone   tz   =   c.getTimeZone();
			int rawOffset = tz.getRawOffset()/1000;
			return String.valueOf(rawOffset);
		}
		return "";
	}

// "DisplayAchievement"
	// "UpdateAchievement"
	// "removeSplashView"
	private static void setDataByStr(String typekey,String jsonstr) throws JSONException{
		Log.d("setDataByStr","key ="+typekey+"   value="+jsonstr);
		Log.e("setDataByStr","key ="+typekey+"   value="+jsonstr);

		if(typekey.equals("DisplayAchievement")){
			SdkMgr.getInst().ntDisplayAchievement();
		}else if(typekey.equals("UpdateAchievement")){
			JSONObject data = new JSONObject(jsonstr);

			String achievenmentId = data.optString("achievenmentId");
			String step = data.optString("step");
			int i_step = Integer.parseInt(step);
			SdkMgr.getInst().ntUpdateAchievement(achievenmentId,i_step);
		}else if(typekey.equals("removeSplashView")){
			Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			sCocos2dxActivity.removeSplashView();
		}
	}


	/**
	 * Splits the list on commas, for example "a,b" gives [a, b], and queries them as in-app items;
	 * nothing happens when the SDK lacks the feature.
	 */
	private static void ntQuerySkuDetails(String skuList) {
		if (SdkMgr.getInst().hasFeature("FEATURE_HAS_QUERYSKUDETAILS")) {
			String[] sourceStrArray = skuList.split(",");
			List<String> skus = new LinkedList<String>();
			for(int i=0;i<sourceStrArray.length;i++){
				skus.add(sourceStrArray[i]);
			}
			SdkMgr.getInst().ntQuerySkuDetails("inapp", skus);
		}
	}


	/************************************
	Android端接口说明

	copyToClipboard 将参数1 copy到剪切板，成功返回0，失败返回-1
	*************************************/

	public static int copyToClipboard(final String strContent,final String title) {
		// Returns 0 as soon as the write is posted; the clipboard is changed later on the UI
		// thread, so failures there do not affect the result, and -1 means only that the cast or
		// posting threw.
		int iRet = 0;
		try{
			Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			Log.d("copyToClipboard","copyToClipboard "+strContent);
			Runnable runnable = new Runnable() {
				public void run() {
					ClipboardManager clipboard = (ClipboardManager) Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(title,strContent);
					clipboard.setPrimaryClip(clip);
				}
			};
			sCocos2dxActivity.runOnUiThread(runnable);
		} catch(Exception e) {
			iRet = -1;
			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * 将字符串拷贝到剪切板
	 * */
	public static String setSystemClipboardContentText(String str,final String title) {
		Log.d("setSystemClipboardContentText","setSystemClipboardContentText: ");
		int iRet = sdkHelper.copyToClipboard(str,title);
		return String.format("%d", iRet);
	}

	/**
	 * The read is asynchronous: the text reaches the activity's
	 * getSystemClipboardContentTextCallback later, and the return value only reports whether
	 * posting succeeded. strContent is just logged.
	 */
	public static int copyFromClipboard(String strContent) {
		int iRet = 0;
		try{
			final Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			Log.d("copyToClipboard","copyToClipboard "+strContent);
			Runnable runnable = new Runnable() {
				public void run() {
					Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
					ClipboardManager clipboardManager = (ClipboardManager)sCocos2dxActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					// With no clip the callback still runs with "", so the caller always receives
					// an answer.
					if(!clipboardManager.hasPrimaryClip()){
						sCocos2dxActivity.getSystemClipboardContentTextCallback("");
					} else {
						ClipData clipData = clipboardManager.getPrimaryClip();
						ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
						String label = String.valueOf(clipDescription.getLabel());

						// Only the first item is read; a non-text item gives "".
						ClipData.Item item = clipData.getItemAt(0);
						// non-text clips (e.g. URI or intent) have no text
						CharSequence itemText = item.getText();
						String text = itemText != null ? itemText.toString() : "";

						sCocos2dxActivity.getSystemClipboardContentTextCallback(text);

					}
				}
			};
			sCocos2dxActivity.runOnUiThread(runnable);
		} catch(Exception e) {
			iRet = -1;
			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * Returns copyFromClipboard's code as "0" or "-1"; the clipboard text itself arrives through
	 * the callback.
	 */
	public static String getSystemClipboardContentText(String strContent){
		Log.d("getSystemClipboardContentText","getSystemClipboardContentText: ");
		Log.e("getSystemClipboardContentText","getSystemClipboardContentText: ");
		int iRet = sdkHelper.copyFromClipboard(strContent);
		return String.format("%d", iRet);
	}


	private static String getMobileModel(){
		return UniSdkUtils.getMobileModel();
	}



	/**
	 * Dispatches on "option": init passes gameid and key to EnvManager, enableLog turns logging on
	 * only for exactly "true", and the two check options return the review result. Init and
	 * enableLog, like any unknown option, return "".
	 */
	private static String setEvnSdkOption(String jsonStr) throws JSONException {

		 JSONObject data = new JSONObject(jsonStr);
		String option = data.optString("option");
		                //初始化EVN option


		if(option.equals("init")){
			final Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
			String gameid= data.optString("gameid");
			String secretKey = data.optString("key");
			EnvManager.initSDK(sCocos2dxActivity,gameid,secretKey);

		}else if(option.equals("enableLog")){
			String openLog = data.optString("openLog");
			boolean isOpen = false;
			if(openLog.equals("true")){
				 isOpen = true;
			}
			EnvManager.enableLog(isOpen);
		}else if(option.equals("nicknameCheck")) {

			String nickname = data.optString("nickname");
			return EnvManager.reviewNickname(nickname);
		}else if(option.equals("wordsCheck")){
			String words = data.optString("words");
			String level  = data.optString("level");
			String channel = data.optString("channel");
			// Arguments go in the order level, channel, words, which differs from the JSON field
			// order above.
			return EnvManager.reviewWords( level, channel, words);

		}
		return "";
	}

	//-----------------------obb-----------------------------------

	public static String getOBBFilename() {
		PackageManager pm = sContext.getPackageManager();
		PackageInfo pi;
		String result;
		try {
			pi = pm.getPackageInfo(sContext.getPackageName(), 0);
			result = "main." + pi.versionCode + "." + sContext.getPackageName() + ".obb";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	/**
	 * Unzips on a new background thread and reports 0 when the file is missing or unzipping throws
	 * IOException, or 1 on success; the archive is deleted only after the success report, and the
	 * delete outcome is just logged.
	 */
	protected static void asyncZipOBB(final String filePath,final String directory){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("unzipOBB","start unzip "+filePath+" to "+directory);
				File file = new File(filePath);
				if(file.exists()){
					try {
						Utils.unZipFiles(file, directory);
					} catch (IOException e) {
						e.printStackTrace();
						notifyZipOBBResult(0);
						return;
					}
					notifyZipOBBResult(1);
					Log.d("unzipOBB","unzip success");
					boolean ret = file.delete();
					Log.d("delete","delete file "+ret);
				}else{
					Log.d("unzipOBB",filePath+" is not exist");
					notifyZipOBBResult(0);
				}
			}
		});
		t.start();
	}

	/**
	 * Hops to the GL thread so the native checkOBBResult runs on the engine's render thread;
	 * sContext must be a Cocos2dxActivity.
	 */
	protected static void notifyZipOBBResult(final int result) {
		Cocos2dxActivity activity = (Cocos2dxActivity) sContext;
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				checkOBBResult(result);
			}
		});
	}

	/**
	 * Looks for the archive under external storage at Android/obb/<package>/<obb name> and unzips
	 * it into path; the result arrives later through checkOBBResult.
	 */
	public static void checkOBB(String path){
		asyncZipOBB(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/obb/"+ sContext.getPackageName()+"/"+getOBBFilename(),path);
	}



	//实时dctool相关
	public static void ntSetProp(final String key, final String value) {
		Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		sCocos2dxActivity.runOnUiThread(new Runnable() {
			public void run() {
				unisdkdctool.ntSetProp(key,value);
			}
		});
	}

	/**
	 * Each key present in the JSON triggers its setter, in the fixed order below; a value of the
	 * wrong type throws JSONException, which stops the remaining keys while setters already
	 * applied stay applied. OpenLog is true only for the string "true", and the three ChannelSDK
	 * flags are true only for the integer 1.
	 */
	public static void runDctool(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.opt("ResetData") != null) {
				unisdkdctool.ntResetDocument();
			}
			if (obj.opt("OpenLog")!= null) {
				boolean openlog = "true".equals(obj.getString("OpenLog"));
				unisdkdctool.ntSetLogOpen(openlog);
			}

			if (obj.opt("ProductName")!= null) {
				unisdkdctool.ntSetProduct(obj.getString("ProductName"));
			}

			if (obj.opt("ChannelName")!= null) {
				unisdkdctool.ntSetChannelName(obj.getString("ChannelName"));
			}

			if (obj.opt("GroupId")!= null) {
				unisdkdctool.ntSetGroupId(obj.getString("GroupId"));
			}

			if (obj.opt("UserName")!= null) {
				unisdkdctool.ntSetUserName(obj.getString("UserName"));
			}

			if (obj.opt("UserId")!= null) {
				unisdkdctool.ntSetUserId(obj.getString("UserId"));
			}

			if (obj.opt("ServerName")!= null) {
				unisdkdctool.ntSetServerName(obj.getString("ServerName"));
			}

			if (obj.opt("ServerIP")!= null) {
				unisdkdctool.ntSetServerIP(obj.getString("ServerIP"));
			}

			if (obj.opt("ServerPort")!= null) {
				unisdkdctool.ntSetServerPort(obj.getInt("ServerPort"));
			}

			if (obj.opt("ServerListURL")!= null) {
				unisdkdctool.ntSetServerListURL(obj.getString("ServerListURL"));
			}

			if (obj.opt("PatchListURL")!= null) {
				unisdkdctool.ntSetPatchListURL(obj.getString("PatchListURL"));
			}

			if (obj.opt("PatchURL")!= null) {
				unisdkdctool.ntSetPatchURL(obj.getString("PatchURL"));
			}

			if (obj.opt("StartType")!= null) {
				unisdkdctool.ntSetStartType(obj.getString("StartType"));
			}

			if (obj.opt("ChannelSDKInitial")!= null) {
				unisdkdctool.ntSetChannelSDKInitial(1 == obj.getInt("ChannelSDKInitial"));
			}

			if (obj.opt("ChannelSDKSignIn")!= null) {
				unisdkdctool.ntSetChannelSDKSignIn(1 == obj.getInt("ChannelSDKSignIn"));
			}

			if (obj.opt("ChannelSDKPayment")!= null) {
				unisdkdctool.ntSetChannelSDKPayment(1 == obj.getInt("ChannelSDKPayment"));
			}

			if (obj.opt("Scene")!= null) {
				unisdkdctool.ntSetScene(obj.getInt("Scene"));
			}

			if (obj.opt("customize_host1")!= null) {
				unisdkdctool.ntSetManualURL1(obj.getString("customize_host1"));
			}

			if (obj.opt("customize_host2")!= null) {
				unisdkdctool.ntSetManualURL2(obj.getString("customize_host2"));
			}

			if (obj.opt("customize_host3")!= null) {
				unisdkdctool.ntSetManualURL3(obj.getString("customize_host3"));
			}

			// 所有 prop 信息的传递更新至 ntSetProp()

			// 1.Login
			if (obj.opt("status_name")!= null) {
				unisdkdctool.ntSetProp("status_name", obj.getString("status_name"));
			}

			if (obj.opt("urs_result")!= null) {
				unisdkdctool.ntSetProp("urs_result", obj.getString("urs_result"));
			}

			if (obj.opt("gas_result")!= null) {
				unisdkdctool.ntSetProp("gas_result", obj.getString("gas_result"));
			}

			if (obj.opt("loginserver_result")!= null) {
				unisdkdctool.ntSetProp("loginserver_result", obj.getString("loginserver_result"));
			}

			if (obj.opt("gameserver_result")!= null) {
				unisdkdctool.ntSetProp("gameserver_result", obj.getString("gameserver_result"));
			}

			if (obj.opt("time_cost")!= null) {
				unisdkdctool.ntSetProp("time_cost", obj.getString("time_cost"));
			}

			if (obj.opt("error_log")!= null) {
				unisdkdctool.ntSetProp("error_log", obj.getString("error_log"));
			}

			// 2.Patch
			if (obj.opt("file_size")!= null) {
				unisdkdctool.ntSetProp("file_size", obj.getString("file_size"));
			}

			if (obj.opt("dl_speed")!= null) {
				unisdkdctool.ntSetProp("dl_speed", obj.getString("dl_speed"));
			}

			if (obj.opt("file_md5")!= null) {
				unisdkdctool.ntSetProp("file_md5", obj.getString("file_md5"));
			}

			if (obj.opt("patch_version")!= null) {
				unisdkdctool.ntSetProp("patch_version", obj.getString("patch_version"));
			}

			if (obj.opt("http_code")!= null) {
				unisdkdctool.ntSetProp("http_code", obj.getString("http_code"));
			}

			if (obj.opt("file_md5_result")!= null) {
				unisdkdctool.ntSetProp("file_md5_result", obj.getString("file_md5_result"));
			}

			// 3.Game Profile
			if (obj.opt("scene_id")!= null) {
				unisdkdctool.ntSetProp("scene_id", obj.getString("scene_id"));
			}

			if (obj.opt("scene_location")!= null) {
				unisdkdctool.ntSetProp("scene_location", obj.getString("scene_location"));
			}

			if (obj.opt("lag_frame_rate")!= null) {
				unisdkdctool.ntSetProp("lag_frame_rate", obj.getString("lag_frame_rate"));
			}

			if (obj.opt("frame_rate_avg")!= null) {
				unisdkdctool.ntSetProp("frame_rate_avg", obj.getString("frame_rate_avg"));
			}
			if (obj.opt("play_stage")!= null) {
				unisdkdctool.ntSetProp("play_stage", obj.getString("play_stage"));
			}

			if (obj.opt("lag_time")!= null) {
				unisdkdctool.ntSetProp("lag_time", obj.getString("lag_time"));
			}

			// 4.资源请求
			if (obj.opt("url")!= null) {
				unisdkdctool.ntSetProp("url", obj.getString("url"));
			}

			if (obj.opt("file_num")!= null) {
				unisdkdctool.ntSetProp("file_num", obj.getString("file_num"));
			}

			// 5.Engine
			if (obj.opt("engine_version")!= null) {
				unisdkdctool.ntSetProp("engine_version", obj.getString("engine_version"));
			}

			// Checked last so every setting from the same JSON is applied before the tool starts.
			if (obj.opt("start_dctool")!= null) {
				unisdkdctool.ntStart();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("DCTOOL","MainActivity call fail: " + e.getMessage());
		}
	}

	/**
	 * 查询二次确认订单
	 */
	public static void requestFinishedOrder(){
		final Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		sCocos2dxActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<OrderInfo> orderList =	SdkMgr.getInst().ntGetCheckedOrders();
				int m = orderList.size();
				if(m>0){
					for(int i=0;i<m;i++){
						sCocos2dxActivity.receivePayOrder(orderList.get(i));
					}
				}
			}
		});
	}

	/**
	 * Wraps runDctool in a UI-thread post, so settings apply after this method returns.
	 */
	public static void setDctoolByJson(final String json) {
		final Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		sCocos2dxActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runDctool(json);
			}
		});
	}

	/**
	 * 辅助函数：获取 外部公共图片目录
	 */
	public static String getExternalPublicPictureDir() {

		File f = null;
		try {
			f = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} catch (Exception e) {
			Log.d("Gallery","Failed to get external picture directory");
			e.printStackTrace();
		};

		return (f == null) ? "" : f.getPath();
	}

	/**
	 * 辅助函数：获取 外部私有缓存目录
	 */
	public static String getExternalPrivateCacheDir() {
		Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

		File f = null;
		try {
			f = sCocos2dxActivity.getExternalCacheDir();
		} catch (Exception e) {
			Log.d("Gallery","Failed to get external cache directory");
			e.printStackTrace();
		};

		return (f == null) ? "" : f.getPath();
	}

	/**
	 * 辅助函数：获取 外部私有存储目录
	 */
	public static String getExternalPrivateFilesDir() {

		Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

		File f = null;
		try {
			f = sCocos2dxActivity.getExternalFilesDir(null);
		} catch (Exception e) {
			Log.d("Gallery","Failed to get external files directory");
			e.printStackTrace();
		};

		return (f == null) ? "" : f.getPath();
	}

	/**
	 * 辅助函数：获取 内部存储目录
	 */
	public static String getInternalPictureDir( ) {
		String path = Cocos2dxHelper.getCocos2dxWritablePath();

		if (path.length() > 0) {
			path = path + File.separator + "res" + File.separator;
		}

		return path;
	}

	/**
	 * 辅助函数：检查外部存储是否可写
	 */
	public static boolean isExternalStorageEnabled(){
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 辅助函数：根据指定存储类型，获取当前图片文件名
	 */
	public static String getPicPath(int saveDir, String fName) {
		String path = "";

		switch (saveDir) {
		case SAVE_INTERNAL:
			path = getInternalPictureDir( );
			break;
		case SAVE_PUBLIC_PICTURE:
			path = getExternalPublicPictureDir( );
			break;
		case SAVE_PRIVATE_FILES:
			path = getExternalPrivateFilesDir( );
			break;
		case SAVE_PRIVATE_CACHE:
			path = getExternalPrivateCacheDir( );
			break;
		}

		if (path.length() > 0) {
			path = path + File.separator + IMAGE_DIRECTORY_NAME;
			File f = new File(path);
			if (!f.exists()) {
				if (!f.mkdirs()) {
					path = "";
				}
			}
			if (path.length() > 0) {
				path = path + File.separator + fName + ".jpg";
			}
		}

		return path;
	}

	/*
	 * 辅助函数：保存图片源文件（并执行 openGalleryChoosePhotoCallback）
	 */
	public static void saveImage(Bitmap image){
		s_pic_tmpPath = getPicPath(s_pic_saveDir, s_pic_fileName);
		Log.d("Gallery","---------------saveImage path" + s_pic_tmpPath);

		if (s_pic_tmpPath.length() == 0) {
			return ;
		}

		try {
			Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

			FileOutputStream fout = new FileOutputStream(s_pic_tmpPath);
			int x = 0 ,y = 0, width = image.getWidth(), height = image.getHeight();
			// Scales only when both targets are positive and the image exceeds either one, and
			// scales to the exact target size, so 1024x768 with 128x128 becomes 128x128 regardless
			// of aspect ratio.
			if( i_pic_width > 0 && i_pic_height > 0 &&
					(width > i_pic_width || height > i_pic_height)){

				BitmapDrawable drawable = new BitmapDrawable(sCocos2dxActivity.getResources(),image);
				// The region starts at the origin and spans the full width and height, so the
				// whole image is kept before scaling.
				Bitmap croppedBitmap = Bitmap.createBitmap(drawable.getBitmap(),x,y,width,height);

				Bitmap scaledPhoto = Bitmap.createScaledBitmap(croppedBitmap, i_pic_width, i_pic_height, true);

				// JPEG quality 100 is used in both branches.
				scaledPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			} else {
				image.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			}

			fout.close();
			Log.d("Gallery","openGalleryChoosePhotoCallback: "+s_pic_tmpPath);
			// The native side is told the saved path only after the file has been written and
			// closed.
			sCocos2dxActivity.openGalleryChoosePhotoCallback(s_pic_tmpPath);
		} catch (IOException e) {
			Log.d("Gallery","File output IOException");
			e.printStackTrace();
		} finally {
			// The input bitmap is recycled whether or not saving succeeded, so callers must not
			// use it afterwards.
			image.recycle();
		}
	}

	/**
	 * 接收游戏调用：调用系统相册界面选取图像
	 * @param  saveDir 文件保存类型
	 * @param  fName   文件名
	 * @param  width   图片宽
	 * @param  height  图片高
	 */
	public static int openGallery(int saveDir, String fName, int width, int height){
		System.out.println(String.format("saveDir(%d), fName(%s), width(%d), height(%d)", saveDir, fName, width, height));
		Log.d("Gallery","openGallery: "+String.format("saveDir(%d), fName(%s), width(%d), height(%d)", saveDir, fName, width, height));
		//检查保存路径是否可写、可读
		if (!isExternalStorageEnabled()) {
			Log.d("Gallery","External storage state unavailable");
			return -1;
		};

		//参数赋值
		s_pic_saveDir = saveDir;
		s_pic_fileName = fName;
		i_pic_width = width;
		i_pic_height = height;
		Cocos2dxActivity s_Activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		s_Activity.openGalleryBySystem();

		return 1;
	}

	/**
	 * Always returns 1; the dialog is requested only when the engine activity is non-null.
	 */
	public static int createDialog(String title,String msg,String ok_text){
		Log.d("createDialog", "sdkHelper: "+String.format("param:(%s)", msg));
		Cocos2dxActivity s_Activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		if(s_Activity != null)
			s_Activity.createDialog(title,msg,ok_text);

		return 1;
	}

	
}
