/*
 * Builds the button managers and tracks which one is current; the message handlers reach it
 * through getCurrentManager. All state sits in the companion, so a new factory overwrites context
 * and rebuilds the list. Construction fills the list, then picks a manager: the first in the list,
 * replaced by a name saved in settings if present.
 */
package com.obrazo.alarmnew.bluetooth

import android.content.Context
import android.os.Handler

import com.obrazo.alarmnew.bluetooth.flic.FlicManager
import com.obrazo.alarmnew.bluetooth.safeclick.SafeClickManager

import se.l_t.sakerhet.R

import core.AppContainer

import logging.AppLogger

class ButtonManagerFactory(coreContext: Context) {

    companion object {
        private val LOG = AppLogger.getLogger(javaClass)
        lateinit var context: Context
        lateinit var buttonManagerAssigned : ButtonManagerType
        lateinit var handler: Handler
        lateinit var buttonManagers: MutableList<ButtonManager>
    }

    fun getCurrentManager() : ButtonManager {
        // Compares each manager's class simple name with the enum constant's name; first throws
        // NoSuchElementException if no class matches.
        return buttonManagers.first { it::class.simpleName == buttonManagerAssigned.name  }
    }

    fun addListener(listener: BleButtonListener) {
        buttonManagers.forEach { it.addListener(listener) }
    }

    fun clearAssignedButtonManager() {
        // Every manager is cleared, not only the current one, and selection then runs again so a
        // saved choice is reapplied.
        buttonManagers.forEach { it.clear() }
        setButtonManagerAssigned()
    }

    fun setCurrentManager(newManager : ButtonManagerType) {
        buttonManagerAssigned = newManager
    }

    fun removeListener(listener: BleButtonListener) {
        buttonManagers.forEach { it.removeListener(listener) }
    }

    init {
        context = coreContext
        buttonManagers = mutableListOf()
        buttonManagerAssigned = ButtonManagerType.SafeClickManager
        // The list must be filled before setButtonManagerAssigned, which reads its first element.
        buildButtonManagers(context)
        setButtonManagerAssigned()
    }

    private fun buildButtonManagers(context: Context) {
        buttonManagers.add(SafeClickManager(context))
        buttonManagers.add(FlicManager(context))
    }

    /**
     * Order sets precedence: a saved preference overrides the first manager. valueOf
     * throws IllegalArgumentException on an unknown name.
     */
    private fun setButtonManagerAssigned() {
        val buttonManager = buttonManagers.firstOrNull()
        // With SafeClickManager added first, this selects SafeClickManager until a saved name
        // replaces it.
        buttonManager?.let { setCurrentManager(ButtonManagerType.valueOf(it::class.simpleName!!)) }
        val lastSavedManager = AppContainer.instance.settingsStore.getString(context.getString(R.string.key_last_connected_safe_click_manager),null)
        lastSavedManager?.let { setCurrentManager(ButtonManagerType.valueOf(it)) }
        LOG.info("Button Manager assigned to ${buttonManagerAssigned.name}")
    }

}
