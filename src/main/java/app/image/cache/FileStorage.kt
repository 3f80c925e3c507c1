package app.image.cache

/**
 * Downloads a picture and stores it on the device, giving back where it went.
 */
interface FileStorage {
    suspend fun fetchImage(url: String): FetchResult<String>

    /**
     * The codes start at 1 and are set one by one, not taken from the order.
     */
    enum class ErrorCode(val code: Int) {
        INVALID_URI(1),
        FAILED_TO_STORE_TO_DOWNLOAD(2),
        FAILED_TO_DECODE(3),
        FAILED_TO_STORE_TO_DISK(4)
    }
}
