/*
 * Fetches a Facebook user's picture on a background thread and decodes it into a bitmap. The URL
 * is fixed at construction, with or without a requested size, and calling execute again fetches it
 * again. The callback runs inside the background task, not on the caller's thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.InputStream;
import java.net.URL;

/**
 * A user's picture.
 */
public final class AvatarRequest {
    private final String url;

    public AvatarRequest(String userId, int width, int height, boolean isGameLogin) {
        url = FacebookUtils.getAvatarUrl(userId, width, height, isGameLogin);
    }

    public AvatarRequest(String userId, boolean isGameLogin) {
        url = FacebookUtils.getAvatarUrl(userId, isGameLogin);
    }

    public void execute(MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            Bitmap avatar = null;
            // Any failure to open, read or close the stream ends in a single API error carrying
            // the exception's message, and no success is sent.
            try (InputStream in = new URL(url).openStream()) {
                avatar = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                callback.onError(AuthErrors.apiError("Couldn't load avatar: " + e.getMessage()));
                return;
            }
            // The decoder returns null for data it cannot read as an image, and that case gets its
            // own error.
            if (avatar == null) {
                callback.onError(AuthErrors.apiError("Couldn't decode avatar."));
            } else {
                callback.onSuccess(avatar);
            }
        });
    }
}
