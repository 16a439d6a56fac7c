/*
 * Bundles what the consent screen needs in order to open: project id, file name, publisher,
 * background colour, whether outside links may open in the web view, an optional host and an
 * optional Localization. It crosses Android components as a Parcelable.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable

internal class ShowOptions(val projectId: String,
                           val fileName: String,
                           val publisher: String,
                           val backgroundColor: Int,
                           val isExternalLinksInWebViewAllowed: Boolean,
                           val host: String? = null,
                           val localization: Localization? = null) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one order
     * without the other shifts every later value. The three required strings throw
     * IllegalStateException if null, while host and localization may come back null.
     */
    constructor(parcel: Parcel) : this(
        checkNotNull(parcel.readString()),
        checkNotNull(parcel.readString()),
        checkNotNull(parcel.readString()),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readParcelable(Localization::class.java.classLoader)) {
    }

    override fun toString(): String {
        return "ShowOptions(projectId='$projectId', fileName='$fileName', publisher='$publisher', host='$host', backgroundColor=$backgroundColor, isExternalLinksInWebViewAllowed=$isExternalLinksInWebViewAllowed, localization=$localization)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectId)
        parcel.writeString(fileName)
        parcel.writeString(publisher)
        parcel.writeInt(backgroundColor)
        // The boolean travels as byte 1 or 0 and is read back as true for any non-zero byte.
        parcel.writeByte(if (isExternalLinksInWebViewAllowed) 1 else 0)
        parcel.writeString(host)
        parcel.writeParcelable(localization, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShowOptions> {
        override fun createFromParcel(parcel: Parcel): ShowOptions {
            return ShowOptions(parcel)
        }

        override fun newArray(size: Int): Array<ShowOptions?> {
            return arrayOfNulls(size)
        }
    }
}
