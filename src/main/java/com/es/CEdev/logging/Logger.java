/*
 * Writes to the Android log and prefixes each message with an optional "Class.method(): " part and
 * a "(line) " part. Debug, info and verbose messages are written only when AppConfig reports a
 * debug package. Error and warning messages are always written and can also go to Crashlytics. The
 * overloads chain from fewer arguments to more, and callDepth carries the stack depth that
 * AppUtils.getLineNumber uses to find the calling line.
 */
package com.es.CEdev.logging;

import android.content.Context;
import android.util.Log;

import com.es.CEdev.config.AppConfig;
import com.es.CEdev.utils.AppUtils;

public class Logger {

	private boolean loggingEnabled;

	/**
	 * Stack depth handed to getLineNumber; 4 matches a direct call to the four-argument log.
	 */
	private int callDepth = 4;

	public Logger(Context context) {
		loggingEnabled = AppConfig.isDebugPackage(context);
	}

	public void log(String tag, char logLevel, String message) {
		// This overload adds one stack frame before getLineNumber runs, so the depth is raised by
		// one to still reach the caller; the final overload sets it back to 4.
		callDepth++;
		log(tag, logLevel, message, false);
	}

	public void log(String tag, char logLevel, String message, boolean reportToCrashlytics) {
		int lineNumber = AppUtils.getLineNumber(callDepth);
		log(tag, logLevel, message, reportToCrashlytics, lineNumber);
	}

	/**
	 * Passes empty file, class and method names, so the message gets no "Class.method(): " prefix.
	 */
	public void log(String tag, char logLevel, String message, boolean reportToCrashlytics, int lineNumber) {
		log(tag, logLevel, message, reportToCrashlytics, lineNumber, "", "", "");
	}

	public void log(String tag, char logLevel, String message, boolean reportToCrashlytics, int lineNumber, String fileName, String className, String methodName) {
		String lineNumberString = "";
		String callDetails = "";

		// A lineNumber of zero or less leaves out the prefix; 42 gives "(42) ".
		if (lineNumber > 0) {
			lineNumberString = "(" + String.valueOf(lineNumber) + ") ";
		}

		// Either name being non-empty is enough for the prefix, e.g. class "Foo" and method "bar"
		// give "Foo.bar(): ".
		if (!className.equalsIgnoreCase("") || !methodName.equalsIgnoreCase("")) {
			callDetails = className + "." + methodName + "(): ";
		}

		switch (logLevel) {
			case 'd':
				if (loggingEnabled) {
					Log.d(tag, callDetails + lineNumberString + message);
				}
				break;
			case 'e':
				Log.e(tag, callDetails + lineNumberString + message);
				if (reportToCrashlytics) com.crashlytics.android.Crashlytics.logException(new Throwable("TAG: " + tag + ", Error Details: " + callDetails + lineNumberString + message));
				break;
			case 'i':
				if (loggingEnabled) {
					Log.i(tag, callDetails + lineNumberString + message);
				}
				break;
			case 'v':
				if (loggingEnabled) {
					Log.v(tag, callDetails + lineNumberString + message);
				}
				break;
			case 'w':
				Log.w(tag, callDetails + lineNumberString + message);
				if (reportToCrashlytics) com.crashlytics.android.Crashlytics.logException(new Throwable("TAG: " + tag + ", Warning Details: " + callDetails + lineNumberString + message));
				break;
			// Any level other than d, e, i, v or w is logged with wtf and always sent to
			// Crashlytics, whatever reportToCrashlytics says.
			default:
				Log.wtf(tag, callDetails + lineNumberString + message);
				com.crashlytics.android.Crashlytics.logException(new Throwable("TAG: " + tag + ", WTF Details: " + callDetails + lineNumberString + message));
				break;
		}

		// Resets the depth so the next call starts from the base value again after a
		// three-argument call raised it.
		callDepth = 4;
	}
}
