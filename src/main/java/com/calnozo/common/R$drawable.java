/*
 * Holds no members; the private constructor blocks instantiation.
 */
package com.calnozo.common;

public final class R$drawable {
	private R$drawable() {
	}
}
