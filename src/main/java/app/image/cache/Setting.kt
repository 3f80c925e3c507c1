package app.image.cache

internal interface Setting {

    /**
     * Sealed, so a `when` over it is exhaustive with just these two cases. DownloadFailure
     * defaults to disabled.
     */
    sealed class SettingValue {

        class DownloadSuccess(
            val enabled: Boolean,
            val timeoutMillis: Long
        ) : SettingValue()

        class DownloadFailure(
            val enabled: Boolean = false
        ) : SettingValue()
    }
}
