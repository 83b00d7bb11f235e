/*
 * Stand-in for the text review library (com.netease.environment), outside code that is not part of this
 * project. It holds no word list, so every text passes unchanged once it is initialised; calls are logged.
 */
package com.netease.environment;

import android.content.Context;
import android.util.Log;

public class EnvManager {
    private static final String TAG = "EnvManager";
    private static String sGameId;
    private static boolean sLog;

    public static void initSDK(Context context, String gameId, String key) {
        sGameId = gameId;
        Log.i(TAG, "init for game " + gameId);
    }

    public static void enableLog(boolean enable) {
        sLog = enable;
    }

    /** The nickname as reviewed, "" before initSDK. */
    public static String reviewNickname(String nickname) {
        return review("nickname", nickname);
    }

    /** The words as reviewed, "" before initSDK. */
    public static String reviewWords(String level, String channel, String words) {
        return review("words level " + level + " channel " + channel, words);
    }

    private static String review(String what, String text) {
        if (sGameId == null) {
            Log.e(TAG, "review before initSDK");
            return "";
        }
        if (sLog) {
            Log.d(TAG, "review " + what + ": " + text);
        }
        return text;
    }
}
