package com.yy.abtest.config;

import org.json.JSONObject;

public class ExptConfig {
    public String key;
    public String value;
    public JSONObject groudValue;

    public ExptConfig(String key, String value) {
        this(key, value, null);
    }

    public ExptConfig(String key, String value, JSONObject groudValue) {
        this.key = key;
        this.value = value;
        this.groudValue = groudValue;
    }
}
