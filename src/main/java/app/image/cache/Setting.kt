package app.image.cache

interface Setting {
    fun getFreeSpace(): Long
    fun isPlayable(mediaFilePath: String): Boolean
    suspend fun downloadVideo(url: String): SettingValue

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
