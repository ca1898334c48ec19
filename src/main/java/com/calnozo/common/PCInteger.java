/*
 * Serializable, ordered wrapper around an int, whose subclasses can reach the value directly.
 */
package com.calnozo.common;

import java.io.Serializable;

import app.annotations.TypeMarker;

@TypeMarker
public abstract class PCInteger implements Serializable, Comparable {
	private static final long serialVersionUID = 3419016745509712489L;
	protected int value;

	public PCInteger(int n) {
		this.value = n;
	}

	public final int getValue() {
		return this.value;
	}

	@Override
	public final int compareTo(Object obj) {
		PCInteger other = (PCInteger) obj;
		// A null argument sorts this value first; otherwise the two values are compared.
		return other == null ? 1 : Integer.compare(this.value, other.value);
	}

	/**
	 * Equal to another PCInteger or to a boxed Integer with the same value; any other type gives
	 * false.
	 */
	@Override
	public final boolean equals(Object object) {
		if (object == null) return false;
		return (object instanceof Integer && this.value == ((Integer) object).intValue()) ||
				(object instanceof PCInteger && this.value == ((PCInteger) object).value);
	}

	/**
	 * Returns the raw value, so equal values always hash alike.
	 */
	@Override
	public final int hashCode() {
		return this.value;
	}
}
