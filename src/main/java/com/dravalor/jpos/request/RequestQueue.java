package com.dravalor.jpos.request;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Requests for the printer, kept in the order they were added until the port writer takes them.
 */
public class RequestQueue {

	private static final RequestQueue instance = new RequestQueue();

	private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();

	public static RequestQueue getInstance() {
		return instance;
	}

	public void addRequest(byte[] request) {
		queue.add(request);
	}

	/**
	 * The next queued request, or null when none is left.
	 */
	public byte[] getRequest() {
		return queue.poll();
	}
}
