/*
 * Holds the howImportant scale, from none through normal to important.
 */
package nn.util;

public class notiUtil
{
	public static enum howImportant {none, normal, important};
}
