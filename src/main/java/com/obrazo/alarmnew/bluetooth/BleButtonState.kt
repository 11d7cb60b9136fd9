/*
 * Lists the states a button connection can pass through, each paired with an integer. The integer
 * lets a state travel as a Message's what or arg1 and be rebuilt with fromInteger.
 */
package com.obrazo.alarmnew.bluetooth

/**
 * value is the code sent in messages; fromInteger must map back to the same number.
 */
enum class BleButtonState(val value: Int) {
    BUTTON_NOT_USED(0),
    BUTTON_CLEAR(1),
    BUTTON_CAN_NOT_FIND_ANY(2),
    BUTTON_FOUND_GIVEN_BUTTON(3),
    BUTTON_SCAN(4),
    BUTTON_SCAN_GIVEN_BUTTON(5),
    BUTTON_BONDING(6),
    BUTTON_CONNECTING(7),
    BUTTON_DISCOVERING_SERVICES(8),
    BUTTON_CONNECT_FAILED(9),
    BUTTON_BOND_FAILED(10),
    BUTTON_BOND_FAILED_TIMEOUT_OR_INCORRECT_STATE(11),
    BUTTON_DISCOVER_FAILED(12),
    BUTTON_FAILED_NO_NEED_RESET(13),
    BUTTON_FAILED_NEED_RESET(14),
    BUTTON_FAILED_TOO_FAR(15),
    BUTTON_DISCONNECTED(16),
    BUTTON_CONNECTED(17),
    BUTTON_BT_OFF(18),
    BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON(19),
    BUTTON_RESTART_BLUETOOTH_ADAPTER(20),
    BUTTON_NOT_FOUND_TO_CONNECT(21);

    companion object {
        @JvmStatic
        fun fromInteger(value: Int): BleButtonState? {
            return when (value) {
                0 -> BUTTON_NOT_USED
                1 -> BUTTON_CLEAR
                2 -> BUTTON_CAN_NOT_FIND_ANY
                3 -> BUTTON_FOUND_GIVEN_BUTTON
                4 -> BUTTON_SCAN
                5 -> BUTTON_SCAN_GIVEN_BUTTON
                6 -> BUTTON_BONDING
                7 -> BUTTON_CONNECTING
                8 -> BUTTON_DISCOVERING_SERVICES
                9 -> BUTTON_CONNECT_FAILED
                10 -> BUTTON_BOND_FAILED
                11 -> BUTTON_BOND_FAILED_TIMEOUT_OR_INCORRECT_STATE
                12 -> BUTTON_DISCOVER_FAILED
                13 -> BUTTON_FAILED_NO_NEED_RESET
                14 -> BUTTON_FAILED_NEED_RESET
                15 -> BUTTON_FAILED_TOO_FAR
                16 -> BUTTON_DISCONNECTED
                17 -> BUTTON_CONNECTED
                18 -> BUTTON_BT_OFF
                19 -> BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON
                20 -> BUTTON_RESTART_BLUETOOTH_ADAPTER
                21 -> BUTTON_NOT_FOUND_TO_CONNECT
                else -> null
            }
        }
    }
}
