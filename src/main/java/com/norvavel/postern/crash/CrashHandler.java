/*
 * Default uncaught-exception handler: turns the exception into a report whose first line names it,
 * hands the report to Crash.reportToServer, then passes the exception on to the handler that was
 * installed before.
 */
package com.norvavel.postern.crash;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler instance = new CrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context pContext) {
		mContext = pContext;
		// A second init keeps the first previous handler, so it never hands on to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		Log.e("Dove", writer.toString());
		Crash.reportToServer(mContext, writer.toString());

		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
