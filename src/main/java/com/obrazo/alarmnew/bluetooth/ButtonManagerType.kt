/*
 * Constant names must equal the manager class simple names, since selection and lookup compare
 * them as strings.
 */
package com.obrazo.alarmnew.bluetooth

enum class ButtonManagerType {
    SafeClickManager,
    FlicManager
}
