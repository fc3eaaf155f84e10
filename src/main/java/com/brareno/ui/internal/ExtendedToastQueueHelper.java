package com.brareno.ui.internal;

import android.os.Handler;
import android.os.Looper;

import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPDelegateImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * How the game wants each kind of notification toast (banner type) shown: state 0 shows it at
 * once, 1 queues it until the game switches back to 0, any other state drops it. The default is 0.
 * Only the types given to setQueueTypes have a queue.
 */
public class ExtendedToastQueueHelper {
	private static ExtendedToastQueueHelper instance;

	private final Map<Integer, Integer> displayStates = new HashMap<Integer, Integer>();
	private final Map<Integer, LinkedList<ExtendedToastInfo>> queues = new HashMap<Integer, LinkedList<ExtendedToastInfo>>();

	public static synchronized ExtendedToastQueueHelper getInstance() {
		if (instance == null) {
			instance = new ExtendedToastQueueHelper();
		}
		return instance;
	}

	/** Gives each of these banner types a queue (kept if it has one). */
	public synchronized void setQueueTypes(int... bannerTypes) {
		for (int type : bannerTypes) {
			if (!queues.containsKey(type)) {
				queues.put(type, new LinkedList<ExtendedToastInfo>());
			}
		}
	}

	public synchronized int getToastBannerDisplayState(int bannerType) {
		Integer state = displayStates.get(bannerType);
		return state == null ? 0 : state;
	}

	/**
	 * Sets how toasts of bannerType are shown. Switching to 0 shows the queued ones, one after the
	 * other (PPDelegateImpl.pollAndShowToast), on the main thread.
	 */
	public void updateToastBannerDisplayState(final PPDelegate delegate, final int bannerType, int displayState) {
		synchronized (this) {
			displayStates.put(bannerType, displayState);
		}
		if (displayState == 0 && delegate instanceof PPDelegateImpl) {
			Runnable flush = new Runnable() {
				@Override
				public void run() {
					((PPDelegateImpl) delegate).pollAndShowToast(bannerType);
				}
			};
			if (Looper.myLooper() == Looper.getMainLooper()) {
				flush.run();
			} else {
				new Handler(Looper.getMainLooper()).post(flush);
			}
		}
	}

	/** Queues info for bannerType; dropped when the type has no queue. */
	public synchronized void queuingToastMessage(int bannerType, ExtendedToastInfo info) {
		LinkedList<ExtendedToastInfo> queue = queues.get(bannerType);
		if (queue != null) {
			queue.add(info);
		}
	}

	/** The oldest queued toast of bannerType, taken off the queue; null when there is none. */
	public synchronized ExtendedToastInfo pollToast(int bannerType) {
		LinkedList<ExtendedToastInfo> queue = queues.get(bannerType);
		return queue == null ? null : queue.poll();
	}
}
