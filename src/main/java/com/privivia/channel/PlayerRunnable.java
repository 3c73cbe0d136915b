/*
 * Resets the activity's shared player, gives it the contact's video URL and prepares it
 * synchronously before starting it, all on the thread that runs this.
 */
package com.privivia.channel;

/**
 * Plays the contact's video through ContactDetailActivity's player; started on its own thread
 * because preparing a network source blocks.
 */
class PlayerRunnable implements Runnable {
	private ContactDetailActivity activity;

	PlayerRunnable(ContactDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			// reset returns the player to idle, so setDataSource is allowed even after an earlier
			// playback.
			activity.playerHolder.player.reset();
			activity.playerHolder.player.setDataSource(activity.contact.getVideoUrl());
			activity.playerHolder.player.prepare();
			activity.playerHolder.player.start();
		} catch (Exception e) {
			// Any failure, such as a missing or unreachable URL, is printed, and playback simply
			// does not start.
			e.printStackTrace();
		}
	}
}
