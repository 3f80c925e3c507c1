/*
 * Empty interface typing SessionHolder's static viewHandle field; it declares no members.
 */
package app.initialization.engine;

public interface ViewHandle {
}
