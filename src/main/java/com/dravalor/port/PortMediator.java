package com.dravalor.port;

import java.io.InputStream;

/**
 * Hands the open printer port's input stream to the readers of the port.
 */
public class PortMediator {

	private static final PortMediator instance = new PortMediator();

	private InputStream is;

	public static PortMediator getInstance() {
		return instance;
	}

	public synchronized InputStream getIs() {
		return is;
	}

	/**
	 * Called by the code that opens the port.
	 */
	public synchronized void setIs(InputStream is) {
		this.is = is;
	}
}
