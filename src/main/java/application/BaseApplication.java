/*
 * Starts Firebase once per process in onCreate and answers foreground queries by asking
 * ActivityManager for this process's importance.
 */
package application;

import android.app.ActivityManager;
import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * The Application base. It initialises Firebase from the app's resources, because no
 * FirebaseInitProvider runs before it, and tells from the process importance whether the app is in
 * the foreground: a process that the user opens starts as a foreground one, a process that a push
 * wakes does not.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    public boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed object in place. Only the exact IMPORTANCE_FOREGROUND
        // value counts, so a merely visible process returns false.
        ActivityManager.getMyMemoryState(process);
        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
