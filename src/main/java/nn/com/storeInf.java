/*
 * A store's point, which Global.data.addNew records under the order's FROMSEQ.
 */
package nn.com;

public class storeInf
{
	public double mLon = 0.0;
	public double mLat = 0.0;
}
