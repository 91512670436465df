/*
 * Keeps the last windowSize values in a circular array and reports their sum.
 */
package com.prinotor.crpexport;

public class ValAccHandler extends ValHandler {

	protected long sum;
	
	protected int index = 0;
	
	protected long[] window;
	
	
	public ValAccHandler(int windowSize) {
		window = new long[windowSize];
	}
	
	@Override
	public long get() {
		return sum;
	}

	@Override
	public void reset() {
		sum = 0;
		for (int i = 0; i < window.length; i++)
			window[i] = 0;
	}

	@Override
	public long set(long newValue) {
		// Example with a window of 3: values 5, 7 and 9 sum to 21, then 4 replaces 5 for 20.
		window[index++] = newValue;
		sum = 0;
		
		for (int i = 0; i < window.length; i++)
			sum += window[i];
		
		if (index >= window.length)
			index = 0;
		
		return sum;
	}

}
