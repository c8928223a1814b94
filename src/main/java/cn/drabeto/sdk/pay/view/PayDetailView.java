/*
 * Builds the order-detail pane for one payment method and runs its charge from confirm to result.
 * createView picks the matching charge entry and the game's payment from the activity, binds the
 * views and fills in the user name, the amount and any discount. requestCharge sends the charge
 * request through send; a good answer goes to startPay, which shows a QR dialog or opens the
 * wallet app. payResult then sends a result query through send, and a good answer reports success
 * to the activity. Subclasses supply payString, which pulls this method's pay string out of the
 * charge answer.
 */
package cn.drabeto.sdk.pay.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drabeto.sdk.baseview.DialogView;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.pay.ChargeAbstractView;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.entity.ChargeListsResultEntity;
import cn.drabeto.sdk.pay.entity.ChargeResp;
import cn.drabeto.sdk.pay.entity.ChargeResult;
import cn.drabeto.sdk.pay.entity.CpPaymentEntity;
import cn.drabeto.sdk.pay.entity.PayCallbackInfo;
import cn.drabeto.sdk.pay.scan.GuideScanViewDialog;
import cn.drabeto.sdk.pay.utils.PayUtil;
import cn.drabeto.sdk.utils.IntCallback;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.SpMmkvUtils;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayDetailView extends ChargeAbstractView {
    protected GuildPayActivity activity;
    protected View view;
    protected RelativeLayout moneyLayout;
    protected LinearLayout discountLayout;

    protected LinearLayout smsChannelLayout;
    protected LinearLayout smsPayInfoLayout;


    protected LinearLayout payConfirmLayout;

    protected LinearLayout baseInfoLayout;

    protected TextView username;
    protected TextView usernameVal;

    protected TextView detailMoney;
    protected TextView detailDiscount;
    protected TextView detailDiscountMoney;

    protected Button detailConfirmBt;
    protected TextView detailHelp;
    /**
     * The waiting dialog of the latest request. Each send replaces it, and it is cancelled when
     * that request's answer arrives.
     */
    protected Dialog dialog;
    protected ChargeListsResultEntity chargeItem;

    protected CpPaymentEntity cppayment;
    /**
     * Fixed per view. It selects the charge entry, picks the QR or app path in startPay, and is
     * the request code for the wallet activity.
     */
    protected int paymentId;
    /** The charge the platform created on confirm. */
    protected String orderId;

    public PayDetailView(GuildPayActivity activity, int paymentId) {
        this.activity = activity;
        this.paymentId = paymentId;
    }

    @Override
    public View createView() {
        // The steps run in order: chargeItem and cppayment must be set before init, because init
        // reads the payment's money, and activityCreated runs only once the views are bound.
        view = LayoutInflater.from(activity).inflate(ResUtil.getLayoutId(activity, "guild_pay_paydetail_view"), null);
        // Picks the first non-null charge entry whose payment id matches. If none matches,
        // chargeItem stays null.
        for (ChargeListsResultEntity entry : activity.chargeLists) {
            if (entry != null) {
                if (entry.getPaymentId() == paymentId) {
                    chargeItem = entry;
                    break;
                }
            }
        }
        this.cppayment = activity.cppayment;
        init();
        activityCreated();
        return view;
    }


    private void init() {
        baseInfoLayout = view.findViewById(ResUtil.getId(activity, "guild_pay_baseInfo"));
        moneyLayout = view.findViewById(ResUtil.getId(activity, "guild_pay_money_layout"));
        discountLayout = view.findViewById(ResUtil.getId(activity, "guild_pay_card_layout"));

        smsChannelLayout = view.findViewById(ResUtil.getId(activity, "guild_sms_channel_layout"));
        smsPayInfoLayout = view.findViewById(ResUtil.getId(activity, "guild_sms_pay_info_layout"));

        payConfirmLayout = view.findViewById(ResUtil.getId(activity, "guild_paydetail_confirm_layout"));

        username = view.findViewById(ResUtil.getId(activity, "guild_pay_usernameTex"));
        usernameVal = view.findViewById(ResUtil.getId(activity, "guild_paydetail_username"));
        usernameVal.setText(GuildBaseInfo.getInstance().getUserName());

        detailMoney = view.findViewById(ResUtil.getId(activity, "guild_paydetail_money"));
        detailDiscount = view.findViewById(ResUtil.getId(activity, "guild_paydetail_cardtype"));
        detailDiscountMoney = view.findViewById(ResUtil.getId(activity, "guild_paydetail_cardmoney"));

        detailConfirmBt = view.findViewById(ResUtil.getId(activity, "guild_paydetail_confirm"));
        detailHelp = view.findViewById(ResUtil.getId(activity, "guild_paydetail_help"));
        // The SMS channel and SMS info blocks are always hidden here. The money block and the
        // confirm block are always shown.
        smsChannelLayout.setVisibility(View.GONE);
        smsPayInfoLayout.setVisibility(View.GONE);
        moneyLayout.setVisibility(View.VISIBLE);
        payConfirmLayout.setVisibility(View.VISIBLE);
        //判断是否需要折扣
        if (MoneyDiscountHelper.needDiscount(activity)) {
            discountLayout.setVisibility(View.VISIBLE);
            int discount = SpMmkvUtils.getIntValue(activity, SpMmkvUtils.KEY_DISCOUNT);
            int discountBase = SpMmkvUtils.getIntValue(activity, SpMmkvUtils.KEY_DISCOUNT_BASE);
            // The base is integer-divided by 10 before the division. For example, discount 85 and
            // base 100 give 85 / 10 = 8.5, shown as "8.5折".
            float val = (float) discount / (discountBase / 10);
            detailDiscount.setText(MoneyDiscountHelper.roundDecimalScale(val, 2) + "折");
            //设置实际的具体扣多少钱
            float moneyAfter = MoneyDiscountHelper.calculateMoneyAfterDiscount(discountLayout.getContext(), cppayment.getMoney() / 100f);
            detailDiscountMoney.setText(moneyAfter + "元");
        } else {
            discountLayout.setVisibility(View.GONE);
        }
        // The original amount, not the discounted one, is shown here, converted from fen to yuan
        // and rounded to two decimals.
        detailMoney.setText(MoneyDiscountHelper.roundDecimalScale(cppayment.getMoney() / 100f, 2) + "元");
    }


    protected void showfailInfo(String message) {
        PayUtil.toast(activity, message);
    }

    /** The pay string of this method in the platform's charge answer. */
    protected abstract String payString(ChargeResp resp);

    /** The amount to pay after the discount, in fen. */
    protected int chargeMoney() {
        // The float is rounded to the nearest whole fen. For example, 599.6 becomes 600.
        return Math.round(chargeItem.getMoney());
    }

    /**
     * Confirm: asks the platform to create the charge. The QR methods (7, 8) then show the code;
     * the others start the wallet app for a result, which comes back through payResult.
     */
    protected void requestCharge() {
        // The charge carries the discounted amount from chargeMoney together with the game's item
        // id, description, ext and cp data. The true flag tells send to start paying on success.
        final Map<String, String> params = GuildBaseInfo.getInstance().chargeParams(activity, paymentId, chargeMoney(),
                cppayment.getPropsId(), cppayment.getItem_desc(), cppayment.getExt(), cppayment.getCpData());
        send(params, true);
    }

    private void startPay(ChargeResp resp) {
        // The order id is saved before either path. payResult, whether called from the QR callback
        // or from the activity, needs it for the query.
        orderId = resp.getOrderId();
        // Ids 7 and 8 take the QR path. The scan dialog's int state is turned into the result code
        // for payResult.
        if (paymentId == 7 || paymentId == 8) {
            GuideScanViewDialog scan = new GuideScanViewDialog(activity);
            scan.setParams(activity, chargeMoney(), payString(resp), new IntCallback() {
                @Override
                public void onResult(int state) {
                    payResult(String.valueOf(state));
                }
            });
            scan.show();
            return;
        }
        try {
            // The pay string is opened as a URI with ACTION_VIEW. If no installed app handles it,
            // a toast is shown and no result query is sent.
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(payString(resp))), paymentId);
        } catch (ActivityNotFoundException e) {
            showfailInfo("未找到支付应用");
        }
    }

    /** The wallet or the QR page is done: asks the billing side whether the charge is paid. */
    public void payResult(String resultCode) {
        ChargeResult query = new ChargeResult();
        query.setPaymentId(paymentId);
        query.setOrderId(orderId);
        // The same code string is used for both the status code and the result code of the query.
        query.setStatusCode(resultCode);
        query.setResultCode(resultCode);
        send(GuildBaseInfo.getInstance().chargeResultParams(activity, query), false);
    }

    /** Sends a pay request; a failed answer is shown and the screen stays. */
    private void send(final Map<String, String> params, final boolean isCharge) {
        // The waiting dialog is shown on the calling thread. onPostExecute cancels it before any
        // other branch runs, so no answer leaves it open.
        dialog = DialogView.showWaitingDialog(activity, null);
        new SdkAsyncTask<String>() {
            @Override
            protected String doInBackground() {
                return HttpReq.doGuildRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
                DialogView.cancelDialog(dialog);
                // An empty or null reply counts as a network error, and the screen stays as it is.
                if (TextUtils.isEmpty(result)) {
                    showfailInfo(TipMessSingle.ten_networkerr);
                    return;
                }
                try {
                    JSONObject root = new JSONObject(result);
                    JSONObject state = root.getJSONObject("state");
                    // Only state.code == 1 counts as success. Any other code shows the server's
                    // msg, which may be empty.
                    if (state.getInt("code") != 1) {
                        showfailInfo(state.optString("msg"));
                    } else if (isCharge) {
                        ChargeResp resp = new ChargeResp();
                        resp.parseJson(root.getJSONObject("data"));
                        startPay(resp);
                    } else {
                        PayCallbackInfo info = new PayCallbackInfo();
                        info.statusCode = 0;
                        // The paid amount goes back in yuan. For example, chargeMoney() 600 gives
                        // 6.0.
                        info.money = chargeMoney() / 100.0;
                        info.desc = activity.getResources().getString(ResUtil.getStringId(activity, "guild_pay_success_des"));
                        activity.callback(info);
                    }
                } catch (JSONException e) {
                    // A reply missing "state", "code" or "data" ends here, and the parser's
                    // message is shown.
                    showfailInfo(e.getMessage());
                }
            }

            @Override
            public Activity getOwnerActivity() {
                return activity;
            }
        }.execute();
    }

    protected void selectAmount() {
        List<String> amounts = new ArrayList<>();
        if (amounts.size() == 0) {
            // With no amounts to choose from, a toast from the string resource is shown and no
            // dialog opens.
            String noList = activity.getResources().getString(ResUtil.getStringId(activity,
                "guild_pay_amount_not_select"));
            showfailInfo(noList);
            return;
        }
        // The helper is given the money text view along with the choices.
        new AmountDialogHelper(activity, amounts, detailMoney).show();
    }

}
