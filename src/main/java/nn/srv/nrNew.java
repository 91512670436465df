/*
 * The frame of data type 11; get returns the order in its ord element.
 */
package nn.srv;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A new order (11).
 */
@Root
public class nrNew extends nrData
{
	@Element(name = "ord") private Ord mOrd;

	public Ord get()
	{
		return mOrd;
	}
}
