package nn.srv;

import nn.com.changeState;
import nn.com.payState;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Root;

/**
 * One order as the dispatch server sends it. Dates are text in Global.util's format
 * (yyyy-MM-dd HH:mm:ss).
 */
@Root(name = "ord")
@Default(value = DefaultType.FIELD, required = false)
public class Ord
{
	public int nSEQ;
	public int FROMSEQ;
	public int ADDRSEQ;  //도착 행에서는 색
	public int WAIT;     //접수 후 경과 초
	public int PAY;
	public int PRICE;
	public String FROM;
	public String TO;
	public String CNT;
	public String REG;
	public String DONETIME;
	public String PICKUPTIME;
	public String MSG;
	public String mOfcSeq;
	public String mNewAddr;
	public String mGpsDetail;
	public boolean CARD;
	public boolean PACK;
	public boolean mOnPay;
	public payState CHARGE;
	public changeState READY;
	public double mDist;
	public double mStoreLon;
	public double mStoreLat;
	public double mGstLon;
	public double mGstLat;
}
