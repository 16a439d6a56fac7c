/*
 * Builds the Facebook credentials list that a provider consumer asks for. The list is empty when
 * the shared MRGSFacebook instance reports logged out or has no token. Otherwise it holds one map
 * with the network tag and the access token string.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

final class CredentialsProvider implements Provider<List<MRGSMap>> {

    private static final String NETWORK_FB = "fb";

    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";

    private CredentialsProvider() {
    }

    /**
     * A null token adds nothing, so a logged-in state without a token still gives an empty list.
     */
    private void applyCredentials(List<MRGSMap> credentials, MRGSAccessToken token) {
        if (token != null) {
            MRGSMap credential = new MRGSMap();
            credential.put(J_NETWORK, NETWORK_FB);
            credential.put(J_TOKEN, token.getAccessToken());
            credentials.add(credential);
        }
    }

    @Override
    public List<MRGSMap> get() {
        List<MRGSMap> credentials = new ArrayList<>(1);

        MRGSFacebook fb = MRGSFacebook.getInstance();
        if (fb.isLoggedIn()) {
            // The cast assumes the shared instance is a FacebookWrapper, whose synchronous
            // getAccessToken returns null unless a cloud or mobile implementation is installed.
            applyCredentials(credentials, ((FacebookWrapper) fb).getAccessToken());
        }
        return credentials;
    }
}
