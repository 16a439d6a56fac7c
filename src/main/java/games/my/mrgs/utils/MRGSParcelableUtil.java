/*
 * Turns raw Parcel bytes back into an object through the type's Creator, using a pooled Parcel.
 */
package games.my.mrgs.utils;

import android.os.Parcel;
import android.os.Parcelable;

public final class MRGSParcelableUtil {
    private MRGSParcelableUtil() {
    }

    /**
     * Reads back an object written to a Parcel's bytes.
     */
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end; without rewinding, the creator would read
            // nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
