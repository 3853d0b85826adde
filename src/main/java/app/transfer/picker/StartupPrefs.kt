package app.transfer.picker

import app.util.BooleanPreferences
import com.cyvolio.plugin.facetofacetransfer.TransferApplication

/**
 * Startup flags kept across launches.
 */
object StartupPrefs {

    private const val KEY_FIRST_STARTUP = "is_first_startup"

    private val prefs: BooleanPreferences
        get() = BooleanPreferences(TransferApplication.getInstance(), "startup_prefs")

    /** True until the first startup has been reported and the flag cleared. */
    var isFirstStartUp: Boolean
        get() = prefs.getBoolean(KEY_FIRST_STARTUP, true)
        set(value) = prefs.putBoolean(KEY_FIRST_STARTUP, value)
}
