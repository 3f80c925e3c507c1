package app.js.bridge2;

/**
 * Empty interface that declares no methods of its own.
 */
public interface EventController {
}
