/*
 * Groups the callbacks for social features, and the interface has no methods of its own. Sent
 * requests report their receivers as strings and received requests come as a raw MRGSList. Friends
 * come as users, while delete and share report only success or an error.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * The callbacks of the social networks' friends, game requests and sharing.
 */
public interface MRGSSocial {
    interface FriendsCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }

    interface GameRequestCallback {
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    interface GameRequestResultCallback {
        void onSuccess(List<String> receivers);

        void onError(MRGSError error);
    }

    interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
