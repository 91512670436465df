/*
 * Binds one order record to a list row: the constructor looks up the row's views once and applies
 * text size and color from the global preferences, and show() fills them for each order. show()
 * chooses one of two layouts by nSEQ, either the full info block or a single tinted arrival
 * banner. Inside the info block, setPayType writes the payment badge's label and size, and
 * payChanged then may replace that label and tint it, so it must run after setPayType. Display
 * choices come from Global settings read at each call, while the views are fields that keep their
 * state between calls.
 */
package nn.util.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nn.com.payState;
import nn.srv.Ord;
import nn.util.gpsUtil;
import nn.util.osUtil;

import ttt.htong.gs.Global;
import ttt.htong.gs.R;
import ttt.htong.gs.pref.prefInfo;

public class orderHolder3 implements orderViewHolder {

    private ViewGroup mRootLayer;
    private ViewGroup mInfoRoot;

    private TextView txtGsArrive, txtElapsed, txtStore, txtStoreDetail, txtReg, txtDistance, txtCharge, txtAddr, txtNewAddr, txtMsg, txtCookTime, txtPayType;
    private TextView txtRemainTime, txtWant;
    private ImageView imgPickup;
    private ViewGroup vgLeftInfo;
    private View vBottomLine;

    private Context mCtx;

    /**
     * Styling is applied here only once, so preference changes made later show up only in holders
     * built after them; txtMsg gets the list size but keeps its layout color, and the two address
     * views use the separate address size.
     */
    public orderHolder3(Context context, View rootView) {
        mCtx = context;
        mRootLayer = rootView.findViewById(R.id.ordv3_root);
        mInfoRoot = rootView.findViewById(R.id.ordv3_inforoot);

        txtGsArrive = rootView.findViewById(R.id.ordv3_gsarrive);
        txtStore = rootView.findViewById(R.id.ordv3_store);
        applyStoreTextPreference(txtStore);
        txtStoreDetail = rootView.findViewById(R.id.ordv3_store_detail);
        applyPreference(txtStoreDetail);
        txtReg = rootView.findViewById(R.id.ordv3_reg);
        applyPreference(txtReg);
        txtRemainTime = rootView.findViewById(R.id.ordv3_remaintime);
        applyPreference(txtRemainTime);
        txtDistance = rootView.findViewById(R.id.ordv3_distance);
        applyPreference(txtDistance);
        txtCharge = rootView.findViewById(R.id.ordv3_charge);
        applyPreference(txtCharge);
        txtAddr = rootView.findViewById(R.id.ordv3_addr);
        txtAddr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.pref.listAddrSize);
        txtAddr.setTextColor(Global.pref.listTextColor);
        txtNewAddr = rootView.findViewById(R.id.ordv3_newaddr);
        txtNewAddr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.pref.listAddrSize);
        txtNewAddr.setTextColor(Global.pref.listTextColor);
        txtPayType = rootView.findViewById(R.id.ordv3_paytype);
        applyPreference(txtPayType);
        txtMsg = rootView.findViewById(R.id.ordv3_msg);
        applyTextSize(txtMsg);
        txtCookTime = rootView.findViewById(R.id.ordv3_cook);
        applyPreference(txtCookTime);
        imgPickup = rootView.findViewById(R.id.ordv3_pickup);
        imgPickup.setVisibility(View.GONE);
        vBottomLine = rootView.findViewById(R.id.ordv3_bottom_line);
        vgLeftInfo = rootView.findViewById(R.id.ordv3_leftinfo);

        txtElapsed = rootView.findViewById(R.id.ordv3_elapsed);
        applyPreference(txtElapsed);
    }

    /**
     * Resets the row background and hides the arrival banner; show() calls it with true only, and
     * its own else branch hides the info root directly.
     */
    private void setVisible(boolean isInfo) {
        mRootLayer.setBackgroundResource(R.drawable.ordv3_bg);

        txtGsArrive.setVisibility(View.GONE);
        mInfoRoot.setVisibility(isInfo ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when the login office sequence is known, differs from the order's office, and the
     * hide-share setting is off; show() then prefixes the store name with "(타)".
     */
    private boolean isPartnerPrefix(String ofcSeq) {
        if (Global.Login.OfcSeq == null || Global.Login.OfcSeq.equals(ofcSeq) || Global.CrCfg.HideSharePx) {
            return false;
        }
        return true;
    }

    /**
     * mOnPay is checked before CARD, so an online-paid card order gets the online badge. A PRICE
     * of 0 always gives the one-letter label in the fixed square; otherwise cash shows the amount
     * in cash or all mode, while online and card show it only in all mode.
     */
    private void setPayType(Ord m) {
        if (m.mOnPay) {
            //온라인결제
            txtPayType.setBackgroundResource(R.drawable.ordv3_paytype_onpay);
            if (m.PRICE == 0) {
                changePayTypeDesign(false);
                txtPayType.setText("선");
            } else {
                changePayTypeDesign(Global.pref.PayType == prefInfo.payTypeViewMode.all);

                if (Global.pref.PayType == prefInfo.payTypeViewMode.all) {
                    txtPayType.setText("선 " + Global.util.toMoney(m.PRICE));
                } else {
                    txtPayType.setText("선");

                }
            }
        } else if (m.CARD) {
            txtPayType.setBackgroundResource(R.drawable.ordv3_paytype_card);
            if (m.PRICE == 0) {
                changePayTypeDesign(false);
                txtPayType.setText("카");
            } else {
                changePayTypeDesign(Global.pref.PayType == prefInfo.payTypeViewMode.all);
                if (Global.pref.PayType == prefInfo.payTypeViewMode.all) {
                    txtPayType.setText("카 " + Global.util.toMoney(m.PRICE));
                } else {
                    txtPayType.setText("카");
                }
            }
        } else {
            txtPayType.setBackgroundResource(R.drawable.ordv3_paytype_cash);
            if (m.PRICE == 0) {
                changePayTypeDesign(false);
                txtPayType.setText("현");
            } else {
                changePayTypeDesign(Global.pref.PayType == prefInfo.payTypeViewMode.cash || Global.pref.PayType == prefInfo.payTypeViewMode.all);

                if (Global.pref.PayType == prefInfo.payTypeViewMode.cash || Global.pref.PayType == prefInfo.payTypeViewMode.all) {
                    txtPayType.setText("현 " + Global.util.toMoney(m.PRICE));
                } else {
                    txtPayType.setText("현");
                }
            }
        }
    }

    private void changePayTypeDesign(boolean isMoney) {
        int height = osUtil.dipToPixel(mCtx, 30);
        int width = osUtil.dipToPixel(mCtx, 30);
        int padding = osUtil.dipToPixel(mCtx, 3);

        // Height and width are both 30dp. When money is shown, the width wraps the amount, with
        // 3dp padding at each side and a fixed text size; otherwise a recycled badge goes back to
        // the 30dp square with auto-sized text.
        if (isMoney && height == width) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    height);
            txtPayType.setLayoutParams(params);
            txtPayType.setPadding(padding, 0, padding, 0);

            // Auto-size must be switched off first, because while it is on, TextView ignores
            // setTextSize and the fixed size below would not apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                txtPayType.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
            txtPayType.setTextSize(TypedValue.COMPLEX_UNIT_PX, height - padding * 2);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            txtPayType.setLayoutParams(params);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                txtPayType.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            }
        }
    }

    /**
     * A want of 0 falls back to the configured default arrival; a negative want clears the text.
     * The difference is scaled by 60 against want's minutes, and the shown number is its negation,
     * so time left is positive and overdue is negative.
     */
    private void setRemainTime(Ord m, int want) {
        if (want == 0)
            want = Global.CrCfg.DefArrive;

        if (want > 0) {
            if (m.DONETIME != null && m.DONETIME.length() > 0) {

                int diff = Global.util.timeDiff(m.REG, m.DONETIME) - (60 * want);
                int sign = (diff % 60) > 0 ? 1 : 0;
                // Finished orders round a positive diff up but truncate a negative one: diff 150
                // gives 2 plus 1, shown "(-3)", while diff -150 gives -2 with a remainder of -30,
                // so sign stays 0 and it shows "(2)".
                txtRemainTime.setText("(" + -((diff / 60) + sign) + ")");
            } else {
                int diff = Global.util.timeDiff(m.REG) - (60 * want);
                // Open orders round both directions away from zero: diff -150 gives -2 - 1 + 0,
                // shown "(3)"; diff 150 gives 2 + 0 + 1, shown "(-3)"; an exact diff of -120 shows
                // "(2)".
                int sign = (diff % 60 >= 0) ? 0 : -1;
                int sign2 = (diff % 60) > 0 ? 1 : 0;
                txtRemainTime.setText("(" + -((diff / 60) + sign + sign2) + ")");
            }


        } else {
            txtRemainTime.setText("");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void show(View root, Ord m, int position, boolean selected) {
        // A positive nSEQ selects the full order layout; any other value shows only the arrival
        // banner.
        if (m.nSEQ > 0) {
            setVisible(true);

            String fromTxt = isPartnerPrefix(m.mOfcSeq) ? "(타)" + m.FROM : m.FROM;
            txtStore.setText(fromTxt);
            txtStoreDetail.setVisibility(View.GONE);
            txtReg.setText(Global.util.listDate(m.REG));
            setPayType(m);
            // The same want value drives both the remaining-time calculation and the cook-time
            // label, so both always agree.
            int want = Global.Data.wantTime(m.CNT);
            setRemainTime(m, want);
            txtCookTime.setText(String.valueOf(want) + "분");
            double distance = 0;

            // carrierToStore returns 0 when the store or device position is missing, which the
            // text below treats as no distance.
            if (Global.CrCfg.getListDistanceType() == prefInfo.listDistanceType.carrierToStore) {
                distance = carrierToStore(m);
            } else
                distance = m.mDist;

            // The text appears only when the distance from the chosen source is positive. Zero from
            // either source means no distance.
            txtDistance.setText(distance > 0 ? String.valueOf(distance) + "km" : "");

            showCharge(m);
            // INVISIBLE rather than GONE keeps the message's space, so rows with and without
            // messages keep the same height.
            if (m.MSG != null && m.MSG.length() > 0) {
                txtMsg.setText(m.MSG);
                txtMsg.setVisibility(View.VISIBLE);
            } else {
                txtMsg.setText("");
                txtMsg.setVisibility(View.INVISIBLE);
            }

            if (m.PICKUPTIME != null && m.PICKUPTIME.length() > 0) {
                imgPickup.setVisibility(View.VISIBLE);
            } else {
                imgPickup.setVisibility(View.GONE);
            }

            // The pack tint goes onto the current background; the else branch reloads the plain
            // drawable and clears the filter, so a recycled row that showed a pack order does not
            // keep the tint.
            if (m.PACK) {
                mInfoRoot.getBackground().setColorFilter(new PorterDuffColorFilter(Global.pref.packColor, PorterDuff.Mode.SRC_IN));
            } else {
                mInfoRoot.setBackgroundResource(R.drawable.ordv3_bg);
                mInfoRoot.getBackground().clearColorFilter();
            }

            // Called after setPayType because it can overwrite the badge label and tint; reversing
            // the order would lose the changed-payment marking.
            payChanged(m);

            StringBuilder sb = new StringBuilder();
            // The oldAddr and default modes both append "(묶음)" for pack orders. In newAddr mode,
            // newAddress adds that tag itself.
            switch (Global.pref.AddrViewMode) {
                case oldAddr:
                    sb.append(m.TO).append((m.PACK ? "(묶음)" : ""));
                    txtAddr.setText(sb.toString());
                    txtAddr.setVisibility(View.VISIBLE);
                    txtNewAddr.setVisibility(View.GONE);
                    break;
                case newAddr:
                    txtAddr.setVisibility(View.GONE);
                    txtNewAddr.setText(newAddress(m));
                    txtNewAddr.setVisibility(View.VISIBLE);
                    break;
                default:
                    sb.append(m.TO).append((m.PACK ? "(묶음)" : ""));

                    txtAddr.setText(sb.toString());
                    txtNewAddr.setText(m.mNewAddr != null ? m.mNewAddr : "");
                    txtAddr.setVisibility(View.VISIBLE);
                    txtNewAddr.setVisibility(View.VISIBLE);
                    break;
            }

            // WAIT holds seconds; integer division: a WAIT of 125 shows 2분.
            txtElapsed.setText("경과:" + (m.WAIT / 60) + "분");
        } else {
            mInfoRoot.setVisibility(View.GONE);

            // The banner's background is reloaded before tinting, and ADDRSEQ is used directly as
            // the ARGB tint color.
            txtGsArrive.setVisibility(View.VISIBLE);
            txtGsArrive.setText(m.FROM + " " + m.CNT);
            txtGsArrive.setBackgroundResource(R.drawable.ordv3_gsarrive_state);
            txtGsArrive.getBackground().setColorFilter(new PorterDuffColorFilter(m.ADDRSEQ, PorterDuff.Mode.SRC_IN));

        }

    }


    private void applyPreference(TextView txt) {
        txt.setTextColor(Global.pref.listTextColor);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.pref.listTextSize);
    }

    private void applyTextSize(TextView txt) {
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.pref.listTextSize);
    }

    private void applyTextColor(TextView txt) {
        txt.setTextColor(Global.pref.listTextColor);
    }

    /**
     * The size is set only for a positive stored value; otherwise the layout's own size stays.
     */
    private void applyStoreTextPreference(TextView txt) {
        txt.setTextColor(Global.pref.StoreColor);

        if (Global.pref.storeTextSize > 0)
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.pref.storeTextSize);
    }

    /**
     * Clearing the filter first removes a tint from an earlier bind. Online-paid orders keep
     * setPayType's label. A card order whose charge state is no longer card becomes "현전" only once
     * DONETIME is set, while a non-card order charged by card becomes "카전" whether finished or
     * not. The badge size set by changePayTypeDesign is not changed here.
     */
    public void payChanged(Ord m) {
        txtPayType.getBackground().clearColorFilter();

        if (m.mOnPay) {
            return;
        }

        if (m.DONETIME != null && m.DONETIME.length() > 0) {
            if (m.CARD) {
                if (m.CHARGE != payState.card) {
                    txtPayType.setText("현전");
                    txtPayType.getBackground().setColorFilter(new PorterDuffColorFilter(Global.pref.toCashColor, PorterDuff.Mode.SRC_IN));
                }
            } else {
                if (m.CHARGE == payState.card) {
                    txtPayType.setText("카전");
                    txtPayType.getBackground().setColorFilter(new PorterDuffColorFilter(Global.pref.toCardColor, PorterDuff.Mode.SRC_IN));
                }
            }
        }

        if (m.CARD == false && m.CHARGE == payState.card) {
            txtPayType.setText("카전");
            txtPayType.getBackground().setColorFilter(new PorterDuffColorFilter(Global.pref.toCardColor, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * The road address and the building detail are joined with one space only when both exist:
     * mNewAddr "A" and detail "101|2" give "A 101 2", and a pack order adds "(묶음)" at the end even
     * when the rest is empty.
     */
    private String newAddress(Ord m) {
        String str = (m.mNewAddr != null ? m.mNewAddr : "");

        if (m.mGpsDetail != null) {
            str += (str.length() > 0 ? " " : "") + buildingDonHo(m);
        }

        str = m.PACK ? str + "(묶음)" : str;
        return str;
    }

    /**
     * Every "|" separator in the stored detail becomes a space, and null input gives an empty
     * string.
     */
    private String buildingDonHo(Ord m) {
        if (m == null || m.mGpsDetail == null)
            return "";

        if (m.mGpsDetail.indexOf("|", 0) > -1) {
            return m.mGpsDetail.replace("|", " ");
        }

        return m.mGpsDetail;
    }

    private void showCharge(Ord m) {
        // With no charge shown, the left info block stretches to the full row height; otherwise it
        // wraps its content so the charge text fits beside it.
        if (Global.CrCfg.HidePay || m.PAY == 0) {
            txtCharge.setVisibility(View.GONE);
            vgLeftInfo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            vgLeftInfo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            txtCharge.setText(Global.util.toMoney(m.PAY));
            txtCharge.setVisibility(View.VISIBLE);
        }
    }

    private double carrierToStore(Ord m) {
        // A zero store coordinate, no last fix, or a fix with longitude 0 all give 0, which show()
        // displays as blank.
        if (m.mStoreLon == 0 || m.mStoreLat == 0)
            return 0;

        Location lastKnownLoc = Global.Gps.getLastLocation();

        if (lastKnownLoc == null || lastKnownLoc.getLongitude() == 0)
            return 0;

        // gpsUtil.distance takes longitude before latitude for both points; the result is floored
        // to one decimal, so 3.47 becomes 3.4 and 0.04 becomes 0, which then hides the distance.
        double distance = gpsUtil.distance(m.mStoreLon, m.mStoreLat, lastKnownLoc.getLongitude(), lastKnownLoc.getLatitude());

        // round down to one decimal place
        distance = Math.floor(distance * 10) / 10d;

        return distance;
    }
}
