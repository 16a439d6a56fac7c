/*
 * Reads the Firebase Analytics app instance id through reflection, so no Firebase types appear at
 * compile time. isLibExist reports whether both needed classes can be found. getAppInstanceId
 * calls getInstance, then getAppInstanceId on that instance, then Tasks.await with a 30000 ms
 * timeout. A non-null result is cached, and a thrown error turns off all later attempts.
 */
package games.my.mrgs.internal.utils

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSReflection
import java.util.concurrent.TimeUnit

internal object FirebaseUtils {
    private const val CLASS_FIREBASE = "com.google.firebase.analytics.FirebaseAnalytics"
    private const val CLASS_FIREBASE_TASKS = "com.google.android.gms.tasks.Tasks"
    private const val TIMEOUT = 30000L
    private var appInstanceId: String? = null
    /**
     * This flag is set only when an exception is caught. A null id from await leaves it false, so
     * the next call tries again.
     */
    private var disableFirebaseInstanceIdCheck = false

    @JvmStatic
    val isLibExist: Boolean by lazy {
        MRGSReflection.isClassExist(CLASS_FIREBASE)
                && MRGSReflection.isClassExist(CLASS_FIREBASE_TASKS)
    }

    // Returns null if failed to get the value
    @JvmStatic
    fun getAppInstanceId(): String? {
        if (appInstanceId != null) return appInstanceId
        if (disableFirebaseInstanceIdCheck) return null
        try {
            val firebaseAnalyticsInstance = MRGSReflection.invokeStaticMethodWithResult(
                CLASS_FIREBASE,
                "getInstance",
                arrayOf(Context::class.java),
                MRGService.getAppContext()
            )

            val task = MRGSReflection.invokeDynamicMethod(
                firebaseAnalyticsInstance,
                "getAppInstanceId"
            )

            val instanceId = MRGSReflection.invokeStaticMethodWithResult(
                CLASS_FIREBASE_TASKS,
                "await",
                arrayOf(task.javaClass.superclass, Long::class.javaPrimitiveType!!, TimeUnit::class.java),
                task,
                TIMEOUT,
                TimeUnit.MILLISECONDS
            )

            appInstanceId = instanceId?.toString()
            return appInstanceId
        } catch (t: Throwable) {
            MRGSLog.error("MRGService#appInstanceId failed, cause: ${t.message}", t)
        }
        disableFirebaseInstanceIdCheck = true
        return null
    }
}
