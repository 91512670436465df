/*
 * Checks BlockingReadStatus.readData against bytes placed on the PortMediator singleton's input
 * stream. A waiting reply is copied into the buffer and its length is returned, and a longer reply
 * is cut to the buffer's size. When nothing arrives, the read returns -1 and queues exactly one
 * status request on the RequestQueue singleton, after which a later reply is read normally.
 */
package com.dravalor.jpos.request;

import static org.junit.Assert.*;

import com.dravalor.port.PortMediator;

import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockingReadStatusTest {

	private static int read(byte[] buf) throws Exception {
		return new BlockingReadStatus(1000).readData(buf);
	}

	@Test
	public void replyComesBackWhole() throws Exception {
		PortMediator.getInstance().setIs(new ByteArrayInputStream(new byte[] {0x12, 0x34}));
		byte[] buf = new byte[8];
		assertEquals(2, read(buf));
		assertArrayEquals(new byte[] {0x12, 0x34, 0, 0, 0, 0, 0, 0}, buf);
	}

	@Test
	public void longerReplyIsCutToTheBuffer() throws Exception {
		PortMediator.getInstance().setIs(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}));
		byte[] buf = new byte[3];
		assertEquals(3, read(buf));
		assertArrayEquals(new byte[] {1, 2, 3}, buf);
	}

	@Test
	public void noReplyQueuesOneStatusRequestAndTheLaterReplyIsRead() throws Exception {
		RequestQueue q = RequestQueue.getInstance();
		// Drains the shared queue first, so requests left by earlier tests can't be mistaken for
		// the one checked below.
		while (q.getRequest() != null) { }
		PipedOutputStream printer = new PipedOutputStream();
		PortMediator.getInstance().setIs(new PipedInputStream(printer));   // a printer that is silent at first
		assertEquals(-1, read(new byte[4]));
		assertArrayEquals(new byte[] {0x10, 0x04, 0x01}, q.getRequest());
		assertNull(q.getRequest());

		printer.write(0x12);
		printer.flush();
		byte[] buf = new byte[4];
		assertEquals(1, read(buf));
		assertEquals(0x12, buf[0]);
	}
}
