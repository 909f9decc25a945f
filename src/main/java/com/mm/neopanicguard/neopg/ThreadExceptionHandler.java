package com.mm.neopanicguard.neopg;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Marks "crash_pref/crash_occured" so the next screen (BaseActivity.onCrash) logs out and forgets
 * the session, then hands the exception to the previous handler.
 */
public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ThreadExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context.getApplicationContext();
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        SharedPreferences prefs = context.getSharedPreferences("crash_pref", Context.MODE_PRIVATE);
        // commit, not apply: the process is about to die.
        prefs.edit().putBoolean("crash_occured", true).commit();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
