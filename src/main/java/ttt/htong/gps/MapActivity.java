package ttt.htong.gps;

/**
 * The map screen's record of the carrier's last position.
 */
public class MapActivity
{
	public static double mGsLon = 0.0;
	public static double mGsLat = 0.0;
	public static boolean mGsValid = false;

	public static void updateGsLonLat(double lon, double lat, boolean valid)
	{
		mGsLon = lon;
		mGsLat = lat;
		mGsValid = valid;
	}
}
