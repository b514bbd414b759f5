/*
 * Stand-in for the analytics SDK's options, which no registry serves: who sends the reports.
 */
package com.yy.hiidostatis.api;

public class StatisOption {
    private String mAppkey;
    private String mAppId;
    private String mFrom;
    private String mVer;

    public void setAppkey(String appkey) {
        mAppkey = appkey;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setVer(String ver) {
        mVer = ver;
    }

    @Override
    public String toString() {
        return "appkey=" + mAppkey + "&appid=" + mAppId + "&from=" + mFrom + "&ver=" + mVer;
    }
}
