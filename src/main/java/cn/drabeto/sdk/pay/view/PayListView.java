/*
 * Shows the payment methods from the activity's charge list as a left-hand list and opens the
 * matching detail pane on the right. Clicking a row, or restoring the last used method when the
 * view is created, goes through setRight. setRight saves the method id, swaps the right pane to
 * the Weixin or Alipay view, and marks the row selected. The adapter reads selectPosition and the
 * screen height to draw the highlight and to shrink rows so the list fits.
 */
package cn.drabeto.sdk.pay.view;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drabeto.sdk.common.utils.DimensionUtil;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.entity.DevBase;
import cn.drabeto.sdk.pay.ChargeAbstractView;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.ali.AlipayView;
import cn.drabeto.sdk.pay.entity.ChargeListsResultEntity;
import cn.drabeto.sdk.pay.utils.PayUtil;
import cn.drabeto.sdk.pay.weixin.WeixinPayView;

public class PayListView extends ChargeAbstractView {
    private final GuildPayActivity activity;

    private ListView listView;

    private PaymentListAdapter adapter;

    /**
     * -1 means no row is highlighted. It changes only in setRight.
     */
    private int selectPosition = -1;
    /**
     * Read once in the constructor, then used by every getView call to size the rows.
     */
    private final int screenHeight;

    public PayListView(GuildPayActivity activity) {
        this.activity = activity;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
    }

    @Override
    public View createView() {
        View view = LayoutInflater.from(activity).inflate(ResUtil.getLayoutId(activity, "guild_pay_paylist_view"), null);

        listView = view.findViewById(ResUtil.getId(activity, "guild_paylist"));

        // A 1px #eeeeee line drawn after the last item; it carries no payment, so it is not selectable.
        View footerView = new View(activity);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
        footerView.setBackgroundColor(Color.parseColor("#eeeeee"));
        listView.addFooterView(footerView, null, false);

        activityCreated();
        return view;
    }

    @Override
    public void activityCreated() {
        adapter = new PaymentListAdapter(activity.chargeLists);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(mOnItemClickListener);
        // The last used method is restored only after the adapter is set, because setRight
        // invalidates the adapter.
        showLastCharge();
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            // The footer is not selectable, so only payment rows reach setRight.
            ChargeListsResultEntity chargeListsResultEntity = (ChargeListsResultEntity) parent.getAdapter().getItem(position);
            setRight(chargeListsResultEntity, position);
        }

    };

    private void setRight(ChargeListsResultEntity chargeListsResultEntity, int position) {
        int paymentId = chargeListsResultEntity.getPaymentId();
        // The id is saved before the switch, so an unknown id is still remembered and highlighted
        // even though the right pane stays unchanged.
        PayUtil.putLastPaymentId(activity, paymentId);
        switch (paymentId) {
            // Ids 5 and 7 open the Weixin view. Ids 6 and 8 open the Alipay view.
            case 5:// 微信
            case 7:
                activity.replaceRight(new WeixinPayView(activity, paymentId));
                break;
            case 6:
            case 8:
                activity.replaceRight(new AlipayView(activity, paymentId));
                break;
            default:
                break;
        }
        selectPosition = position;
        // Invalidating the data redraws every row, so the old row loses its highlight and the new
        // one gains it.
        adapter.notifyDataSetInvalidated();
    }

    private void showLastCharge() {
        int lastId = PayUtil.getLastPaymentId(activity);
        ChargeListsResultEntity item = null;
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            item = (ChargeListsResultEntity) adapter.getItem(i);
            int paymentID = item.getPaymentId();
            if (lastId == paymentID) {
                position = i;
                break;
            }
            // item is reset on each miss, so after the loop it is non-null only when an entry
            // matched. With no match, nothing is selected.
            item = null;
        }
        if (item != null) {
            setRight(item, position);
        }
    }

    class PaymentListAdapter extends BaseAdapter {

        private final ChargeListsResultEntity[] chargeLists;

        PaymentListAdapter(ChargeListsResultEntity[] charges) {
            this.chargeLists = charges;
        }

        @Override
        public int getCount() {
            return chargeLists.length;
        }

        @Override
        public Object getItem(int position) {
            return chargeLists[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Their height and colours are set again below, so state
            // from an earlier position does not carry over.
            RelativeLayout layout = (RelativeLayout) convertView;
            if (layout == null) {
                layout = (RelativeLayout) LayoutInflater.from(activity).inflate(ResUtil.getLayoutId(activity, "guild_pay_paylist_adaper"),
                    null);
            }

            LinearLayout ll = layout.findViewById(ResUtil.getId(activity, "guild_pay_paylist_ll"));
            View divider = layout.findViewById(ResUtil.getId(activity, "divider"));
            ViewGroup.LayoutParams params = ll.getLayoutParams();
            int oldHeight = params.height;
            int headerFooterH = DimensionUtil.dip2px(activity, 82);
            // When DevBase.DevEnv.LOGO is 0, a smaller reserve of 62dp is used instead of 82dp.
            if (DevBase.DevEnv.LOGO == 0) {
                headerFooterH = DimensionUtil.dip2px(activity, 62);
            }
            // Shrink items so that the whole list fits on the screen
            if ((oldHeight * chargeLists.length) > (screenHeight - headerFooterH)) {
                int space = DimensionUtil.dip2px(activity, 8);
                params.height = (screenHeight - headerFooterH - (space * chargeLists.length))
                    / chargeLists.length;
            }
            ll.setLayoutParams(params);
            ImageView img = layout.findViewById(ResUtil.getId(activity,
                "guild_pay_paylist_iv"));
            TextView tv = layout.findViewById(ResUtil.getId(activity,
                "guild_pay_paylist_tv"));
            ChargeListsResultEntity item = chargeLists[position];
            // The text colour is the same in both states. Only the background and the divider show
            // the selection.
            if (selectPosition == position) {
                tv.setTextColor(-12369085);
                layout.setBackgroundColor(Color.parseColor("#f2f1f6"));
                divider.setVisibility(View.INVISIBLE);
            } else {
                tv.setTextColor(-12369085);
                layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                divider.setVisibility(View.VISIBLE);
            }
            // Ids 5 and 7 get the Weixin icon, and ids 6 and 8 get the Alipay icon. Any other id
            // keeps the row's current background.
            switch (item.getPaymentId()) {
                case 5:
                    img.setBackgroundResource(ResUtil.getDrawableId(activity, "guild_weixin_icon"));
                    break;
                case 6:
                    img.setBackgroundResource(ResUtil.getDrawableId(activity, "guild_zhifubao"));
                    break;
                case 7:
                    img.setBackgroundResource(ResUtil.getDrawableId(activity, "guild_weixin_icon"));
                    break;
                case 8:
                    img.setBackgroundResource(ResUtil.getDrawableId(activity, "guild_zhifubao"));
                    break;
                default:
                    break;
            }
            tv.setText(item.getPaymentName());

            return layout;
        }

    }

}
