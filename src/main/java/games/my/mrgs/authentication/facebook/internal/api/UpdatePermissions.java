/*
 * Asks the Graph API for the token's permission entries and keeps the names of those whose status
 * is exactly "granted". Every other status is dropped, and a missing data list gives an empty
 * result.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions the user granted the token.
 */
public final class UpdatePermissions {
    private final Token token;

    public UpdatePermissions(Token token) {
        this.token = token;
    }

    public void execute(PermissionsCallback callback) {
        Graph.call(Graph.url(token, "me/permissions", "permission,status"), false, answer -> {
            final List<String> granted = new ArrayList<>();
            final Object data = answer.get("data");
            if (data instanceof MRGSList) {
                for (Object item : (MRGSList) data) {
                    // An entry that is not a map throws here and reaches the callback as an API
                    // error through Graph.call.
                    final MRGSMap permission = (MRGSMap) item;
                    if ("granted".equals(permission.get("status"))) {
                        // A granted entry without a name is added as "null".
                        granted.add(String.valueOf(permission.get("permission")));
                    }
                }
            }
            callback.onSuccess(granted);
        }, callback::onError);
    }

    public interface PermissionsCallback {
        void onSuccess(List<String> permissions);

        void onError(MRGSError error);
    }
}
