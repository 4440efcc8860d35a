package com.es.CEdev.adapters.cards;

import com.es.CEdev.models.promo.GameData;

/**
 * Gives a card holder the data of the card at a position of its adapter.
 */
public interface CardItemProvider {
    GameData getItemAt(int index);
}
