/*
 * Contract for types that fill themselves from a JSONObject with parseJson and produce one with
 * buildJson.
 */
package cn.drabeto.sdk.entity;

import org.json.JSONObject;

public interface JsonParseInterface {

    void parseJson(JSONObject jsonObject);

    String getShortName();

    JSONObject buildJson();
}
