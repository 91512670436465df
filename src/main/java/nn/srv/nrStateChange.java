package nn.srv;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An order's state change (17). assign: the server gave the order to this carrier.
 */
@Root
public class nrStateChange extends nrData
{
	public static enum reason {cancelLocal, cancelStore, cancel, assign};

	@Element public int mOrdSeq;
	@Element(required = false) public reason mReason;
}
