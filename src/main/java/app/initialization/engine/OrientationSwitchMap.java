/*
 * Lookup table mapping each Orientation constant's ordinal to 1, 2 or 3; any other constant stays
 * 0.
 */
package app.initialization.engine;

import app.offer.model.Orientation;

public final class OrientationSwitchMap {
    public static final int[] BY_ORDINAL = new int[Orientation.values().length];

    static {
        BY_ORDINAL[Orientation.PORTRAIT.ordinal()] = 1;
        BY_ORDINAL[Orientation.LANDSCAPE.ordinal()] = 2;
        BY_ORDINAL[Orientation.ANY.ordinal()] = 3;
    }
}
