package app.initialization.engine

/**
 * What the presentation hands to the required-information screen through SessionHolder.stateHandle.
 */
interface AdPresentation
