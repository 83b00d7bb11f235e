/*
 * Records voice clips to, and plays them back from, the VoiceAmr folder under the Cocos2d-x
 * writable path, taking transient audio focus while doing so. startRecord and startPlay call
 * checkPauseMusic, which takes focus only when other music is active; checkResumeMusic gives it
 * back from stopRecord, stopPlay or the playback completion listener. The static isMusicPause flag
 * pairs each take with one release. The recorder, player, audio manager and flag are static, so
 * every instance shares them.
 */
package com.netease.stzb;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxMusic;
import org.cocos2dx.lib.Cocos2dxRecorder;

public class VoiceRecorder  {

	/**
	 * Built once when the class is first loaded, from whatever context Cocos2dxActivity.getContext
	 * returns at that moment.
	 */
	private static Cocos2dxRecorder recorder = new Cocos2dxRecorder(Cocos2dxActivity.getContext());
	private static Cocos2dxMusic music = new Cocos2dxMusic(Cocos2dxActivity.getContext());
	private static AudioManager audiomanager = (AudioManager) Cocos2dxActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
	/**
	 * True from a focus request in checkPauseMusic until checkResumeMusic abandons it, so focus is
	 * never requested twice or abandoned unheld.
	 */
	private static boolean isMusicPause = false;

	/**
	 * Ignores focus changes; it is kept as a field because abandonAudioFocus must be given the
	 * same listener the request used.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) { }
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			checkResumeMusic();
		}
	};

	private void checkPauseMusic() {

		// When no other music is active the flag stays false and the matching checkResumeMusic
		// does nothing.
		if (audiomanager.isMusicActive() && !isMusicPause) {
			isMusicPause = true;
			audiomanager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			sdkHelper.recorderBegin();
		}
	}

	private void checkResumeMusic() {
		if (isMusicPause) {
			isMusicPause = false;
			audiomanager.abandonAudioFocus(afChangeListener);
			sdkHelper.recorderEnd();
		}
	}

	/**
	 * args[0] is the file name and is required; args[1] "16" gives 2 bytes per sample, anything
	 * else 1; args[2] names a mode from 0 to 8, and unknown names keep 0. Example:
	 * {"a.amr","16","MR122"} records to .../VoiceAmr/a.amr with 2 bytes and mode 7.
	 */
	public String startRecord(String args[]) {
		checkPauseMusic();
		String filePath = Cocos2dxHelper.getCocos2dxWritablePath() + "/VoiceAmr/";
		filePath += args[0];
		music.stopBackgroundMusic();

		int bytesPerSample = 1;
		if (args.length > 1 && "16".equals(args[1])) {
			bytesPerSample = 2;
		}

		int mode = 0;
		if (args.length > 2) {
			if ("MR475".equals(args[2]))
				mode = 0;
			else if ("MR515".equals(args[2]))
				mode = 1;
			else if ("MR59".equals(args[2]))
				mode = 2;
			else if ("MR67".equals(args[2]))
				mode = 3;
			else if ("MR74".equals(args[2]))
				mode = 4;
			else if ("MR795".equals(args[2]))
				mode = 5;
			else if ("MR102".equals(args[2]))
				mode = 6;
			else if ("MR122".equals(args[2]))
				mode = 7;
			else if ("MRDTX".equals(args[2]))
				mode = 8;
		}

		recorder.startRecorder(filePath, bytesPerSample, mode);
		return "ok";
	}

	/**
	 * Not recording returns "ok"; otherwise focus is given back before a zero time from
	 * stopRecorder turns the result into "error".
	 */
	public String stopRecord(String[] arg) {
		if(isRecording()) {
			long time = recorder.stopRecorder();
			checkResumeMusic();

			if (time == 0)
				return "error";
		}
		return "ok";
	}

	public boolean isRecording() {
		return recorder.isRecording();
	}

	public String startPlay(String[] arg) {
		checkPauseMusic();
		String filePath = Cocos2dxHelper.getCocos2dxWritablePath() + "/VoiceAmr/";
		filePath += arg[0];
		// Played once, since looping is false, at full volume; the completion listener releases
		// focus when the clip ends.
		music.playBackgroundMusic(filePath, false);
		music.setOnCompletionListener(completionListener);
		music.setBackgroundVolume(1.0f);
		return "ok";
	}

	/**
	 * A clip stopped while playing gets no completion callback, so the focus taken for it is
	 * given back here.
	 */
	public void stopPlay() {
		boolean playing = isPlaying();
		music.stopBackgroundMusic();
		if (playing)
			checkResumeMusic();
	}

	public boolean isPlaying() {
		return music.isBackgroundMusicPlaying();
	}

	public String getPowerForRecord(String[] arg) {
		int powerdb = recorder.getPowerForRecord();
		return Integer.toString(powerdb);
	}

	public int getPowerLevelForRecord() {
		return recorder.getPowerLevelForRecord();
	}

	/**
	 * "1" when any app's music is active, else "0".
	 */
	public String isOtherPlaying(String[] arg) {
		return audiomanager.isMusicActive()?"1":"0";
	}

}
