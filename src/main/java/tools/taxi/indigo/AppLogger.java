/*
 * Collects the calling class, method and line from the current thread's stack, bundles them with
 * the message, a timestamp and a running count into a map, and hands each map to a SoundTask run
 * on a new thread. The four public log methods differ only in the cause string they record, and
 * only logDebug also checks the enabled flag.
 */
package tools.taxi.indigo;

import java.util.HashMap;
import java.util.Map;

public class AppLogger {
	static String logTag;
	/**
	 * Starts false, and only logDebug reads it, so logException, logThrowable and logTrace write
	 * whatever its value.
	 */
	static boolean loggingEnabled;
	static Object lock = new Object();
	static long logCount = 0L;

	public static void logDebug(String tag, String msg) {
		if (loggingEnabled==false) return;
		// Frame 0 is getStackTrace itself and frame 1 is this method, so index 3 names the caller
		// of whoever called logDebug.
		String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
		String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		writeLog(tag, msg, "debug", fullClassName, className, methodName, lineNumber);
	}

	public static void logException(String tag, String msg) {
		String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
		String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		writeLog(tag, msg, "exception", fullClassName, className, methodName, lineNumber);
	}

	public static void logThrowable(String tag, String msg, Exception e) {
		String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
		String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		// The cause string embeds the exception's toString, for example "exception
		// java.io.IOException: closed".
		writeLog(tag, msg, "exception " + e, fullClassName, className, methodName, lineNumber);
	}

	private static void writeLog(
			String tag,
			String msg, String cause, String fullClassName, String className, String methodName, int lineNumber) {
		Map<String, String>  logMap = new HashMap<String, String>();
		logMap.put("timestamp", DateUtils.getTimestamp());
		logMap.put("className", className);
		logMap.put("fullClassName", fullClassName);
		logMap.put("methodName", methodName);
		logMap.put("lineNumber", lineNumber + "");
		logMap.put("msg", msg);
		logMap.put("tag", tag);
		logMap.put("cause", cause);
		// The counter is incremented and read under one lock, so concurrent callers each get a
		// distinct count.
		synchronized (lock) {
			logCount++;
			logMap.put("count", logCount+"");
		}
		SoundTask soundTask = new SoundTask(logMap);
		// A new thread for each entry lets the log call return without waiting for the task to
		// run.
		new Thread(soundTask).start();
	}

	public static void setEnabled(boolean enabled) {
		loggingEnabled=enabled;
	}

	public static void setTag(String tag) {
		logTag=tag;
	}


	public static void logTrace(String tag, String msg) {
		String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
		String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		writeLog(tag, msg, "trace", fullClassName, className, methodName, lineNumber);
	}
}
