package app.webbridge

/**
 * Marks an object that a page's script calls through the WebView's JavaScript interface.
 */
interface WebBridgeInterface
