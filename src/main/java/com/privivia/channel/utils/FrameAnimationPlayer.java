/*
 * The constructor posts the first step to the main looper at once. Each step shows the next frame
 * and reposts itself after frameMs until the array is used up, then reports the end. Every step
 * runs on the main thread, so the view is only touched there.
 */
package com.privivia.channel.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Plays drawable frames on an ImageView, one every frameMs, starting as soon as it is built. The
 * finish listener is called once, when the last frame is shown.
 */
public class FrameAnimationPlayer {

	private final int[] frames;
	private final int frameMs;
	private final ImageView imageView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int index = 0;
	private OnFinishListener finishListener;

	public FrameAnimationPlayer(int[] frames, int frameMs, ImageView imageView) {
		this.frames = frames;
		this.frameMs = frameMs;
		this.imageView = imageView;
		// Posted rather than run directly, so a listener set right after construction is already
		// in place even for a one-frame array.
		handler.post(nextFrame);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.finishListener = listener;
	}

	private Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			if (index < frames.length) {
				imageView.setImageResource(frames[index++]);
			}
			// Example: three frames show at 0, frameMs and 2 × frameMs, and the listener runs
			// right after the third with no extra delay; an empty array calls the listener on the
			// first run.
			if (index < frames.length) {
				handler.postDelayed(this, frameMs);
			} else if (finishListener != null) {
				finishListener.onFinish();
			}
		}
	};

	public interface OnFinishListener {
		void onFinish();
	}
}
