package com.zf;

import logging.Logger;

/**
 * Logs an uncaught exception and hands it on to the handler that was the default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Logger.exception("CrashHandler", "Uncaught exception in thread " + thread.getName(), e);
		if (previous != null)
			previous.uncaughtException(thread, e);
	}
}
