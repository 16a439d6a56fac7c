/*
 * Keeps a shared list of tracking URLs and sends each one as an HTTP GET on a background executor.
 * Failed links are retried across passes and dropped after too many errors. prepare loads saved
 * links once, onStart allows passes, and onStop halts them and saves the list. addLinks and the
 * end of each pass also call runExecutor. Each pass works on a snapshot, removes links that
 * succeeded or were given up, then writes what remains to storage. Atomic flags keep at most one
 * pass in flight and start another when links arrived meanwhile.
 */
package games.my.mrgs.advertising.internal

import android.content.Context

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.tracker.MRGSTracker

import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic

class AdTrackingLinkManager(
        private val client: RestClient,
        private val executor: ExecutorService,
        private val storage: AdTrackingLinkStorage,
        private val readyLinks: MutableList<AdTrackingLink>) {

    private val isRunning = AtomicBoolean()
    /**
     * Starts true, so no pass runs until onStart has been called.
     */
    private val isShutDown = AtomicBoolean(true)
    private val isPrepared = AtomicBoolean()
    /**
     * Set when links are added, so the pass in progress is followed by another that picks them up.
     */
    private val hasUpdates = AtomicBoolean()

    private fun saveLinks(context: Context) {
        val started = System.currentTimeMillis()
        synchronized(readyLinks) {
            MRGSLog.d("MRGSAdvertising(LinkManager) save links: " + readyLinks.size)
            storage.write(context, readyLinks)
        }
        MRGSLog.d("MRGSAdvertising(LinkManager) save ended: " + (System.currentTimeMillis() - started) + "ms")
    }

    private fun trackFailedSending(link: AdTrackingLink, errorMessage: String = "") {
        val eventParameters: Map<String?, Any> = mutableMapOf(
                "customString1" to "advertising_tracking_error",
                "customParams" to mutableMapOf(
                        "link" to link.link,
                        "errorMessage" to errorMessage
                )

        )
        MRGSTracker.trackEvent("advertising_tracking_error", eventParameters)
    }

    fun addLinks(context: Context, links: List<String>) {
        MRGSLog.d("MRGSAdvertising(LinkManager) add links: " + links.size)
        links.forEach { readyLinks.add(AdTrackingLink(it)) }
        hasUpdates.set(true)
        runExecutor(context.applicationContext)
    }

    fun onStart(context: Context) {
        isShutDown.set(false)
        runExecutor(context.applicationContext)
    }

    fun onStop(context: Context) {
        isShutDown.set(true)
        saveLinks(context.applicationContext)
    }

    fun prepare(context: Context) {
        if (isPrepared.compareAndSet(false, true)) {
            executor.submit {
                synchronized(readyLinks) {
                    val links = storage.read(context)
                    MRGSLog.d("MRGSAdvertising(LinkManager) restored links: " + links.size)
                    readyLinks.addAll(links)
                }
                // onStart may have found the list still empty, so the restored links start a pass
                runExecutor(context)
            }
        }
    }

    fun runExecutor(context: Context) {
        if (readyLinks.isEmpty()) return
        if (isShutDown.get()) return
        // Only the caller that flips this from false to true submits a pass; the others return and
        // rely on hasUpdates or a later trigger.
        if (isRunning.getAndSet(true)) return
        executor.submit {
            // The pass works on a copy, so links added meanwhile don't change it; they wait for
            // the rerun at the end.
            val links = LinkedBlockingQueue<AdTrackingLink>()
            synchronized(readyLinks) {
                MRGSLog.d("MRGSAdvertising(LinkManager) ready links: " + readyLinks.size)
                links.addAll(readyLinks)
            }
            // Stopping ends the pass between requests; unsent links stay in readyLinks for the
            // next start.
            while (!isShutDown.get()) {
                if (links.isEmpty()) break
                MRGSLog.d("MRGSAdvertising(LinkManager) running links: " + links.size)
                val next = links.poll()
                try {
                    requireNotNull(next)
                    MRGSLog.d("MRGSAdvertising(LinkManager) next links: " + next.link)
                    val request = with(HttpRequest.Builder()) {
                        url(next.link)
                        get()
                        build()
                    }
                    val call = client.newCall(request)
                    val response = call.execute()
                    if (response.isSuccessful) {
                        // AdTrackingLink doesn't override equals, so this removes the exact
                        // instance taken from the snapshot.
                        readyLinks.remove(next)
                    } else {
                        // A code of 0 counts as a network event: nothing is thrown, the attempt
                        // counter is untouched and the link stays for a later pass.
                        val isNetworkEvent = response.code() == 0
                        if (!isNetworkEvent) {
                            val message = "code: " + response.code() + ", message: " + response.message()
                            throw IOException(message)
                        }
                    }
                } catch (e: Exception) {
                    MRGSLog.d("MRGSAdvertising(LinkManager) sending link error: $e")
                    // attempts starts at 0 and rises once per error, so the 11th error makes it
                    // 11, which exceeds 10, and the link is dropped and reported.
                    val isFailedSending = next?.attempts?.incrementAndGet()?.let { it > 10 } ?: false
                    if (isFailedSending) {
                        readyLinks.remove(next)
                        val message = e.message ?: "Unknown io exception."
                        trackFailedSending(next!!, message)
                    }
                }
            }
            saveLinks(context)
            // Cleared before hasUpdates is checked, so the rerun below isn't rejected by its own
            // running flag.
            isRunning.set(false)
            if (hasUpdates.compareAndSet(true, false)) runExecutor(context)
        }
    }

    companion object {
        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdTrackingLinkManager() }
    }

    /**
     * Default wiring: 30 second timeouts, a single thread so passes and the restore in prepare
     * never overlap, and a synchronized list.
     */
    private constructor() : this(
            RestClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(HttpLoggingInterceptor())
                    .build(),
            Executors.newSingleThreadExecutor(),
            AdTrackingLinkStorage(),
            Collections.synchronizedList(mutableListOf())
    )
}
