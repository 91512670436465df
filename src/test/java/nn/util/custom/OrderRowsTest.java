/*
 * Renders orders through OrderListAdaptor for the order_row and order_row_gps layouts, and through
 * orderHolder3 for order_row_v3, then reads back texts, colours, visibility and sizes. setUp
 * initialises Global with a live activity and logs in as office 1, so orders from any other office
 * show the (타) prefix. Tests set Global prefs and config fields before rendering.
 */
package nn.util.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import nn.com.changeState;
import nn.com.payState;
import nn.srv.Ord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ttt.htong.gps.GpsTest2;
import ttt.htong.gs.Global;
import ttt.htong.gs.R;
import ttt.htong.gs.pref.prefInfo;

@RunWith(RobolectricTestRunner.class)
public class OrderRowsTest {
	private Activity act;
	private LinearLayout parent;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new LinearLayout(act);
		Global.init(act);
		Global.Login.OfcSeq = "1";
	}

	static Ord ord(int seq, String ofc, int agoSec) {
		Ord o = new Ord();
		o.nSEQ = seq;
		o.mOfcSeq = ofc;
		o.FROM = "김밥집";
		o.TO = "역삼동";
		// REG lies agoSec seconds before now; a negative agoSec puts it in the future, as the
		// second v1 order does.
		o.REG = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - agoSec * 1000L));
		return o;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int bg(View v) {
		// A background that is not a plain colour counts as 0, the same as no colour.
		return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
	}

	private View row(int layout, int pos, Ord... ords) {
		// A fresh adaptor and a null convertView each time, so no earlier row is reused.
		return new OrderListAdaptor(act, layout, new ArrayList<Ord>(Arrays.asList(ords))).getView(pos, null, parent);
	}

	@Test
	public void v1RowShowsMarksCountsColoursAndTimes() {
		Global.pref.OrdWidth.SepTxt = "|";
		// Office 2 is not the logged-in office, and REG is 125 s old.
		Ord o = ord(1, "2", 125);
		o.CHARGE = payState.card;
		o.CNT = "2";
		o.mOnPay = true;
		o.PACK = true;
		o.READY = changeState.storeDelay2;
		o.PICKUPTIME = "2026-01-01 10:00:00";
		o.PAY = 12000;
		View v = row(R.layout.order_row, 0, o);

		assertEquals("(타)김밥집", text(v, R.id.txtFrom));
		assertEquals("역삼동", text(v, R.id.txtTo));
		// CNT, then the prepaid mark from mOnPay, then the card-charge text from CHARGE.
		assertEquals("2 (선결제)카전", text(v, R.id.txtCnt));
		assertEquals("|", text(v, R.id.txtSep22));
		// READY storeDelay2 reads 10분 here; storeDelay1 reads 5분 below.
		assertEquals("10분", text(v, R.id.txtMemo));
		assertEquals(Global.pref.toCardColor, bg(v.findViewById(R.id.txtFrom)));
		assertEquals(Global.pref.packColor, bg(v.findViewById(R.id.txtTo)));
		// 125 s elapsed shows as 2 whole minutes on a yellow background.
		assertEquals("2", text(v, R.id.txtTime));
		assertEquals(Color.YELLOW, bg(v.findViewById(R.id.txtTime)));
		assertEquals(View.GONE, v.findViewById(R.id.txtPay2).getVisibility());

		Global.pref.ShowPay = true;
		Global.CrCfg.HideSharePx = true;
		// With REG 60 s ahead and DONETIME set, the time cell is left empty.
		Ord p = ord(2, "2", -60);
		p.CHARGE = payState.req;
		p.CARD = true;
		p.DONETIME = p.REG;
		p.READY = changeState.storeDelay1;
		View w = row(R.layout.order_row, 0, p);
		assertEquals("김밥집", text(w, R.id.txtFrom));
		assertEquals("역삼동(M)", text(w, R.id.txtTo));
		assertEquals("현전", text(w, R.id.txtCnt));
		assertEquals(Global.pref.toCashColor, bg(w.findViewById(R.id.txtFrom)));
		assertEquals("5분", text(w, R.id.txtMemo));
		assertEquals("", text(w, R.id.txtTime));
		// ShowPay alone doesn't show the cell while PAY is 0; at 3000 it appears with a thousands
		// separator.
		assertEquals(View.GONE, w.findViewById(R.id.txtPay2).getVisibility());
		p.PAY = 3000;
		assertEquals("3,000", text(row(R.layout.order_row, 0, p), R.id.txtPay2));
	}

	@Test
	public void recycledRowKeepsItsHolderAndPastTheEndStaysUnbound() {
		OrderListAdaptor a = new OrderListAdaptor(act, R.layout.order_row, new ArrayList<Ord>(Arrays.asList(ord(1, "1", 0), ord(2, "1", 0))));
		View v = a.getView(0, null, parent);
		Object holder = v.getTag();
		a.data.get(1).FROM = "분식";
		// Rebinding the recycled row to position 1 keeps the view and its holder tag and picks up
		// the edited FROM, so the adaptor reads its list at bind time.
		assertSame(v, a.getView(1, v, parent));
		assertSame(holder, v.getTag());
		assertEquals("분식", text(v, R.id.txtFrom));
		// Position 5 is past the two items, so the view comes back unchanged, still showing the
		// last bound text.
		assertSame(v, a.getView(5, v, parent));
		assertEquals("분식", text(v, R.id.txtFrom));
	}

	@Test
	public void gpsRowShowsTimesAndStripes() {
		Global.CrCfg.Version = Global.crCfg.version.gps;
		Global.OfcCfg.ReadyTime = 20;
		Ord o = ord(1, "1", 0);
		o.REG = "2026-01-01 09:00:00";
		o.CNT = "30 2개";
		o.PACK = true;
		o.mNewAddr = "테헤란로 1";
		o.PRICE = 15000;
		// REG 09:00 plus ReadyTime 20 gives 09:20 in v2_will, and the leading 30 of CNT gives
		// 09:30(30분) in v2_want.
		View v = row(R.layout.order_row_gps, 0, o);
		assertEquals("09:00", text(v, R.id.v2_reg));
		assertEquals("09:20", text(v, R.id.v2_will));
		assertEquals("09:30(30분)", text(v, R.id.v2_want));
		assertEquals("역삼동(묶음)", text(v, R.id.v2_addr));
		assertEquals("신주소:테헤란로 1", text(v, R.id.v2_newaddr));
		assertEquals("15,000", text(v, R.id.v2_price));
		assertEquals(Color.BLUE, ((TextView) v.findViewById(R.id.v2_addr)).getCurrentTextColor());
		// Position 0 gets the dark stripe; position 1 of a two-item list has no colour background.
		assertEquals(Color.rgb(57, 57, 57), bg(v));
		assertEquals(0, bg(row(R.layout.order_row_gps, 1, o, o)));
	}

	/**
	 * Inflated once and reused by show, so each call rebinds the same view the way a recycled row
	 * is.
	 */
	private View v3;
	private orderHolder3 h;

	private void show(Ord o) {
		if (v3 == null) {
			v3 = act.getLayoutInflater().inflate(R.layout.order_row_v3, parent, false);
			h = new orderHolder3(act, v3);
		}
		h.show(v3, o, 0, false);
	}

	@Test
	public void v3RowPayTypesAndPayChanges() {
		Ord o = ord(1, "1", 0);
		o.mOnPay = true;
		show(o);
		assertEquals("선", text(v3, R.id.ordv3_paytype));
		o.mOnPay = false;
		o.CARD = true;
		o.PRICE = 12000;
		// Mode all adds the price to the card mark, cash mode adds it to the cash mark, and mode
		// none leaves the bare mark.
		Global.pref.PayType = prefInfo.payTypeViewMode.all;
		show(o);
		assertEquals("카 12,000", text(v3, R.id.ordv3_paytype));
		o.CARD = false;
		Global.pref.PayType = prefInfo.payTypeViewMode.cash;
		show(o);
		assertEquals("현 12,000", text(v3, R.id.ordv3_paytype));
		Global.pref.PayType = prefInfo.payTypeViewMode.none;
		show(o);
		assertEquals("현", text(v3, R.id.ordv3_paytype));
		// A card CHARGE reads 카전; CARD with DONETIME set and no CHARGE reads 현전.
		o.CHARGE = payState.card;
		show(o);
		assertEquals("카전", text(v3, R.id.ordv3_paytype));
		o.CARD = true;
		o.CHARGE = null;
		o.DONETIME = o.REG;
		show(o);
		assertEquals("현전", text(v3, R.id.ordv3_paytype));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void v3PayBadgeFitsTheAmountAndGoesBackToTheSquare() {
		Ord o = ord(1, "1", 0);
		o.PRICE = 12000;
		Global.pref.PayType = prefInfo.payTypeViewMode.all;
		show(o);
		TextView pay = v3.findViewById(R.id.ordv3_paytype);
		assertEquals(48f, pay.getTextSize(), 0.5f);   // 30dp less 3dp padding at each side, at 2 px a dp
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, pay.getLayoutParams().width);
		assertTrue(v3.findViewById(R.id.ordv3_root).getBackground() instanceof BitmapDrawable);
		// At PRICE 0 the badge goes back to a 60 px square (30dp at 2 px a dp), and the text size
		// returns to 48 px once an amount is shown again.
		o.PRICE = 0;
		show(o);
		assertEquals(60, pay.getLayoutParams().width);
		o.PRICE = 12000;
		show(o);
		assertEquals(48f, pay.getTextSize(), 0.5f);
	}

	@Test
	public void v3RowTimes() {
		Ord o = ord(1, "1", 0);
		o.CNT = "30";
		o.REG = "2026-01-01 09:00:00";
		o.DONETIME = "2026-01-01 09:16:40";   // 1000 s
		o.WAIT = 125;
		// A cook time of 30 min is 1800 s. Less 1000 s elapsed this leaves 800 s, about 13.3 min,
		// shown (13); less 1900 s it leaves -100 s, about -1.7 min, shown (-2). WAIT 125 s shows
		// as 2 whole minutes.
		show(o);
		assertEquals("(13)", text(v3, R.id.ordv3_remaintime));
		assertEquals("30분", text(v3, R.id.ordv3_cook));
		assertEquals("경과:2분", text(v3, R.id.ordv3_elapsed));
		o.DONETIME = "2026-01-01 09:31:40";   // 1900 s
		show(o);
		assertEquals("(-2)", text(v3, R.id.ordv3_remaintime));

		// Without DONETIME the age runs from REG to now: at 990 s this leaves 810 s, 13.5 min,
		// shown (14), and at 1890 s it leaves -90 s, -1.5 min, shown (-2).
		Ord open = ord(2, "1", 990);
		open.CNT = "30";
		show(open);
		assertEquals("(14)", text(v3, R.id.ordv3_remaintime));
		open = ord(2, "1", 1890);
		open.CNT = "30";
		show(open);
		assertEquals("(-2)", text(v3, R.id.ordv3_remaintime));
		open.CNT = "";
		show(open);
		assertEquals("", text(v3, R.id.ordv3_remaintime));
	}

	@Test
	public void v3RowDistanceAddressesMessageAndPickup() {
		LocationManager lm = (LocationManager) act.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The carrier sits at 37.01 N, 127.0 E and the store 0.01° of latitude south, about 1.1
		// km, which shows as 1.1km whether mDist is 5 or 0.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(127.0);
		l.setLatitude(37.01);
		shadowOf(lm).simulateLocation(l);
		Global.Gps = new GpsTest2();
		Global.Gps.create(act, null);
		Global.pref.ListDistanceType = prefInfo.listDistanceType.carrierToStore;

		Ord o = ord(1, "2", 0);
		o.mDist = 5;
		o.mStoreLon = 127.0;
		o.mStoreLat = 37.0;
		o.PACK = true;
		o.mNewAddr = "테헤란로 1";
		o.mGpsDetail = "101동|202호";
		o.MSG = "문 앞";
		o.PICKUPTIME = o.REG;
		// newAddr mode hides the old address and joins the new one with the |-split detail and the
		// pack mark.
		Global.pref.AddrViewMode = prefInfo.addrViewMode.newAddr;
		show(o);
		assertEquals("(타)김밥집", text(v3, R.id.ordv3_store));
		assertEquals("1.1km", text(v3, R.id.ordv3_distance));
		assertEquals(View.GONE, v3.findViewById(R.id.ordv3_addr).getVisibility());
		assertEquals("테헤란로 1 101동 202호(묶음)", text(v3, R.id.ordv3_newaddr));
		assertEquals(View.VISIBLE, v3.findViewById(R.id.ordv3_msg).getVisibility());
		assertEquals(View.VISIBLE, v3.findViewById(R.id.ordv3_pickup).getVisibility());

		Global.pref.AddrViewMode = prefInfo.addrViewMode.oldAddr;
		// oldAddr mode shows TO with the pack mark and hides the new address. A null MSG keeps the
		// message's space (INVISIBLE), while a null PICKUPTIME removes the pickup view (GONE).
		o.MSG = null;
		o.PICKUPTIME = null;
		o.mDist = 0;
		show(o);
		assertEquals("1.1km", text(v3, R.id.ordv3_distance));
		assertEquals("역삼동(묶음)", text(v3, R.id.ordv3_addr));
		assertEquals(View.GONE, v3.findViewById(R.id.ordv3_newaddr).getVisibility());
		assertEquals(View.INVISIBLE, v3.findViewById(R.id.ordv3_msg).getVisibility());
		assertEquals(View.GONE, v3.findViewById(R.id.ordv3_pickup).getVisibility());

		Global.pref.AddrViewMode = prefInfo.addrViewMode.none;
		show(o);
		assertEquals(View.VISIBLE, v3.findViewById(R.id.ordv3_addr).getVisibility());
		assertEquals("테헤란로 1", text(v3, R.id.ordv3_newaddr));
		Global.Gps.stop();
	}

	@Test
	public void v3ArrivalRowShowsOnlyFromAndCount() {
		// nSEQ 0 renders as an arrival row: the details are hidden, FROM and CNT share one line,
		// and ADDRSEQ gives its background a colour filter.
		Ord o = ord(0, "1", 0);
		o.CNT = "3건";
		o.ADDRSEQ = Color.MAGENTA;
		show(o);
		assertEquals(View.GONE, v3.findViewById(R.id.ordv3_inforoot).getVisibility());
		TextView arrive = v3.findViewById(R.id.ordv3_gsarrive);
		assertEquals(View.VISIBLE, arrive.getVisibility());
		assertEquals("김밥집 3건", arrive.getText().toString());
		assertNotNull(arrive.getBackground().getColorFilter());
	}
}
