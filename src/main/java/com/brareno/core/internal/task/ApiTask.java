package com.brareno.core.internal.task;

import android.os.AsyncTask;

import com.brareno.core.ApiCallback;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.TimeoutException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * One API call: onPrepare before it, process in the background, then onSuccess or onError on the
 * UI thread. A process that takes longer than the timeout ends in TimeoutException. While a task
 * of the same name runs, another gets onAlreadyRunning and does nothing.
 */
public abstract class ApiTask<P, R> extends AsyncTask<P, Integer, R> {
	private static final Set<String> RUNNING = new HashSet<String>();
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

	protected final ApiCallback<R> callback;
	private final int timeoutMillis;
	private String runningName;
	private Throwable error;

	protected ApiTask(ApiCallback<R> callback, int timeoutMillis) {
		this.callback = callback;
		this.timeoutMillis = timeoutMillis;
	}

	protected abstract R process(P param) throws PPException;

	public abstract String getTaskName();

	/** Runs the task beside the others, not after them. */
	@SuppressWarnings("unchecked")
	public ApiTask<P, R> start(P param) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, param);
		return this;
	}

	@Override
	protected void onPreExecute() {
		String name = getTaskName();
		synchronized (RUNNING) {
			if (!RUNNING.add(name)) {
				callback.onAlreadyRunning();
				cancel(false);
				return;
			}
		}
		runningName = name;
		callback.onPrepare();
	}

	@Override
	protected final R doInBackground(final P... params) {
		if (runningName == null) {
			return null;
		}
		Future<R> future = WORKERS.submit(() -> process(params.length > 0 ? params[0] : null));
		try {
			return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			future.cancel(true);
			error = new TimeoutException(getTaskName() + " took over " + timeoutMillis + " ms");
		} catch (ExecutionException e) {
			error = e.getCause();
		} catch (Throwable e) {
			error = e;
		} finally {
			finish();
		}
		return null;
	}

	/** The task no longer runs: another of its name may start. */
	private void finish() {
		synchronized (RUNNING) {
			if (runningName != null) {
				RUNNING.remove(runningName);
				runningName = null;
			}
		}
	}

	@Override
	protected void onPostExecute(R result) {
		if (error != null) {
			callback.onError(error);
		} else {
			callback.onSuccess(result);
		}
	}

	@Override
	protected void onCancelled() {
		finish();
	}
}
