package app.offer.model

/**
 * The orientations an offer allows; anything other than "portrait" or "landscape" allows any.
 */
enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
    ANY;

    companion object {
        /**
         * Matching ignores case, so "Portrait" gives PORTRAIT; an empty value gives ANY.
         */
        fun parse(value: String): Orientation = when (value.lowercase()) {
            "portrait" -> PORTRAIT
            "landscape" -> LANDSCAPE
            else -> ANY
        }
    }
}
