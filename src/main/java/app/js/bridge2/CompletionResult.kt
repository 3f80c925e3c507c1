/*
 * Outcome of a completion request: success, or a failure carrying a code and message.
 */
package app.js.bridge2

sealed class CompletionResult {
    object Success : CompletionResult()
    class Failure(val code: Int, val message: String) : CompletionResult()
}
