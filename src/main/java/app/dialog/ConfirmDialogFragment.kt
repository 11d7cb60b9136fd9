/*
 * Shows an alert dialog whose title, message, button texts and cancelability come only from the
 * arguments Bundle that the create factories fill, so a recreated fragment builds the same dialog.
 * Button presses go, with the tag, to whatever listener setListener gave, which lets one listener
 * tell several dialogs apart. The listener lives only in a field, so a recreated fragment reports
 * nothing until setListener is called on it again.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog

/**
 * A question with a positive and a negative button, reported to ConfirmDialogListener with the tag
 * the dialog was created with.
 */
class ConfirmDialogFragment : BaseDialogFragment() {
    /**
     * While this is null, either button just dismisses the dialog without any report.
     */
    private var listener: ConfirmDialogListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        // The factories always store a non-null tag, but it is read back as nullable, matching the
        // listener's signature.
        val tag = arguments.getString(KEY_TAG)
        val builder = AlertDialog.Builder(requireContext())
        // Title and message are optional; an absent one leaves that part of the dialog out.
        arguments.getString(KEY_TITLE)?.let { builder.setTitle(it) }
        arguments.getString(KEY_MESSAGE)?.let { builder.setMessage(it) }
        // A null button text falls back to the ok string, and on the next button to the cancel
        // string, so both buttons are always present.
        builder.setPositiveButton(arguments.getString(KEY_POSITIVE_BUTTON_TEXT) ?: getString(se.l_t.sakerhet.R.string.ok))
        { _, _ -> listener?.onPositive(tag) }
        builder.setNegativeButton(arguments.getString(KEY_NEGATIVE_BUTTON_TEXT) ?: getString(se.l_t.sakerhet.R.string.cancel))
        { _, _ -> listener?.onNegative(tag) }
        // When false, neither the back key nor a touch outside dismisses the dialog; only the two
        // buttons close it.
        isCancelable = arguments.getBoolean(KEY_CANCELABLE)
        return builder.create()
    }

    fun setListener(listener: ConfirmDialogListener) {
        this.listener = listener
    }

    interface ConfirmDialogListener {
        fun onPositive(tag: String?)
        fun onNegative(tag: String?)
    }

    companion object {
        /**
         * The keys carry the class name as a prefix so they stay distinct from any other entries
         * in the same Bundle.
         */
        private const val KEY_TAG = "ConfirmDialogFragment.KEY_TAG"
        private const val KEY_TITLE = "ConfirmDialogFragment.KEY_TITLE"
        private const val KEY_MESSAGE = "ConfirmDialogFragment.KEY_MESSAGE"
        private const val KEY_POSITIVE_BUTTON_TEXT = "ConfirmDialogFragment.KEY_POSITIVE_BUTTON_TEXT"
        private const val KEY_NEGATIVE_BUTTON_TEXT = "ConfirmDialogFragment.KEY_NEGATIVE_BUTTON_TEXT"
        private const val KEY_CANCELABLE = "ConfirmDialogFragment.KEY_CANCELABLE"

        /**
         * Values go into the arguments Bundle so they survive when the fragment is recreated.
         */
        @JvmStatic
        fun create(
            tag: String,
            title: String?,
            message: String?,
            positiveButtonText: String?,
            negativeButtonText: String?,
            cancelable: Boolean
        ): ConfirmDialogFragment {
            val fragment = ConfirmDialogFragment()
            val bundle = Bundle()
            bundle.putString(KEY_TAG, tag)
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_MESSAGE, message)
            bundle.putString(KEY_POSITIVE_BUTTON_TEXT, positiveButtonText)
            bundle.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText)
            bundle.putBoolean(KEY_CANCELABLE, cancelable)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The buttons read OK and Cancel.
         */
        @JvmStatic
        fun createWithDefaultButtons(tag: String, title: String?, message: String?, cancelable: Boolean) =
            create(tag, title, message, null, null, cancelable)

        /**
         * The same as create with a null title, so the dialog shows only the message and the two
         * buttons.
         */
        @JvmStatic
        fun createWithoutTitle(
            tag: String,
            message: String?,
            positiveButtonText: String?,
            negativeButtonText: String?,
            cancelable: Boolean
        ) = create(tag, null, message, positiveButtonText, negativeButtonText, cancelable)
    }
}
