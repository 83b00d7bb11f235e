/*
 * Serializable settings object that is passed to the SDK activities in bundles. Its constructor
 * enables every login option, turns Google Play Games login on and leaves the orientation unset.
 */
package com.netease.mpay;

import java.io.Serializable;

public class MpayConfig implements Serializable {

	public Integer mLoginOptions = 0;

	public int mScreenOrientation;

	public boolean mGooglePlayGamesLogin;

	public Class<? extends MpayLoginActionBarActivity> mCustomActionBarActivityClass = null;

	public String[] mRemovedPermissions = null;

	public MpayConfig(){
		// The four bits 4, 8, 1 and 2 combine into a default mask of 15.
		mLoginOptions |= MpayApi.LoginOptionCodes_FACEBOOK;
		mLoginOptions |= MpayApi.LoginOptionCodes_GOOGLE;
		mLoginOptions |= MpayApi.LoginOptionCodes_GUEST;
		mLoginOptions |= MpayApi.LoginOptionCodes_TWITTER;
		// -1 differs from every ScreenOrientation constant, which run from 0 to 4.
		mScreenOrientation = -1;
		mGooglePlayGamesLogin = true;
	}

	public void disableGooglePlayGamesLogin(){
		mGooglePlayGamesLogin = false;
	}

	public void setActivityClass(Class<? extends MpayLoginActionBarActivity> cls){
		mCustomActionBarActivityClass = cls;
	}
	public void setLoginOptions(Integer loginOptions){
		// Null or 0 keeps the current mask, so setLoginOptions(0) leaves the default 15.
		if(loginOptions != null && loginOptions != 0){
			mLoginOptions = loginOptions;
		}
	}

	public void setRemovedPermissions(String[] mRemovedPermissions) {
		this.mRemovedPermissions = mRemovedPermissions;
	}

	public void setScreenOrientation(int orientation){
		mScreenOrientation = orientation;
	}
}
