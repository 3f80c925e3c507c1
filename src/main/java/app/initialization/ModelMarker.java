/*
 * Empty marker interface; it declares no methods and gives only a type.
 */
package app.initialization;

public interface ModelMarker {}
