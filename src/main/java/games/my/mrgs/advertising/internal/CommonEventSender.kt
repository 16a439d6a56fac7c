/*
 * Sends a campaign's click and show events to the transfer buffer, each at most once per sender
 * instance, and records shown campaigns in the advert history.
 */
package games.my.mrgs.advertising.internal

import android.content.Context

import games.my.mrgs.MRGSLog
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.utils.DeviceUtils

import java.util.concurrent.atomic.AtomicBoolean

class CommonEventSender(private val campaign: MRGSAdvertisingCampaign, private val payload: String?) {

    private val isShowEventAlreadySent = AtomicBoolean(false)
    private val isClickEventAlreadySent = AtomicBoolean(false)

    fun onClick(context: Context) {
        // getAndSet checks and marks in one step, so concurrent calls still send a single click.
        if (isClickEventAlreadySent.getAndSet(true)){
            MRGSLog.vp("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
            return
        }

        MRGSTransferManager.addToSendingBuffer(
            AdvertisingClickAction.createRequest(campaign.id, campaign.subId, DeviceUtils.getUserAgent(context).orElse(""))
                .build()
        )
    }

    fun onShow(context: Context) {
        if (isShowEventAlreadySent.getAndSet(true)){
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: ${campaign.id}")
            return
        }

        // A null payload or a missing user agent is sent as an empty string.
        MRGSTransferManager.addToSendingBuffer(AdvertisingCompleteRequest.createRequest(campaign.id, campaign.subId, false, payload?:"", DeviceUtils.getUserAgent(context).orElse("")))
        // Only the first show stores the campaign in history, since repeat calls return above.
        AdvertHistoryManager.getInstance().saveCampaign(campaign)
    }
}
