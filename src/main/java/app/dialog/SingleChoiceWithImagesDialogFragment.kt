/*
 * Shows an alert dialog where the user picks one of several options, each drawn as a radio button
 * with an image and a label found by the option's name among the app's resources. newInstance
 * packs every setting into the arguments bundle, onCreate unpacks it into fields, onCreateDialog
 * builds the views and wires the buttons and radio group, and onStart disables the positive button
 * once the dialog is shown. Choices reach the caller through the ChoiceListener given to
 * setListener. The checked button's view id is mapped back to its option string in radioButtons
 * before onOptionSelected is called, and every callback carries the fragment's own tag.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import java.util.Locale
import logging.AppLogger
import se.l_t.sakerhet.R
import utils.DisplayUtils.convertDpToPixel

class SingleChoiceWithImagesDialogFragment : BaseDialogFragment() {
    private lateinit var title: String
    private lateinit var subtitle: String
    /**
     * These flags decide in onCreateDialog whether each button is added; the button texts are read
     * from the arguments either way.
     */
    private var hasNegativeButton = false
    private var hasPositiveButton = false
    private lateinit var negativeButtonText: String
    private lateinit var positiveButtonText: String
    private lateinit var options: ArrayList<String>
    /**
     * Maps each generated radio button view id to the option string as passed in, not lowercased;
     * it is rebuilt each time onCreateDialog runs with a non-empty option list.
     */
    private lateinit var radioButtons: MutableMap<Int, String>
    private lateinit var log: AppLogger
    /**
     * Passed to AlertDialog.Builder; the value 0 makes the builder fall back to the context's
     * alert dialog theme.
     */
    private var theme: Int = 0
    /**
     * Not kept in the arguments, so a recreated fragment has no listener until setListener is
     * called again; while it is null, the safe calls drop every callback.
     */
    private var listener: ChoiceListener? = null

    /**
     * Lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log = AppLogger.getLogger(this.javaClass.name)
        log.debug("onCreate")
        // Each string argument is unwrapped with !!, so the fragment must be built through
        // newInstance; a missing key throws NullPointerException here.
        title = requireArguments().getString(KEY_TITLE)!!
        subtitle = requireArguments().getString(KEY_SUBTITLE)!!
        options = requireArguments().getStringArrayList(KEY_OPTIONS)!!
        val tag = requireArguments().getString(KEY_TAG)!!
        theme = requireArguments().getInt(KEY_THEME)
        hasNegativeButton = requireArguments().getBoolean(KEY_NEGATIVE_BUTTON)
        hasPositiveButton = requireArguments().getBoolean(KEY_POSITIVE_BUTTON)
        negativeButtonText = requireArguments().getString(KEY_NEGATIVE_BUTTON_TEXT)!!
        positiveButtonText = requireArguments().getString(KEY_POSITIVE_BUTTON_TEXT)!!

        // getTheme() reports the DialogFragment's own style theme, not the theme field passed to
        // the builder.
        log.debug("title:${title} options:${options} theme:${getTheme()} tag:${this.tag}")
    }

    override fun onDestroyView() {
        log.debug("onDestroyView")
        if (dialog != null) {
            // Clearing the dismiss message removes the dismiss callback the dialog holds, so a
            // later dismissal does not call back into this fragment.
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    override fun onStart() {
        // super.onStart shows the dialog, and only then do its buttons exist; getButton returns
        // null when no positive button was added, which the safe call skips.
        super.onStart()
        if (dialog != null) {
            // disable positive button
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                ?.let { it.isEnabled = false }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        log.debug("onCreateDialog")
        val builder = AlertDialog.Builder(requireContext(), theme)
        builder.setTitle(title)
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is inflated without attaching it, because builder.setView adds it to the
        // dialog.
        val dialogView: View = inflater.inflate(R.layout.dialog_fragment_choice_with_images, view as ViewGroup?, false)
        val textView =
            dialogView.findViewById<TextView>(R.id.textView)
        // An empty subtitle hides the text view instead of leaving a blank line.
        if (subtitle.isNotEmpty()) {
            textView.text = subtitle
        } else {
            textView.visibility = View.GONE
        }
        val radioGroup =
            dialogView.findViewById<RadioGroup>(R.id.radioGroup)

        if (!options.isNullOrEmpty()) {
            // add radioButtons
            radioButtons = mutableMapOf()
            for ((i, option) in options.withIndex()) {
                val radioButton = RadioButton(context)
                val radioButtonLayoutParams =
                    RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // For three options, the first gets only a 10 dp bottom margin, the middle one 10
                // dp on both sides and the last only a 10 dp top margin, so neighbouring buttons
                // sit 20 dp apart around the divider between them.
                if (i != 0) {
                    // add margins when not first
                    radioButtonLayoutParams.topMargin =
                        convertDpToPixel(10, context!!).toInt()
                }
                if (i != options.lastIndex) {
                    // add margins when not last
                    radioButtonLayoutParams.bottomMargin = convertDpToPixel(
                        10, context!!
                    ).toInt()
                }
                radioButton.layoutParams = radioButtonLayoutParams
                // RTL direction draws the radio mark on the right side, while the image set
                // through setCompoundDrawables stays on the absolute left.
                radioButton.layoutDirection = View.LAYOUT_DIRECTION_RTL
                // The option is lowercased with Locale.ROOT, so the result is the same whatever
                // the device language, and used as a resource name: an option "Walk" loads
                // drawable walk and, below, string walk. If either resource is missing,
                // getIdentifier returns 0 and the lookup throws.
                val imageDrawable: Drawable = (ResourcesCompat.getDrawable(
                    resources,
                    resources.getIdentifier(
                        option.lowercase(Locale.ROOT),
                        "drawable",
                        activity!!.packageName
                    ),
                    null
                ))!!
                val imageDrawableSize = convertDpToPixel(80, context).toInt()
                // setCompoundDrawables uses the drawable's own bounds, so they are set to an 80 dp
                // square first; with empty bounds the image would draw nothing.
                imageDrawable.setBounds(
                    0,
                    0,
                    imageDrawableSize,
                    imageDrawableSize
                )
                radioButton.setCompoundDrawables(
                    imageDrawable,
                    null,
                    null,
                    null
                )
                radioButton.compoundDrawablePadding = convertDpToPixel(20, context!!).toInt()
                radioButton.text = context!!.getString(
                    resources.getIdentifier(
                        option.lowercase(Locale.ROOT),
                        "string",
                        activity!!.packageName
                    )
                )

                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f)
                // A fresh view id per button keeps ids unique in the group, and onOptionChecked
                // uses that id to find the option.
                radioButton.id = View.generateViewId()
                // put radioButton.id/option on a map
                radioButtons[radioButton.id] = option
                radioGroup.addView(radioButton)
                // n options get n-1 dividers; the dividers are plain views, so the radio group
                // never checks them.
                if (i != options.lastIndex) {
                    // add divider when not last
                    val separator = View(context)
                    val separatorThickness = convertDpToPixel(1, context).toInt()
                    separator.layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        separatorThickness
                    )
                    separator.setBackgroundColor(resources.getColor(R.color.background_grey_color))
                    radioGroup.addView(separator)
                }
            }
        }
        builder.setView(dialogView)
        if (hasNegativeButton) {
            // AlertDialog dismisses itself after either button's click handler returns.
            builder.setNegativeButton(negativeButtonText)
            { dialog: DialogInterface, which: Int -> onNegativeButtonClick(this, dialog, which) }
        }
        if (hasPositiveButton) {
            builder.setPositiveButton(positiveButtonText)
            { dialog: DialogInterface, which: Int -> onPositiveButtonClick(this, dialog, which) }
        }
        // Fires on every change of the checked button, including a cleared selection with id -1;
        // onOptionChecked forwards only ids found in radioButtons.
        radioGroup.setOnCheckedChangeListener { group: RadioGroup, checkedId: Int ->
            onOptionChecked(
                this,
                group,
                checkedId
            )
        }
        val dialog = builder.create()
        // Only touches outside the dialog are kept from cancelling it; other cancelling follows
        // the fragment's cancelable setting.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Public Methods
     */
    fun setListener(listener: ChoiceListener) {
        this.listener = listener
    }

    /**
     * Helper Classes
     */
    interface ChoiceListener {
        fun onPositive(tag: String?)
        fun onNegative(tag: String?)

        /**
         * status receives the option string as passed to newInstance, not the lowercased resource
         * name.
         */
        fun onOptionSelected(status: String?, tag: String?)
    }

    private fun onNegativeButtonClick(
        fragment: SingleChoiceWithImagesDialogFragment,
        dialog: DialogInterface, which: Int
    ) {
        fragment.listener?.onNegative(fragment.tag)
    }

    private fun onPositiveButtonClick(
        fragment: SingleChoiceWithImagesDialogFragment,
        dialog: DialogInterface, which: Int
    ) {
        fragment.listener?.onPositive(fragment.tag)
    }

    /**
     * Only the checked id is used for the lookup; radioGroup is passed along but not read.
     */
    private fun onOptionChecked(
        fragment: SingleChoiceWithImagesDialogFragment,
        radioGroup: RadioGroup,
        checkedRadioButtonId: Int
    ) {
        // check if the fragment knows the radioButton
        if (radioButtons.isNotEmpty() && radioButtons.containsKey(checkedRadioButtonId)) {
            // call listener and pass the associated option (String)
            fragment.listener?.onOptionSelected(radioButtons[checkedRadioButtonId], tag)
        }
    }

    companion object {
        /**
         * Each key is prefixed with the class name so it stays distinct within the arguments
         * bundle.
         */
        private const val KEY_TITLE = "SingleChoiceWithImagesDialogFragment.KEY_TITLE"
        private const val KEY_SUBTITLE = "SingleChoiceWithImagesDialogFragment.KEY_SUBTITLE"
        private const val KEY_NEGATIVE_BUTTON = "SingleChoiceWithImagesDialogFragment.KEY_NEGATIVE_BUTTON"
        private const val KEY_NEGATIVE_BUTTON_TEXT = "SingleChoiceWithImagesDialogFragment.KEY_NEGATIVE_BUTTON_TEXT"
        private const val KEY_POSITIVE_BUTTON = "SingleChoiceWithImagesDialogFragment.KEY_POSITIVE_BUTTON"
        private const val KEY_POSITIVE_BUTTON_TEXT = "SingleChoiceWithImagesDialogFragment.KEY_POSITIVE_BUTTON_TEXT"
        private const val KEY_OPTIONS = "SingleChoiceWithImagesDialogFragment.KEY_OPTIONS"
        private const val KEY_TAG = "SingleChoiceWithImagesDialogFragment.KEY_TAG"
        private const val KEY_THEME = "SingleChoiceWithImagesDialogFragment.KEY_THEME"

        /**
         * The framework keeps the arguments bundle across fragment recreation, so onCreate can
         * read every setting again. All parameters are non-null, which the !! reads in onCreate
         * rely on.
         */
        @JvmStatic
        fun newInstance(
            title: String,
            options: ArrayList<String>,
            theme: Int,
            tag: String,
            hasNegativeButton: Boolean,
            hasPositiveButton: Boolean,
            subtitle: String,
            negativeButtonText: String,
            positiveButtonText: String
        ): SingleChoiceWithImagesDialogFragment {
            val fragment = SingleChoiceWithImagesDialogFragment()
            val bundle = Bundle()
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_SUBTITLE, subtitle)
            bundle.putBoolean(KEY_NEGATIVE_BUTTON, hasNegativeButton)
            bundle.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText)
            bundle.putBoolean(KEY_POSITIVE_BUTTON, hasPositiveButton)
            bundle.putString(KEY_POSITIVE_BUTTON_TEXT, positiveButtonText)
            bundle.putStringArrayList(KEY_OPTIONS, options)
            bundle.putString(KEY_TAG, tag)
            bundle.putInt(KEY_THEME, theme)
            fragment.arguments = bundle
            return fragment
        }
    }
}
