/*
 * Receives failed self-checks from the core diagnostic through onTestFailed. Each failure is
 * logged with its data as JSON and then reported as a tracker event.
 */
package games.my.mrgs.internal.diagnostics

import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.MRGSTracker
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal object SelfDiagnostics {

    @JvmField
    val core = CoreDiagnostic(::onTestFailed)

    private fun onTestFailed(test: Tests, reason: String, diagnosticData: Map<String, *>) {
        try {
            MRGSLog.warning("SelfDiagnostic: test: $test, reason: $reason, data: ${JSONObject(diagnosticData)}")
        } catch (ignored: Exception) {
            MRGSLog.error("SelfDiagnostic: test: $test, reason: $reason, data: <unknown>", ignored)
        }

        MRGSTracker.trackEvent(
            "mrgs_sdk_self_diagnostic", mutableMapOf(
                "customString1" to "mrgs_sdk_self_diagnostic",
                "customString2" to test.testName,
                "customString3" to reason,
                "customParams" to diagnosticData,
            )
        )
    }

    /**
     * checkTime is in milliseconds: 60000 for the first two tests and 180000 for application_run.
     */
    internal enum class Tests(val testName: String, val checkTime: Long) {
        CORE_INITIALIZATION("core_initialization", TimeUnit.MINUTES.toMillis(1L)),
        TRACKING_SESSIONS("tracking_sessions", TimeUnit.MINUTES.toMillis(1L)),
        APPLICATION_RUN("application_run", TimeUnit.MINUTES.toMillis(3L));
    }
}
