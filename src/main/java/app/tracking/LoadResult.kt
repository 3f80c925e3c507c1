package app.tracking

import app.offer.model.ViewingInfo

/**
 * Represents several potential responses to a load operation.
 */
internal sealed class LoadResult {
    /**
     * Holds the fields of a successful load; LoadFailure keeps its error only as a constructor
     * parameter, not a property.
     */
    data class LoadSuccess(
        val trampoline: ViewingInfo,
        val completionUrl: String,
        val sdkConfig: String,
        val impressions: String
    ): LoadResult()

    class LoadFailure(
        error: String
    ): LoadResult()
}
