/*
 * Receives the result of TransferManager.requestAsync on its background thread.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    /**
     * Every answer of the server, whatever its code.
     */
    void onResponse(Call call, HttpResponse response);
}
