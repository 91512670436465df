/*
 * Logs an exception at warning level under the logUtil tag.
 */
package nn.util;

import android.util.Log;

public class logUtil
{
	public static void w(Exception e)
	{
		Log.w("logUtil", e);
	}
}
