/*
 * Writes an exception's stack trace to the log at warning level.
 */
package ttt.pay.util;

import android.util.Log;

public class errUtil
{
	public static void w(Exception e)
	{
		Log.w("errUtil", e);
	}
}
