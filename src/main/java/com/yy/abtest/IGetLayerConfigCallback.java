/*
 * One answer to a timed getLayerConfig: the group value and a StateCode ordinal.
 */
package com.yy.abtest;

import org.json.JSONObject;

public interface IGetLayerConfigCallback {
    void onCallback(JSONObject value, int code);
}
