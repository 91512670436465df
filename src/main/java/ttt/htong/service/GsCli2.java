/*
 * Keeps one TCP link to a server and passes the server's messages to a ServiceHandler, which setSH
 * must supply before connect. connect closes any old link, opens a non-blocking SocketChannel with
 * a Selector, sends the handler a success or failure event and starts a reader thread. Each pass
 * of that thread runs a timed select, which reads bytes into mBuff and turns each complete message
 * into an nrData for the handler. The pass then runs a keep-alive check that sends a random number
 * and reconnects unless the reply carries that number plus one, or some other message arrives.
 * Outgoing text goes out as length-prefixed UTF-8 frames, and the getSrv methods fetch server
 * details over HTTP.
 */
package ttt.htong.service;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import nn.cli.GsSrvInfo;
import nn.cli.clientConfig;
import nn.srv.nnAlive;
import nn.srv.nrAlive;
import nn.srv.nrData;
import nn.util.cliBuff;
import nn.util.xmlParser;
import nn.web.srvInfGs;

import ttt.htong.gs.Global;

public class GsCli2 {
	
	private Selector mSelector;
	private SocketChannel mSc;
	private cliBuff mBuff;

	private AtomicInteger mStop = new AtomicInteger(); //프로세스 또는 스레드의 종료를 알린다. 0 : 진행, 1 : 종료
	
	/**
	 * These are the events sent after the next connect. reConnect switches them to the RECONNECTED
	 * pair, and nothing on an instance switches them back.
	 */
	private GsCliEvent mCurSucEvent = GsCliEvent.CONNECTED;
	private GsCliEvent	mCurFailEvent = GsCliEvent.CONNFAILED;
	
	private GsSrvInfo mSrvInfo = null;
	
	/**
	 * Replaced at start and notified at exit by the reader thread.
	 */
	private Object mShutdown = new Object();
	private Thread mRun = null;
	private ServiceHandler mSH = null;
	private clientConfig mCliCfg = null;
	private String mSeqPath = null;

	private Random mRandom = new Random();
	
	/**
	 * Keep-alive state: mLastCheck is the number last sent (0 before any), mRecvCheck the value
	 * last accepted, mLastCheckTime the time of the last check in ms, and mCheckElapsed the whole
	 * seconds since the last send.
	 */
	private long mLastCheck = 0;
	private long mRecvCheck = 0;
	private long mLastCheckTime = 0;
	private long mCheckElapsed = 0;
	
	/**
	 * The most bytes one read call takes.
	 */
	public static int READBUF_SIZE = 1024;
	
	public void setSH(ServiceHandler sh) {
		this.mSH = sh;
	}
	
	/**
	 * mSeqPath stays null if ctx is null or the files dir cannot be read; it is passed to
	 * GsSrvInfo.getPort.
	 */
	private void checkSeqPath(Context ctx) {
		if(ctx == null) return;
		
		try {
			this.mSeqPath = ctx.getFilesDir().getAbsolutePath() + "/socketseq";
		} catch(Exception e) {}
	}
	
	/**
	 * Uses a default clientConfig for the wait, select, reconnect and keep-alive timings.
	 */
	public GsCli2(Context ctx)
	{
		this.mCliCfg = new clientConfig();
		
		this.mCurSucEvent = GsCliEvent.CONNECTED;
		this.mCurFailEvent = GsCliEvent.CONNFAILED;
		
		this.checkSeqPath(ctx);
	}
	
	public GsCli2(clientConfig cfg, Context ctx) {
		this.mCliCfg = cfg;
		
		this.mCurSucEvent = GsCliEvent.CONNECTED;
		this.mCurFailEvent = GsCliEvent.CONNFAILED;
		
		this.checkSeqPath(ctx);
	}
	
	/**
	 * Sets the stop flag and polls every ThreadWait ms until the reader thread ends. It then
	 * closes the socket, channel and selector, each in its own try so one failure does not skip
	 * the others. A call from the reader thread itself would wait forever, because that thread
	 * never sees itself end.
	 */
	public synchronized void close()
	{
	    try {
	    	this.mStop.set(1);
	    	
	    	if(this.mRun != null && this.mRun.isAlive()) {
				while(true) {
					if(this.mRun.getState() == Thread.State.TERMINATED) break;
					Thread.sleep(this.mCliCfg.ThreadWait);
				}
			}
	    	
	    	this.mBuff = null;
	    	
	    	if(this.mSc != null)
	    	{
	    		try {
					if(this.mSc.socket() != null) {
						this.mSc.socket().close();
					}
				} catch(Exception e) {
					Log.e("GsCli.close", "", e);
				}
				
				try {
					this.mSc.close();
				} catch(Exception e) {
					Log.e("GsCli.close", "", e);
				}
	    	}
	    	
	    	if(this.mSelector != null)
	    	{
	    		try {
	    			this.mSelector.close();
				} catch(Exception e) {
					Log.e("GsCli.close", "", e);
				}
				
	    	}
	    	
	    	this.mSc = null;
	    	this.mSelector = null;
	    } catch(Exception e) {
	    	Log.e("GsCli.close", "", e);	
	    }
	}
	
	private void sendEvent(GsCliEvent evt)
	{
		Log.i("GsCli.sendEvent", "Connection event");
		this.mSH.handleCliEvent(evt);
	}

	/**
	 * SocketChannel.open with an address connects in blocking mode; only after that is the channel
	 * made non-blocking and registered for reads. On any failure, the partly opened channel and
	 * selector are closed and nulled, so isConnected returns false.
	 */
	public synchronized boolean initNetwork()
    {
		
		
	    try
	    {
	    	
	    	this.mBuff = new cliBuff();
	      this.mSelector = Selector.open();
	      
	      
	      this.mSc = SocketChannel.open(new InetSocketAddress(this.mSrvInfo.mAddr, this.mSrvInfo.getPort(this.mSeqPath)));
	      this.mSc.configureBlocking(false);
	      this.mSc.socket().setSoTimeout(0);
	      this.mSc.register(this.mSelector, SelectionKey.OP_READ);
	      
	      Log.i("GsCli.initNetwork", "Server connection succeed");
	      
	      return true;
	    } catch(Exception e) {
	    	Log.e("GsCli.initNetowrk", "", e);
	    	
	    	if(this.mSc != null) {
				if(this.mSc.socket() != null) {
				    try {
						this.mSc.socket().close();
					} catch (Exception innerE) {
						Log.e("GsCli", "connect", innerE);
					}
				}
			    
				try {
					this.mSc.close();
				} catch (Exception innerE) {
					Log.e("GsCli", "connect", innerE);
				}
			    
			    this.mSc = null;
			}
			
			if(this.mSelector != null) {
				try {
					this.mSelector.close();
				} catch (Exception innerE) {
					Log.e("GsCli", "Close selector", innerE);
				}
				this.mSelector = null;
			}
	    	
	    	return false;
	    }
	    
    }
	
	/**
	 * Order matters: close must stop the old thread before mStop is cleared, or the new thread
	 * would exit at once. A new thread starts only if none exists or the old one is not RUNNABLE.
	 */
	public boolean connect(GsSrvInfo srv)
	{
		this.mSrvInfo = srv;
		this.close();
	
		this.mStop.set(0);
		
		boolean result = this.initNetwork();
		
		if(result)
		{
			this.sendEvent(this.mCurSucEvent);
			
			//thread start
			if(this.mRun == null || this.mRun.getState() != Thread.State.RUNNABLE) {
				this.mRun = new Thread(this.mThreadMain);
				this.mRun.start();
			}
		}
		else
		{
			this.sendEvent(this.mCurFailEvent);
		}
		
		return result;
	}
	
	/**
	 * Clears the stop flag and marks the user logged in, which reConnect requires before it will
	 * try.
	 */
	public void setAutoMode()
	{
		this.mStop.set(0);
		
		Global.Login.IsLogin = true;
	}
	
	/**
	 * Retries on a new thread so the caller, often the reader thread inside read, is not blocked.
	 * Each round closes the link, which waits for the reader thread to end, then sleeps
	 * ReconnectInterval seconds and calls connect. It repeats until connect succeeds or
	 * ForceLogout is set, and it exits at once if stopped or not logged in.
	 */
	public void reConnect()
	{
		if(Global.Login.ForceLogout) return;
		
		Thread th = new Thread(new Runnable() {
			public void run() {
				if(mStop.get() == 1 || Global.Login.IsLogin == false) {
					Log.d("BrCli.reConnect", "BrCli is in stop state." );
					return;	
				}
				
				mCurSucEvent = GsCliEvent.RECONNECTED;
			    mCurFailEvent = GsCliEvent.RECONNFAILED;
			    
				while(true)
				{
					
					close();
					
					if(Global.Login.ForceLogout) return;
					
					try {
						Thread.sleep(mCliCfg.ReconnectInterval*1000L);						
					} catch(Exception e) {
						Log.e("GsCli.reConnect", "", e);
					}
					
					if(connect(mSrvInfo)) break;
				}
				Log.d("BrCli.reConnect", "BrCli reconnected." );
			}
		});
		
		th.start();
	}
	
	/**
	 * Checks only that the channel is open, not that the server still answers.
	 */
	public boolean isConnected() {
		try {
			if(this.mSc != null && this.mSc.isOpen()) return true;
		} catch(Exception e) {
			Log.e("GsCli", "isConnected", e);
		}
		
		return false;
	}
	
	/**
	 * Closes the socket, then the channel; errors are only logged, and mSc and mSelector are left
	 * as they are.
	 */
	private void closeChannel(SocketChannel sc)
	{
		try {
			
			if(sc != null)
			{
				if(sc.socket() != null) sc.socket().close();
				sc.close();
			}
			
		} catch(Exception e) {
			Log.e("cliChannel.closeChannel", e.toString());
		}
	}
	
	/**
	 * Every parsed message reaches mSH. Only type 24, the keep-alive reply, is treated
	 * differently: its value is stored for checkServerConnect. Any other type calls
	 * initServerCheck and so counts as proof the link works.
	 */
	private void handleRequest(String req) throws Exception {
		
		nrData resp = nrData.desr(req);
		if(resp != null) {
			
			if(resp.dataType != 24) {
				this.initServerCheck();
			}
			
			switch(resp.dataType)
			{
				case 24: {
					this.mRecvCheck = ((nrAlive)resp).mValue;
					this.mSH.handleRequest(resp);
					break;
				}
				case 1:
				case 10: {
					
					if(Global.Login.IsLogin) {
						this.mSH.handleRequest(resp);
					} else {
						this.mSH.handleRequest(resp);
					}
					
					break;
				}
				case 100:
				{
					this.mSH.handleRequest(resp);
					break;
				}
				
				case 3:
				case 4:
				{
					this.mSH.handleRequest(resp);
					break;
				}
				
				default:
				{
					this.mSH.handleRequest(resp);
					break;
				}
			}		
			
		} else {
			Log.e("GsCli.handleRequest", "Fail to parse respose. " + req);
		}
		
		
		
		
	}
	
	
	/**
	 * A count of 0 or -1 is treated as the peer closing. A SocketException closes the channel and
	 * reconnects; any other exception only closes the channel, with no reconnect.
	 */
	private void read(SocketChannel sc)
	{
		try
	    {
			
			ByteBuffer buf = ByteBuffer.allocateDirect(READBUF_SIZE);
			
			int cnt = sc.read(buf);
	    	if(cnt <= 0)
	    	{
	    		this.closeChannel(sc);
	    		Log.i("GsCli.read", "Remote closed.");
	    		this.reConnect();
	    	}
	    	else
	    	{
	    		// The loop relies on recv returning true when a message is ready, getStr yielding
	    		// it, and parse returning false when no further one is buffered.
	    		if(this.mBuff.recv(buf, cnt)) {
					while(true) {
						this.handleRequest(this.mBuff.getStr());
						if(this.mBuff.parse() == false) break;
					}
				}
				
				
	    	}
		}
	    catch(SocketException e)
	    {
	    	Log.e("GsCli.read", "SocketException", e);
	    	this.closeChannel(sc);
	    	this.reConnect();
	    }
		catch(Exception e)
		{
			Log.e("GsCli.read", "Exception", e);
			this.closeChannel(sc);
		}
	}
	
	public void writeUTF(final String data)
	{
		// Each write runs on its own thread, so the caller never blocks (not even on close(), which
		// waits for the reader thread that sends keep-alives here). The order of two frames
		// is not fixed by the order of the calls.
		Thread thrd = new Thread(new Runnable() {
			public void run() {
				try
			    {
			    	
					if(data == null) return;
					
					// The frame is a 4-byte big-endian length, ByteBuffer's default order,
					// followed by the UTF-8 bytes; "abc" becomes 00 00 00 03 61 62 63.
					byte[] b = data.getBytes("UTF-8");
					
					ByteBuffer buf = ByteBuffer.allocateDirect(b.length + 4);
					buf.putInt(b.length);
					buf.put(b);
					buf.flip();
					
					
					// A non-blocking channel may take only part of the frame, so the rest is
					// written as room frees up, one whole frame at a time.
					SocketChannel sc = mSc;
					synchronized(sc) {
						while(buf.hasRemaining()) {
							if(sc.write(buf) == 0) Thread.sleep(mCliCfg.ThreadWait);
						}
					}
					
			    } catch(ClosedChannelException e) {
			    	
			    	// Closed-channel errors are logged only while a user is set.
			    	if(Global.Login.User != null)
			    	{
			    		Log.e("GsCli.writeUTF", "ClosedChannelException", e);	
			    	}
					
				} catch (Exception e) {
					Log.e("GsCli.writeUTF", "Exception", e);
				}
			}
		});
		
		thrd.start();
	}
	
	/**
	 * Reads the whole HTTP body, joining lines without newlines, and takes addr, port, ver,
	 * newpkg, msg and suc from the XML; returns null on any failure.
	 */
	public GsSrvInfo getSrv(String url) {
		
		try {
			URL newurl = new URL(url);
			InputStream is = newurl.openConnection().getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
			String line;
			String data = "";
			
			while ((line = br.readLine()) != null) {
				data += line;
			}
			
			br.close();
			
			xmlParser xml = new xmlParser(data);
			String addr = xml.getText("addr");
			int port = xml.getInt("port");
			
			String ver = xml.getText("ver");
			String newpkg = xml.getText("newpkg");
			String msg = xml.getText("msg");
			String suc = xml.getText("suc");
			
			
			return new GsSrvInfo(addr, port, ver, newpkg, suc, msg);
			
		} catch(Exception e) {
			Log.e("GsCli.getSrv", e.toString());
		}
		
		return null;
	}
	
	
	public GsSrvInfo getSrvMs(String url) {
		
		try {
			URL newUrl = new URL(url);
			InputStream is = newUrl.openConnection().getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
			String line;
			String data = "";
			
			while ((line = br.readLine()) != null) {
				data += line;
			}
			
			br.close();
			
			GsSrvInfo si = new GsSrvInfo();
			
			xmlParser xml = new xmlParser(data);
			
			si.mAddr = xml.getText("addr");
			si.mPort = xml.getInt("port");
			
			
			si.mVer = xml.getText("ver");
			si.mNewPkgUrl = xml.getText("newpkg");
			si.mMsg = xml.getText("msg");
			// True only when the suc element holds exactly "suc".
			si.mSuc = "suc".equals(xml.getText("suc"));
			
			si.mVerCode = xml.getInt("vercode");
			si.mMarketUrl = xml.getText("market");
			
			return si;
			
		} catch(Exception e) {
			Log.e("GsCli.getSrv", e.toString());
		}
		
		return null;
	}
	
	public GsSrvInfo getSrvMs2(String url) {
		
		try {
			URL newUrl = new URL(url);
			InputStream is = newUrl.openConnection().getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
			String line;
			String data = "";
			
			while ((line = br.readLine()) != null) {
				data += line;
			}
			
			br.close();
			
			// Returns null when srvInfGs.from gives null or on any exception.
			srvInfGs info = srvInfGs.from(data);
			if(info != null) {
				GsSrvInfo si = new GsSrvInfo();
				
				si.mAddr = info.mSrvInf.mAddr;
				si.mPort = info.mSrvInf.mPort;
				
				
				si.mVer = info.mSrvInf.mVer;
				si.mNewPkgUrl = info.mSrvInf.mNewPkg;
				si.mMsg = info.mMsg;
				si.mSuc = info.mSuc;
				
				si.mVerCode = info.mSrvInf.mVerCode;
				si.mMarketUrl = info.mSrvInf.mMarket;
				
				si.mListenCount = info.mSrvInf.mListenCount;
				// A listen count below 1, such as 0, is raised to 1.
				if(si.mListenCount < 1) si.mListenCount = 1;
				
				return si;
				
			}
			
		} catch(Exception e) {
			Log.e("GsCli.getSrv", e.toString());
		}
		
		return null;
	}
	

	/**
	 * Loops select-and-read through checkIO until mStop is 1; errors are logged and the loop goes
	 * on. Unlike the reader thread, it runs no keep-alive check.
	 */
	public void handleIO()
	{
		while(this.mStop.get() == 0)
		{
			//정지신호만 확인
			try {
				if(this.mStop.get() == 1) {
					Log.d("GsCli.handleIO", "stop signal." );
					break;
				}
			} catch(Exception e) {
				Log.e("GsCli.handleIO", "Fail to check stop signal." , e);
			}
			
			try {
				Selector sel = this.mSelector;
				
				if(sel != null)
				{
					sel.select(this.mCliCfg.SelectInterval*1000L);
					this.checkIO(sel);
				}
				
			} catch(Exception e) {
				Log.e("GsCli.handleIO", "" , e);
			}
			
		}
		
		Log.d("GsCli.handleIO", "shutdown." );
	}
	
	/**
	 * Restarts the keep-alive timer and sets mRecvCheck to the expected answer, so the pending
	 * check counts as passed.
	 */
	private void initServerCheck() {
		this.mLastCheckTime = Calendar.getInstance(Locale.KOREA).getTime().getTime();
		this.mCheckElapsed = 0;
		this.mRecvCheck = this.mLastCheck + 1;
	}
	
	/**
	 * Runs once per reader pass, and an mLastCheck of 0 skips the comparison. Example: after
	 * sending 417, the next pass fails unless a reply of 418, or any other message, has been read
	 * by then. A failure resets the check and starts reConnect.
	 */
	private void checkServerConnect() {
		
		if(this.mLastCheck != 0 && this.mRecvCheck != this.mLastCheck + 1) {
			Log.e("GsCli.checkServerConnect", "Server check value is wrong. try reconnct. req:" + this.mLastCheck + ", recv:" + this.mRecvCheck);
			this.initServerCheck();
			this.reConnect();
			return;
		}
		
		long curTime = Calendar.getInstance(Locale.KOREA).getTime().getTime();
		
		long elapsed = curTime - this.mLastCheckTime;
		// Seconds are truncated on each call while mLastCheckTime moves to now, so a 2,700 ms pass
		// adds 2.
		this.mCheckElapsed += (elapsed / 1000);
		
		this.mLastCheckTime = curTime;
		
		if(this.mCheckElapsed > this.mCliCfg.ServerAliveInterval) {
			// Yields a value from 0 to 999.
			long checkNum = Math.abs(mRandom.nextLong() % 1000);
			this.mLastCheck = checkNum;
			
			nnAlive chk = new nnAlive(checkNum, 1L);
			this.writeUTF(chk.toString());
			
			this.mCheckElapsed = 0;
		}
		
	}
	
	/**
	 * Works only while mSelector is still set and sel is open. Each selected key is removed before
	 * handling so the next select does not return it again.
	 */
	private synchronized void checkIO(Selector sel) throws Exception
	{
		
		
		if(this.mSelector != null && sel != null && sel.isOpen())
		{
			
			Iterator<SelectionKey> iter = sel.selectedKeys().iterator();
			while(iter.hasNext())
			{
				SelectionKey key = iter.next();
				iter.remove();
				
				if(key.isReadable())
				{
					this.read((SocketChannel) key.channel());
				}
			}
		} else {
			Log.i("GsCli.checkIO", "Selector is closed.");
		}		
	}
	
	/**
	 * Only raises the flag: the loops stop at their next check, and nothing is closed.
	 */
	public void doStop() {
		this.mStop.set(1);
		
	}
	
	/**
	 * One reader pass: waits up to SelectInterval seconds, then reads from each readable key.
	 */
	private void checkIo() throws Exception {
		Selector sel = this.mSelector;
		if(sel == null) return;
		
		sel.select(this.mCliCfg.SelectInterval * 1000L);
		Iterator<SelectionKey> iter = this.mSelector.selectedKeys().iterator();
		while(iter.hasNext()) {
			SelectionKey key = iter.next();
			iter.remove();
			
			if(key.isReadable()) {
				this.read((SocketChannel) key.channel());
			}
		}
	}
	
	/**
	 * Reader thread body: starts the keep-alive timer, then runs checkIo and checkServerConnect
	 * until mStop is 1. Exceptions in a pass are logged and the loop continues. On exit it wakes
	 * any thread waiting on mShutdown.
	 */
	private Runnable mThreadMain = new Runnable() {
		
		public void run() {
			mShutdown = new Object();
			
			initServerCheck();
			
			while(true) {
				if(mStop.get() == 1) break;
				
				try {
					checkIo();
					checkServerConnect();
				} catch(Exception e) {
					Log.e("GsCli.ThreaMain.run", "", e);
				}
				
	        	
			}
			
			
			Log.d("BrCli.run", "BrCli shutdown." );
			
			synchronized (mShutdown) {
				mShutdown.notifyAll();
			}
				
		}
	};
	
}
