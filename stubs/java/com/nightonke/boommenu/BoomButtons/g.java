package com.nightonke.boommenu.BoomButtons;

/**
 * Stand-in for BoomMenu's entry click listener (the library is not served): told the index of the
 * chosen entry.
 */
public interface g {
    void a(int index);
}
