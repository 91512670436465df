package nn.srv;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Keep-alive request; the server answers with an nrAlive of mValue + 1.
 */
@Root
public class nnAlive
{
	@Element public long mValue;
	@Element public long mFlag;

	public nnAlive(long value, long flag)
	{
		mValue = value;
		mFlag = flag;
	}

	@Override
	public String toString()
	{
		return nrData.ser(this);
	}
}
