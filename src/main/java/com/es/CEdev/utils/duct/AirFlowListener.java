package com.es.CEdev.utils.duct;

/**
 * Tells AirFlow the unit on screen: air flow in CFM when active, else tonnage.
 */
public interface AirFlowListener {
    boolean isAirFlowUnitActive();
}
