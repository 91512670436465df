/*
 * Adapts a list of Ord orders into rows of an Android list, using one of two row layouts chosen by
 * the configured version. getView sends each row to v1_view or gps_view, and each of those
 * inflates a row only when no recycled row is given. Each one caches its child views in a holder
 * kept in the row's tag and then fills the row from the order at that position. Both binders read
 * shared settings from Global and write the computed wait time back into the order.
 */
package nn.util.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nn.com.changeState;
import nn.com.payState;
import nn.srv.Ord;
import nn.util.logUtil;
import nn.util.timeUtil;

import ttt.htong.gs.Global;
import ttt.htong.gs.R;

public class OrderListAdaptor extends ArrayAdapter<Ord> {
	/**
	 * Must be an Activity, because both binders cast it to get a layout inflater.
	 */
	Context context;
	int layoutResourceId;
	/**
	 * The same list handed to the ArrayAdapter superclass; the binders read it directly by
	 * position.
	 */
	ArrayList<Ord> data = null;

	public OrderListAdaptor(Context context, int layoutResourceId, ArrayList<Ord> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	public int getResourceId() {
		return layoutResourceId;
	}

	/**
	 * Any exception while binding is logged and null is returned in place of a row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			switch(Global.CrCfg.Version) {
			case gps: return gps_view(convertView, position, parent);
			default: return v1_view(convertView, position, parent);
			}
		} catch(Exception e) { logUtil.w(e); Log.e("", "", e); return null; }
	}	

	/**
	 * Styling from Global.pref is applied only when a row is first inflated, so later preference
	 * changes reach only newly created rows. Everything below the size guard is rebound on each
	 * call, because a recycled row still shows the previous order.
	 */
	private View v1_view(View row, int position, ViewGroup parent) {
		View view = row;
		OrdHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResourceId, parent, false);

			holder = new OrdHolder();
			holder.txtTime =   view.findViewById(R.id.txtTime);
			holder.txtFrom =   view.findViewById(R.id.txtFrom);
			holder.txtTo =     view.findViewById(R.id.txtTo);
			holder.txtCnt =    view.findViewById(R.id.txtCnt);
			holder.txtMemo =   view.findViewById(R.id.txtMemo);
			holder.txtSep1 =   view.findViewById(R.id.txtSep21);
			holder.txtSep2 =   view.findViewById(R.id.txtSep22);
			holder.txtSep3 =   view.findViewById(R.id.txtSep23);
			holder.txtPay = view.findViewById(R.id.txtPay2);
			holder.txtTimeNull =  view.findViewById(R.id.txtTimeNull2);

			holder.txtTime.setTextSize(Global.pref.listTextSize);
			holder.txtTime.setTextColor(Global.pref.timeTextColor);
			// A width of 0 with a weight lets the horizontal LinearLayout share space among the
			// columns in proportion to the OrdWidth weights.
			LinearLayout.LayoutParams timeParams =
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, Global.pref.OrdWidth.Wait );
			timeParams.setMargins(0, Global.pref.lineHeight / 2, 0, Global.pref.lineHeight / 2 );
			holder.txtTime.setLayoutParams(timeParams);

			holder.txtTimeNull.setTextSize(Global.pref.listTextSize);

			holder.txtFrom.setTextSize(Global.pref.listTextSize);
			holder.txtFrom.setTextColor(Global.pref.listTextColor);
			LinearLayout.LayoutParams fromParams =
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, Global.pref.OrdWidth.From);
			fromParams.setMargins(0, Global.pref.lineHeight / 2, 0, Global.pref.lineHeight / 2 );
			holder.txtFrom.setLayoutParams(fromParams);

			holder.txtPay.setTextSize(Global.pref.listTextSize);

			holder.txtTo.setTextSize(Global.pref.listTextSize);
			holder.txtTo.setTextColor(Global.pref.listTextColor);
			LinearLayout.LayoutParams toParams =
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, Global.pref.OrdWidth.To);
			toParams.setMargins(0, Global.pref.lineHeight / 2, 0, Global.pref.lineHeight / 2 );
			holder.txtTo.setLayoutParams(toParams);

			holder.txtCnt.setTextSize(Global.pref.listTextSize);
			holder.txtCnt.setTextColor(Global.pref.listTextColor);
			LinearLayout.LayoutParams cntParams =
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, Global.pref.OrdWidth.Cnt);
			cntParams.setMargins(0, Global.pref.lineHeight / 2, 0, Global.pref.lineHeight / 2 );
			holder.txtCnt.setLayoutParams(cntParams);

			holder.txtMemo.setTextSize(Global.pref.listTextSize);
			holder.txtMemo.setTextColor(Color.RED);

			holder.txtSep1.setTextSize(Global.pref.listTextSize + 3);
			holder.txtSep1.setTextColor(Global.pref.listTextColor);

			holder.txtSep2.setTextSize(Global.pref.listTextSize + 3);
			holder.txtSep2.setTextColor(Global.pref.listTextColor);

			holder.txtSep3.setTextSize(Global.pref.listTextSize + 3);
			holder.txtSep3.setTextColor(Global.pref.listTextColor);
			// With no separator text the separator columns get weight 0 and take no share of the
			// width.
			int SepW = Global.pref.OrdWidth.SepTxt!=null ? Global.pref.OrdWidth.Sep : 0;
			LinearLayout.LayoutParams sepParams =
					new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, SepW);
			sepParams.setMargins(0, Global.pref.lineHeight / 2, 0, Global.pref.lineHeight / 2 );
			holder.txtSep1.setLayoutParams(sepParams);
			holder.txtSep2.setLayoutParams(sepParams);
			holder.txtSep3.setLayoutParams(sepParams);

			view.setTag(holder);

		} else {
			holder = (OrdHolder) view.getTag();
		}
		
		// A position beyond the list returns the row as it is, without binding.
		if(data.size()<=position) return view;

		final String share = Global.CrCfg.HideSharePx ? "" : "(타)";
		String Sep1 = Global.pref.OrdWidth.SepTxt;
		Ord ord = data.get(position);
		boolean chargeEdit = ord.CHARGE==payState.req || ord.CHARGE==payState.reqFail ;
		String txtF = "";
		// The share prefix is added only when a login office is known and differs from the order's
		// office; with a null login office the name is shown plain.
		if(Global.Login.OfcSeq!=null && !Global.Login.OfcSeq.equals(ord.mOfcSeq))
			txtF = share + ord.FROM;
		else
			txtF = ord.FROM;
        holder.txtFrom.setText(txtF);
		holder.txtSep1.setText(Sep1);
        holder.txtTo.setText(ord.TO + (chargeEdit?"(M)":""));
		// The count column joins CNT, the prepaid tag and any pay-change text. For example, CNT
		// "2" with no prepaid flag and no pay change gives "2 " with a trailing space. A null CNT
		// with neither tag gives "", which also blanks the second separator.
		String txt = ord.CNT !=null ? ord.CNT : "";
		String txtSep2 = txt.length() > 0 ? " " : "" ;
		txt += txtSep2 + (ord.mOnPay ? "(선결제)" : "");
		String addInfo = Global.List.checkPayChange(ord);
		txt += addInfo;
		if(txt.length()>0)
			holder.txtSep2.setText(Sep1);
		else
			holder.txtSep2.setText("");
		holder.txtCnt.setText(txt);


		// A null READY or the none state clears both the memo and its separator, so a recycled row
		// keeps neither.
		if(ord.READY != null && ord.READY != changeState.none) {
			holder.txtSep3.setText(Sep1);
			holder.txtMemo.setText(fromState(ord.READY));
		} else {
			holder.txtSep3.setText("");
			holder.txtMemo.setText("");
		}
		
		holder.txtFrom.setBackgroundColor(Global.List.payChangeColor(ord));
		holder.txtTo.setBackgroundColor(Global.List.packBack(ord));
		// The elapsed time is stored on the order itself, so other readers of ord.WAIT see the
		// value from the latest bind.
		ord.WAIT = Global.util.srvTimeDiff(ord);
		holder.txtTime.setText(ord.WAIT>0 ? String.valueOf(timeUtil.toMin(ord.WAIT)) : "");
		// Setting the colour on every bind clears the yellow left on a recycled row.
		holder.txtTime.setBackgroundColor(ord.PICKUPTIME != null && ord.PICKUPTIME.length()>0 ? Color.YELLOW : Color.TRANSPARENT);
		holder.txtTimeNull.setText(" ");
		// getWidth is 0 until the time column has been laid out, so the spacer falls back to 60
		// pixels on the first pass.
		holder.txtTimeNull.setWidth((holder.txtTime.getWidth()>0 ? holder.txtTime.getWidth() : 60 ));
		// Pay is hidden when the setting is off or the amount is zero or negative. The spacer is
		// hidden along with it, so both take no space.
		if(!Global.pref.ShowPay || ord.PAY<=0) {
			holder.txtPay.setText("");
			holder.txtPay.setVisibility(View.GONE);
			holder.txtTimeNull.setVisibility(View.GONE);
		}else {
			holder.txtPay.setText(Global.util.toMoney(ord.PAY));
			holder.txtPay.setVisibility(View.VISIBLE);
			holder.txtTimeNull.setVisibility(View.VISIBLE);
		}


		return view;
	}

	/**
	 * The store view is null-checked before it is sized, but the later binding calls it and the
	 * other views without a check, so the layout must define them all.
	 */
	private View gps_view(View row, int position, ViewGroup parent) {
		View view = row;
		OrdHolderV2 holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResourceId, parent, false);

			holder = new OrdHolderV2();
			holder.txtStore    = view.findViewById(R.id.v2_store);
			if(holder.txtStore!=null && Global.pref.storeTextSize>0)
				holder.txtStore.setTextSize(Global.pref.storeTextSize);
			holder.txtReg      = view.findViewById(R.id.v2_reg);
			holder.txtAddr     = view.findViewById(R.id.v2_addr);
			holder.txtNewAddr    = view.findViewById(R.id.v2_newaddr);
			holder.txtPayType = view.findViewById(R.id.v2_paytype);
			holder.txtWait     = view.findViewById(R.id.v2_wait);
			holder.txtWill     = view.findViewById(R.id.v2_will);
			holder.txtWant     = view.findViewById(R.id.v2_want);
			holder.txtPrice    = view.findViewById(R.id.v2_price);
			holder.txtPay      = view.findViewById(R.id.v2_pay);

			view.setTag(holder);

		} else {
			holder = (OrdHolderV2) view.getTag();
		}

		// A position beyond the list returns the row without binding it.
		if(data.size()<=position) return view;

		final String share = Global.CrCfg.HideSharePx ? "" : "(타)";
		Ord ord = data.get(position);
		boolean chargeEdit = ord.CHARGE==payState.req || ord.CHARGE==payState.reqFail ;
		String txtF = "";
		if(Global.Login.OfcSeq!=null && !Global.Login.OfcSeq.equals(ord.mOfcSeq))
			txtF = share + ord.FROM;
		else
			txtF = ord.FROM;
		// 업소명, 타 사무실 주문이면 표시를 붙인다.
		holder.txtStore.setText(txtF);
		// 접수시간
		holder.txtReg.setText(Global.util.listDate(ord.REG));
		// 현재주소를 출력한다.
		holder.txtAddr.setText(ord.TO + (ord.PACK ? "(묶음)" : ""));
		// 신주소 표시
		final String strNew = "신주소:";
		holder.txtNewAddr.setText(strNew);
		// 결제방법: 선결제 또는 결제변경 정보
		final String strAccount = ord.mOnPay ? "선결제" : Global.List.checkPayChange(ord);
		holder.txtPayType.setText(strAccount);
		// 시간경과도 경과분으로 한다.
		ord.WAIT = Global.util.srvTimeDiff(ord);
		holder.txtWait.setText(ord.WAIT>0 ? String.valueOf(timeUtil.toMin(ord.WAIT)) : "");
		holder.txtWait.setBackgroundColor((ord.PICKUPTIME != null && ord.PICKUPTIME.length()>0) ? Color.YELLOW : Color.TRANSPARENT);
		// 조달가능시간을 출력한다.
		String strWill = Global.util.listDate(Global.OfcCfg.calcWillTime(ord.REG));
		holder.txtWill.setText(strWill);
		// 고객요청시간
		int want = Global.Data.wantTime(ord.CNT);
		String strWant = Global.util.listDate(Global.util.timeAdd(ord.REG, want)) + "("+ Global.Data.wantTimeString(ord.CNT) + ")";
		holder.txtWant.setText(strWant);
		// 원가
		holder.txtPrice.setText(Global.util.toMoney(ord.PRICE));
		// 결제금액
		holder.txtPay.setText(Global.util.toMoney(ord.PAY));
		// 신주소(없으면 빈 문자열)
		holder.txtNewAddr.setText(strNew + (ord.mNewAddr!=null ? ord.mNewAddr : ""));


		// Both branches set a colour, so a recycled row never keeps the stripe of its earlier
		// position. Even positions are dark grey and odd positions are transparent.
		if(position%2==0) {
			view.setBackgroundColor(Color.rgb(57, 57, 57));
		}else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		// The store view's default text colour is the one that unpacked rows go back to.
		int defaultTextColor = holder.txtStore.getTextColors().getDefaultColor();
		holder.txtAddr.setTextColor( ord.PACK ? Color.BLUE : defaultTextColor );
		holder.txtNewAddr.setTextColor( ord.PACK ? Color.BLUE : defaultTextColor );
		// 결제변경 바탕색은 업소명 부분에만 깐다.
		holder.txtStore.setBackgroundColor(Global.List.payChangeColor(ord));

		return  view;
	}

	/**
	 * Only the two store-delay states map to text; every other state gives "". The caller rules
	 * out null before calling.
	 */
	private String fromState(changeState chg) {
		switch(chg) {
		case storeDelay1: return "5분" ;
		case storeDelay2: return "10분" ;
		}
		return "";
	}

	/**
	 * Cached child views of a version-one row, kept in the row's tag.
	 */
	static class OrdHolder {
		TextView txtTime;
		TextView txtFrom;
		TextView txtTo;
		TextView txtCnt;
		TextView txtMemo;
		TextView txtSep1;
		TextView txtSep2;
		TextView txtSep3;
		TextView txtTimeNull;
		TextView txtPay;
	}

	/**
	 * Cached child views of a gps row. A row carries in its tag the holder type of the binder that
	 * inflated it.
	 */
	static class OrdHolderV2 {
		TextView txtReg;
		TextView txtStore;
		TextView txtAddr;
		TextView txtNewAddr;
		TextView txtPayType;
		TextView txtWait;
		TextView txtWill;
		TextView txtWant;
		TextView txtPrice;
		TextView txtPay;
	}
}
