package app.image.cache

/**
 * Kinds of client error. The position of each is what the server is sent, so new kinds go last.
 */
enum class ErrorType {
    /**
     * This is position zero. Inserting or moving a kind above any other shifts every code after
     * it.
     */
    HYPRErrorCollectionTypeJavaScriptEvaluation,
    HYPRErrorTypeUnspecified,
    HYPRErrorTypeFailureToLoad,
    HYPRErrorTypeJSONParsingFailure,
    HYPRErrorTypeVastCachingAssetError,
    HYPRErrorTypeSDKInternalError,
    HYPRErrorExitingAd,
    HYPRErrorTypeVastPlayerError,
    HYPRErrorTypeJsonValidation,
    HYPRErrorInvalidEndpoint,
    HYPRErrorTypePostOfferQuestionsNotSupported
}
