package nn.srv;

import android.util.Log;

import java.io.StringWriter;

import nn.util.xmlParser;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.core.Persister;

/**
 * A message from the dispatch server. Every message, both ways, is one XML document per frame.
 */
public class nrData
{
	@Element public int dataType;

	/**
	 * Reads one received frame into the subclass of its data type, or null when it can't be read.
	 */
	public static nrData desr(String str)
	{
		Class<? extends nrData> cls;

		switch(new xmlParser(str).getInt("dataType"))
		{
			case 11: cls = nrNew.class; break;
			case 17: cls = nrStateChange.class; break;
			case 24: cls = nrAlive.class; break;
			case 100: cls = nrOrdList.class; break;
			default: return null;
		}

		try
		{
			return new Persister().read(cls, str, false);
		}
		catch(Exception e)
		{
			Log.e("nrData.desr", "", e);
		}

		return null;
	}

	/**
	 * The frame text of a message.
	 */
	static String ser(Object o)
	{
		try
		{
			StringWriter sw = new StringWriter();
			new Persister().write(o, sw);

			return sw.toString();
		}
		catch(Exception e)
		{
			Log.e("nrData.ser", "", e);
		}

		return null;
	}
}
