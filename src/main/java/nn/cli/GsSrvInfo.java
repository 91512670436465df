package nn.cli;

import java.io.File;
import java.io.FileWriter;

import ttt.htong.gs.Global;

/**
 * Where the dispatch server listens: mListenCount ports from mPort on.
 */
public class GsSrvInfo
{
	public String mAddr;
	public int mPort;
	public String mVer;
	public String mNewPkgUrl;
	public String mMsg;
	public boolean mSuc;
	public int mVerCode;
	public String mMarketUrl;
	public int mListenCount = 1;

	public GsSrvInfo()
	{
	}

	public GsSrvInfo(String addr, int port, String ver, String newpkg, String suc, String msg)
	{
		mAddr = addr;
		mPort = port;
		mVer = ver;
		mNewPkgUrl = newpkg;
		mSuc = "suc".equals(suc);
		mMsg = msg;
	}

	/**
	 * The next of the listening ports in turn; the turn is kept in the file seqPath. The port
	 * itself when there is one or the file can't be used.
	 */
	public int getPort(String seqPath)
	{
		if(mListenCount <= 1 || seqPath == null) return mPort;

		try
		{
			String last = Global.util.readFileText(seqPath, false);
			int next = (last != null) ? (Global.util.toInt(last.trim()) + 1) % mListenCount : 0;

			FileWriter fw = new FileWriter(new File(seqPath));
			fw.write(String.valueOf(next));
			fw.close();

			return mPort + next;
		}
		catch(Exception e)
		{
			return mPort;
		}
	}
}
