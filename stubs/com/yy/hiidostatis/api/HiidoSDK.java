/*
 * Stand-in for the analytics SDK's entry point, which no registry serves: it hands out report
 * APIs and a device id that stays the same for every client of the app.
 */
package com.yy.hiidostatis.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.hiidostatis.defs.StatisAPI;

import java.util.UUID;

public class HiidoSDK {
    private static final HiidoSDK mInstance = new HiidoSDK();

    public static HiidoSDK instance() {
        return mInstance;
    }

    public StatisAPI createNewStatisApi() {
        return new StatisAPI();
    }

    /**
     * Made once and kept in the app's SharedPreferences.
     */
    public synchronized String getHdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hiido_stub", Context.MODE_PRIVATE);
        String hdid = prefs.getString("hdid", null);
        if (hdid == null) {
            hdid = UUID.randomUUID().toString();
            prefs.edit().putString("hdid", hdid).apply();
        }
        return hdid;
    }
}
