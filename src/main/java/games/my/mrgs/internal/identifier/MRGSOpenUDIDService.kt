/*
 * Bound service that answers identifier requests from other apps over a Messenger, with messages
 * handled on the main looper. A WHAT_OPEN_UDID request gets a reply with the same what and the
 * stored identifier under the key "udid". Any other request gets an empty reply that echoes its
 * what. Replies go to the sender's replyTo; when that is null nothing is sent, and a
 * RemoteException from a sender that has gone away is ignored.
 */
package games.my.mrgs.internal.identifier

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import games.my.mrgs.internal.MRGServiceImpl

class MRGSOpenUDIDService : Service() {

    class IncomingHandler(
        private val service: MRGSOpenUDIDService
    ) : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MRGSOpenUdidClient.WHAT_OPEN_UDID -> service.handleOpenUdidRequest(msg)
                else -> service.handleUnknownRequest(msg)
            }
        }
    }

    /**
     * onBind returns this messenger's binder, so every bound client talks to this one handler.
     */
    private val messenger = Messenger(IncomingHandler(this))

    private fun handleOpenUdidRequest(msg: Message) {
        try {
            val udid = OpenUDIDStorage().getOpenUDID()
            val replyMessage = Message.obtain(null, msg.what).apply {
                this.data = Bundle().apply {
                    putString("udid", udid)
                }
            }
            msg.replyTo?.send(replyMessage)
        } catch (ignored: RemoteException) {
        }
    }

    private fun handleUnknownRequest(msg: Message) {
        try {
            val replyMessage = Message.obtain(null, msg.what)
            msg.replyTo?.send(replyMessage)
        } catch (ignored: RemoteException) {
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Another app's bind may start this process before the app starts the SDK.
        MRGServiceImpl.setAppContext(this)
    }

    override fun onBind(intent: Intent): IBinder {
        return messenger.binder
    }
}
