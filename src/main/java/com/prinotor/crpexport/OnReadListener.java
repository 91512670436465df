/*
 * Callbacks for read data, a change from old to new status, and stopping.
 */
package com.prinotor.crpexport;

public interface OnReadListener {

	void onMRRead(char[] readData, short nCap);

	void onMRStatusChanged(int oldStatus, int newStatus);

	void onMRStop();
}
