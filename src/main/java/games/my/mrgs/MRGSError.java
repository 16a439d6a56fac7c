/*
 * An error code with its text that can be written to a Parcel, so it can travel inside a Bundle or
 * Intent. CREATOR is what Android uses to rebuild it. writeToParcel and the Parcel constructor
 * must agree on field order.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

public class MRGSError implements Parcelable {
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    /**
     * Reads in the order that writeToParcel writes, code first and then text. Changing one order
     * without the other would mix up the fields.
     */
    protected MRGSError(Parcel in) {
        this(in.readInt(), in.readString());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @Override
    public String toString() {
        // For example, code 5 with text "timeout" gives MRGSError{code=5, text='timeout'}.
        return "MRGSError{code=" + errorCode + ", text='" + errorText + "'}";
    }
}
