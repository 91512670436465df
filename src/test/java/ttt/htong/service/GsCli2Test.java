/*
 * Robolectric tests for the GsCli2 socket client and its helpers. The peer is either the
 * DispatchStubProcess or a plain ServerSocket that reads frames by hand as a 4-byte big-endian
 * length followed by UTF-8 bytes. They cover frames in both directions, a frame far larger than
 * the send buffer and keep-alive replies. They also cover reconnecting after a bad reply, a remote
 * close or a failed first connect, parsing the server-info documents, rotating through listening
 * ports and cliBuff's frame splitting. client() sets up each client in auto mode with a
 * RecordingHandler.
 */
package ttt.htong.service;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nn.cli.GsSrvInfo;
import nn.cli.clientConfig;
import nn.srv.nrAlive;
import nn.srv.nrNew;
import nn.util.cliBuff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ttt.htong.gs.Global;

@RunWith(RobolectricTestRunner.class)
public class GsCli2Test {
	private Context ctx;
	private GsCli2 cli;
	private RecordingHandler sh;
	private DispatchStubProcess stub;
	private ServerSocket peer;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Global.init(ctx);
	}

	@After
	public void tearDown() throws Exception {
		// Ends the client's reconnect loop before the next test's Global.init clears ForceLogout.
		Global.Login.ForceLogout = true;
		if (stub != null) stub.stop();
		if (peer != null) peer.close();
		// Waits longer than the 1 s reconnect interval so the client loop sees ForceLogout before
		// it is closed.
		Thread.sleep(1500);
		if (cli != null) cli.close();
	}

	private void client(int aliveInterval) {
		clientConfig cfg = new clientConfig();
		cfg.ServerAliveInterval = aliveInterval;
		// A reconnect interval of 1 keeps the reconnect tests within their 5 s waits.
		cfg.ReconnectInterval = 1;
		cli = new GsCli2(cfg, ctx);
		sh = new RecordingHandler(cli, ctx);
		cli.setAutoMode();
	}

	private static GsSrvInfo at(int port) {
		return new GsSrvInfo("127.0.0.1", port, "1", null, "suc", null);
	}

	/**
	 * Binds port 0 to get a free port and releases it, so the stub or a later ServerSocket can
	 * take it, or a connect to it fails.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private Socket accept() throws Exception {
		// A 15 s accept timeout makes a missing connection fail the test instead of hanging it.
		peer.setSoTimeout(15000);
		return peer.accept();
	}

	private static String readFrame(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The length is the byte count of the UTF-8 payload, not the number of characters.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	@Test
	public void framesBothWaysWithTheStandIn() throws Exception {
		int port = freePort();
		stub = new DispatchStubProcess(port, GsDataServiceTest.NEW_ORDER);
		client(30);
		assertTrue(cli.connect(at(port)));
		assertTrue(sh.await(GsCliEvent.class, GsCliEvent.CONNECTED, 1000));
		assertTrue(sh.await(nrNew.class, null, 10000));
		// Checks the FROM of the order the stub sent as NEW_ORDER.
		assertEquals("김밥집", ((nrNew) sh.got.stream().filter(o -> o instanceof nrNew).findFirst().get()).get().FROM);

		StringBuilder sb = new StringBuilder("<note>");
		// 400 pieces of multi-byte text give a frame of several kilobytes; the stub echoes each
		// frame it receives after "recv ".
		for (int i = 0; i < 400; i++) sb.append("배달-").append(i);
		String msg = sb.append("</note>").toString();
		cli.writeUTF(msg);
		assertNotNull(stub.await("recv " + msg, 10000));
	}

	@Test
	public void frameLargerThanTheSendBufferArrivesWhole() throws Exception {
		peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		client(30);
		assertTrue(cli.connect(at(peer.getLocalPort())));
		Socket s = accept();
		// 8 << 20 = 8,388,608 ASCII chars, one byte each, far beyond a socket send buffer, so the
		// write can finish only once the peer reads.
		char[] big = new char[8 << 20];
		java.util.Arrays.fill(big, 'x');
		cli.writeUTF(new String(big));
		Thread.sleep(500);           // the frame meets a full send buffer before anything is read
		s.setSoTimeout(10000);
		assertEquals(big.length, readFrame(s).length());
	}

	@Test
	public void keepAliveAnsweredKeepsTheConnection() throws Exception {
		int port = freePort();
		stub = new DispatchStubProcess(port);
		client(1);
		assertTrue(cli.connect(at(port)));
		// Three keep-alives within 15 s, each answered by the stub, with no reconnect and no
		// "closed" line.
		assertNotNull(stub.awaitCount("recv <nnAlive", 3, 15000));
		assertTrue(sh.await(nrAlive.class, null, 3000));
		assertTrue(cli.isConnected());
		assertFalse(sh.got.contains(GsCliEvent.RECONNECTED));
		assertEquals(0, stub.count("closed"));
	}

	@Test
	public void wrongKeepAliveReplyMakesTheClientReconnect() throws Exception {
		peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		client(1);
		assertTrue(cli.connect(at(peer.getLocalPort())));
		Socket first = accept();
		assertTrue(readFrame(first).contains("<nnAlive>"));
		// A reply with mValue 0 counts as wrong, and the client drops the link; the second accept
		// is its new connection.
		byte[] wrong = "<nrAlive><dataType>24</dataType><mValue>0</mValue></nrAlive>".getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(first.getOutputStream());
		out.writeInt(wrong.length);
		out.write(wrong);
		out.flush();

		assertNotNull(accept());
		assertTrue(sh.await(GsCliEvent.class, GsCliEvent.RECONNECTED, 5000));
	}

	@Test
	public void remoteCloseMakesTheClientReconnect() throws Exception {
		peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		client(30);
		assertTrue(cli.connect(at(peer.getLocalPort())));
		accept().close();

		assertNotNull(accept());
		assertTrue(sh.await(GsCliEvent.class, GsCliEvent.RECONNECTED, 5000));
	}

	@Test
	public void failedFirstConnectReportsAndRetriesInAutoMode() throws Exception {
		int port = freePort();
		client(30);
		// The port is closed, so connect returns false and CONNFAILED is already recorded; in auto
		// mode the client retries until the port is bound.
		assertFalse(cli.connect(at(port)));
		assertTrue(sh.got.contains(GsCliEvent.CONNFAILED));

		peer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		assertNotNull(accept());
		assertTrue(sh.await(GsCliEvent.class, GsCliEvent.RECONNECTED, 5000));
	}

	@Test
	public void serverInfoDocuments() throws Exception {
		client(30);
		File f = File.createTempFile("srv", ".xml");
		Files.write(f.toPath(), ("<srvInfGs><mMsg>ok</mMsg><mSuc>true</mSuc><mSrvInf><mAddr>127.0.0.1</mAddr><mPort>9000</mPort>"
				+ "<mVerCode>12</mVerCode><mMarket>m://x</mMarket><mListenCount>0</mListenCount></mSrvInf></srvInfGs>").getBytes(StandardCharsets.UTF_8));
		GsSrvInfo ms2 = cli.getSrvMs2(f.toURI().toString());
		assertEquals("127.0.0.1", ms2.mAddr);
		assertEquals(9000, ms2.mPort);
		assertTrue(ms2.mSuc);
		assertEquals(12, ms2.mVerCode);
		assertEquals("m://x", ms2.mMarketUrl);
		// mListenCount 0 in the document is read as 1.
		assertEquals(1, ms2.mListenCount);

		// The older flat format: suc "suc" reads as true, and getSrv also reads msg.
		Files.write(f.toPath(), "<r><addr>10.0.0.1</addr><port>80</port><suc>suc</suc><vercode>3</vercode><msg>hi</msg></r>".getBytes(StandardCharsets.UTF_8));
		GsSrvInfo ms = cli.getSrvMs(f.toURI().toString());
		assertEquals("10.0.0.1", ms.mAddr);
		assertEquals(80, ms.mPort);
		assertTrue(ms.mSuc);
		assertEquals(3, ms.mVerCode);
		GsSrvInfo old = cli.getSrv(f.toURI().toString());
		assertEquals(80, old.mPort);
		assertEquals("hi", old.mMsg);
		assertTrue(old.mSuc);

		Files.write(f.toPath(), "not a document".getBytes(StandardCharsets.UTF_8));
		// Text that is not XML, or a file that does not exist, gives null rather than an
		// exception.
		assertNull(cli.getSrvMs2(f.toURI().toString()));
		String missing = new File(f.getParentFile(), "missing-" + f.getName()).toURI().toString();
		assertNull(cli.getSrv(missing));
		assertNull(cli.getSrvMs(missing));
	}

	@Test
	public void listeningPortsTakenInTurn() throws Exception {
		GsSrvInfo si = at(9000);
		si.mListenCount = 3;
		String seq = new File(ctx.getFilesDir(), "socketseq").getPath();
		// With mListenCount 3 and a seq file, ports rotate 9000, 9001, 9002 and then back to 9000.
		// A null path gives the base port, and a count of 1 always gives it.
		assertEquals(9000, si.getPort(seq));
		assertEquals(9001, si.getPort(seq));
		assertEquals(9002, si.getPort(seq));
		assertEquals(9000, si.getPort(seq));
		assertEquals(9000, si.getPort(null));
		si.mListenCount = 1;
		assertEquals(9000, si.getPort(seq));
	}

	@Test
	public void cliBuffJoinsSplitFramesAndSplitsJoinedOnes() {
		byte[] a = "가나다".getBytes(StandardCharsets.UTF_8);
		// Each frame is 4 + 9 bytes (three 3-byte UTF-8 chars), 26 in all. The first 5 bytes hold
		// only a length and one payload byte, so recv returns false. The other 21 complete the
		// first frame; parse then finds the second, and returns false once none is left.
		ByteBuffer all = ByteBuffer.allocate(2 * (a.length + 4));
		all.putInt(a.length).put(a).putInt(a.length).put(a);
		byte[] bytes = all.array();

		cliBuff b = new cliBuff();
		assertFalse(b.recv(ByteBuffer.allocate(64).put(bytes, 0, 5), 5));
		assertTrue(b.recv(ByteBuffer.allocate(64).put(bytes, 5, bytes.length - 5), bytes.length - 5));
		assertEquals("가나다", b.getStr());
		assertTrue(b.parse());
		assertEquals("가나다", b.getStr());
		assertFalse(b.parse());
	}
}
