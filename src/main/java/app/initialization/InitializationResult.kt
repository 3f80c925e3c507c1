package app.initialization

sealed class InitializationResult {
    /**
     * version is accepted but not kept as a property.
     */
    class JsUpdate(val coreJSURL: String, version: Int, val timeout: Int) : InitializationResult()
    class Success(val placementJSON: String) : InitializationResult()
    /**
     * The error text is not retained.
     */
    class Failure(error: String) : InitializationResult()
    object Incompatible : InitializationResult()
}
