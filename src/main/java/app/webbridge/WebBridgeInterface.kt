package app.webbridge

/**
 * An object a page reaches through addJavascriptInterface.
 */
interface WebBridgeInterface
