/*
 * Picks the caption for a third-party login button from loginType. Each known type (2, 4, 5 and
 * 13) uses the server-supplied name in ConfigInfo when it is non-empty, otherwise a bundled string
 * resource. Unknown types get an empty string.
 */
package com.netease.mpay;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.data.ConfigInfo;

public class LoginLabelProvider {
    public int loginType;
    public int variant;

    /**
     * A null or empty label falls back to the string resource.
     */
    private String resolveLabel(Context context, String label, int defaultResource) {
        return TextUtils.isEmpty(label) ? context.getString(defaultResource) : label;
    }

    public String getLabel(Context context, String gameId, ConfigInfo configInfo) {
        String loginLabel = "";
        switch (loginType) {
            case 2:
                loginLabel = resolveLabel(context, configInfo.loginGuestName, R.string.netease_mpay__login_guest_login);
                break;
            case 4:
                loginLabel = resolveLabel(context, configInfo.loginFacebookName, R.string.netease_mpay__login_facebook_login);
                break;
            // Type 5 uses the same server name, but the fallback resource depends on the game's
            // mGooglePlayGamesLogin flag from MpayConfigStore.
            case 5:
                if (MpayConfigStore.getInstance().getConfig(gameId).mGooglePlayGamesLogin)
                    loginLabel = resolveLabel(context, configInfo.loginGoogleName, R.string.netease_mpay__login_google_play_games_login);
                else
                    loginLabel = resolveLabel(context, configInfo.loginGoogleName, R.string.netease_mpay__login_google_login);
                break;
            case 13:
                loginLabel = resolveLabel(context, configInfo.loginTwitterName, R.string.netease_mpay__login_twitter_login);
                break;
            default:
                loginLabel = "";
        }

        return loginLabel;
    }
}
