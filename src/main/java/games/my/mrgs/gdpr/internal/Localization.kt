/*
 * Holds the localized texts for the consent page, read from a JSON object by key, with the JSON
 * itself kept as the source of the fields. It crosses Android components as a Parcelable by
 * writing only the JSON string and parsing it again on the way back, so the init block rebuilds
 * every field on both sides.
 */
package games.my.mrgs.gdpr.internal

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

@SuppressLint("ParcelCreator")
internal class Localization(val json: JSONObject) : Parcelable {

    val language: String
    val header: String
    val updatedHeader: String
    val text: String
    val updateText: String
    val updateCheckBox: String
    val advertisingText: String
    val advertisingCheckBox: String
    val submitButton: String
    val continueButton: String
    val publisherUpdateText: String

    init {
        // Language is lowercased so HtmlPageBuilder's check against "ko" also matches "KO". A
        // missing key becomes an empty string, as optString gives.
        language                = json.optString("language").lowercase()
        header                  = json.optString("gdpr_header")
        updatedHeader           = json.optString("gdpr_update_header")
        text                    = json.optString("gdpr_text")
        updateText              = json.optString("gdpr_update_text")
        updateCheckBox          = json.optString("gdpr_update_check_box")
        advertisingText         = json.optString("gdpr_advertising_text")
        advertisingCheckBox     = json.optString("gdpr_advertising_check_box")
        submitButton            = json.optString("gdpr_submit_button")
        continueButton          = json.optString("gdpr_continue_button")
        publisherUpdateText     = json.optString("gdpr_publisher_update_text")
    }

    /*****************************************************************************************************
     *  Parcelable implementation
     ****************************************************************************************************/

    constructor(parcel: Parcel) : this(JSONObject(checkNotNull(parcel.readString())))

    /**
     * Writes only the JSON string. The Parcel constructor above reads it back through
     * checkNotNull, which throws IllegalStateException on a null string, and JSONObject throws
     * JSONException if the string is malformed.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(json.toString())
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Localization> {
        override fun createFromParcel(parcel: Parcel) = Localization(parcel)
        override fun newArray(size: Int): Array<Localization?> = arrayOfNulls(size)
    }
}
