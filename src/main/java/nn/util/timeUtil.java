package nn.util;

public class timeUtil
{
	/**
	 * Whole minutes in the given seconds.
	 */
	public static int toMin(int seconds)
	{
		return seconds / 60;
	}
}
