package nn.srv;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The server's keep-alive reply (24): the value of the request plus one.
 */
@Root
public class nrAlive extends nrData
{
	@Element public long mValue;
}
