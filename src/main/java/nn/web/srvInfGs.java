/*
 * The server-info XML, read with Simple's Persister; every element is optional, and
 * GsCli2.getSrvMs2 copies the result into a GsSrvInfo.
 */
package nn.web;

import android.util.Log;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * The server-info document: whether the request succeeded, its message and the server's place.
 */
@Root
public class srvInfGs
{
	@Element(required = false) public String mMsg;
	@Element(required = false) public boolean mSuc;
	/**
	 * Starts non-null, so mSrvInf's fields can be read even when the element is absent.
	 */
	@Element(required = false) public srvInf mSrvInf = new srvInf();

	public static class srvInf
	{
		@Element(required = false) public String mAddr;
		@Element(required = false) public int mPort;
		@Element(required = false) public String mVer;
		@Element(required = false) public String mNewPkg;
		@Element(required = false) public int mVerCode;
		@Element(required = false) public String mMarket;
		/**
		 * Stays 1 when absent; getSrvMs2 still raises values below 1 to 1.
		 */
		@Element(required = false) public int mListenCount = 1;
	}

	/**
	 * null when the document can't be read.
	 */
	public static srvInfGs from(String xml)
	{
		try
		{
			// The false turns off strict reading, so elements with no matching field are skipped.
			return new Persister().read(srvInfGs.class, xml, false);
		}
		catch(Exception e)
		{
			Log.e("srvInfGs.from", "", e);
		}

		return null;
	}
}
