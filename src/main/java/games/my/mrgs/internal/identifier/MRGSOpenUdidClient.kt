/*
 * Asks other installed apps' identifier services for their identifier, picks the value reported
 * most often and hands it to waiting callbacks. The first getOpenUDID call discovers the services,
 * sets runningCalls to their count and sends one request to each. Later callers join the callback
 * list, and once settled they get the cached result at once. The last reply or failure, through
 * onCallCompleted, picks the winner and notifies. getOpenUDIDBlocking wraps the same flow for a
 * caller that must wait.
 */
package games.my.mrgs.internal.identifier

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Message
import androidx.core.content.ContextCompat
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class MRGSOpenUdidClient private constructor(
    internal val application: Application,
) {

    /**
     * Filled once by findServices with other apps' services for the OPEN_UDID action, at most
     * MAX_SERVICES (3).
     */
    private val availableServices = mutableListOf<ComponentName>()
    private val isFindingServicesCompleted = AtomicBoolean(false)
    private val isRequestingCompleted = AtomicBoolean(false)
    private val callbacks = Collections.synchronizedList(mutableListOf<ResultCallback>())
    /**
     * Identifier to rating: 0 for the first reply with that value, plus 1 for each further reply
     * with it.
     */
    private val ratedUdids = mutableMapOf<String, Int>()
    private val runningCalls = AtomicInteger(0)
    private val isRunning = AtomicBoolean(false)
    private val executorService = Executors.newSingleThreadExecutor()

    private var popularUdid: String? = null
    private var lastError: Exception? = null

    private fun findServices() {
        // The flag is set even when the permission is missing, so discovery runs at most once per
        // client and an empty list stays empty.
        if (isFindingServicesCompleted.compareAndSet(false, true) && hasPermission()) {
            val packageManager = application.packageManager
            val intent = Intent("games.my.mrgs.intent.action.OPEN_UDID")
            val services = packageManager.queryIntentServices(intent, 0)
            for (resolveInfo in services) {
                if (resolveInfo.serviceInfo.packageName == application.packageName) continue
                availableServices.add(
                    ComponentName(
                        resolveInfo.serviceInfo.packageName,
                        resolveInfo.serviceInfo.name,
                    )
                )
                if (availableServices.size >= MAX_SERVICES) break
            }
        }
    }

    private fun hasPermission(): Boolean {
        val permission = application.packageName + ".permission.OPEN_UDID"
        return ContextCompat.checkSelfPermission(application, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun notifyAboutResult() {
        val collectedCallbacks = mutableListOf<ResultCallback>()
        // Callbacks are copied and cleared under the list's lock, so each one is called once even
        // if getOpenUDID adds more meanwhile.
        synchronized(callbacks) {
            collectedCallbacks.addAll(callbacks)
            callbacks.clear()
        }
        MRGSThreadUtil.runOnUiThread {
            for (callback in collectedCallbacks) {
                val udid = popularUdid
                val error = lastError
                // Failure is reported only when no identifier was chosen and some call failed;
                // with neither, the callback gets onSuccess(null).
                if (udid.isNullOrEmpty() && error != null) {
                    callback.onFailure(error)
                } else {
                    callback.onSuccess(udid)
                }
            }
        }
    }

    private fun onCallCompleted() {
        if (runningCalls.decrementAndGet() == 0) {
            isRunning.set(false)
            isRequestingCompleted.set(true)
            //choose popular udid out of collected
            val iterator = ratedUdids.iterator()
            var popular: Map.Entry<String, Int>? = null
            if (iterator.hasNext()) {
                popular = iterator.next()
                if (iterator.hasNext()) {
                    var popularWeight = popular!!.value
                    while (iterator.hasNext()) {
                        val entry = iterator.next()
                        val entryWeight = entry.value
                        // Strict comparison keeps the earlier entry on ties, and mutableMapOf
                        // keeps insertion order: replies A, B, A rate A=1, B=0 and A wins; replies
                        // A, B tie at 0 and A wins.
                        if (popularWeight < entryWeight) {
                            popularWeight = entryWeight
                            popular = entry
                        }
                    }
                }
            }
            popularUdid = popular?.key
            notifyAboutResult()
        }
    }

    /**
     * Waits up to 15 seconds on the executor's Future; a timeout surfaces as TimeoutException, and
     * an error passed to onFailure as ExecutionException.
     */
    @Throws(Exception::class)
    fun getOpenUDIDBlocking(): String? {
        // Blocks the executor thread until the asynchronous request reports its result
        val task = object : CallableTask<String>(this), ResultCallback {

            private val isCompleted = AtomicBoolean(false)
            private val lock = Object()

            override fun onSuccess(uuid: String?) {
                result = uuid
                synchronized(lock) {
                    isCompleted.set(true)
                    lock.notify()
                }
            }

            override fun onFailure(error: Exception?) {
                exception = error
                synchronized(lock) {
                    isCompleted.set(true)
                    lock.notify()
                }
            }

            override fun call(): String? {
                client.getOpenUDID(this)
                synchronized(lock) {
                    // The flag is checked under the lock because getOpenUDID can call back before
                    // wait is reached, for example on a missing permission, and that earlier
                    // notify would otherwise be lost.
                    if (!isCompleted.get()) {
                        lock.wait()
                    }
                }
                if (exception != null) {
                    throw exception!!
                } else {
                    return result
                }
            }

        }
        return executorService.submit<String?>(task).get(
            ENOUGH_TIME_FOR_ALL_SERVICES_TO_REPLY_IN_SECOND,
            TimeUnit.SECONDS
        )
    }

    fun getOpenUDID(callback: ResultCallback) {
        // Once settled, the cached result goes to each new caller without contacting any service.
        if (isRequestingCompleted.get()) {
            callbacks.add(callback)
            notifyAboutResult()
            return
        }
        if (!hasPermission()) {
            callback.onFailure(OpenUDIDServicesPermissionException())
            return
        }
        if (!isServiceAvailable) {
            callback.onFailure(OpenUDIDServicesNotAvailableException())
            return
        }
        callbacks.add(callback)
        // Only the first caller sends requests; later ones get the same result through the
        // callback list.
        if (isRunning.getAndSet(true)) return
        // The counter is set before any request is sent, so onCallCompleted reaches zero only
        // after every service has replied or failed.
        runningCalls.set(availableServices.size)

        val message = Message.obtain(null, WHAT_OPEN_UDID)
        for (serviceComponentName in availableServices) {
            val intent = Intent()
            intent.setComponent(serviceComponentName)
            val apiCall = ApiCall(this, intent, message)
            apiCall.enqueue(object : ApiCallback {
                override fun onSuccess(call: ApiCall, response: Message) {
                    val udid = response.data.getString("udid", null)
                    if (!udid.isNullOrEmpty()) {
                        synchronized(ratedUdids) {
                            val rating = ratedUdids[udid]
                            ratedUdids[udid] = if (rating != null) rating + 1 else 0
                        }
                    }
                    onCallCompleted()
                }

                override fun onFailure(call: ApiCall, error: Exception) {
                    lastError = error
                    onCallCompleted()
                }
            })
        }
    }

    /**
     * Runs discovery on first access; later reads reuse that list.
     */
    val isServiceAvailable: Boolean
        get() {
            findServices()
            return availableServices.isNotEmpty()
        }

    interface ResultCallback {
        fun onSuccess(uuid: String?)
        fun onFailure(error: Exception?)
    }

    companion object {
        const val WHAT_OPEN_UDID = 1
        private const val MAX_SERVICES = 3
        private const val ENOUGH_TIME_FOR_ALL_SERVICES_TO_REPLY_IN_SECOND = 15L//to number of MAX_SERVICES

        @JvmStatic
        fun getClient(context: Context): MRGSOpenUdidClient {
            // Each call builds a new client, so discovered services and the cached result belong
            // to that instance only.
            return MRGSOpenUdidClient(context.applicationContext as Application)
        }
    }

}
