/*
 * Takes a payment request from the launching Intent, builds a fixed list of four payment-method
 * entries, and shows a payment list in the left pane. Other views are shown in the right pane
 * through replaceRight, which also records the current view. The recorded view is what
 * onActivityResult hands generic results to. start must be used to launch it because it stores the
 * caller's callback in a static field. callback later reports to that field after the user
 * dismisses the success dialog, then closes the activity.
 */
package cn.drabeto.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabeto.sdk.baseview.DialogView;
import cn.drabeto.sdk.common.utils.DimensionUtil;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.entity.DevBase;
import cn.drabeto.sdk.pay.entity.ChargeListsResultEntity;
import cn.drabeto.sdk.pay.entity.CpPaymentEntity;
import cn.drabeto.sdk.pay.entity.PayCallbackInfo;
import cn.drabeto.sdk.pay.view.PayDetailView;
import cn.drabeto.sdk.pay.view.PayListView;
import cn.drabeto.sdk.pay.view.SuccessDialog;
import cn.drabeto.sdk.utils.SpMmkvUtils;

public class GuildPayActivity extends Activity implements View.OnClickListener{
    private LinearLayout leftLl;
    private LinearLayout rightLl;
    /**
     * Filled by addChargeLists with four entries in a fixed order before any view is built.
     */
    public ChargeListsResultEntity[] chargeLists;
    public CpPaymentEntity cppayment;
    private Context mContext;
    public static final String EXTRA_MONEY = "money";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CP_DATA = "cpdata";
    public static final String EXTRA_ROLEID = "roleId";
    public static final String EXTRA_SERVERID = "serverId";
    public static final String EXTRA_PROPSID = "propsId";
    public static final String EXTRA_CHARGERESOURCE = "chargeSource";
    public static final String EXTRA_ITEM_DESC = "item_desc";
    public static final String EXTRA_ORDER = "order";
    /**
     * Set by replaceRight; onActivityResult casts it to PayDetailView when a result matches
     * neither handled request code.
     */
    protected ChargeAbstractView mCurrentView;
    /**
     * Integer.MIN_VALUE when the extra is absent; start never puts EXTRA_TYPE, so it stays at that
     * value when launched through start.
     */
    int type = Integer.MIN_VALUE;
    /**
     * Static, so every instance shares it; each call to start replaces the callback from the
     * previous call.
     */
    private static QdPayCallback listener;
    public Dialog dialog;
    SuccessDialog successDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced only when the stored value equals the key string itself; initView
        // repeats the same test to resize the root.
        if(SpMmkvUtils.getValue(GuildPayActivity.this,SpMmkvUtils.KEY_VERTICAL_ORIENTATION).equals(SpMmkvUtils.KEY_VERTICAL_ORIENTATION)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.w("GuildPayActivity","GuildPayActivity setRequestedOrientation PORTRAIT");
        }
        mContext = this;
        Intent intent = getIntent();
        cppayment = new CpPaymentEntity();
        // A missing money extra gives 0.
        int money = intent.getIntExtra(EXTRA_MONEY,0);
        cppayment.setMoney(money);
        cppayment.setTitleStr("充值");//默认
        cppayment.setItem_desc(intent.getStringExtra(EXTRA_ITEM_DESC));
        cppayment.setExt(intent.getStringExtra(EXTRA_ORDER));
        cppayment.setPropsId(intent.getStringExtra(EXTRA_PROPSID));
        cppayment.setCpData(intent.getStringExtra(EXTRA_CP_DATA));
        type = intent.getIntExtra(EXTRA_TYPE, Integer.MIN_VALUE);
        // addChargeLists also calls initView and fills the left pane, so the layout is set only
        // through this call.
        addChargeLists();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView(){
        setContentView(ResUtil.getLayoutId(mContext, "guild_pay_activity"));
        if(SpMmkvUtils.getValue(GuildPayActivity.this,SpMmkvUtils.KEY_VERTICAL_ORIENTATION).equals(SpMmkvUtils.KEY_VERTICAL_ORIENTATION)){
            FrameLayout llRoot = findViewById(ResUtil.getId(mContext,"ll_root"));
            ViewGroup.LayoutParams layoutParams = llRoot.getLayoutParams();
            int screenHeight = DimensionUtil.getScreenHeight(GuildPayActivity.this);
            // In portrait mode the root frame's width is set to the value getScreenHeight returns.
            layoutParams.width = screenHeight;
            llRoot.setLayoutParams(layoutParams);
        }

        LinearLayout guildlogobarLl = findViewById(ResUtil.getId(mContext,"guild_logo_bar"));
        TextView title = findViewById(ResUtil.getId(mContext,"guild_pay_title"));
        title.setText(cppayment.getTitleStr());
        ImageView back = findViewById(ResUtil.getId(mContext,"guild_pay_back"));
        leftLl = findViewById(ResUtil.getId(mContext,"left"));
        rightLl = findViewById(ResUtil.getId(mContext,"right"));
        // The logo bar is hidden when DevBase.DevEnv.LOGO is 0.
        if(DevBase.DevEnv.LOGO == 0){
            guildlogobarLl.setVisibility(View.GONE);
        }
        back.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void callback(PayCallbackInfo info){
        // Dismisses whatever dialog the public dialog field holds before the success dialog
        // appears.
        DialogView.cancelDialog(dialog);
        try {
            // The listener is notified only when the user clicks the success dialog, and finish
            // runs even when no listener is set. If building or showing the dialog throws, the
            // exception is printed and swallowed, so the listener is not called.
            successDialog = new SuccessDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    successDialog.cancel();
                    if (listener != null) {
                        listener.onPayFinish(info);
                    }
                    finish();
                }
            });
            successDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 增加充值列表
     */
    public void addChargeLists(){
        // Every entry copies ext, item_desc, propsId and title from cppayment, and each one calls
        // getDiscountMoney separately for its money.
        ChargeListsResultEntity alipayRechargeEntity = new ChargeListsResultEntity();
        alipayRechargeEntity.setPaymentId(6);
        alipayRechargeEntity.setPaymentName("支付宝");
        alipayRechargeEntity.setExt(cppayment.getExt());
        alipayRechargeEntity.setItem_desc(cppayment.getItem_desc());
        alipayRechargeEntity.setMoney(cppayment.getDiscountMoney(mContext));
        alipayRechargeEntity.setPropsId(cppayment.getPropsId());
        alipayRechargeEntity.setTitle(cppayment.getTitleStr());

        ChargeListsResultEntity alipayQRCodeRechargeEntity = new ChargeListsResultEntity();
        alipayQRCodeRechargeEntity.setPaymentId(8);
        alipayQRCodeRechargeEntity.setPaymentName("支付宝扫码");
        alipayQRCodeRechargeEntity.setExt(cppayment.getExt());
        alipayQRCodeRechargeEntity.setItem_desc(cppayment.getItem_desc());
        alipayQRCodeRechargeEntity.setMoney(cppayment.getDiscountMoney(mContext));
        alipayQRCodeRechargeEntity.setPropsId(cppayment.getPropsId());
        alipayQRCodeRechargeEntity.setTitle(cppayment.getTitleStr());

        ChargeListsResultEntity weixinRechargeEntity = new ChargeListsResultEntity();
        weixinRechargeEntity.setPaymentId(5);
        weixinRechargeEntity.setPaymentName("微信");
        weixinRechargeEntity.setExt(cppayment.getExt());
        weixinRechargeEntity.setItem_desc(cppayment.getItem_desc());
        weixinRechargeEntity.setMoney(cppayment.getDiscountMoney(mContext));
        weixinRechargeEntity.setPropsId(cppayment.getPropsId());
        weixinRechargeEntity.setTitle(cppayment.getTitleStr());

        ChargeListsResultEntity weixinQRCodeRechargeEntity = new ChargeListsResultEntity();
        weixinQRCodeRechargeEntity.setPaymentId(7);
        weixinQRCodeRechargeEntity.setPaymentName("微信扫码");
        weixinQRCodeRechargeEntity.setExt(cppayment.getExt());
        weixinQRCodeRechargeEntity.setItem_desc(cppayment.getItem_desc());
        weixinQRCodeRechargeEntity.setMoney(cppayment.getDiscountMoney(mContext));
        weixinQRCodeRechargeEntity.setPropsId(cppayment.getPropsId());
        weixinQRCodeRechargeEntity.setTitle(cppayment.getTitleStr());

        // Each pass takes the first entity that is still non-null and then nulls it, so the slots
        // fill in declaration order. Index 0 gets payment id 6, 1 gets 8, 2 gets 5 and 3 gets 7.
        ChargeListsResultEntity[] entries = new ChargeListsResultEntity[4];
        for(int index = 0;index<entries.length;index++){
            if(alipayRechargeEntity != null){
                entries[index] = alipayRechargeEntity;
                alipayRechargeEntity = null;
            }else if(alipayQRCodeRechargeEntity != null){
                entries[index] = alipayQRCodeRechargeEntity;
                alipayQRCodeRechargeEntity = null;
            }else if(weixinRechargeEntity != null){
                entries[index] = weixinRechargeEntity;
                weixinRechargeEntity = null;
            }else if(weixinQRCodeRechargeEntity != null){
                entries[index] = weixinQRCodeRechargeEntity;
                weixinQRCodeRechargeEntity = null;
            }
        }
        chargeLists = entries;
        // Must run after cppayment is filled (the title comes from it) and before leftLl is used,
        // since initView assigns leftLl.
        initView();
        PayListView payListView = new PayListView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        leftLl.addView(payListView.createView(), params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("wxpayresult","wxpayresult");
        // A null data Intent is ignored for every request code, including 10.
        if (null != data) {
            // Request code 10 closes the activity whatever the result code.
            if(requestCode == 10){
                finish();
            }else if(requestCode == 10045 && resultCode == RESULT_OK){
                // The paid amount arrives as a string extra; a missing or non-numeric value makes
                // parseDouble throw here.
                String paidMoney = data.getStringExtra("req_extra_money");
                PayCallbackInfo info = new PayCallbackInfo();
                info.statusCode = 0;
                info.money = Double.parseDouble(paidMoney);
                info.desc = getResources().getString(ResUtil.getStringId(this,"guild_pay_success_des"));
                callback(info);
            }else{
                // A failed cast is caught and leaves detailView null, and a null mCurrentView also
                // yields null. In both cases the result is dropped.
                PayDetailView detailView = null;
                try{
                    detailView = (PayDetailView) mCurrentView;
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(detailView!= null){
                    // The raw "resultCode" string extra is passed on for the detail view to
                    // interpret.
                    String payResult = data.getExtras().getString("resultCode");
                    detailView.payResult(payResult);
                }
            }
        }
    }

    public void replaceRight(ChargeAbstractView view){
        // Recorded first so onActivityResult can reach whichever view is currently shown.
        mCurrentView = view;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Clearing first keeps the right pane to a single child.
        rightLl.removeAllViews();
        rightLl.addView(view.createView(), params);
    }

    public static void start(Context context,String propsId,int money,String item_desc,String order,String cpData,QdPayCallback callback){
        Intent starter = new Intent();
        // The callback is stored before the activity starts, because onCreate has no other way to
        // reach it.
        listener = callback;
        // An empty or null propsId becomes "0", and a null cpData becomes an empty string.
        starter.putExtra(EXTRA_PROPSID, TextUtils.isEmpty(propsId)?"0":propsId);
        starter.putExtra(EXTRA_MONEY,money);
        starter.putExtra(EXTRA_ITEM_DESC,item_desc);
        starter.putExtra(EXTRA_ORDER,order);
        starter.putExtra(EXTRA_CP_DATA,cpData==null?"":cpData);
        // NEW_TASK lets a non-Activity context, such as an application context, start this
        // activity.
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.setClass(context, GuildPayActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        // View ids are resolved by resource name at runtime, so the comparison uses the same
        // lookup as initView.
        if(v.getId() == ResUtil.getId(mContext,"guild_pay_back")){
            onBackPressed();
        }
    }
}
