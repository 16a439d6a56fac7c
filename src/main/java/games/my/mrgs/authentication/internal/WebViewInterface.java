/*
 * The screen side of a network's dialog, which the logic can ask to close.
 */
package games.my.mrgs.authentication.internal;

/**
 * The screen that shows a network's dialog.
 */
public interface WebViewInterface {
    void dismiss();
}
