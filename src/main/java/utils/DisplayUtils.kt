/*
 * Converts dp to pixels by multiplying by the display density: for example, 16 dp at density 2.0
 * gives 32.0 px.
 */
package utils

import android.content.Context
import android.content.res.Resources

object DisplayUtils {

    /**
     * Without a context the system's display density is used.
     */
    @JvmStatic
    fun convertDpToPixel(dp: Int, context: Context?): Float {
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return dp * metrics.density
    }
}
