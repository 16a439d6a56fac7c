/*
 * Reads the texts of the COPPA birthday, check, email and restrict screens for one language from a
 * JSONObject. Each missing key becomes an empty string, and the language code is lowercased. Only
 * the raw JSON goes into a Parcel, and the Parcel constructor parses it back, so the receiving
 * side rebuilds every field from the same keys.
 */
package games.my.mrgs.coppa.internal.data

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import org.json.JSONObject

class Localization(private val json: JSONObject) : Parcelable {

    /**
     * Locale.ROOT makes the lowercasing independent of the device locale, so "KO" always becomes
     * "ko".
     */
    val language: String = json.optString("language", "").lowercase(Locale.ROOT)
    val description: String = json.optString("description", "")

    val birthdayTitle: String = json.optString("birthday_title", "")
    val birthdayBody: String = json.optString("birthday_body", "")
    val birthdayBtnPositive: String = json.optString("birthday_btn_positive", "")
    val birthdayBtnNegative: String = json.optString("birthday_btn_negative", "")

    val checkTitle: String = json.optString("check_title", "")
    val checkBody: String = json.optString("check_body", "")
    val checkChangeEmail: String = json.optString("check_change_email", "")
    val checkSendEmailAgain: String = json.optString("check_send_email_again", "")
    val checkBtn: String = json.optString("check_btn", "")

    val emailTitle: String = json.optString("email_title", "")
    val emailBody: String = json.optString("email_body", "")
    val emailInputHint: String = json.optString("email_input_hint", "")
    val emailBtnSubmit: String = json.optString("email_btn_submit", "")
    val emailBtnBack: String = json.optString("email_btn_back", "")

    val restrictTitle: String = json.optString("restrict_title", "")
    val restrictBody: String = json.optString("restrict_body", "")
    val restrictBtnBack: String = json.optString("restrict_btn_back", "")

    /**
     * checkNotNull throws IllegalStateException when the parcel holds a null string. A malformed
     * string makes the JSONObject constructor throw JSONException.
     */
    constructor(parcel: Parcel) : this(JSONObject(checkNotNull(parcel.readString())))

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(json.toString())
    }

    /**
     * The companion is named CREATOR, so it is emitted as the static CREATOR field that Android
     * looks up when it unmarshals a Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<Localization> {
        override fun createFromParcel(parcel: Parcel): Localization {
            return Localization(parcel)
        }

        override fun newArray(size: Int): Array<Localization?> = arrayOfNulls(size)
    }
}
