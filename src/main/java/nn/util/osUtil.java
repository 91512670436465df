/*
 * Converts dip to pixels by display density and rounds; e.g. 10 dip at density 1.5 gives 15.
 */
package nn.util;

import android.content.Context;
import android.util.TypedValue;

public class osUtil
{
	public static int dipToPixel(Context ctx, int dip)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics()));
	}
}
