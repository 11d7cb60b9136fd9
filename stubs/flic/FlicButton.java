/*
 * STAND-IN (see FlicApi): a Flic button as the client sees it, and, through placeNearby, click,
 * doubleClick, hold, goOutOfRange, comeBackInRange and setBatteryLevel, the button itself.
 */
package flic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlicButton {

    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_READY = 3;

    static final List<FlicButton> NEARBY = new CopyOnWriteArrayList<>();

    private final String address;
    private final List<FlicButtonListener> listeners = new CopyOnWriteArrayList<>();
    volatile int connectionState = STATE_DISCONNECTED;
    volatile boolean inRange = true;
    private volatile int batteryLevel = 100;

    private FlicButton(String address) {
        this.address = address;
    }

    /**
     * A button that comes into range of the phone, not paired yet.
     */
    public static FlicButton placeNearby(String address) {
        FlicButton button = new FlicButton(address);
        NEARBY.add(button);
        return button;
    }

    public int connectionState() {
        return connectionState;
    }

    public String bdAddr() {
        return address;
    }

    /**
     * Connects at once when the button is in range; otherwise the connection stays pending until the
     * button comes back in range.
     */
    public void connect() {
        if (connectionState == STATE_READY) {
            return;
        }
        connectionState = STATE_CONNECTING;
        if (inRange) {
            completeConnect();
        }
    }

    private void completeConnect() {
        FlicApi.instance().handler.post(() -> {
            connectionState = STATE_READY;
            for (FlicButtonListener listener : listeners) {
                listener.onConnect(this);
            }
        });
    }

    public void addEventListener(FlicButtonListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(FlicButtonListener listener) {
        listeners.remove(listener);
    }

    /**
     * The bit mask of the events the client wants; this stand-in reports all of them.
     */
    public void setTriggers(int triggers) {
    }

    public BatteryLevel lastKnownBatteryLevel() {
        return new BatteryLevel(batteryLevel);
    }

    public void setBatteryLevel(int percent) {
        batteryLevel = percent;
    }

    public void click() {
        press(true, false, false);
    }

    public void doubleClick() {
        press(false, true, false);
    }

    public void hold() {
        press(false, false, true);
    }

    /**
     * A connected button drops its connection.
     */
    public void goOutOfRange() {
        inRange = false;
        if (connectionState == STATE_READY) {
            connectionState = STATE_DISCONNECTED;
            FlicApi.instance().handler.post(() -> {
                for (FlicButtonListener listener : listeners) {
                    listener.onDisconnect(this);
                }
            });
        }
    }

    /**
     * The button is back in radio range, and a pending connect completes.
     */
    public void comeBackInRange() {
        inRange = true;
        if (connectionState == STATE_CONNECTING) {
            completeConnect();
        }
    }

    private void press(boolean single, boolean doubleClick, boolean hold) {
        if (connectionState != STATE_READY) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        FlicApi.instance().handler.post(() -> {
            for (FlicButtonListener listener : listeners) {
                listener.onButtonSingleOrDoubleClickOrHold(this, false, false, timestamp, single, doubleClick, hold);
            }
        });
    }

    public static final class BatteryLevel {
        private final int level;

        BatteryLevel(int level) {
            this.level = level;
        }

        public int level() {
            return level;
        }
    }
}
