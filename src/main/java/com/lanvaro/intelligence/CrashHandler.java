package com.lanvaro.intelligence;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Catches the app's uncaught exceptions: logs them, tells the user with R.string.error_exit, then
 * hands them on to the handler that was the default before, so the app still ends as Android ends
 * it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * How long the toast is shown before the exception is handed on, in milliseconds.
     */
    private static final int TOAST_TIME = 2000;

    /**
     * Created eagerly, so every init call configures the same handler that the default points to.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The toast in uncaughtException uses the context from the most recent init call.
        this.context = context;
        // A relaunched activity calls init again; keeping itself as the previous handler would
        // loop forever on the next crash.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "uncaught exception in " + thread.getName(), ex);
        // The crashed thread's looper may be dead, so the toast gets a looper thread of its own.
        Thread toastThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, R.string.error_exit, Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        };
        // Looper.loop on this thread never returns, so a daemon thread is needed to keep it from
        // holding the JVM open.
        toastThread.setDaemon(true);
        toastThread.start();
        try {
            // This blocks the crashed thread so the toast can show before the previous handler
            // ends the app.
            Thread.sleep(TOAST_TIME);
        } catch (InterruptedException e) {
            // An interrupt cuts the wait short, but the exception is still handed on below.
            Log.e("CrashHandler", "interrupted while showing the toast");
        }
        // If no handler was the default before init, the exception stops here, after the log and
        // the toast.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
