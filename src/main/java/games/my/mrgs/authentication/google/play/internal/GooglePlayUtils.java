/*
 * Stateless helpers for the Play Games module: choosing its params, turning a Play Games Player
 * into an MRGSUser, and turning an avatar Drawable into a Bitmap.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.games.Player;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthUser;

import org.json.JSONObject;

import java.util.Map;

final class GooglePlayUtils {
    private static final String SERVER_BLOCK = "GooglePlayGames";

    private GooglePlayUtils() {
    }

    /**
     * The params the app gave win; otherwise the server's "GooglePlayGames" block
     * ({"enable": true, "clientId": ...}); null when neither enables it.
     */
    static MRGSGooglePlayGamesParams findGoogleParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                                                      Map<String, JSONObject> serverParams) {
        final MRGSModuleParams given = modulesParams.get(MRGSGooglePlayGamesParams.class);
        if (given != null) {
            return (MRGSGooglePlayGamesParams) given;
        }
        final JSONObject block = serverParams.get(SERVER_BLOCK);
        // A missing block, or one whose enable flag is not true, leaves the module off; clientId
        // becomes an empty string when the block has none.
        if (block != null && block.optBoolean("enable", false)) {
            return MRGSGooglePlayGamesParams.init(block.optString("clientId"));
        }
        return null;
    }

    static MRGSUser toMRGSUser(Player player) {
        // The player's display name fills both the nick and the full name, under the social id
        // "google_play_games".
        return AuthUser.builder(player.getPlayerId(), "google_play_games")
                .withNickName(player.getDisplayName())
                .withFullName(player.getDisplayName())
                .withAvatarUrl(player.getIconImageUrl())
                .build();
    }

    static Bitmap toBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap without copying it; every other drawable is drawn into
        // a new bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic sizes are -1 for drawables without a size of their own, such as a plain color,
        // and createBitmap rejects sizes of zero or less, so Math.max turns -1 x -1 into a 1 x 1
        // bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the canvas size; otherwise the drawable would draw at whatever bounds
        // it already had, which may be empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
