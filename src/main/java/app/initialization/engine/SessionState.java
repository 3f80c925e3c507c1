/*
 * Empty interface with no members; SessionHolder implements it.
 */
package app.initialization.engine;

public interface SessionState {
}
