package com.calnozo.kingsolo;

/**
 * Holds no members and cannot be instantiated.
 */
public final class R$drawable {
    private R$drawable() {
    }
}
