/*
 * One request that runs synchronously when execute is called.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Call {
    HttpResponse execute() throws IOException;
}
