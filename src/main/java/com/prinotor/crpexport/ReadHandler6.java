/*
 * Decodes signed 16-bit samples into five-bit, odd-parity characters using three modes. Mode 0
 * follows alternating extremes and waits for three consecutive periods whose ratios lie within
 * minRatio and maxRatio, then takes their mean as the bit period. Mode 1 searches for the next
 * extreme inside a window scaled by lowFactor and highFactor. Mode 2 turns that extreme into a bit
 * by comparing its sign with the previous one, updates the period and returns to mode 1. Bits pass
 * a start-pattern state machine before being packed into symbols.
 */
package com.prinotor.crpexport;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReadHandler6 implements ReaderHandler {


	private String tag;

	private long threshold;
	private OnReadListener listener;

	private ValHandler valueHandler;
	
	private long sampleIndex;
	/**
	 * While rising, negPeak holds the highest sample seen; while falling, posPeak holds the
	 * lowest.
	 */
	private long negPeak;
	private long negPeakIndex;
	private long posPeak;
	private long posPeakIndex;
	/**
	 * Counts samples that failed to improve the current extreme; at two the extreme locks, and
	 * above 500 in mode 0 everything resets.
	 */
	private int missCount;
	
	private int mode;
	
	/**
	 * Index and value of the last accepted extreme; pendingEdgeIndex and curValue hold the
	 * candidate searched for in mode 1.
	 */
	private long prevEdgeIndex;
	private long pendingEdgeIndex;
	private long prevValue;
	
	private long curValue;
	
	/**
	 * Defaults only; the constructor always overwrites these.
	 */
	private float minRatio = 0.7f;
	private float maxRatio = 1.3f;
	private float lowFactor = 0.9f;
	private float highFactor = 1.3f;
	/**
	 * Weight of the old average in the mode 2 update.
	 */
	private int averageWindow = 2;
	
	private float avgPeriod;
	private long prevPeriod; 
	private long lastPeriod; 
	
	private boolean rising;
	
	private short state;
	
	private long bitCount;
	private int bitBuffer;
	private short charCount;
	
	public ReadHandler6(OnReadListener listener, float tMinRatio, float tMaxRatio, float tLowFactor, 
			float tHighFactor, int tAverageWindow, ValHandler vHandler, long threshold) {
		
		this.listener = listener;
		this.minRatio = tMinRatio;
		this.maxRatio = tMaxRatio;
		this.lowFactor = tLowFactor;
		this.highFactor = tHighFactor;
		this.averageWindow = tAverageWindow;
		this.valueHandler = vHandler;
		
		this.threshold = threshold;
		
		tag = String.format("[Handler6 %d]", threshold);
 	}
	
	private void resetState() {
		sampleIndex = 0;
		negPeak = 0;
		negPeakIndex = 0;
		posPeak = 0;
		posPeakIndex = 0;
		missCount = 0;
		mode = 0;
		
		prevValue = 0;
		prevEdgeIndex = 0;
		curValue = 0;
		pendingEdgeIndex = 0;
		
		avgPeriod = 0;
		prevPeriod = 0;
		lastPeriod = 0;
		
		rising = false;
		
		state = 0;
		
		bitCount = 0;
		bitBuffer = 0;
		charCount = 0;
		
		valueHandler.reset();
	}
	
	private char[] charBuffer = new char[1024];
	
	/**
	 * Same decoding as the five-bit table reader, except that ';' also starts a sample dump when
	 * dumpCountdown is 0.
	 */
	private boolean decodeSymbol(int symbol) {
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
			if (MRReader.log)
				Log.i(tag, "Odd Parity Error");
			
			//can safely restart
			resetState();
			return false;
		}
		
		char c = decodeTable[symbol & 0b00001111];
		
		if (MRReader.log)
			Log.i(tag, String.format("DECODE['%c']", c));
		
		
		if (c == ';') {
			charCount = 0;
			
			if (dumpCountdown == 0)
				dumpCountdown = 1;
		}
		else if (c == '?') {
			if (charCount < 15) {
				charCount = 0;
			}
			else {
				charBuffer[charCount] = '\0'; 
				
				Log.i(tag, String
						.format("(%.2f, %.2f, %.2f, %.2f, %d) process ok", minRatio, maxRatio,
								lowFactor, highFactor, averageWindow));
				
				// The listener gets a copy, so the buffer can be reused.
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
	
	private FileOutputStream dumpStream = null;
	private int dumpCountdown = -1;
	
	private boolean processSamples(short[] arr, int len) {
		for (int i = 0; i < len; i++) {
			long value = valueHandler.set(arr[i]);
			
			long result = -1;
			
			long absValue = Math.abs(value);
			
			// While positive, each filtered value is written as a decimal line. After about 10000
			// samples the stream is closed and the countdown set to 0. resetState leaves the dump
			// running.
			if (dumpCountdown > 0) {
				
				try {
					if (dumpStream == null) {
						File logFile = new File("/sdcard/" + "test.txt");
						try {
							dumpStream = new FileOutputStream(logFile);
							dumpStream.write("start\n".getBytes());
						} catch(Exception ex) {
							Log.i("EX", ex.getMessage());
						} 
					}
					dumpStream.write(String.format("%d\n", value).getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (dumpCountdown++ > 10000) {
					try {
						dumpStream.write("end\n".getBytes());
						dumpStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					dumpStream = null;
					dumpCountdown = 0;
				}
			}

			switch(mode) {
			case 0:
				
				//Search Peak
				
				if (rising) {
					// Once two samples fail to improve the extreme, it stops updating even if
					// larger values follow.
					if (missCount >= 2 || value <= negPeak) {
						if (negPeakIndex != 0)
							missCount++;
					}
					else {
						negPeak = value;
						negPeakIndex = sampleIndex;
						missCount = 0;
					}
				}
				else {
					if (missCount >= 2 || value >= posPeak) {
						if (posPeakIndex != 0)
							missCount++;
					}
					else {
						posPeak = value;
						posPeakIndex = sampleIndex;
						missCount = 0;
					}
				}
				
				if (missCount > 500) {
					resetState();
					break;
				}
				
				// posPeak is negative here, so with posPeak at -1000 the value must exceed both
				// threshold and 600.
				if (!rising && value >= threshold && value > -(posPeak * 0.6) && posPeak < 0) {
					rising = true;
					missCount = 0;

					// The new extreme becomes the reference edge for mode 1.
					if (negPeakIndex < posPeakIndex && negPeakIndex != 0 && posPeakIndex != 0) {
						result = (int) (posPeakIndex - negPeakIndex);
						negPeakIndex = 0;
						negPeak = 0;
						prevEdgeIndex = posPeakIndex;
						prevValue = posPeak;
					}
				}
				else if (rising && value < -threshold && value < -(negPeak * 0.6) && negPeak > 0) {
					rising = false;
					missCount = 0;

					if (posPeakIndex < negPeakIndex && posPeakIndex != 0 && negPeakIndex != 0) {
						result = (int) (negPeakIndex - posPeakIndex);
						posPeakIndex = 0;
						posPeak = 0;
						prevEdgeIndex = negPeakIndex;
						prevValue = negPeak;
					}
				}

				// A period over 500 samples aborts the whole read.
				if (result > 500) {
					resetState();
					break;
				}

				if (result != -1) {
					// Example with the 0.7-1.3 defaults: periods 20, 21 and 19 give ratios 0.95
					// and 1.1, so the average is 20.
					if (prevPeriod > 0 && lastPeriod > 0 && result > 0) {
						float p0p1ratio = prevPeriod / (float) lastPeriod;
						float p1p2ratio = lastPeriod / (float) result;
						if (p0p1ratio >= minRatio && p0p1ratio <= maxRatio &&
								p1p2ratio >= minRatio && p1p2ratio <= maxRatio) {
							
							avgPeriod = (prevPeriod + lastPeriod + result) / 3f;
							
							if (MRReader.log)
								Log.i(tag, String.format("Avg Selected  %f", avgPeriod));
							
							mode = 1;
							
							curValue = 0;
							pendingEdgeIndex = 0;
							missCount = 0;
						}
					}

					prevPeriod = lastPeriod;
					lastPeriod = result;
				}
				
				break;
			case 1:
				//wait next edge
				
				long edgeWindowStart = (long) (avgPeriod * lowFactor);
				long edgeWindowEnd = (long) (avgPeriod * highFactor);
				
				if (sampleIndex >= prevEdgeIndex + edgeWindowStart) {
					// The candidate is the sample with the largest magnitude; two non-improving
					// samples after it end the search early.
					if (sampleIndex <= prevEdgeIndex + edgeWindowEnd && missCount < 2) {
						//search peak 
						
						if (missCount < 2 && absValue > Math.abs(curValue)) {
							curValue = value;
							pendingEdgeIndex = sampleIndex;
							missCount = 0;
						}
						else if (pendingEdgeIndex != 0) {
							missCount++;
						}
					}
					else {
						// A window with no candidate means the timing was lost, so the read
						// restarts.
						if (pendingEdgeIndex != 0) {
							missCount = 0;
							mode = 2;
						}
						else {
							resetState();
						}
						
					}
				}
				
				break;
				
			case 2:

				int bit = -1;

				// This runs on the sample after the edge is accepted. A 1 means the edge has the
				// same sign as the previous one, and a 0 means the sign flipped.
				if (prevEdgeIndex > 0 && prevEdgeIndex < pendingEdgeIndex) {
					result = pendingEdgeIndex - prevEdgeIndex;
					if ((curValue > 0 && prevValue > 0) || (curValue < 0 && prevValue < 0))
						bit = 1;
					else {
						bit = 0;
					}


					if (MRReader.log)
						Log.i(tag, String.format("Avg %.0f  Bit %d  Result %d  PreVal %d  CurVal %d", avgPeriod, bit, result, prevValue, curValue));

					// Weighted average, e.g. averageWindow 2, average 20 and result 23 give 21.
					avgPeriod = (avgPeriod * (averageWindow) + result) / (1 + averageWindow);

				}

				prevEdgeIndex = pendingEdgeIndex;
				prevValue = curValue;

				pendingEdgeIndex = 0;
				curValue = 0;


				mode = 1;

				if (bit >= 0) {

					// The bits must arrive as 1,1,0,1,0.
					if (state == 0)
						state = 1;

					// states 1-5 match the start sequence, state 7 collects data bits
					switch(state) {
					case 1:
					case 2:
						if (bit == 1)
							state++;
						else
							state = 0;
						break;
					// A 1 here returns to state 2, so a longer run of ones still waits for its 0.
					case 3:
						if (bit == 0)
							state++;
						else
							state = 2;
						break;
					case 4:
						if (bit == 1)
							state++;
						else
							state = 0;
						break;
					case 5:
						if (bit == 0) {
							// The start bits, packed least significant first, form 11, which
							// decodes to ';'.
							decodeSymbol(11);
							bitCount = 0;
							bitBuffer = 0;
							state = 7;
						}
						else
							state = 2;
						break;
					case 7:
						// Bits fill from the least significant end, and five make a symbol.
						bitBuffer |= (bit << (byte) bitCount++);
						if (bitCount >= 5) {
							if (decodeSymbol(bitBuffer)) {
								return true;
							}
							bitCount = 0;
							bitBuffer = 0;
						}
						break;
					default:
						state = 0;
						break;
					}
				}

				break;

			default:
			}

			sampleIndex++;
		}
		
		return false;
	}
	
	@Override
	public boolean handle(short[] arr, int len) {
		return processSamples(arr, len);
	}

	@Override
	public void reset() {
		resetState();
	}
}
