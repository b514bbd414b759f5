/*
 * Stand-in for the HTTP DNS SDK's lookup result, which no registry serves.
 */
package com.yy.gslbsdk;

public class DnsResultInfo {
    public static final int DATA_SOURCE_RESOLVED = 1;
    public static final int DATA_SOURCE_CACHE = 2;

    public String[] mIps = new String[0];
    public int mDataSource = 0;
    /** 0 when the host resolved. */
    public int mErrorCode = 0;
}
