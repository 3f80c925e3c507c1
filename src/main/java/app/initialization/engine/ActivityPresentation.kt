package app.initialization.engine

/**
 * What the presentation hands to the no-ad screen through SessionHolder.listenerHandle.
 */
interface ActivityPresentation
