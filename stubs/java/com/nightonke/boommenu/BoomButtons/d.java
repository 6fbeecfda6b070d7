package com.nightonke.boommenu.BoomButtons;

/**
 * Stand-in for BoomMenu's button placement (the library is not served).
 */
public enum d {
    SC_9_1
}
