/*
 * Reads one status reply from the port's input stream within a time limit. readData starts a
 * ReadStatusThread worker and polls until the worker ends or the timeout passes, then copies
 * whatever the worker captured into the caller's array. When nothing arrived, it queues a fresh
 * status request on the shared RequestQueue and returns -1. The caller and the worker exchange the
 * reply only through the worker's synchronized accessors.
 */
package com.dravalor.jpos.request;

import android.util.Log;

import com.dravalor.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;

public class BlockingReadStatus {

	private RequestQueue queue;
	/**
	 * Timeout in milliseconds; it bounds both the caller's polling in readData and the worker's
	 * wait for available bytes.
	 */
	private int timeOut;
	private InputStream inputStream;
	
	
	 public BlockingReadStatus() {
		 // Uses a default timeout of 4000 ms.
		 this(4000);
	}

	public BlockingReadStatus(int waitTime) {
		this.timeOut= waitTime;
		this.queue = RequestQueue.getInstance();
		this.inputStream = PortMediator.getInstance().getIs();
	}

	/**
	 * Returns the number of bytes copied, cut to data.length, or -1 when no reply arrived; e.g. a
	 * 5-byte reply read into a 3-byte array copies its first 3 bytes and returns 3.
	 */
	public int readData(byte []data) throws InterruptedException {
	
		ReadStatusThread readThread = new ReadStatusThread();
		
        Thread thread = new Thread(readThread);
        thread.start();
		
        long startTime = System.currentTimeMillis();
        
        // startTime is taken before this sleep, so the 400 ms counts toward timeOut and the total
        // wait is at most about timeOut plus one 100 ms step.
        Thread.sleep(400);
                
        while (thread.isAlive() && (System.currentTimeMillis() - startTime <= timeOut) )
        {
        	Thread.sleep(100);
        }
        
        byte []localData = null;
        
        if(readThread.getSize() ==0 ){
        	// No reply: queue a new status request (DLE EOT 1)
        	byte []statusRequest= {0x10, 0x04, 01};
        	queue.addRequest(statusRequest);
        	Thread.sleep(100);
        	
        	return -1;
        }else{
        	localData = readThread.getBuffer();
        	
        	if(localData.length > data.length ){
        		System.arraycopy(localData, 0, data, 0, data.length);
        		return data.length;
        	}
        	else{
        		System.arraycopy(localData, 0, data, 0, localData.length);
        		return localData.length;
        	}
        }		
	}
	
	class ReadStatusThread implements Runnable
	{
		private static final String TAG = "WiFiPortConnection RThread";
		private byte[] readData;
		
		int totalRead = 0;
		public void run()
		{
		
			try {
				// Only one read call is made, so at most 259 bytes, and only those available at
				// that moment, are captured.
				byte[] buf = new byte[259];
				long end = System.currentTimeMillis() + timeOut;
				
				Thread.sleep(100);
				// Reads only once a reply is waiting, so a device that stays silent past the
				// timeout leaves no thread blocked on the stream to take its next reply.
				while(inputStream.available() <= 0) {
					if(System.currentTimeMillis() > end) return;
					Thread.sleep(10);
				}
				int numRead = inputStream.read(buf, 0, buf.length);
				
				if(numRead > 0){
					setBuffer(buf, 0, numRead);
					totalRead+= numRead;
				}
				

			} catch (IOException e) {
				Log.e(TAG, "run() : " + e.getMessage());
			} catch (InterruptedException e) {
				Log.e(TAG, "run() : " + e.getMessage());
			}
		}
		
		public synchronized byte[] getBuffer() {
			return readData;
		}

		public synchronized int getSize() {
			return totalRead;
		}
	
		/**
		 * Replaces rather than appends the stored bytes, allocating a new array of size - start
		 * bytes on each call.
		 */
		public synchronized void setBuffer(byte[] readData,int start,int size) {
			this.readData = new byte[size-start];
			
			System.arraycopy(readData, start, this.readData, 0, size);
		}
	}	
}
