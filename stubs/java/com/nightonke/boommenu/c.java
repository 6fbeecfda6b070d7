package com.nightonke.boommenu;

/**
 * Stand-in for BoomMenu's button kind (the library is not served): the stand-in lists every kind
 * the same way.
 */
public enum c {
    TextOutsideCircle
}
