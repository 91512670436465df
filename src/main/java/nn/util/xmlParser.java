package nn.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of simple tags, such as those of the server-info document.
 */
public class xmlParser
{
	private String mXml;

	public xmlParser(String xml)
	{
		mXml = xml;
	}

	/**
	 * The text of the first element with this tag, or null when there is none.
	 */
	public String getText(String tag)
	{
		if(mXml == null) return null;

		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + ">(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(mXml);

		return m.find() ? m.group(1) : null;
	}

	/**
	 * 0 when the tag is absent or its text is not a number.
	 */
	public int getInt(String tag)
	{
		try
		{
			return Integer.parseInt(getText(tag).trim());
		}
		catch(Exception e)
		{
			return 0;
		}
	}
}
