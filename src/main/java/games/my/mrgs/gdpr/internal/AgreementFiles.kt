package games.my.mrgs.gdpr.internal

import android.content.Context
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import java.util.Locale

/**
 * The agreement page for the reason it is shown; null when nothing is to be shown.
 */
internal fun findSuitableXmlFile(
    params: MRGSGDPRShowParams,
    reason: MRGSGDPRShowReason,
    agreement: MRGSGDPRAgreement?,
    isAdvertisingAccepted: Boolean,
): String? = when (reason) {
    MRGSGDPRShowReason.INITIAL -> params.initialAgreementFile
    MRGSGDPRShowReason.VERSION_UPDATE -> params.updateAgreementFile
    MRGSGDPRShowReason.PUBLISHER_UPDATE -> params.publisherUpdateFile
    MRGSGDPRShowReason.NONE -> null
}

/**
 * The texts in the device's language, else English, else the first there is.
 */
internal fun finSuitableLocalization(localizations: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? {
    val deviceLanguage = Locale.getDefault().language.lowercase(Locale.ROOT)
    return localizations.firstOrNull { it.language.lowercase(Locale.ROOT) == deviceLanguage }
        ?: localizations.firstOrNull { it.language.lowercase(Locale.ROOT) == "en" }
        ?: localizations.firstOrNull()
}

/**
 * Throws when the app has no asset of that name.
 */
internal fun checkAssets(context: Context, fileName: String) {
    context.assets.open(fileName).close()
}
