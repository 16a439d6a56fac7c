/*
 * Checks that PayloadStorageV2 writes a product's developer payload, user id and promo code to a
 * file that a fresh instance reads back. It also checks that the file does not hold the payload as
 * readable text, and that a removed product reads back as an empty payload.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.utils.MRGSFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PayloadStorageV2Test {

    @Test
    public void payloadsAreKeptEncodedAcrossStarts() {
        AppRun.start();
        new PayloadStorageV2().savePayload("gems_100", "pilot-7", "order-1", "SPRING24");

        final PayloadStorageV2 restarted = new PayloadStorageV2();
        assertEquals("order-1", restarted.getDeveloperPayload("gems_100"));
        assertEquals("SPRING24", restarted.getPromoCode("gems_100"));
        // The second argument is returned when the product has no saved entry, as with vip.
        assertEquals("pilot-7", restarted.getUserId("gems_100", "pilot-8"));
        assertEquals("pilot-8", restarted.getUserId("vip", "pilot-8"));
        final byte[] file = MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + "developerPayload.dat");
        // The raw file is decoded as UTF-8 and must not contain the payload text.
        assertFalse(new String(file, StandardCharsets.UTF_8).contains("order-1"));

        restarted.removePayload("gems_100");
        assertEquals("", new PayloadStorageV2().getDeveloperPayload("gems_100"));
    }
}
