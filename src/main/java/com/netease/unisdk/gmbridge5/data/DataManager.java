package com.netease.unisdk.gmbridge5.data;

import android.content.Context;
import android.net.Uri;

import com.netease.unisdk.gmbridge5.log.NgLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the role id, the game's token answer and the menu ids that have unread messages.
 * The token answer is JSON: {"url": base of the GM site, "token": ..., "menus": [{"menu_id",
 * "name", "icon", "refer"}]}.
 */
public class DataManager {

    private static final String TAG = "gm_bridge";

    private volatile String mRoleId = "";
    private volatile JSONObject mTokenResponse;
    private final Set<String> mRedIds = new LinkedHashSet<String>();

    public DataManager(Context context) {
    }

    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    public void setGenTokenResponse(String json) {
        try {
            mTokenResponse = new JSONObject(json);
        } catch (Exception e) {
            // Stored all the same, so a page waiting on it opens instead of asking again.
            NgLog.e(TAG, "setGenTokenResponse error : " + e.getMessage());
            mTokenResponse = new JSONObject();
        }
    }

    /** "" until a token answer is stored; then the refer under its base URL, with token and role id. */
    public String getWholeUrl(String refer) {
        JSONObject response = mTokenResponse;
        if (response == null) {
            return "";
        }
        String base = response.optString("url");
        String path = refer == null ? "" : refer.replaceFirst("^/+", "");
        return Uri.parse(base.replaceFirst("/+$", "") + "/" + path).buildUpon()
                .appendQueryParameter("token", response.optString("token"))
                .appendQueryParameter("role_id", mRoleId)
                .build().toString();
    }

    /** The menus of the last token answer, or an empty array. */
    public JSONArray getMenus() {
        JSONObject response = mTokenResponse;
        JSONArray menus = response == null ? null : response.optJSONArray("menus");
        return menus == null ? new JSONArray() : menus;
    }

    public synchronized void addRedIds(String menuId) {
        mRedIds.add(menuId);
    }

    public synchronized void removeRedId(String menuId) {
        mRedIds.remove(menuId);
    }

    public synchronized Set<String> getRedIds() {
        return new LinkedHashSet<String>(mRedIds);
    }
}
