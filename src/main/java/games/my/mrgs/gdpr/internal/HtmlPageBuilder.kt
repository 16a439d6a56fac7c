/*
 * Turns an HTML template into the page shown to the user. buildHtml first swaps each known
 * placeholder token for text from the optional Localization. It then passes the result through
 * modifyTermsLinks, which tags the two terms and privacy links with the project id and, when a
 * host is given, runs MRGSStringUtils.replaceDefaultUrls over the page. Without a Localization the
 * placeholders stay in the page untouched, and only the link step runs.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.utils.MRGSStringUtils

internal class HtmlPageBuilder(private val projectId: String,
                               private val publisher: String,
                               private val html: String,
                               private val host: String? = null,
                               private val localization: Localization? = null) {

    private enum class PlaceHolder(val placeholder: String) {
        HEADER("\$GDPR_HEADER\$"),
        UPDATE_HEADER("\$GDPR_UPDATE_HEADER\$"),
        TEXT("\$GDPR_TEXT\$"),
        UPDATE_TEXT("\$GDPR_UPDATE_TEXT\$"),
        UPDATE_CHECKBOX("\$GDPR_UPDATE_CHECK_BOX\$"),
        ADVERTISING_TEXT("\$GDPR_ADVERTISING_TEXT\$"),
        ADVERTISING_CHECK_BOX("\$GDPR_ADVERTISING_CHECK_BOX\$"),
        SUBMIT_BUTTON("\$GDPR_SUBMIT_BUTTON\$"),
        CONTINUE_BUTTON("\$GDPR_CONTINUE_BUTTON\$"),
        PUBLISHER_UPDATE_TEXT("\$GDPR_PUBLISHER_UPDATE_TEXT\$"),
    }

    private val privacyLinks = listOf("https://sdk.example/pub/terms.php",
                                      "https://sdk.example/pub/privacy.php")

    private fun findTextByPlaceholder(ph: PlaceHolder,
                                      localization: Localization) : String {
        return when(ph) {
            PlaceHolder.HEADER -> localization.header
            PlaceHolder.UPDATE_HEADER -> localization.updatedHeader
            PlaceHolder.TEXT -> localization.text
            PlaceHolder.UPDATE_TEXT -> localization.updateText
            PlaceHolder.UPDATE_CHECKBOX -> localization.updateCheckBox
            PlaceHolder.ADVERTISING_TEXT -> localization.advertisingText
            PlaceHolder.ADVERTISING_CHECK_BOX -> localization.advertisingCheckBox
            PlaceHolder.SUBMIT_BUTTON -> localization.submitButton
            PlaceHolder.CONTINUE_BUTTON -> localization.continueButton
            // The publisher text holds its own token, which is filled with the publisher name
            // after spaces are trimmed from both ends.
            PlaceHolder.PUBLISHER_UPDATE_TEXT -> localization.publisherUpdateText.replace("\$GDPR_PUBLISHER\$", publisher.trim())
        }
    }

    private fun modifyTermsLinks(content: String) : String {
        // An empty project id or an empty page skips both the tagging and the host step.
        if (projectId.isEmpty() || content.isEmpty())
            return content

        var result = content

        // For project id "42", a link followed by "?x=1" becomes the link with "?appId=42&x=1",
        // and a quoted bare link becomes the quoted link with "?appId=42". The query form is
        // rewritten before the quoted form because the quoted rewrite adds a "?" that the query
        // check would otherwise match and tag a second time.
        privacyLinks.forEach { termUrl ->
            val session = "appId=$projectId"
            if (result.contains("$termUrl?")) {
                result = result.replace("$termUrl?", "$termUrl?$session&")
            }
            if (result.contains("\"" + termUrl + "\"")) {
                result = result.replace("\"$termUrl\"", "\"$termUrl?$session\"")
            }
        }

        if (host?.isNotEmpty() == true) {
            result = MRGSStringUtils.replaceDefaultUrls(result, host)
        }

        return result
    }

    fun buildHtml() : String {
        var result = html

        localization?.also { localization ->
            PlaceHolder.values().forEach { ph ->
                if (result.contains(ph.placeholder)) {
                    var value = findTextByPlaceholder(ph, localization)

                    // Korean text is wrapped in a paragraph with keep-all word breaking, so lines
                    // break between words rather than inside them. Margin and padding are zeroed
                    // so the wrapper adds no spacing.
                    if (localization.language == "ko") {
                        value = "<p style=\"word-break: keep-all; margin: 0; padding: 0;\">$value</p>"
                    }

                    // String.replace swaps every occurrence, so a token used twice in the template
                    // is filled in both places.
                    result = result.replace(ph.placeholder, value)
                }
            }
        }

        result = modifyTermsLinks(result)
        return result
    }
}
