/*
 * Binds to another app's service, sends it a copy of the message with a reply messenger, and
 * passes the first outcome to the callback: the reply, a send error, a disconnect, a refused bind
 * or a timeout. Every path goes through finish, which lets one outcome through, cancels the
 * timeout and unbinds.
 */
package games.my.mrgs.internal.identifier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Exactly one of these runs per call, on the main thread, after the service has been unbound.
 */
internal interface ApiCallback {
    fun onSuccess(call: ApiCall, response: Message)
    fun onFailure(call: ApiCall, error: Exception)
}

internal class OpenUDIDServicesPermissionException : Exception()

internal class OpenUDIDServicesNotAvailableException : Exception()

/**
 * One request to another app's OpenUDID service: bind, send the message, hand on the reply,
 * unbind. A service that does not answer in time fails the call.
 */
internal class ApiCall(
    private val client: MRGSOpenUdidClient,
    private val intent: Intent,
    private val message: Message,
) {
    /**
     * Set by the first finish, so later outcomes, such as a reply after the timeout, are dropped.
     */
    private val isDone = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ApiCallback? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A copy, so setting replyTo leaves the caller's message unchanged.
            val request = Message.obtain(message)
            request.replyTo = Messenger(object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    // The reply is copied because the looper recycles msg once handleMessage
                    // returns.
                    finish { it.onSuccess(this@ApiCall, Message.obtain(msg)) }
                }
            })
            try {
                Messenger(service).send(request)
            } catch (e: Exception) {
                finish { it.onFailure(this@ApiCall, e) }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            finish { it.onFailure(this@ApiCall, IllegalStateException("Disconnected from $name")) }
        }
    }

    fun enqueue(callback: ApiCallback) {
        this.callback = callback
        handler.post {
            val bound = try {
                client.application.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: SecurityException) {
                false
            }
            if (!bound) {
                finish { it.onFailure(this, IllegalStateException("Can't bind to ${intent.component}")) }
            } else {
                // The 5000 ms count starts once the bind is accepted, so it covers both connecting
                // and the reply.
                handler.postDelayed({
                    finish { it.onFailure(this, IllegalStateException("No answer from ${intent.component}")) }
                }, TIMEOUT_MS)
            }
        }
    }

    private fun finish(action: (ApiCallback) -> Unit) {
        if (!isDone.compareAndSet(false, true)) return
        handler.removeCallbacksAndMessages(null)
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException, and
            // ignoring it lets a refused bind still reach the callback.
            client.application.unbindService(connection)
        } catch (ignored: IllegalArgumentException) {
        }
        callback?.let(action)
    }

    private companion object {
        const val TIMEOUT_MS = 5000L
    }
}
