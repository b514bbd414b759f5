/*
 * Stand-in for the analytics SDK's report API, which no registry serves. The analytics service is
 * not rebuilt: each report is written to the Android log under the tag "HiidoStatis".
 */
package com.yy.hiidostatis.defs;

import android.content.Context;
import android.util.Log;

import com.yy.hiidostatis.api.StatisContent;
import com.yy.hiidostatis.api.StatisOption;

public class StatisAPI {
    public static final String TAG = "HiidoStatis";
    private StatisOption mOption = null;

    public void init(Context context, StatisOption option) {
        mOption = option;
    }

    public void reportStatisticContent(String act, StatisContent content, boolean always, boolean now) {
        Log.i(TAG, "act=" + act + " " + content + " (" + mOption + ")");
    }
}
