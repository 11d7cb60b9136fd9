/*
 * STAND-IN (see FlicApi): a paired button's events.
 */
package flic;

public interface FlicButtonListener {

    void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, boolean lastQueued, long timestamp,
                                           boolean isSingleClick, boolean isDoubleClick, boolean isHold);

    void onConnect(FlicButton button);

    void onDisconnect(FlicButton button);
}
