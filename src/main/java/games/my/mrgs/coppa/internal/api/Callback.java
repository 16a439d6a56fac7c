/*
 * Receives a backend call's parsed response, or the exception that stopped it.
 */
package games.my.mrgs.coppa.internal.api;

public interface Callback<T> {
    void onSuccess(T response);

    void onFailure(Exception e);
}
