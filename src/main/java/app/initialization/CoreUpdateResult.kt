/*
 * Outcome of a core script update: the new script text, or a failure.
 */
package app.initialization

sealed class CoreUpdateResult {

    class CoreUpdateSuccess(val newCoreJS: String) : CoreUpdateResult()
    class CoreUpdateFailure(error: String) : CoreUpdateResult()

}
