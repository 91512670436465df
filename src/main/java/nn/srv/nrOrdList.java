/*
 * The frame of data type 100, holding orders as repeated ord entries; mItems stays null when there
 * are none.
 */
package nn.srv;

import java.util.List;

import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

/**
 * A list of new orders (100).
 */
@Root
public class nrOrdList extends nrData
{
	@ElementArray(entry = "ord", required = false) public Ord[] mItems;

	public nrOrdList()
	{
	}

	public nrOrdList(List<Ord> items, int dataType)
	{
		// Copies the list into an array of the same size; a null list throws.
		this.mItems = items.toArray(new Ord[items.size()]);
		this.dataType = dataType;
	}

	public Ord[] get()
	{
		return mItems;
	}
}
