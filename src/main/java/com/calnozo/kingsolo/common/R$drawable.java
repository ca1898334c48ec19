/*
 * Holds nothing; the private constructor stops any instance being made.
 */
package com.calnozo.kingsolo.common;

public final class R$drawable {
    private R$drawable() {
    }
}
