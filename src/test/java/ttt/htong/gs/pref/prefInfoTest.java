/*
 * Robolectric tests for prefInfo's settings handling. They cover the toString/fromString round
 * trip and how fromString treats null or broken input. They also cover the int and string reader
 * codes, the SharedPreferences lookups with their defaults, the external and mixed map switches,
 * the case-sensitive enum converters and the GPS getters that fall back when a value is zero.
 * Global.init runs first because prefInfo is also held in Global.pref.
 */
package ttt.htong.gs.pref;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import nn.util.notiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ttt.htong.gs.Global;
import ttt.pay.isp1.cardReader;

@RunWith(RobolectricTestRunner.class)
public class prefInfoTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Global.init(ctx);
	}

	@Test
	public void roundTripRestoresTheSavedFields() {
		// Each field is set to a value other than its default, so the copy proves that every one
		// of them is both written and read back.
		prefInfo p = new prefInfo();
		p.saveLogin = true;
		p.alarm = "content://x/1";
		p.listTextSize = 21;
		p.OrdWidth.SepTxt = "|";
		p.Reader = cardReader.G7;
		p.ExternalMap = "tmap";
		p.GpsMinSec = 99;
		p.NotiImportance = notiUtil.howImportant.important;
		p.AddrViewMode = prefInfo.addrViewMode.newAddr;
		p.UseMixedMap = false;

		prefInfo q = new prefInfo();
		q.fromString(p.toString());

		assertTrue(q.saveLogin);
		assertEquals("content://x/1", q.alarm);
		assertEquals(21, q.listTextSize);
		assertEquals("|", q.OrdWidth.SepTxt);
		assertEquals(cardReader.G7, q.Reader);
		assertEquals("tmap", q.ExternalMap);
		assertEquals(99, q.GpsMinSec);
		assertEquals(notiUtil.howImportant.important, q.NotiImportance);
		assertEquals(prefInfo.addrViewMode.newAddr, q.AddrViewMode);
		assertFalse(q.UseMixedMap);
	}

	@Test
	public void nullOrUnreadableStringLeavesInstanceAsItWas() {
		prefInfo q = new prefInfo();
		q.listTextSize = 30;
		// None of the three inputs may change a field: null, a document cut short whose int reads
		// "abc", and text that is not XML.
		q.fromString(null);
		q.fromString("<prefInfo><listTextSize>abc</listTextSize>");
		q.fromString("not xml");
		assertEquals(30, q.listTextSize);
	}

	@Test
	public void setReaderCodes() {
		prefInfo p = new prefInfo();
		// Paired by index with want: 1→swipe, 2, 3 and 5→checkbill, 4→G7, and 0, -1 and 6→none.
		int[] codes = {1, 2, 3, 4, 5, 0, -1, 6};
		cardReader[] want = {cardReader.swipe, cardReader.checkbill, cardReader.checkbill, cardReader.G7,
				cardReader.checkbill, cardReader.none, cardReader.none, cardReader.none};
		for (int i = 0; i < codes.length; i++) {
			p.setReader(codes[i]);
			assertEquals("code " + codes[i], want[i], p.Reader);
		}
		// The string overload parses the number the same way, and text that is not a number gives
		// none.
		p.setReader("4");
		assertEquals(cardReader.G7, p.Reader);
		p.setReader("x");
		assertEquals(cardReader.none, p.Reader);
	}

	@Test
	public void notiImportanceAndExternalMapFromSharedPreferences() {
		SharedPreferences sp = ctx.getSharedPreferences("t", 0);
		// With no stored value, importance reads as normal and the map as "default".
		assertEquals(notiUtil.howImportant.normal, prefInfo.getNotiImportance(ctx, sp, "imp"));
		assertEquals("default", prefInfo.getExternalMap(ctx, sp, "map"));

		// The stored text "importance" maps to important, and "none" maps to none further down.
		sp.edit().putString("imp", "importance").putString("map", "tmap").commit();
		assertEquals(notiUtil.howImportant.important, prefInfo.getNotiImportance(ctx, sp, "imp"));
		assertEquals("tmap", prefInfo.getExternalMap(ctx, sp, "map"));

		sp.edit().putString("imp", "none").commit();
		assertEquals(notiUtil.howImportant.none, prefInfo.getNotiImportance(ctx, sp, "imp"));
	}

	@Test
	public void extMapAndMixedMap() {
		prefInfo p = new prefInfo();
		// A null or empty ExternalMap counts as no external map. The mixed map needs both an
		// external map and UseMixedMap, whose default is true.
		assertFalse(p.useExtMap());
		assertFalse(p.useMixedMap());
		p.ExternalMap = "";
		assertFalse(p.useExtMap());
		p.ExternalMap = null;
		assertFalse(p.useExtMap());
		p.ExternalMap = "tmap";
		assertTrue(p.useExtMap());
		assertTrue(p.useMixedMap());
		p.UseMixedMap = false;
		assertFalse(p.useMixedMap());
	}

	@Test
	public void converters() {
		// The names must match exactly: "NEWADDR", null and unknown text all map to none.
		assertEquals(prefInfo.addrViewMode.oldAddr, prefInfo.toAddrViewMode("oldAddr"));
		assertEquals(prefInfo.addrViewMode.newAddr, prefInfo.toAddrViewMode("newAddr"));
		assertEquals(prefInfo.addrViewMode.none, prefInfo.toAddrViewMode("NEWADDR"));
		assertEquals(prefInfo.payTypeViewMode.all, prefInfo.toPayTypeViewMode("all"));
		assertEquals(prefInfo.payTypeViewMode.cash, prefInfo.toPayTypeViewMode("cash"));
		assertEquals(prefInfo.payTypeViewMode.none, prefInfo.toPayTypeViewMode(null));
		assertEquals(prefInfo.listDistanceType.carrierToStore, prefInfo.toListDistanceType("carrierToStore"));
		assertEquals(prefInfo.listDistanceType.none, prefInfo.toListDistanceType("x"));
	}

	@Test
	public void gpsGettersFallBackOnZero() {
		prefInfo p = new prefInfo();
		// The default provider interval is 3. Zero values fall back to 2, 2, 10 and 10, while -5
		// is returned unchanged, so only zero takes the fallback.
		assertEquals(3, p.getGpsProviderMinSec());
		p.GpsGpsMinSec = 0;
		p.GpsGpsMinDist = 0;
		p.GpsMinSec = 0;
		p.GpsMinDist = 0;
		assertEquals(2, p.getGpsProviderMinSec());
		assertEquals(2, p.getGpsProviderMinDist());
		assertEquals(10, p.getGpsMinSec());
		assertEquals(10, p.getGpsMinDist());
		p.GpsMinSec = -5;
		assertEquals(-5, p.getGpsMinSec());
	}
}
