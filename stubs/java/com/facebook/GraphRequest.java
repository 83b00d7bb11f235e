/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook), which is not part of this project. Only the
 * "me" request: it asks no server, the stand-in's access token (fb.<user id>.<name>) tells who it is. The
 * answer has the asked fields it knows (id, name); a token that is not one of the stand-in's finds nobody.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, as the SDK does once its request is done. */
    public void executeAsync() {
        final JSONObject me = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        String token = accessToken == null ? null : accessToken.getToken();
        String[] parts = token == null ? new String[0] : token.split("\\.", 3);
        if (parts.length != 3 || !"fb".equals(parts[0])) {
            return null;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                if ("id".equals(field.trim())) {
                    me.put("id", parts[1]);
                } else if ("name".equals(field.trim())) {
                    me.put("name", parts[2]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
