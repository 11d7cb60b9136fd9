/*
 * STAND-IN (see FlicApi): the steps of FlicApi.startPairing.
 */
package flic;

public interface FlicConnectionListener {

    void onAskToAcceptPairRequest();

    void onConnected();

    /**
     * result is FlicApi.RESULT_SUCCESS or an error; button is the paired button on success.
     */
    void onComplete(int result, int subCode, FlicButton button);

    void onDiscovered(String bluetoothAddress);

    void onDiscoveredAlreadyPairedButton(FlicButton button);
}
