package app.image.cache

interface VideoDownloader {
    fun getFreeSpace(): Long
    fun isPlayable(mediaFilePath: String): Boolean
    suspend fun downloadVideo(url: String): DownloadResult

    /**
     * Sealed, so a `when` over it is exhaustive with just these two cases. DownloadFailure
     * defaults to keeping the asset.
     */
    sealed class DownloadResult {

        class DownloadSuccess(
            val playable: Boolean,
            val length: Long
        ) : DownloadResult()

        /**
         * Defaults to false, so a failed download keeps what is cached unless the caller asks for
         * deletion.
         */
        class DownloadFailure(
            val deleteAsset: Boolean = false
        ) : DownloadResult()
    }
}
