/*
 * Checks that fromInteger inverts each constant's value and returns null both for -1 and for the
 * number of constants.
 */
package com.obrazo.alarmnew.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BleButtonStateTest {

    @Test
    fun everyValueRoundTripsAndUnknownOnesGiveNull() {
        BleButtonState.values().forEach { assertEquals(it, BleButtonState.fromInteger(it.value)) }
        assertNull(BleButtonState.fromInteger(-1))
        assertNull(BleButtonState.fromInteger(BleButtonState.values().size))
    }
}
