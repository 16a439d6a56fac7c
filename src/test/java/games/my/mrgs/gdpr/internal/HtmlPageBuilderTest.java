/*
 * Checks HtmlPageBuilder.buildHtml on small inputs. It covers placeholder filling from a
 * Localization, app ids added to policy links, host swapping, the header wrap for the "KO"
 * language, and input left unchanged when no app id or texts are given.
 */
package games.my.mrgs.gdpr.internal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HtmlPageBuilderTest {

    /**
     * The update text itself holds a publisher placeholder, so filling it needs the publisher
     * passed to the builder.
     */
    private static Localization texts(String language) throws Exception {
        return new Localization(new JSONObject().put("language", language).put("gdpr_header", "Terms")
                .put("gdpr_publisher_update_text", "Now by $GDPR_PUBLISHER$"));
    }

    @Test
    public void placeholdersLinksAndHostAreFilled() throws Exception {
        final String html = "<h1>$GDPR_HEADER$</h1><p>$GDPR_PUBLISHER_UPDATE_TEXT$</p>"
                + "<a href=\"https://sdk.example/pub/terms.php?lang=en\">t</a><a href=\"https://sdk.example/pub/privacy.php\">p</a>"
                + "<img src=\"https://mrgs.my.games/logo.png\">";
        // The publisher is trimmed of its spaces. appId=42 is put before a link's own query, or
        // added as a new query, and the image host is replaced by the given host.
        assertEquals("<h1>Terms</h1><p>Now by New Games</p>"
                        + "<a href=\"https://sdk.example/pub/terms.php?appId=42&lang=en\">t</a><a href=\"https://sdk.example/pub/privacy.php?appId=42\">p</a>"
                        + "<img src=\"https://mrgs.mg-inf.com/logo.png\">",
                new HtmlPageBuilder("42", " New Games ", html, "mrgs.mg-inf.com", texts("en")).buildHtml());

        // The upper-case "KO" still triggers the keep-all paragraph wrap, and a null host causes
        // no error.
        assertEquals("<h1><p style=\"word-break: keep-all; margin: 0; padding: 0;\">Terms</p></h1>",
                new HtmlPageBuilder("42", "", "<h1>$GDPR_HEADER$</h1>", null, texts("KO")).buildHtml());
        // With an empty app id, an empty publisher and no Localization, the input comes back
        // unchanged.
        assertEquals("$GDPR_HEADER$ https://sdk.example/pub/privacy.php",
                new HtmlPageBuilder("", "", "$GDPR_HEADER$ https://sdk.example/pub/privacy.php", "mrgs.mg-inf.com", null).buildHtml());
    }
}
