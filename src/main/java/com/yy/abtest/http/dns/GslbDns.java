/*
 * A lazily created singleton that resolves hostnames to IP lists through the GSLB HttpDnsService.
 * initHttpDns must succeed first; until then getIps returns null for every host. getIps queries
 * synchronously or asynchronously depending on the mode set with setDnsType, which defaults to
 * ASYNC. It returns a new list, or null when no IPs come back or the lookup throws. The hostname
 * is used as given for the lookup and passed through AesUtils.aesDecrypt only to build log text.
 */
package com.yy.abtest.http.dns;

import android.content.Context;
import android.util.Log;

import com.yy.abtest.utils.AesUtils;
import com.yy.abtest.utils.YYSDKLog;
import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.HttpDnsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GslbDns {
    private final static String TAG = "GslbDns";
    private static GslbDns mInstance = null;
    private HttpDnsService mHttpDnsService = null;
    private DnsType mDnsType = DnsType.ASYNC;


    private GslbDns() {

    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static GslbDns inst() {
        if (null == mInstance) {
            synchronized (GslbDns.class) {
                if (null == mInstance) {
                    mInstance = new GslbDns();
                }
            }
        }
        return mInstance;
    }

    public void setDnsType(DnsType dnsType){
        this.mDnsType = dnsType;
    }

    public List<String> getIps(String hostname) {
        //GSLB SDK
        if (mHttpDnsService != null) {
            try{
                DnsResultInfo res = null;
                switch (mDnsType){
                    case SYNC:
                        res = mHttpDnsService.getIpsByHost(hostname);
                        break;
                    case ASYNC:
                    // Any value other than SYNC falls through to the async lookup. A null mode
                    // makes the switch throw NullPointerException, which the catch below turns
                    // into a null result.
                    default:
                        res = mHttpDnsService.getIpsByHostAsync(hostname, true);
                        break;
                }
                // A missing result, a null array and an empty array are all treated as failure.
                if (res != null && res.mIps != null && res.mIps.length > 0) {
                    List<String> ips = new ArrayList<String>();
                    // The IPs are copied into a new ArrayList, so the caller gets a list separate
                    // from res.mIps.
                    Collections.addAll(ips, res.mIps);
                    YYSDKLog.info( "hostname:" + AesUtils.aesDecrypt(hostname) + " mDataSource:" + res.mDataSource + " mErrorCode:" + res.mErrorCode
                            + " res.IPList:" + Arrays.asList(res.mIps));
                    return ips;
                } else {
                    YYSDKLog.info("getIpsByHost error.hostname:" + AesUtils.aesDecrypt(hostname) + " mErrorCode:" + (res != null?res.mErrorCode:"null"));
                }
            }catch (Exception e){
                YYSDKLog.error(  e.getMessage());
            }

        }
        return null;
    }

    private static final String AccountID = "abtest-gslb-key";

    /**
     * Failures are only logged. mHttpDnsService then keeps its earlier value, which is null if
     * this never succeeded.
     */
    public void initHttpDns(Context context) {
        try{
            mHttpDnsService = HttpDnsService.getService(context, AccountID, null, "");
        }catch (Exception e){
            Log.w(TAG, e.getMessage());
        }
    }


}
