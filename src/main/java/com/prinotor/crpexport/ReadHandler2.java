/*
 * Decodes signed 16-bit samples into characters. Each sample is filtered through the ValHandler,
 * and every swing between a peak and a trough becomes a period measured in samples. A state
 * machine first matches a start pattern, then reads each period as short or long to form bits, and
 * every five bits become one odd-parity character. A line of at least 15 characters is passed to
 * the OnReadListener. All decoding state lives in fields and carries across handle calls until a
 * reset.
 */
package com.prinotor.crpexport;

import android.util.Log;

public class ReadHandler2 implements ReaderHandler {

	
	private String tag;
	
	private long threshold;
	private OnReadListener listener;
	
	private ValHandler valueHandler;
	
	public ReadHandler2(OnReadListener listener, ValHandler vHandler, long threshold) {
		this.listener = listener;
		this.valueHandler = vHandler;
		this.threshold = threshold;
		
		tag = String.format("[Handler2 %d]", threshold);
 	}
	
	private long sampleIndex;
	
	private long peakValue;
	
	private long peakIndex;
	
	private long troughValue;
	
	private long troughIndex;
	
	private long lastSample;
	
	/**
	 * True after an upward crossing and false after a downward one; each flip measures one period.
	 */
	private boolean armed;

	private short state;

	private long lastPeriod;

	/**
	 * Running estimate of a short period; long periods contribute half their length.
	 */
	private float avgPeriod;
	
	private long bitCount;
	
	private byte bitBuffer;
	
	private short charCount;
	
	private char[] charBuffer = new char[1024];
	
	/**
	 * A crossing counts only if the sample also exceeds 0.6 times the magnitude of the opposite
	 * extreme, e.g. a trough of -1000 needs a value above 600.
	 */
	private double ratio = 0.6;
	
	private void resetState() {
		sampleIndex = 0;
		peakValue = 0;
		peakIndex = 0;
		troughValue = 0;
		troughIndex = 0;
		lastSample = 0;
		
		armed = false;
		state = 0;
		lastPeriod = 0;
		avgPeriod = 0;
		
		bitCount = 0;
		bitBuffer = 0;
		
		charCount = 0;
		
		valueHandler.reset();
	}
	
	/**
	 * Bits 0-3 index the table and bit 4 supplies parity; an even count of set bits drops the line
	 * and restarts. ';' clears the buffer, '?' ends the line and returns true, and more than 40
	 * characters resets.
	 */
	private boolean decodeSymbol(byte symbol) {
		char[] decodeTable = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', ':', ';', '<', '=', '>', '?'};
		
		// odd parity over the five bits of the symbol
		int bits = (symbol >> 4 & 1) +
				  (symbol >> 3 & 1) +
				  (symbol >> 2 & 1) +
				  (symbol >> 1 & 1) +
				  (symbol & 1);
		
		boolean isOdd = bits % 2 == 1;
		
		if (!isOdd) {
			//can safely restart
			resetState();
			return false;
		}
		
		char c = decodeTable[symbol & 0b00001111];
		
		if (MRReader.log)
			Log.i(tag, String.format("DECODE['%c']", c));
		
		
		if (c == ';') 
			charCount = 0;
		else if (c == '?') {
			if (charCount < 15) {
				charCount = 0;
			}
			else {
				charBuffer[charCount] = '\0'; 
				
				Log.i(tag, "process ok");
				// The listener gets a copy, so later decoding can overwrite charBuffer.
				listener.onMRRead(charBuffer.clone(), charCount);
			}
			resetState();
			return true;
		}
		else {
			charBuffer[charCount++] = c;
		}
		
		if (charCount > 40) {
			resetState();
			return false;
		}
		
		return false;
	}

	@Override
	public boolean handle(short[] arr, int len) {
		
		for (int i = 0; i < len; i++) {
			long value = valueHandler.set(arr[i]);
			int result = -1;
			
			if (!armed && value >= threshold && value > -(troughValue * ratio) && troughValue < 0) {
				armed = true;
				
				// The period is the distance from the last peak to the later trough, e.g. a peak
				// at 100 and a trough at 130 give 30; clearing the peak lets the next one be
				// found.
				if (peakIndex < troughIndex && peakIndex != 0 && troughIndex != 0) {
					result = (int) (troughIndex - peakIndex);
					peakIndex = 0;
					peakValue = 0;
				}
			}
			else if (armed && value < -threshold && value < -(peakValue * ratio) && peakValue > 0) {
				armed = false;

				if (troughIndex < peakIndex && troughIndex != 0 && peakIndex != 0) {
					result = (int) (peakIndex - troughIndex);
					troughIndex = 0;
					troughValue = 0;
				}
			}
			
			// Periods over 500 samples are ignored and leave the state unchanged.
			if (result != -1 && result <= 500) {
				
				if (lastPeriod == 0) {
					lastPeriod = result;
					state = 0;
				}
				else {
					
					// states 0-6 match the start sequence, states 7-10 read data bits
					switch(state) {
					// No break: state 0 clears the accumulators, then runs the same check as state
					// 1.
					case 0:
						avgPeriod = 0;
						bitCount = 0;
						bitBuffer = 0;
					case 1:
					case 2:
					case 5:
						
						// Passes when this period is not much shorter than the last, with
						// lastPeriod/result at most 1.45.
						if (lastPeriod / (float)result <= 1.45f) {
							state++;
							
							if (avgPeriod == 0) 
								avgPeriod = result;
							else
								avgPeriod = (avgPeriod + result) / 2f;
						}
						else
							state = 0;
						
						break;
						
					case 3:
					case 6:
						
						// Needs a long period, at least 1.55 times the previous one; half of it
						// (integer division) feeds the average.
						if (result / (float)lastPeriod >= 1.55f) {
							state++;

							if (avgPeriod == 0)
								avgPeriod = result;
							else
								avgPeriod = (avgPeriod + (result / 2)) / 2f;

							// Symbol 0b1011 has three set bits, passes parity and decodes to ';',
							// which clears the buffer.
							if (state == 7) {
								decodeSymbol((byte) 0b1011);
							}
						}
						else
							state = 0;

						break;

					case 4:

						if (lastPeriod / (float)result >= 1.55f) {
							state++;
						}
						else
							state = 0;

						break;

					case 7:

						// Compared with the average: a ratio of at most 1.45 is short, at least
						// 1.55 is long, and anything in between restarts.
						if (result / avgPeriod <= 1.45f) {
							avgPeriod = (avgPeriod + result) / 2f;
							state = 8;
						}
						else if (result / avgPeriod >= 1.55f) {
							avgPeriod = (avgPeriod + (result / 2)) / 2f;
							state = 10;
						}
						else
							state = 0;

						break;

					case 8:

						if (result / avgPeriod <= 1.45f) {
							avgPeriod = (avgPeriod + result) / 2f;
							state = 9;
						}
						else
							state = 0;

						break;

					default:
						state = 0;
						break;
					}
					
					if (MRReader.log)
						Log.i(tag, "result: " + result + ", status: " + state + ", avg: " + avgPeriod);
					
					lastPeriod = result;
					
					// Two short periods (state 9) give a 1 bit and one long period (state 10)
					// gives a 0 bit; bits fill from the least significant end.
					switch(state) {
					case 9:
						bitBuffer |= (1 << (byte) bitCount++);
						state = 7;
						break;
					case 10:
						bitCount++;
						state = 7;
						break;
					}

					// Checked after every period, so a symbol is decoded as soon as its fifth bit
					// arrives.
					if (bitCount >= 5) {
						if (decodeSymbol(bitBuffer)) {
							return true;
						}
						bitCount = 0;
						bitBuffer = 0;
					}
					
				}
				
				
				
			}
			
			// track position of the latest peak and trough
			if (value > peakValue) {
				peakValue = value;
				peakIndex = sampleIndex;
			}
			else if (value < troughValue) {
				troughValue = value;
				troughIndex = sampleIndex;
			}
			lastSample = value;
			sampleIndex++;
		}
		
		return false;
	}

	@Override
	public void reset() {
		resetState();
	}
}
