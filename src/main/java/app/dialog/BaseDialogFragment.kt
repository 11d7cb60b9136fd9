package app.dialog

import androidx.appcompat.app.AppCompatDialogFragment

/**
 * The base of the app's dialog fragments.
 */
abstract class BaseDialogFragment : AppCompatDialogFragment()
