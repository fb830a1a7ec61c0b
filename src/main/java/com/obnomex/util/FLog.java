/*
 * Sends development diagnostics to logcat under tags prefixed FLog-DISABLED-, and does nothing
 * when the setting checked is LIVE. Named logs are kept in a static map by name, and the nested
 * uncaught-exception handler looks up the full log there before passing the crash on.
 */
package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4p.C;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class FLog
{
	/**
	 * On a crash, looks up the full log by name, falling back to getLog, and hands it the crash
	 * message and exception when one is found. It then defers to the held default handler, or
	 * exits with status 1 when none is held.
	 */
	public static class FLogUncoughtExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		private Thread.UncaughtExceptionHandler	mDefaultHandler	= null;

		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			FLog fullLog = (FLog) FLog.getLogs().get(FLog.FULL_LOG);
			if (fullLog == null)
			{
				fullLog = FLog.getLog(FLog.FULL_LOG);
			}

			if (fullLog != null)
			{
				FLog.writeLogMessage(fullLog, APP_CRASH_MSG, ex);
			}

			if (mDefaultHandler != null)
			{
				mDefaultHandler.uncaughtException(thread, ex);
			}
			else
			{
				System.exit(1);
			}
		}
	}

	private static final String			TAG				= "FLog";
	private static final String			APP_CRASH_MSG	= "App crashed!!!!!!!!!!!!!!";
	private static final String			ATTACH_EX		= "ATTACHED EXCEPTION:";
	private File						mFile;
	private PrintWriter					mWriter;
	private String						mName;

	private static final SimpleDateFormat	mSdf			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Logs keyed by name; the crash handler looks for FULL_LOG here.
	 */
	private static HashMap<String, FLog>	mLogs			= new HashMap<String, FLog>();

	private static final String			FULL_LOG		= "FULL_LOG";

	private static boolean				DBG_FLOG		= false;

	public static File					LOGS_DIR		= null;

	/**
	 * @return the logs
	 */
	static HashMap getLogs()
	{
		return mLogs;
	}

	static FLog getLog(String logName)
	{
		return setupLog(logName);
	}

	/**
	 * Logs to logcat at info level only when the setting is not LIVE, and the tag gets the
	 * FLog-DISABLED- prefix.
	 */
	public static void log(String tag, String message)
	{
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
			return;

		Log.i("FLog-DISABLED-" + tag, message);
	}

	public static void log(String tag, String message, Throwable tr)
	{
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
			return;

		if (tr == null)
			Log.i("FLog-DISABLED-" + tag, message);
		else
			Log.i("FLog-DISABLED-" + tag, message, tr);
	}

	static void writeLogMessage(FLog log, String message, Throwable tr)
	{
		log.logMessage(message, tr);
	}

	/**
	 * The log file is the name plus .txt inside the given directory.
	 */
	private FLog(File logFile, String name)
	{
		mFile = new File(logFile, name + ".txt");

		mName = name;
	}

	/**
	 * Does nothing when no writer was opened; any error while flushing or closing is swallowed and
	 * printed only when DBG_FLOG is set.
	 */
	private void flushAndCloseLogFile()
	{
		try
		{
			if (mWriter == null)
				return;

			mWriter.flush();

			mWriter.close();
		}
		catch (Throwable t)
		{
			if (DBG_FLOG)
				t.printStackTrace();
		}
	}

	/**
	 * Opens the file in append mode with UTF-8 and stores the writer in mWriter, replacing any
	 * earlier one.
	 */
	private PrintWriter getWriter() throws FileNotFoundException
	{
		FileOutputStream os = new FileOutputStream(mFile, true);

		mWriter = new PrintWriter(new OutputStreamWriter(os, Charset
																	.forName("UTF-8")));

		return mWriter;
	}

	private void logMessage(String message, Throwable tr)
	{
	}

	public static void logMethodCallStacktrace(String tag, String message)
	{
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
			return;

		// The message comes first, then each frame on its own line in the same "\n\tat" form that
		// Java stack traces use.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder().append(message);
		for (int i = 0; i < stackTrace.length; i++)
		{
			sb.append("\n\tat ").append(stackTrace[i].toString());
		}
		Log.i("FLog-DISABLED-" + tag, sb.toString());
	}

	public static void setupExceptionHandler(boolean useDefault)
	{
	}

	private static FLog setupLog(String name)
	{
		return null;
	}
}
