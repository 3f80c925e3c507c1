package app.initialization.engine;

import app.offer.model.Orientation;

public final class OrientationSwitchMap {
    /**
     * Indexed by Orientation ordinal; any constant not listed below keeps the value 0.
     */
    public static final int[] $SwitchMap$app$core$model$Orientation = new int[Orientation.values().length];

    static {
        $SwitchMap$app$core$model$Orientation[Orientation.PORTRAIT.ordinal()] = 1;
        $SwitchMap$app$core$model$Orientation[Orientation.LANDSCAPE.ordinal()] = 2;
        $SwitchMap$app$core$model$Orientation[Orientation.ANY.ordinal()] = 3;
    }
}
