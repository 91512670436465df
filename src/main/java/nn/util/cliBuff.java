package nn.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Gathers the bytes read from the socket into frames of a 4-byte big-endian length and UTF-8 text.
 * A partial frame waits for the next read.
 */
public class cliBuff
{
	private byte[] mData = new byte[0];
	private String mStr = null;

	/**
	 * Takes the count bytes just read into buf (not flipped). True when a whole frame is ready.
	 */
	public boolean recv(ByteBuffer buf, int count)
	{
		buf.flip();

		byte[] b = new byte[mData.length + count];
		System.arraycopy(mData, 0, b, 0, mData.length);
		buf.get(b, mData.length, count);
		mData = b;

		return parse();
	}

	/**
	 * The text of the frame that is ready.
	 */
	public String getStr()
	{
		return mStr;
	}

	/**
	 * Moves on to the next frame. True when another whole frame is ready.
	 */
	public boolean parse()
	{
		mStr = null;

		if(mData.length < 4) return false;

		int len = ByteBuffer.wrap(mData, 0, 4).getInt();
		if(mData.length - 4 < len) return false;

		mStr = new String(mData, 4, len, StandardCharsets.UTF_8);

		byte[] rest = new byte[mData.length - 4 - len];
		System.arraycopy(mData, 4 + len, rest, 0, rest.length);
		mData = rest;

		return true;
	}
}
