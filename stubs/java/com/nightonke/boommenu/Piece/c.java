package com.nightonke.boommenu.Piece;

/**
 * Stand-in for BoomMenu's piece placement (the library is not served).
 */
public enum c {
    DOT_9_1
}
