/*
 * Adds no methods; it offers exactly the CacheJsInterface calls under another type.
 */
package app.js.bridge2;

public interface ExtendedJsInterface extends CacheJsInterface {}
