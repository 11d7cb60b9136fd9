/*
 * STAND-IN for the Flic button client library, which no package registry serves. It has only the
 * members FlicManager calls, and it also plays the device side: FlicButton.placeNearby puts a button
 * in radio range, and the button's click, doubleClick, hold, goOutOfRange and comeBackInRange act as
 * the user and the radio would. As with a Bluetooth library, every callback comes on the Handler
 * given to init.
 */
package flic;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlicApi {

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_NO_BUTTON_FOUND = 4;
    /** How long a pairing scan looks for a button, and how long a found button takes to pair. */
    private static final long SCAN_TIME_MS = 10_000;
    private static final long PAIRING_TIME_MS = 1_000;

    private static final String[] ERROR_NAMES = {"SUCCESS", "GENERIC_ERROR", "BLUETOOTH_OFF", "BUTTON_BUSY",
        "NO_BUTTON_FOUND", "TIMED_OUT"};

    private static FlicApi instance;

    final Handler handler;
    /** Read from the main thread while the Handler's thread pairs and forgets buttons. */
    private final List<FlicButton> buttons = new CopyOnWriteArrayList<>();
    /** Token of the pairing callbacks that are still to come, so that reset() can drop them. */
    private final Object pairing = new Object();

    private FlicApi(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts the client anew, with no paired buttons and an empty radio range.
     */
    public static void init(Context context, Handler handler) {
        instance = new FlicApi(handler);
        FlicButton.NEARBY.clear();
    }

    public static FlicApi instance() {
        return instance;
    }

    public static String errorName(int result) {
        return result >= 0 && result < ERROR_NAMES.length ? ERROR_NAMES[result] : "UNKNOWN_" + result;
    }

    /**
     * Pairs the first button in range that is not paired yet: onDiscovered, onConnected, then
     * onComplete once it is paired. With none in range, onComplete reports NO_BUTTON_FOUND when the
     * scan time is over.
     */
    public void startPairing(FlicConnectionListener listener) {
        post(listener::onAskToAcceptPairRequest, 0);
        for (FlicButton button : FlicButton.NEARBY) {
            if (button.inRange && !buttons.contains(button)) {
                post(() -> listener.onDiscovered(button.bdAddr()), 0);
                post(listener::onConnected, PAIRING_TIME_MS / 2);
                post(() -> {
                    button.connectionState = FlicButton.STATE_READY;
                    buttons.add(button);
                    listener.onComplete(RESULT_SUCCESS, 0, button);
                }, PAIRING_TIME_MS);
                return;
            }
        }
        post(() -> listener.onComplete(RESULT_NO_BUTTON_FOUND, 0, null), SCAN_TIME_MS);
    }

    public FlicButton getButtonByAddress(String address) {
        for (FlicButton button : buttons) {
            if (button.bdAddr().equals(address)) {
                return button;
            }
        }
        return null;
    }

    public List<FlicButton> buttons() {
        return buttons;
    }

    /**
     * Stops a pairing in progress.
     */
    public void reset() {
        handler.removeCallbacksAndMessages(pairing);
    }

    public void forgetButton(FlicButton button) {
        buttons.remove(button);
        button.connectionState = FlicButton.STATE_DISCONNECTED;
    }

    private void post(Runnable callback, long delayMillis) {
        handler.postAtTime(callback, pairing, SystemClock.uptimeMillis() + delayMillis);
    }
}
