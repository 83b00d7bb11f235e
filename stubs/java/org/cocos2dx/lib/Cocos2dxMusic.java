/*
 * Stand-in for the Cocos2d-x engine's background music player (org.cocos2dx.lib), which is not part of this
 * project. One MediaPlayer for one clip at a time; only the members the project's code calls.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class Cocos2dxMusic {
    private static final String TAG = "Cocos2dxMusic";
    private MediaPlayer mPlayer;
    private MediaPlayer.OnCompletionListener mCompletionListener;
    private float mVolume = 0.5f;

    public Cocos2dxMusic(Context context) {
    }

    /** Plays the file at path from its start; a file that can't be played is logged and nothing plays. */
    public void playBackgroundMusic(String path, boolean loop) {
        stopBackgroundMusic();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            Log.e(TAG, "playBackgroundMusic: can't play " + path + ": " + e);
            player.release();
            return;
        }
        player.setLooping(loop);
        player.setVolume(mVolume, mVolume);
        player.setOnCompletionListener(mCompletionListener);
        player.start();
        mPlayer = player;
    }

    public void stopBackgroundMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** Told when the clip playing now, or a later one, plays to its end. */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCompletionListener = listener;
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(listener);
        }
    }

    public void setBackgroundVolume(float volume) {
        mVolume = volume;
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
    }

    public boolean isBackgroundMusicPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }
}
