package ttt.htong.gs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import nn.com.payState;
import nn.com.storeInf;
import nn.srv.Ord;
import nn.srv.nnLoc;

import ttt.htong.gps.GpsTest2;
import ttt.htong.gs.pref.prefInfo;

/**
 * The app's shared state. init creates all of it and runs first.
 */
public class Global
{
	public static prefInfo pref = new prefInfo();
	public static boolean TestMode = false;
	public static nnLoc MyLastPos = null;
	public static GpsTest2 Gps = null;
	public static login Login = new login();
	public static crCfg CrCfg = new crCfg();
	public static ofcCfg OfcCfg = new ofcCfg();
	public static data Data = new data();
	public static serviceLink Service = new serviceLink();

	public static void init(Context ctx)
	{
		pref = new prefInfo();
		TestMode = false;
		MyLastPos = null;
		Login = new login();
		CrCfg = new crCfg();
		OfcCfg = new ofcCfg();
		Data = new data();
		Service = new serviceLink();
	}

	public static class login
	{
		public String OfcSeq = null;
		public String User = null;
		public boolean IsLogin = false;
		public boolean ForceLogout = false;
	}

	/**
	 * The carrier's settings.
	 */
	public static class crCfg
	{
		public static enum version {v1, gps};

		public version Version = version.v1;
		public boolean HideSharePx = false;
		public boolean HidePay = false;
		public boolean AsAlarmInDelay = false;
		public int DefArrive = 0;   //분
		public penalty Penalty = new penalty();

		public prefInfo.listDistanceType getListDistanceType()
		{
			return pref.ListDistanceType;
		}
	}

	public static class penalty
	{
		public int CallShow = 0;    //0이면 제한 없음
		public int CallDelay = 0;   //초
		public ptCallDelays PtCallDelays = new ptCallDelays();

		public int getCallShow()
		{
			return CallShow;
		}
	}

	/**
	 * Delays in seconds for orders of other offices, by office.
	 */
	public static class ptCallDelays
	{
		public HashMap<String, Integer> mDelays = new HashMap<String, Integer>();

		public int getDelay(String ofcSeq)
		{
			Integer d = mDelays.get(ofcSeq);
			return (d != null) ? d : 0;
		}
	}

	/**
	 * The office's settings.
	 */
	public static class ofcCfg
	{
		public boolean HideNotiNewCall = false;
		public int ReadyTime = 0;   //조리 시간(분)

		public String calcWillTime(String reg)
		{
			return util.timeAdd(reg, ReadyTime);
		}
	}

	/**
	 * Colour rules of the order rows; the same as orderHolder3.payChanged.
	 */
	public static class List
	{
		public static String checkPayChange(Ord o)
		{
			if(o.CARD == false && o.CHARGE == payState.card) return "카전";
			if(o.CARD && o.CHARGE != payState.card && o.DONETIME != null && o.DONETIME.length() > 0) return "현전";

			return "";
		}

		public static int payChangeColor(Ord o)
		{
			String mark = checkPayChange(o);

			if(mark.equals("카전")) return pref.toCardColor;
			if(mark.equals("현전")) return pref.toCashColor;

			return 0;
		}

		public static int packBack(Ord o)
		{
			return o.PACK ? pref.packColor : 0;
		}
	}

	public static class util
	{
		public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

		private static Date parse(String s)
		{
			try
			{
				return new SimpleDateFormat(DATE_FORMAT, Locale.KOREA).parse(s);
			}
			catch(Exception e)
			{
				return null;
			}
		}

		public static int toInt(String s)
		{
			try
			{
				return Integer.parseInt(s.trim());
			}
			catch(Exception e)
			{
				return 0;
			}
		}

		public static String toMoney(int v)
		{
			return String.format(Locale.KOREA, "%,d", v);
		}

		/**
		 * The list's short time (HH:mm), "" when the date can't be read.
		 */
		public static String listDate(String s)
		{
			Date d = parse(s);
			return (d != null) ? new SimpleDateFormat("HH:mm", Locale.KOREA).format(d) : "";
		}

		public static String timeAdd(String s, int minutes)
		{
			Date d = parse(s);
			if(d == null) return "";

			Calendar c = Calendar.getInstance(Locale.KOREA);
			c.setTime(d);
			c.add(Calendar.MINUTE, minutes);

			return new SimpleDateFormat(DATE_FORMAT, Locale.KOREA).format(c.getTime());
		}

		/**
		 * Seconds from then to now, 0 when the date can't be read.
		 */
		public static int timeDiff(String s)
		{
			Date d = parse(s);
			return (d != null) ? (int)((System.currentTimeMillis() - d.getTime()) / 1000) : 0;
		}

		public static int timeDiff(String from, String to)
		{
			Date f = parse(from);
			Date t = parse(to);

			return (f != null && t != null) ? (int)((t.getTime() - f.getTime()) / 1000) : 0;
		}

		/**
		 * Seconds since the order was registered.
		 */
		public static int srvTimeDiff(Ord o)
		{
			return timeDiff(o.REG);
		}

		/**
		 * The file's text, or null when it is missing.
		 */
		public static String readFileText(String path, boolean keepLineBreaks)
		{
			File f = new File(path);
			if(f.exists() == false) return null;

			try
			{
				BufferedReader br = new BufferedReader(new FileReader(f));
				StringBuilder sb = new StringBuilder();
				String line;

				while((line = br.readLine()) != null)
				{
					sb.append(line);
					if(keepLineBreaks) sb.append("\n");
				}

				br.close();
				return sb.toString();
			}
			catch(Exception e)
			{
				Log.e("Global.readFileText", "", e);
			}

			return null;
		}
	}

	/**
	 * The orders the service holds: new orders by sequence, and this carrier's orders.
	 */
	public static class data
	{
		public java.util.List<Ord> mMySeq = new CopyOnWriteArrayList<Ord>();
		private LinkedHashMap<Integer, Ord> mNew = new LinkedHashMap<Integer, Ord>();
		private HashMap<Integer, storeInf> mStores = new HashMap<Integer, storeInf>();

		public synchronized void addNew(Ord o)
		{
			mNew.put(o.nSEQ, o);

			if(o.mStoreLon != 0.0 && o.mStoreLat != 0.0)
			{
				storeInf si = new storeInf();
				si.mLon = o.mStoreLon;
				si.mLat = o.mStoreLat;
				mStores.put(o.FROMSEQ, si);
			}
		}

		public synchronized void removeNew(int seq)
		{
			mNew.remove(seq);
		}

		/**
		 * The order was given to this carrier: it leaves the new orders for mMySeq.
		 */
		public synchronized void assign(int seq)
		{
			Ord o = mNew.remove(seq);
			if(o != null) mMySeq.add(o);
		}

		public synchronized storeInf getStore(int seq)
		{
			return mStores.get(seq);
		}

		public synchronized int realNewOrdCount()
		{
			return mNew.size();
		}

		/**
		 * A held new order whose CallDelay has passed since REG, and for another office's order
		 * its PtCallDelays delay too.
		 */
		public synchronized boolean isNewOrdShowableBySeq(int seq)
		{
			Ord o = mNew.get(seq);
			if(o == null) return false;

			int elapsed = util.timeDiff(o.REG);
			if(elapsed < CrCfg.Penalty.CallDelay) return false;

			boolean otherOfc = ((Login.OfcSeq != null) && (Login.OfcSeq.equals(o.mOfcSeq) == false));
			int delayTime = CrCfg.Penalty.PtCallDelays.getDelay(o.mOfcSeq);

			return (otherOfc && delayTime > 0) ? elapsed >= delayTime : true;
		}

		/**
		 * The customer's wanted minutes at the start of cnt, 0 when none.
		 */
		public int wantTime(String cnt)
		{
			int i = 0;
			while(cnt != null && i < cnt.length() && Character.isDigit(cnt.charAt(i))) i++;

			return (i > 0) ? util.toInt(cnt.substring(0, i)) : 0;
		}

		public String wantTimeString(String cnt)
		{
			int want = wantTime(cnt);
			return (want > 0) ? want + "분" : "";
		}
	}

	/**
	 * The app side's link to GsDataService; screens bind with it.
	 */
	public static class serviceLink implements ServiceConnection
	{
		private Messenger mMessenger = null;

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mMessenger = new Messenger(service);
		}

		public void onServiceDisconnected(ComponentName name)
		{
			mMessenger = null;
		}

		/**
		 * False while the service is not bound.
		 */
		public boolean sendToService(Object o)
		{
			Messenger m = mMessenger;
			if(m == null) return false;

			try
			{
				m.send(Message.obtain(null, 0, o));
				return true;
			}
			catch(Exception e)
			{
				Log.e("Global.sendToService", "", e);
			}

			return false;
		}
	}
}
