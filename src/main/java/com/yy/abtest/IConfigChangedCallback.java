/*
 * Receives a layer's group value with a StateCode ordinal as its code.
 */
package com.yy.abtest;

import org.json.JSONObject;

public interface IConfigChangedCallback {
    void onCallback(JSONObject value, int code);
}
