/*
 * Static helpers over the safety timer settings held in the shared AppContainer's SettingsStore.
 */
package safetytimer;

import core.AppContainer;
import settings.SettingsStore;

/**
 * The state of the user's safety timer, kept in the settings: SAFETY_TIMER_END holds the time the
 * timer ends (milliseconds since the epoch, 0 for none), and SAFETY_TIMER_SET_ON_SERVER says whether
 * a timer is running.
 */
public final class SafetyTimerController {

    public static final String KEY_END = "SAFETY_TIMER_END";
    public static final String KEY_SET_ON_SERVER = "SAFETY_TIMER_SET_ON_SERVER";

    private SafetyTimerController() {
    }

    /**
     * A timer whose end has passed is no longer set.
     */
    public static void refreshState() {
        SettingsStore settings = AppContainer.getInstance().getSettingsStore();
        // Recomputes the flag from the stored end alone. With an end of 0 or any past time it
        // becomes false; with an end still ahead it becomes true.
        settings.putBoolean(KEY_SET_ON_SERVER, getEndTime() > System.currentTimeMillis());
    }

    public static long getEndTime() {
        return AppContainer.getInstance().getSettingsStore().getLong(KEY_END, 0);
    }
}
