/*
 * Parses the charge-style response. parseJson copies the help text under key a and the charge list
 * under key b as plain strings, using null when a key is absent or holds JSON null. A null object
 * leaves both fields unchanged.
 */
package cn.drabeto.sdk.pay.entity;

import cn.drabeto.sdk.entity.JsonParseInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeStyleRespResult implements JsonParseInterface {
	
	public static final String _helpInfo = "a";
	public static final String _chargeLists = "b";
	
	private String helpInfo;
	
	private String chargeLists;
	
	public String getHelpInfo() {
		return helpInfo;
	}
	
	public String getChargeLists() {
		return chargeLists;
	}

	@Override
	public void parseJson(JSONObject js) {
		
		if (js != null) {
			try {
				helpInfo = js.isNull(_helpInfo) ? null : js.getString(_helpInfo);
				chargeLists = js.isNull(_chargeLists) ? null : js.getString(_chargeLists);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public JSONObject buildJson() {
		return null;
	}

	@Override
	public String getShortName() {
		return "ChargeStyleResp";
	}

	@Override
	public String toString() {
		return "ChargeStyleRespResult [helpInfo=" + helpInfo + ", chargeLists=" + chargeLists + "]";
	}

}
