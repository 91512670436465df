/*
 * Implementations handle the first len values of a short array and can be reset.
 */
package com.prinotor.crpexport;

public interface ReaderHandler {

	boolean handle(short[] arr, int len);

	void reset();
}
