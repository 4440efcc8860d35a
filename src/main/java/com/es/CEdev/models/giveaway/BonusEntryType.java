package com.es.CEdev.models.giveaway;

/**
 * Kind of bonus entry posted for the daily giveaway; its name is the entry id sent.
 */
public enum BonusEntryType {
    FEATURE, SPONSOR
}
