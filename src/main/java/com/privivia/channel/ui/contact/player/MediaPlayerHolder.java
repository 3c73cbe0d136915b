/*
 * Keeps one MediaPlayer, created with the holder, in a public field that callers drive directly.
 */
package com.privivia.channel.ui.contact.player;

import android.media.MediaPlayer;

/**
 * Holds the player of ContactDetailActivity's video sound; released when playback is stopped or
 * the screen closes.
 */
public class MediaPlayerHolder {
	public MediaPlayer player = new MediaPlayer();

	/**
	 * A released player cannot be used again; more playback needs a new holder.
	 */
	public void release() {
		player.release();
	}
}
