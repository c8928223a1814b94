/*
 * Describes a purchase as handed over by the game side: title, amount in cents, description,
 * vendor data, extension and prop id. The discount getters ask MoneyDiscountHelper with a Context
 * on every call. The stored amount therefore stays undiscounted, and any discount is applied only
 * when it is read.
 */
package cn.drabeto.sdk.pay.entity;

import android.content.Context;

import cn.drabeto.sdk.utils.MoneyDiscountHelper;

public class CpPaymentEntity {

    //  商品标题
    private String titleStr;

    /**支付金额(单位为分)**/
    private float money;

    //  描述
    private String item_desc;

    //  厂商数据
    private String cpData;

    //  扩展
    private String ext;

    //  商品ID
    private String propsId;

    public String getPropsId() {
        return propsId;
    }

    public void setPropsId(String propsId) {
        this.propsId = propsId;
    }

    public String getTitleStr() {
        return titleStr;
    }

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
    }

    public float getMoney() {
        return money;
    }

    /**
     * With no discount, the float is rounded back to an int. Money is only ever set from an int,
     * so a stored 600.0 comes back exactly as 600.
     */
    public int getDiscountMoneyInt(Context pContext) {
        if (MoneyDiscountHelper.needDiscount(pContext)) {
            return MoneyDiscountHelper.calculateMoneyAfterDiscountInt(pContext, money);
        } else {
            return Math.round(money);
        }
    }

    /**
     * This is the float counterpart of getDiscountMoneyInt, and it returns the raw amount when no
     * discount applies.
     */
    public float getDiscountMoney(Context pContext) {
        if (MoneyDiscountHelper.needDiscount(pContext)) {
            return MoneyDiscountHelper.calculateMoneyAfterDiscount(pContext, money);
        } else {
            return money;
        }
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getItem_desc() {
        return item_desc;
    }

    public void setItem_desc(String item_desc) {
        this.item_desc = item_desc;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getCpData() {
        return cpData;
    }

    public void setCpData(String cpData) {
        this.cpData = cpData;
    }

}
