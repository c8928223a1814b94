/*
 * Reads the server's reply to a charge request. parseJson copies the value under each one-letter
 * key into its matching field, and the getters then expose the order id and the payment strings
 * for each channel. No setters exist and buildJson returns null, so these objects are read only
 * from outside.
 */
package cn.drabeto.sdk.pay.entity;

import cn.drabeto.sdk.entity.JsonParseInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值请求的响应
 */
public class ChargeResp implements JsonParseInterface {
	
	/**
	 * These are the one-letter wire keys that parseJson reads, and the trailing notes name the
	 * value each key carries.
	 */
	private final String _orderId 			= "a";//订单ID
	private final String _alipayConfigStr 	= "b";//支付宝支付配置字符串
	private final String _tenpayToken 		= "c";//充值令牌
	private final String _tenpayReqStr 		= "d";//充值请求字符串
	private final String _weixinPayInfo 	= "e";//微信支付JSON对象
	private final String _unionPayTn 		= "f";//银联支付凭证
	private final String _yeePayCardPaystr 	= "g";//易宝网银支付参数字符串
	private final String _yeeFastPayStr 	= "h";//易宝快捷支付参数字符串

	private String orderId;
	private String alipayConfigStr;
	private String tenpayToken;
	private String tenpayReqStr;
	private String weixinPayInfo;
	private String unionPayTn;
	private String yeePayCardPaystr;
	private String yeeFastPayStr;

	
	public String getOrderId() {
		return orderId;
	}

	public String getAlipayConfigStr() {
		return alipayConfigStr;
	}

	public String getTenpayToken() {
		return tenpayToken;
	}

	public String getTenpayReqStr() {
		return tenpayReqStr;
	}
	
	public String getWeixinPayInfo() {
		return weixinPayInfo;
	}

	public String getUnionPayTn() {
		return unionPayTn;
	}

	
	public String getYeePayCardPaystr()
	{
		return yeePayCardPaystr;
	}
	public  String getYeeFastPayStr(){
		return  yeeFastPayStr;
	}

	@Override
	public void parseJson(JSONObject data) {
		// A null object leaves every field at its previous value, which is null on a fresh
		// instance.
		if (data != null) {
			try {
				// The order id falls back to an empty string when the key is absent or holds JSON
				// null. Every other field falls back to null, so callers can test the channel
				// strings for null.
				orderId 			= data.isNull(_orderId) 			? ""	: data.getString(_orderId);
				alipayConfigStr 	= data.isNull(_alipayConfigStr)		? null	: data.getString(_alipayConfigStr);
				tenpayToken 		= data.isNull(_tenpayToken) 		? null	: data.getString(_tenpayToken);
				tenpayReqStr 		= data.isNull(_tenpayReqStr) 		? null	: data.getString(_tenpayReqStr);
				weixinPayInfo 		= data.isNull(_weixinPayInfo) 		? null	: data.getString(_weixinPayInfo);
				unionPayTn 			= data.isNull(_unionPayTn) 			? null	: data.getString(_unionPayTn);
				yeePayCardPaystr 	= data.isNull(_yeePayCardPaystr) 	? null	: data.getString(_yeePayCardPaystr);
				yeeFastPayStr		= data.isNull(_yeeFastPayStr)       ? null : data.getString(_yeeFastPayStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getShortName() {
		return "ChargeResp";
	}

	@Override
	public JSONObject buildJson() {
		return null;
	}
}
