package com.es.CEdev.utils.duct;

import android.util.Pair;

/**
 * Holds the rectangular size picked in ItemSpinnerAdapter: its position with the values it was
 * computed from, a flag for a pick not yet converted, and a restored text shown once instead.
 */
public interface DuctPicker {
    boolean isSizeSelectionChanged();

    void setSizeSelectionChanged(boolean sizeSelectionChanged);

    Pair<Integer, DuctValues> getSelectedSizePair();

    void setSelectedSizePair(Pair<Integer, DuctValues> sizePair);

    String getPairRectangularSizeText();

    void clearSavedRectangularSize();
}
