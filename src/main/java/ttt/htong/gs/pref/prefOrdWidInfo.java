package ttt.htong.gs.pref;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Column weights of the order row, and the separator text between columns (null for none).
 */
@Root
public class prefOrdWidInfo
{
	@Element(required = false) public int Wait = 1;
	@Element(required = false) public int From = 3;
	@Element(required = false) public int To = 3;
	@Element(required = false) public int Cnt = 2;
	@Element(required = false) public int Sep = 1;
	@Element(required = false) public String SepTxt = null;
}
