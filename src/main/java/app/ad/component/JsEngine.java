package app.ad.component;

import java.io.Closeable;

/**
 * Adds no methods; implementations must still provide close() from Closeable.
 */
public interface JsEngine extends Closeable {}
