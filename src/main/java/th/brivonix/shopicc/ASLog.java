/*
 * Every call reads GOLBAL_LOG and the level's BaseCustomization flag afresh, so a flag changed at
 * run time takes effect on the next call. The flags are checked before format runs, so a disabled
 * level never builds its message string. Each level method hands the finished text to the
 * android.util.Log method of the same letter.
 */
package th.brivonix.shopicc;

import android.util.Log;

/**
 * The app's logging. Each level follows its BaseCustomization flag, and GOLBAL_LOG turns all off.
 * The message is formatted only when arguments are given, so a message may hold a plain '%'.
 */
public class ASLog {

    public static void v(String tag, String message, Object... args) {
        if (BaseCustomization.GOLBAL_LOG && BaseCustomization.LOGV) Log.v(tag, format(message, args));
    }

    public static void d(String tag, String message, Object... args) {
        if (BaseCustomization.GOLBAL_LOG && BaseCustomization.LOGD) Log.d(tag, format(message, args));
    }

    public static void i(String tag, String message, Object... args) {
        if (BaseCustomization.GOLBAL_LOG && BaseCustomization.LOGI) Log.i(tag, format(message, args));
    }

    public static void w(String tag, String message, Object... args) {
        if (BaseCustomization.GOLBAL_LOG && BaseCustomization.LOGW) Log.w(tag, format(message, args));
    }

    public static void e(String tag, String message, Object... args) {
        if (BaseCustomization.GOLBAL_LOG && BaseCustomization.LOGE) Log.e(tag, format(message, args));
    }

    /**
     * A call whose only extra argument is a Throwable binds to this overload rather than to the
     * varargs one, because Java prefers a non-varargs match, so the stack trace reaches Log.e and
     * the message is never formatted.
     */
    public static void e(String tag, String message, Throwable error) {
        if (BaseCustomization.GOLBAL_LOG && BaseCustomization.LOGE) Log.e(tag, message, error);
    }

    private static String format(String message, Object... args) {
        // A null or empty args array returns message untouched, so "50% off" logs as is; with
        // arguments, "%d left" and 3 give "3 left".
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
