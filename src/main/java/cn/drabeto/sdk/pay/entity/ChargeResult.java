/*
 * Carries the outcome of a charge, set field by field and turned into JSON by buildJson under the
 * one-letter keys a to e. parseJson reads nothing, so this class only writes JSON.
 */
package cn.drabeto.sdk.pay.entity;

import cn.drabeto.sdk.entity.JsonParseInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeResult implements JsonParseInterface {
	public static final String  _paymentId	= "a";
	public static final String	_orderId	= "b";
	public static final String	_statusCode	= "c";
	public static final String	_resultCode	= "d";
	public static final String	_desc	= "e";

	private int paymentId;

	private String orderId;

	private String resultCode;
	
	private String statusCode;
	
	private String desc;

	
	
	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	
	
	@Override
	public void parseJson(JSONObject data) {

	}

	@Override
	public JSONObject buildJson() {
		try {
			JSONObject j = new JSONObject();
			j.put(_paymentId, paymentId);
			// org.json drops any key whose value is null, so an unset order id, status code,
			// result code or description is absent from the output. paymentId, an int, is always
			// written.
			j.put(_orderId, orderId);
			j.put(_statusCode, statusCode);
			j.put(_resultCode, resultCode);
			j.put(_desc, desc);
			return j;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getShortName() {
		return "ChargeResult";
	}

	@Override
	public String toString() {
		// Null fields print as the text "null" here.
		return "(paymentId="+paymentId+",orderId="+orderId+",statusCode="+statusCode
				+",resultCode="+resultCode+",desc="+desc+")";
	}
	
}
