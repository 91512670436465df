/*
 * Keeps the app's user settings as public fields and turns them into XML and back with the Simple
 * XML Persister. toString writes every @Element field. fromString parses XML into a temporary
 * instance and copies its saved fields onto this one, so code holding this object sees the loaded
 * values. Static helpers translate strings read from SharedPreferences or list preferences into
 * the enums used here. The GPS getters swap in class constants when a stored interval or distance
 * is zero. PayType and ListDistanceType have no @Element, so they never reach the XML and are only
 * set by code.
 */
package ttt.htong.gs.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;

import nn.util.notiUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import ttt.htong.gs.Global;
import ttt.htong.gs.R;
import ttt.pay.isp1.cardReader;

@Root
public class prefInfo
{
   public static enum payTypeViewMode{none, cash, all};
   public static enum addrViewMode{none, oldAddr, newAddr};

   /**
    * Every element is optional, so XML saved before a field existed still parses; a missing
    * element leaves the field at the initializer value shown here.
    */
   @Element(required = false) public String idfile = "lid";
   @Element(required = false) public String pwfile = "lpw";
   @Element(required = false) public String alarm = "";
   @Element(required = false) public String alarmAsSuc = "";
   @Element(required = false) public String alarmAsFail = "";
   @Element(required = false) public String alarmEtc = "";
   @Element(required = false) public boolean usesSelfVol = true;
   @Element(required = false) public boolean alarmUseDef = true;
   @Element(required = false) public boolean noNewMsg = false;
   @Element(required = false) public boolean saveLogin = false;
   @Element(required = false) public int listTextSize = 15;
   @Element(required = false) public int listAddrSize = 17;
   @Element(required = false) public int listTextColor = Color.WHITE;
   @Element(required = false) public int timeTextColor = Color.RED;
   @Element(required = false) public int tabTextColor = Color.WHITE;
   @Element(required = false) public int packColor = Color.BLUE;
   @Element(required = false) public int cardColor = Color.RED;
   @Element(required = false) public int toCashColor = Color.rgb(89,7,127);
   @Element(required = false) public int toCardColor = Color.rgb(0,87,16);
   @Element(required = false) public int storeTextSize = 17;
   @Element(required = false) public String theme = "ThemeBlack";    //이 값으로 테마를 결정하고, ThemeWhite를 쓰면 테마가 바뀐다.
   @Element(required = false) public boolean Changed = false;    //각 activity에서 한번만 실행하는 녀석
   @Element(required = false) public int Volume = 100;
   @Element(required = false) public int lineHeight = 35;
   @Element(required = false) public int tabHeight = 60;
   @Element(required = false) public int tabTextSize = 20;
   /**
    * Serialized as a nested element; fromString takes over the parsed copy's object as a whole
    * rather than copying its individual values.
    */
   @Element(required = false) public prefOrdWidInfo OrdWidth = new prefOrdWidInfo();
   @Element(required = false) public boolean IsMapRoute = false; //주소 클릭 시 지도를 표시한다.
   @Element(required = false) public boolean DisableDrag = false; //Drag 기능을 없앤다.
   @Element(required = false) public boolean AskDoneMore= false; //완료 전 주문완료선택
   /**
    * Stored by enum constant name; setReader maps numeric choices onto it.
    */
   @Element(required = false) public cardReader Reader = cardReader.none;  //카드기 
   @Element(required = false) public boolean AlwaysLight = false; //항상 화면 켜기 
   @Element(required = false) public boolean EditAlarmOnce = false; //예약 메시징에 대한 알람 설정 1회성 제한 
   @Element(required = false) public String  CompleteAlign = "END"; //주문완료 배정 시
   @Element(required = false) public boolean ShowPay = false; //상세정보의 결제방식 
   @Element(required = false) public int TouchDistance = 100; //주문 이동 
   @Element(required = false) public int TouchVelocity = 300; //주문 이동 속도
   @Element(required = false) public boolean TurnOffEditAlarm = false;
   @Element(required = false) public boolean TurnOffStoreMsg = false;
   @Element(required = false) public notiUtil.howImportant NotiImportance = notiUtil.howImportant.none;  //notification 설정시 진동
   @Element(required = false) public String ExternalMap = "default";
   @Element(required = false) public boolean NoAutoNew = false;
   @Element(required = false) public boolean UseMixedMap = true;
   @Element(required = false) public boolean UseOldStyle = false;
   @Element(required = false) public addrViewMode AddrViewMode = addrViewMode.none;
   @Element(required = false) public boolean RotateEnable = false;
   //GPS 설정
   @Element(required = false) public int GpsGpsMinSec = 3;
   @Element(required = false) public int GpsGpsMinDist = 2;
   @Element(required = false) public int GpsMinSec = 10;
   @Element(required = false) public int GpsMinDist = 10;
	@Element(required = false) public int TitleBarTextSize = 15;
	@Element(required = false) public int StoreColor = Color.WHITE;
	@Element(required = false) public int stateTextColor = Color.WHITE;
	/**
	 * Not annotated, so toString leaves it out and fromString never changes it; it stays none
	 * until set from code, for example with a value from toPayTypeViewMode.
	 */
	public payTypeViewMode PayType = payTypeViewMode.none;
	public static enum listDistanceType{none, carrierToStore};
	/**
	 * Like PayType, held only in memory and left untouched by fromString.
	 */
	public listDistanceType ListDistanceType = listDistanceType.none;

	/**
	 * Fallbacks returned by the GPS getters when the matching stored field is 0.
	 */
	static public final int GPS_DEFAULT_PROVIDER_MIN_SEC = 2;
	static public final int GPS_DEFAULT_PROVIDER_MIN_DIST = 2;
	static public final int GPS_DEFAULT_MIN_SEC = 10;
	static public final int GPS_DEFAULT_MIN_DIST = 10;
	
	@Override
	public String toString()
	{
		try
		{
         // Writes this object as XML through the Persister; on any exception the error is logged
         // and the method returns null, so callers must handle a null result.
         Serializer s = new Persister();
         StringWriter sw = new StringWriter();
         s.write(this, sw);
         
         return sw.toString();
      }
		catch(Exception e)
      {
      	Log.e("prefOrdWidInfo.toString", "Fail parse.", e);
      }

		return null;
	}
	
	/**
	 * A null string changes nothing. A parse failure is logged and also leaves every field as it
	 * was, because copying starts only after read returns.
	 */
	public void fromString(String str)
	{
		prefInfo to;

		if(str != null)
		{
			try
			{
				StringReader reader = new StringReader(str);
				// Parsing into a new instance instead of into this one keeps the current values
				// intact when the XML is malformed.
				to = new Persister().read(prefInfo.class, reader);
				
				// Every saved (@Element) field comes from the parsed copy. PayType and
				// ListDistanceType are not saved and keep their current values.
				this.idfile = to.idfile;
				this.pwfile = to.pwfile;
				this.alarm = to.alarm;
				this.alarmAsSuc = to.alarmAsSuc;
				this.alarmAsFail = to.alarmAsFail;
				this.alarmEtc = to.alarmEtc;
				this.saveLogin = to.saveLogin;
				this.listTextSize = to.listTextSize;
				this.listTextColor = to.listTextColor;
				this.timeTextColor = to.timeTextColor;
				this.tabTextColor = to.tabTextColor;
				this.packColor = to.packColor;
				this.theme = to.theme;
				this.Changed = to.Changed;
				this.Volume = to.Volume;
				this.lineHeight = to.lineHeight;
				this.tabHeight = to.tabHeight;
				this.tabTextSize = to.tabTextSize;
				this.OrdWidth = to.OrdWidth;
				
				this.usesSelfVol = to.usesSelfVol;
				this.alarmUseDef = to.alarmUseDef;
				this.AlwaysLight = to.AlwaysLight;
				this.AskDoneMore = to.AskDoneMore;
				this.cardColor = to.cardColor;
				this.CompleteAlign = to.CompleteAlign;
				this.DisableDrag = to.DisableDrag;
				this.EditAlarmOnce = to.EditAlarmOnce;
				this.IsMapRoute = to.IsMapRoute;
				this.noNewMsg = to.noNewMsg;
				this.Reader = to.Reader;
				this.ShowPay = to.ShowPay;
				this.storeTextSize = to.storeTextSize;
				this.toCardColor = to.toCardColor;
				this.toCashColor = to.toCashColor;
				this.TouchDistance = to.TouchDistance;
				this.TouchVelocity = to.TouchVelocity;
				this.TurnOffEditAlarm = to.TurnOffEditAlarm;
				this.listAddrSize = to.listAddrSize;
				this.TurnOffStoreMsg = to.TurnOffStoreMsg;
				this.NotiImportance = to.NotiImportance;
				this.ExternalMap = to.ExternalMap;
				this.NoAutoNew = to.NoAutoNew;
				this.UseMixedMap = to.UseMixedMap;
				this.UseOldStyle = to.UseOldStyle;
				this.AddrViewMode = to.AddrViewMode;
				this.RotateEnable = to.RotateEnable;
				this.GpsGpsMinSec = to.GpsGpsMinSec;
				this.GpsGpsMinDist = to.GpsGpsMinDist;
				this.GpsMinSec = to.GpsMinSec;
				this.GpsMinDist = to.GpsMinDist;
				this.TitleBarTextSize = to.TitleBarTextSize;
				this.StoreColor = to.StoreColor;
				this.stateTextColor = to.stateTextColor;

				reader.close();
			}
			catch(Exception e)
			{
         	Log.e("prefOrdWidInfo", "fromString", e);
			}
		}
	}
	
	/**
	 * Accepts the numeric choice as text, converts it with Global.util.toInt and applies the same
	 * mapping as setReader(int).
	 */
	public void setReader(String v)
	{
		setReader(Global.util.toInt(v));
	}
	
	/**
	 * Maps a numeric choice to a reader: 1 gives swipe, 2, 3 and 5 give checkbill, 4 gives G7, and
	 * any other number, such as 0 or 6, gives none.
	 */
	public void setReader(int order)
	{
		switch(order)
		{
			case 1:
				Reader = cardReader.swipe;
				break;
				
			case 2:
			case 3:
				Reader = cardReader.checkbill;
				break;
				
			case 4:
				Reader = cardReader.G7;
				break;
				
			case 5:
				Reader = cardReader.checkbill;
				break;
				
			default:
				Reader = cardReader.none;
				break;
		}
	}
	
	/**
	 * Reads the string stored under key, using "normal" when the key is absent. Exactly "normal"
	 * gives normal and "importance" gives important; any other value gives none.
	 */
	public static notiUtil.howImportant getNotiImportance(Context ctx, SharedPreferences shpAct, String key)
	{
		String val;
		String tabs[];
		
		tabs = ctx.getResources().getStringArray(R.array.pf_alarmimportance_values);
		val = shpAct.getString(key, "normal");

		switch(val)
		{
			case "normal":
				return notiUtil.howImportant.normal;
				
			case "importance":
				return notiUtil.howImportant.important;
		}

		return notiUtil.howImportant.none;
	}
	
	/**
	 * Returns the stored map choice as it is, or "default" when the key is absent.
	 */
	public static String getExternalMap(Context ctx, SharedPreferences shpAct, String key)
	{
		String val;
		String tabs[];
		
		tabs = ctx.getResources().getStringArray(R.array.externalmap_values);
		val = shpAct.getString(key, "default");

		return val;
	}
	
	/**
	 * True for any non-empty value other than "default"; null, "" and "default" all mean the
	 * built-in map.
	 */
	public boolean useExtMap()
	{  //기본 맵을 제외하고는 어떤 맵이라도 모두 사용한다
		return ExternalMap != null && ExternalMap.length() > 0 && ("default".equals(ExternalMap) == false);
	}
	
	/**
	 * UseMixedMap only counts while an external map is chosen: with ExternalMap "default" this
	 * returns false even when UseMixedMap is true.
	 */
	public boolean useMixedMap()
	{
		boolean b = useExtMap();
		
		if(b)
		{
			return UseMixedMap;
		}

		return false;
	}
	
	/**
	 * Matches case-sensitively; null, "OldAddr" or any unknown text gives none.
	 */
	public static addrViewMode toAddrViewMode(String v)
	{
		if("oldAddr".equals(v))
		{
			return addrViewMode.oldAddr;
		}

		if("newAddr".equals(v))
		{
			return addrViewMode.newAddr;
		}

		return addrViewMode.none;
	}
	
	/**
	 * "all" and "cash" are the only recognised values; null or anything else gives none.
	 */
	public static payTypeViewMode toPayTypeViewMode(String v)
	{
		if("all".equals(v))
		{
			return payTypeViewMode.all;
		}

		if("cash".equals(v))
		{
			return payTypeViewMode.cash;
		}

		return payTypeViewMode.none;
	}

	/**
	 * Only "carrierToStore" selects distance display; any other value, null included, gives none.
	 */
	public static listDistanceType toListDistanceType(String v)
	{
		if("carrierToStore".equals(v))
		{
			return listDistanceType.carrierToStore;
		}
		
		return listDistanceType.none;
	}
	
	/**
	 * A stored 0 means use the default: GpsGpsMinSec 0 returns 2, while 3 returns 3. Negative
	 * values are passed through unchanged.
	 */
	public int getGpsProviderMinSec()
	{
		return (GpsGpsMinSec == 0) ? GPS_DEFAULT_PROVIDER_MIN_SEC : GpsGpsMinSec;
	}
	
	/**
	 * Same zero rule for the GPS provider distance: 0 returns GPS_DEFAULT_PROVIDER_MIN_DIST,
	 * anything else returns GpsGpsMinDist.
	 */
	public int getGpsProviderMinDist()
	{
		return (GpsGpsMinDist== 0) ? GPS_DEFAULT_PROVIDER_MIN_DIST : GpsGpsMinDist;
	}


	/**
	 * Zero rule for the general interval: 0 gives 10, and any other stored value is returned as
	 * is.
	 */
	public int getGpsMinSec()
	{
		return (GpsMinSec == 0) ? GPS_DEFAULT_MIN_SEC : GpsMinSec;
	}
	
	/**
	 * Zero rule for the general distance: 0 gives GPS_DEFAULT_MIN_DIST.
	 */
	public int getGpsMinDist()
	{
		return (GpsMinDist== 0) ? GPS_DEFAULT_MIN_DIST : GpsMinDist;
	}


}
