/*
 * Lists the two consent sources, each carrying a lowercase string value.
 */
package games.my.mrgs.analytics.internal

/**
 * Where AppsFlyer's consent comes from: the consent platform's TCF data, or the game.
 */
enum class TCFType(val value: String) {
    AUTOMATIC("automatic"),
    MANUAL("manual"),
}
