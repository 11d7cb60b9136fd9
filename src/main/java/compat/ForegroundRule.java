/*
 * Answers from Build.VERSION.SDK_INT alone: true for API level 31 and above.
 */
package compat;

import android.os.Build;

/**
 * From Android 12 (S) on, an app may start a foreground service only while it is in the
 * foreground.
 */
public final class ForegroundRule {

    private ForegroundRule() {
    }

    public static boolean requiresForeground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
