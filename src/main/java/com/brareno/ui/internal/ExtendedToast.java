package com.brareno.ui.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A Toast that tells when it has finished showing, so queued toasts can follow one another, and
 * whose text can be replaced while it shows.
 */
public class ExtendedToast extends Toast {

	/** Hears the end of the toast's display. */
	public interface OnToastListener {
		void onFinishToast();
	}

	/** How long the system shows a toast of each length. */
	static final long SHORT_MILLIS = 2000;
	static final long LONG_MILLIS = 3500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnToastListener listener;

	private final Runnable finished = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onFinishToast();
			}
		}
	};

	public ExtendedToast(Context context) {
		super(context);
	}

	public void setOnToastListener(OnToastListener listener) {
		this.listener = listener;
	}

	/** Shows the toast; onFinishToast follows when its time is up (showing again restarts it). */
	@Override
	public void show() {
		super.show();
		handler.removeCallbacks(finished);
		handler.postDelayed(finished, getDuration() == LENGTH_LONG ? LONG_MILLIS : SHORT_MILLIS);
	}

	/** Puts text in the toast's view tv and shows the toast, or keeps it showing longer. */
	public void setText(TextView tv, CharSequence text) {
		tv.setText(text);
		show();
	}
}
