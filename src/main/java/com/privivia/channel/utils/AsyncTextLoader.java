/*
 * Displays text in TextViews through a main-thread singleton. Text already in the LRU cache is
 * shown at once; otherwise the raw string is shown and a task is queued for one background
 * HandlerThread, which runs it through EmojiUtils, caches the result and posts it back. Only one
 * task is at the worker at a time: dispatchNext sends one and clears idle, and the main-thread
 * result handler sets idle again and dispatches the next. A view's tag holds the key of its latest
 * request, so a late result is applied only if the view still asks for that key.
 */
package com.privivia.channel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.TextView;

import com.privivia.channel.base.SApplication;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class AsyncTextLoader {
	private static AsyncTextLoader instance;
	/**
	 * LIFO: the task pushed last is popped first, so the most recently requested view is filled
	 * before older ones.
	 */
	private Stack<LoadTask> pendingTasks = new Stack<LoadTask>();
	/**
	 * Tasks handed to the worker, in send order; each result message removes the head, which
	 * matches the one-at-a-time dispatch.
	 */
	private Queue<LoadTask> inFlight = new LinkedList<LoadTask>();
	private TextRenderer renderer;
	/**
	 * True when no task is at the worker; dispatchNext sends a task only while it is true.
	 */
	private boolean idle = true;
	private Handler workerHandler;
	/**
	 * LruCache 缓存 
	 */
	public LruCache<String, CharSequence> textCache;
	/**
	 * Created when getInstance builds the singleton on the main thread, so this Handler is bound
	 * to the main looper and result handling runs there.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case 2: // 加载完成
					LoadTask task = inFlight.remove();
					if (task != null) {
						// When there is no view, tag or text to match against, the renderer (if
						// any) gets the task's text, but only when the worker sent a result.
						if (task.view == null || task.view.getTag() == null || task.text==null) {
							if(renderer!=null&&msg.obj != null){
								renderer.render(task.text, task.view);
							}
						} else {
							if(msg.obj!=null && msg.obj instanceof CharSequence){
								CharSequence text = (CharSequence) msg.obj;
								// Applied only if the tag still equals this task's key; a view
								// that a later load call reused for another key keeps that newer
								// text.
								if (task.key.equals((String) task.view.getTag())) {
									applyText(task.view, text);
								}
							}else{
								if (renderer != null) {renderer.render(task.text, task.view);
								}
							}
							
						}
					}
					break;
				}
			}
			// Reset after every message so the next pending task can be sent.
			idle = true;
			if (workerHandler != null) dispatchNext();
		}
	};
	public interface TextRenderer {
		public void render(CharSequence text, TextView view);
	}
	class LoadTask {
		TextView view;
		CharSequence text;
		String key;

		LoadTask(TextView v, String k, String t) {
			view = v;
			text = t;
			key = k;
		}
	}
	class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case 1: // 处理任务
					if (msg.obj != null&& msg.obj instanceof LoadTask) {
						LoadTask task = (LoadTask) msg.obj;
						// text starts as the String passed to load, which is what lets the cast on
						// the next line hold.
						if(!AppUtils.isCharSequenceEmpty(task.text)){
							task.text = EmojiUtils.applyEmojiSpansFromText(SApplication.getInstance(), (String) task.text);
							// Cached under the key before posting, so a later load for the same
							// key is served from the cache without a task.
							textCache.put(task.key, task.text);
							if (resultHandler != null) {
								Message result = resultHandler.obtainMessage(2, task.text);
								resultHandler.sendMessage(result);
							}
						}
					}
					break;
				case 3: // 退出线程
					// Message 3 ends the worker thread by quitting its looper.
					Looper looper = Looper.myLooper();
					looper.quit();
					break;
				}
			}
		}
	}
	public static AsyncTextLoader getInstance() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("Cannot instantiate outside UI thread.");
		}
		if (instance == null) {
			instance = new AsyncTextLoader(SApplication.getInstance());
		}
		return instance;
	}
	private AsyncTextLoader(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memory = activityManager.getMemoryClass();
		// The memory class is capped at 32 MB and an eighth of it becomes the cache budget in
		// bytes: 32 gives 1024*1024*32/8 = 4,194,304, and a 24 MB class gives 3,145,728.
		if (memory > 32) memory = 32;
		int maxSize = 1024 * 1024 * memory/8;
		textCache = new LruCache<String, CharSequence>(maxSize) {
			@Override
			protected int sizeOf(String key, CharSequence value) {
				return sizeOfText(key, value);
			}
			protected int sizeOfText(String key, CharSequence value) {
				// An entry costs the byte length of its text in the platform's default encoding;
				// an empty value costs 0.
				return (AppUtils.isCharSequenceEmpty(value)) ? 0 : value.toString().getBytes().length;
			}
		};
	}
	public void load(TextView v, String key, String string, TextRenderer... r) {
		if (v != null) {
			/**设置文字渲染器*/
			if (r != null) {
				if (r.length > 0) {
					// Only the first renderer is kept, and it replaces the shared one used for
					// every later task and applyText call.
					renderer = r[0];
				}
			}
			// The key goes into the tag first so the result handler can tell whether this view has
			// since been given another key.
			v.setTag(key);
			if (AppUtils.isEmptyString(string)) {
				applyText(v, string);
			} else {
				CharSequence cachedValue = textCache.get(key);
				if (cachedValue != null) {
					applyText(v, cachedValue);
				} else {
					/**默认渲染 没有从缓存中取到的数据，在TextView上显示加载时的文本*/
					applyText(v, string);
					/**没有从缓存中取到的数据，会抛给WorkerHandler 去处理 */
					enqueue(new LoadTask(v, key, string));
				}
			}
		}
	}
	public void enqueue(LoadTask t) {
		Iterator<LoadTask> itera = pendingTasks.iterator();
		while (itera.hasNext()) {
			// Drops an older pending task for the same key, so each key waits at most once and the
			// newest view wins; a null key skips this removal.
			if (t.key != null&& itera.next().key.equals(t.key)) {
				itera.remove();
			}
		}
		pendingTasks.push(t);
		dispatchNext();
	}
	private void dispatchNext() {
		if (workerHandler == null) {
			// The worker thread is created lazily on the first dispatch and kept for all later
			// tasks.
			HandlerThread workerThread = new HandlerThread("image_loader");
			workerThread.start();
			workerHandler = new WorkerHandler(workerThread.getLooper());
		}
		if (idle && (pendingTasks.size() > 0)) {
			LoadTask next = pendingTasks.pop();
			Message m = workerHandler.obtainMessage(1, next);
			workerHandler.sendMessage(m);
			idle = false;
			inFlight.add(next);
		}
	}
	public void applyText(TextView v, CharSequence t) {
		// Once a renderer is set it takes over display completely; setText is used only when none
		// was given.
		if (renderer != null) {
			renderer.render(t, v);
		} else {
			v.setText(t);
		}
	}
}
