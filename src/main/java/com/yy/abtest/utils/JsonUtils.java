package com.yy.abtest.utils;

import com.yy.abtest.config.ExptConfig;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Parses the config server's answers: {"data": {key: value}} for configs, and
 * {"data": {layerId: {"value": groupId, "groupValue": {...}}}} for layers.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * On data that does not parse, the map is left empty and the error logged.
     */
    public static void parseExptConfig(String data, Map<String, ExptConfig> configs) {
        // Entries are put into configs as they are parsed, so the map is only complete once this
        // returns.
        try {
            JSONObject json = new JSONObject(data).getJSONObject("data");
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                configs.put(key, new ExptConfig(key, json.getString(key)));
            }
        } catch (Exception e) {
            configs.clear();
            YYSDKLog.error(TAG + ", parseExptConfig error: " + e.getMessage());
        }
    }

    public static void parseExptLayerConfig(String data, Map<String, ExptConfig> configs) {
        try {
            JSONObject json = new JSONObject(data).getJSONObject("data");
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String layerId = keys.next();
                JSONObject layer = json.getJSONObject(layerId);
                // A missing "value" gives "". A missing or non-object "groupValue" fails the whole
                // parse, and every layer is dropped.
                configs.put(layerId, new ExptConfig(layerId, layer.optString("value"), layer.getJSONObject("groupValue")));
            }
        } catch (Exception e) {
            configs.clear();
            YYSDKLog.error(TAG + ", parseExptLayerConfig error: " + e.getMessage());
        }
    }
}
