package com.prinotor.crpexport;

/**
 * Passes each sample value through as it is; ValAccHandler sums them over a window instead.
 */
public class ValHandler {

	protected long value;

	public long get() {
		return value;
	}

	public void reset() {
		value = 0;
	}

	public long set(long newValue) {
		value = newValue;
		return value;
	}
}
