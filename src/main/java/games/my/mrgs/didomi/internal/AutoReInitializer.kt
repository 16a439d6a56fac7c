/*
 * Listens for the SDK's error events. While the switch is on, each error schedules the given
 * reinitialize function on the main thread five seconds later.
 */
package games.my.mrgs.didomi.internal

import android.os.Handler
import android.os.Looper
import games.my.mrgs.MRGSLog
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.EventListener

/**
 * When enabled, initialises Didomi again a while after it failed to initialise.
 */
internal class AutoReInitializer(
    private val didomi: Didomi,
    private val reInitialize: () -> Unit,
) : EventListener() {
    /**
     * Volatile because it may be set from any thread and is read in the error callback; errors
     * that arrive while it is false are ignored.
     */
    @Volatile
    var isAutoReInitializeEnabled = false

    private val handler = Handler(Looper.getMainLooper())

    override fun error(event: ErrorEvent) {
        if (isAutoReInitializeEnabled) {
            MRGSLog.d("MRGSDidomi: initialization failed (${event.errorMessage}), initializing again")
            // Each error posts its own delayed retry, so several errors queue several
            // reinitializations.
            handler.postDelayed({ reInitialize() }, RETRY_DELAY_MS)
        }
    }

    private companion object {
        const val RETRY_DELAY_MS = 5000L
    }
}
