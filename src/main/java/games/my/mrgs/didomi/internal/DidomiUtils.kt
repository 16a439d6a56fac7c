/*
 * Helpers over the SDK instance that do not throw; they fall back to false or log instead.
 */
package games.my.mrgs.didomi.internal

import games.my.mrgs.MRGSLog
import io.didomi.sdk.Didomi
import io.didomi.sdk.models.UserStatus

/**
 * The user took a decision and refused no purpose; false when Didomi can't tell.
 */
internal fun hasAcceptedAgreement(didomi: Didomi): Boolean = try {
    val purposes = didomi.userStatus.purposes.global
    // For example, nothing left to collect with enabled [a] and disabled [] gives true; an empty
    // enabled set gives false; any disabled purpose gives false.
    !didomi.shouldUserStatusBeCollected() && purposes.enabled.isNotEmpty() && purposes.disabled.isEmpty()
} catch (e: Exception) {
    MRGSLog.d("MRGSDidomi#hasAcceptedAgreement failed, cause: $e")
    false
}

/**
 * Checks only the global enabled set, and the id must match exactly.
 */
internal fun hasAcceptedPurpose(purposes: UserStatus.Purposes, id: String): Boolean = id in purposes.global.enabled

/**
 * Runs the block once Didomi is ready; a failure is logged, not thrown.
 */
internal fun Didomi.onSafeReady(block: () -> Unit) {
    try {
        // The try covers the call that registers the block; any exception thrown there is logged
        // and swallowed.
        onReady { block() }
    } catch (e: Exception) {
        MRGSLog.error("MRGSDidomi#onReady failed, cause: ${e.message}", e)
    }
}
