package nn.srv;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The carrier's position report; mValid is false when the GPS is off.
 */
@Root
public class nnLoc
{
	@Element public double mLon;
	@Element public double mLat;
	@Element public boolean mValid;

	public nnLoc(double lon, double lat, boolean valid)
	{
		mLon = lon;
		mLat = lat;
		mValid = valid;
	}

	@Override
	public String toString()
	{
		return nrData.ser(this);
	}
}
