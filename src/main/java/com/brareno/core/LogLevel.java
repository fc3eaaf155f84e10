package com.brareno.core;

import android.util.Log;

/** Log levels with android.util.Log priorities: a lower logLevel is more verbose. */
public enum LogLevel {
	VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

	public final int logLevel;

	LogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
}
