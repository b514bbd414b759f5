/*
 * Stand-in for the HTTP DNS SDK's service, which no registry serves: one service per account,
 * resolving hosts with the system's resolver; the async lookup answers from its cache when it can.
 */
package com.yy.gslbsdk;

import android.content.Context;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsService {
    private static final Map<String, HttpDnsService> mServices = new ConcurrentHashMap<>();
    private final Map<String, DnsResultInfo> mCache = new ConcurrentHashMap<>();

    public static HttpDnsService getService(Context context, String accountId, Object unused, String extra) {
        HttpDnsService service = mServices.get(accountId);
        if (service == null) {
            mServices.putIfAbsent(accountId, new HttpDnsService());
            service = mServices.get(accountId);
        }
        return service;
    }

    public DnsResultInfo getIpsByHost(String host) {
        DnsResultInfo info = new DnsResultInfo();
        info.mDataSource = DnsResultInfo.DATA_SOURCE_RESOLVED;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            info.mIps = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                info.mIps[i] = addresses[i].getHostAddress();
            }
            mCache.put(host, info);
        } catch (Exception e) {
            info.mErrorCode = 1;
        }
        return info;
    }

    public DnsResultInfo getIpsByHostAsync(String host, boolean useExpired) {
        DnsResultInfo cached = mCache.get(host);
        if (cached == null) {
            return getIpsByHost(host);
        }
        DnsResultInfo info = new DnsResultInfo();
        info.mIps = cached.mIps;
        info.mDataSource = DnsResultInfo.DATA_SOURCE_CACHE;
        return info;
    }
}
