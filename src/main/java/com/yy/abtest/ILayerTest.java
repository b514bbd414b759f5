/*
 * Declares how an app sets up the client, reads or overrides a layer's JSON group value, waits for
 * it with a timeout, follows it through listeners and reports the layer.
 */
package com.yy.abtest;

import android.content.Context;

import org.json.JSONObject;

/**
 * The client API for configs and layered experiments.
 */
public interface ILayerTest {
    void init(Context context, String appkey, String appid);

    IYYABTestConfig config();

    void setLayerConfigVal(String layerId, JSONObject groupValue);

    JSONObject getLayerConfig(String layerid);

    void getLayerConfig(String layerId, IGetLayerConfigCallback callback, long timeout);

    void addConfigChangedListener(String layerId, IConfigChangedCallback callback);

    void removeConfigChangedListener(IConfigChangedCallback callback);

    void reportLayerEvent(String layerid);
}
