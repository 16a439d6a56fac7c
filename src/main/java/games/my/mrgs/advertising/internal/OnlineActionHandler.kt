/*
 * Adapts transfer-manager upload callbacks to one consumer, called with null on both failure and
 * success, so the listener learns only that the upload ended.
 */
package games.my.mrgs.advertising.internal

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.utils.optional.Consumer

class OnlineActionHandler(private val listener: Consumer<Void>) : MRGSTransferManager.MRGSTransferManagerDelegate {

    override fun uploadFailed(item: MRGSMap?, error: String?, originalParams: MRGSMap?) {
        listener.accept(null)
    }

    override fun uploadFinished(loadData: String?, originalParams: MRGSMap?) {
        listener.accept(null)
    }

    companion object {
        const val ACTION_ONLINE = "online"
    }
}
