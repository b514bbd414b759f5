/*
 * Stand-in for the analytics SDK's report content, which no registry serves: the fields of one
 * report, in the order they were put.
 */
package com.yy.hiidostatis.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatisContent {
    private final Map<String, String> mFields = new LinkedHashMap<>();

    public void put(String key, long value) {
        mFields.put(key, String.valueOf(value));
    }

    public void put(String key, String value) {
        mFields.put(key, value);
    }

    public StatisContent copy() {
        StatisContent content = new StatisContent();
        content.mFields.putAll(mFields);
        return content;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            builder.append(builder.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        return builder.toString();
    }
}
