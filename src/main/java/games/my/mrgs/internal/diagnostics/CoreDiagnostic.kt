/*
 * Checks that the core reaches its milestones in time. start schedules one check on the main
 * thread per test in SelfDiagnostics.Tests, each after that test's checkTime; passed records a
 * test in a thread-safe set, and a check that finds its test missing calls onTestFailed with the
 * check time and the names of the tests passed so far.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Times the core's milestones: each test that has not passed within its check time after
 * [start] is reported once through the callback.
 */
internal class CoreDiagnostic(
    private val onTestFailed: (SelfDiagnostics.Tests, String, Map<String, *>) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val passed = ConcurrentHashMap.newKeySet<SelfDiagnostics.Tests>()
    private var startTime = 0L

    fun start() {
        // A second start does nothing, so no test is ever scheduled twice.
        if (startTime != 0L) return
        startTime = SystemClock.elapsedRealtime()
        for (test in SelfDiagnostics.Tests.values()) {
            // Each check runs once, checkTime milliseconds after start, on the main looper.
            handler.postDelayed({
                if (test !in passed) {
                    onTestFailed(test, "not passed in time", mapOf("check_time_ms" to test.checkTime, "passed" to passed.map { it.testName }))
                }
            }, test.checkTime)
        }
    }

    fun passed(test: SelfDiagnostics.Tests) {
        // A pass recorded after its check has already run comes too late to stop that report.
        passed.add(test)
    }
}
