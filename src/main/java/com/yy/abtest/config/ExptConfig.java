/*
 * One config or layer entry; for a layer, value holds its group id and groupValue its JSON, which
 * plain configs leave null.
 */
package com.yy.abtest.config;

import org.json.JSONObject;

public class ExptConfig {
    public String key;
    public String value;
    public JSONObject groupValue;

    public ExptConfig(String key, String value) {
        this(key, value, null);
    }

    public ExptConfig(String key, String value, JSONObject groupValue) {
        this.key = key;
        this.value = value;
        this.groupValue = groupValue;
    }
}
