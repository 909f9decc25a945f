package com.solrenex.vsnconnect.utils;

import android.util.Log;

public class LogUtils {

	public static String makeLogTag(Class<?> cls) {
		return cls.getSimpleName();
	}

	/** The message may be null (e.getMessage()), which Log.i refuses. */
	public static void LOGI(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}
}
