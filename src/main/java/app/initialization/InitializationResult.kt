/*
 * Outcomes returned to the suspended initialization caller: script update request, placements
 * JSON, failure, or incompatibility.
 */
package app.initialization

sealed class InitializationResult {
    class JsUpdate(val coreJSURL: String, val version: Int, val timeout: Int) : InitializationResult()
    class Success(val placementJSON: String) : InitializationResult()
    class Failure(error: String) : InitializationResult()
    object Incompatible : InitializationResult()
}
