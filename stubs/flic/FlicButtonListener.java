package flic;

/**
 * STAND-IN (see FlicApi): a paired button's events.
 */
public interface FlicButtonListener {

    void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, boolean lastQueued, long timestamp,
                                           boolean isSingleClick, boolean isDoubleClick, boolean isHold);

    void onConnect(FlicButton button);

    void onDisconnect(FlicButton button);
}
