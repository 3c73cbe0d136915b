/*
 * Plays one audio file at a time through a single shared static MediaPlayer. The player is created
 * on the first play and reused after that by resetting it. pause and resume work together through
 * a shared flag, and release frees the player so the next play builds a new one.
 */
package com.privivia.channel.record;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {

	private static MediaPlayer mediaPlayer;
	private static boolean isPause;

	public static void play(String filePath,
			MediaPlayer.OnCompletionListener onCompletionListener) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mediaPlayer.reset();
					return false;
				}
			});
		} else {
			// Resetting puts the reused player back in its idle state, which setDataSource needs
			// before a new file can be loaded.
			mediaPlayer.reset();
		}
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(onCompletionListener);
			mediaPlayer.setDataSource(filePath);
			// prepare() blocks the calling thread until the file is ready; failures here and above
			// are only logged.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			isPause = true;
		}
	}

	public static void resume() {
		// Restarts only after pause() set the flag, so a player that was never paused is not
		// started here.
		if (mediaPlayer != null && isPause) {
			mediaPlayer.start();
			isPause = false;
		}
	}
	
	 public static void release() {
	        if (mediaPlayer != null) {
	            mediaPlayer.release();
	            mediaPlayer = null;
	        }
	    }
	

}
