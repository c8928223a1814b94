/*
 * Holds one charge option: payment channel id and name, prop id, amount in cents, item
 * description, extra data and title, all filled through setters. Its only link to the JSON entity
 * interface is getShortName, which reports "chargeLists". parseJson leaves the fields as they are,
 * and buildJson returns null.
 */
package cn.drabeto.sdk.pay.entity;

import cn.drabeto.sdk.entity.JsonParseInterface;

import org.json.JSONObject;

public class ChargeListsResultEntity implements JsonParseInterface {

	
	 /**支付渠道id**/
	private int paymentId;
	
	/**支付渠道名称**/
	private String paymentName;
	
	/**道具id**/
	private String propsId;

	/**支付金额(单位为分)**/
	private float money;
	
	/**支付的商品名称**/
	private String item_desc;
	
	private String ext;
	private String title;
	
	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

	public void setPaymentName(String paymentName) {
		this.paymentName = paymentName;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public String getPaymentName() {
		return paymentName;
	}

	public String getPropsId() {
		return propsId;
	}

	public void setPropsId(String propsId) {
		this.propsId = propsId;
	}

	public float getMoney() {
		return money;
	}

	/**
	 * Integer cents widen to float, and an int argument picks this overload, so 1990 is stored as
	 * 1990.0.
	 */
	public void setMoney(int money) {
		this.money = money;
	}
	
	public void setMoney(float money){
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void parseJson(JSONObject jsonObject) {
		
	}

	@Override
	public String getShortName() {
		return "chargeLists";
	}

	@Override
	public JSONObject buildJson() {
		return null;
	}

	@Override
	public String toString() {
		return "";
	}
}
