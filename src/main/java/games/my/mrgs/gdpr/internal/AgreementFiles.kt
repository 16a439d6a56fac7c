/*
 * Helpers used to show the agreement. They pick the page asset for the show reason, pick the texts
 * for the device language, and test that an asset can be opened.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import java.util.Locale

/**
 * The default pages' twins that leave out the advertising choice.
 */
private val pagesWithoutAdvertising = mapOf(
    "mrgsgdpr/agreement.html" to "mrgsgdpr/agreement_no_advertising.html",
    "mrgsgdpr/agreement_update.html" to "mrgsgdpr/agreement_update_no_advertising.html",
    "mrgsgdpr/agreement_publisher.html" to "mrgsgdpr/agreement_publisher_no_advertising.html",
)

/**
 * The agreement page for the reason it is shown; null when nothing is to be shown. An empty name
 * gives the default page for the reason. A default page leaves out the advertising choice when the
 * params don't ask for it or the player has already accepted advertising; a game's own page is
 * shown as it is.
 */
internal fun findSuitableXmlFile(
    params: MRGSGDPRShowParams,
    reason: MRGSGDPRShowReason,
    agreement: MRGSGDPRAgreement?,
    isAdvertisingAccepted: Boolean,
): String? {
    // A fresh params object supplies the default names, so the defaults are kept only in
    // MRGSGDPRShowParams.
    val defaults = MRGSGDPRShowParams()
    val fileName = when (reason) {
        MRGSGDPRShowReason.INITIAL -> params.initialAgreementFile.orDefault(defaults.initialAgreementFile)
        MRGSGDPRShowReason.VERSION_UPDATE -> params.updateAgreementFile.orDefault(defaults.updateAgreementFile)
        MRGSGDPRShowReason.PUBLISHER_UPDATE -> params.publisherUpdateFile.orDefault(defaults.publisherUpdateFile)
        // Returns at once, before the advertising swap is considered.
        MRGSGDPRShowReason.NONE -> return null
    }
    // E.g. INITIAL with advertising asked for and not yet accepted gives mrgsgdpr/agreement.html;
    // once advertising is accepted it gives mrgsgdpr/agreement_no_advertising.html. A name missing
    // from the table falls through unchanged, and a null name stays null.
    return if (params.isWithAdvertising && !isAdvertisingAccepted) fileName else pagesWithoutAdvertising[fileName] ?: fileName
}

/**
 * Only an empty string is replaced. A null name passes through as null, which makes the chooser
 * return null.
 */
private fun String?.orDefault(default: String): String? = if (this?.isEmpty() == true) default else this

/**
 * The texts in the device's language, else English, else the first there is.
 */
internal fun findSuitableLocalization(localizations: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? {
    // Codes are lowercased with the root locale so the comparison does not depend on the device's
    // case rules.
    val deviceLanguage = Locale.getDefault().language.lowercase(Locale.ROOT)
    // Three passes in order: the device language, then "en", then the first entry; an empty list
    // gives null. E.g. device "de" with entries fr and en gives en.
    return localizations.firstOrNull { it.language.lowercase(Locale.ROOT) == deviceLanguage }
        ?: localizations.firstOrNull { it.language.lowercase(Locale.ROOT) == "en" }
        ?: localizations.firstOrNull()
}

/**
 * Throws when the app has no asset of that name.
 */
internal fun checkAssets(context: Context, fileName: String) {
    // The stream is closed at once; nothing is read from it.
    context.assets.open(fileName).close()
}
