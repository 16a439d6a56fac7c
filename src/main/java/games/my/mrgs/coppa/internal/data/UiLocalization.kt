/*
 * Holds the error, timeout, cooldown and progress texts of the COPPA screens. Instances come
 * either from a fixed per-language table or from a Parcel. The table maps a language code to a
 * lazily built instance, and fromLanguage resolves a code against it with English as the default.
 * Parcelling writes the thirteen strings in declaration order, and the Parcel constructor reads
 * them back in that same order, so the two sides must stay in step.
 */
package games.my.mrgs.coppa.internal.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Encapsulates a set of localized UI strings used by the COPPA flow.
 * Contains predefined translations for English and Korean.
 */
internal class UiLocalization(
    val error: String,
    val timeout: String,
    val invalidEmail: String,
    val emailSendError: String,
    val emailCheckError: String,
    val allEmailsExpired: String,
    val cooldownExceeded: String,
    val minutes: String,
    val oneMinute: String,
    val lessThanMinute: String,
    val loading: String,
    val sending: String,
    val checking: String,
) : Parcelable {
    /**
     * Reads the strings in exactly the order writeToParcel writes them. Reordering either side
     * would swap texts without any error, since every field is a String. requireNotNull throws
     * IllegalArgumentException if any entry is null.
     */
    constructor(parcel: Parcel) : this(
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
    )

    override fun describeContents(): Int = 0

    /**
     * Writes the fields in declaration order: error first and checking last, thirteen strings in
     * all.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(error)
        parcel.writeString(timeout)
        parcel.writeString(invalidEmail)
        parcel.writeString(emailSendError)
        parcel.writeString(emailCheckError)
        parcel.writeString(allEmailsExpired)
        parcel.writeString(cooldownExceeded)
        parcel.writeString(minutes)
        parcel.writeString(oneMinute)
        parcel.writeString(lessThanMinute)
        parcel.writeString(loading)
        parcel.writeString(sending)
        parcel.writeString(checking)
    }

    companion object {
        /**
         * Each entry is wrapped in lazy, so a translation object is built only on its first
         * request and then shared by every later lookup with that code.
         */
        private val translations: Map<String, Lazy<UiLocalization>> = mapOf(
            "en" to lazy {
                // In English the cooldownExceeded text ends with "in", and minutes and oneMinute
                // are separate entries.
                UiLocalization(
                    error = "Error",
                    timeout = "Timeout",
                    invalidEmail = "Invalid email format.",
                    emailSendError = "Failed to send email. Try again later.",
                    emailCheckError = "Failed to check parent/guardian consent. Try again later.",
                    allEmailsExpired = "The approval timeout has expired, you need to re-enter email.",
                    cooldownExceeded = "Request limit exceeded. The next request can be made in",
                    minutes = "minutes",
                    oneMinute = "1 minute",
                    lessThanMinute = "less than a minute",
                    loading = "Loading…",
                    sending = "Sending…",
                    checking = "Checking…",
                )
            },
            "ko" to lazy {
                // The Korean cooldownExceeded text ends with a trailing space, unlike the English
                // one.
                UiLocalization(
                    error = "오류",
                    timeout = "시간 초과",
                    invalidEmail = "이메일 형식이 잘못되었습니다.",
                    emailSendError = "이메일을 보내지 못했습니다. 나중에 다시 시도하세요.",
                    emailCheckError = "부모/보호자 동의 여부를 확인하지 못했습니다. 나중에 다시 시도하세요.",
                    allEmailsExpired = "승인 제한 시간이 만료되었습니다. 이메일을 다시 입력해야 합니다.",
                    cooldownExceeded = "요청 한도를 초과했습니다. 다음 요청은 나중에 할 수 있습니다. ",
                    minutes = "분",
                    oneMinute = "1 분",
                    lessThanMinute = "일분보다 적게",
                    loading = "로드 중…",
                    sending = "보내기…",
                    checking = "확인…",
                )
            }
        )

        /**
         * Returns a [UiLocalization] instance for the given [lang] code.
         * Falls back to English if the language is not recognized.
         */
        @JvmStatic
        fun fromLanguage(lang: String): UiLocalization {
            // The lookup is exact and case-sensitive. "ko" gives Korean, while "KO" or "ko-KR" get
            // the English entry. getValue("en") cannot fail, because the map always contains "en".
            return translations.getOrElse(lang) { translations.getValue("en") }.value
        }

        @JvmField
        val CREATOR: Parcelable.Creator<UiLocalization> = object : Parcelable.Creator<UiLocalization> {
            // Delegates to the Parcel constructor, which expects the field order that
            // writeToParcel produces.
            override fun createFromParcel(parcel: Parcel): UiLocalization = UiLocalization(parcel)

            override fun newArray(size: Int): Array<UiLocalization?> = arrayOfNulls(size)
        }
    }
}
