/*
 * Implements the fluent config by forwarding each setter to the wrapped YYABTestClient and
 * returning itself for chaining. Two setters bypass the client. setLoger installs the logger
 * statically in YYSDKLog, and setDnsType sets the mode on the GslbDns singleton, so both reach
 * beyond this one client. apply asks the client to fetch its experiment configs.
 */
package com.yy.abtest.core;

import com.yy.abtest.IYYABTestConfig;
import com.yy.abtest.IYYABTestLog;
import com.yy.abtest.http.IHttpClient;
import com.yy.abtest.http.dns.DnsType;
import com.yy.abtest.http.dns.GslbDns;
import com.yy.abtest.utils.YYSDKLog;

public class YYABTestConfig implements IYYABTestConfig {
    /**
     * Set only by the constructor. If it is null, every method except setLoger and setDnsType
     * throws NullPointerException.
     */
    private YYABTestClient mClient = null;

    public YYABTestConfig(YYABTestClient client) {
        mClient = client;
    }

    @Override
    public void apply() {
        // Starts the fetch with whatever values the earlier setters stored on the client.
        mClient.getExperimentConfig();
    }

    @Override
    public IYYABTestConfig setUseDebugEnv(boolean useDebugEnv) {
        mClient.setUseDebugEnv(useDebugEnv);
        return this;
    }

    @Override
    public IYYABTestConfig setABTestType(int abTestType) {
        mClient.setABTestType(abTestType);
        return this;
    }

    @Override
    public IYYABTestConfig setUseInternationalEnv(boolean useInternationalEnv) {
        mClient.setUseInternationalEnv(useInternationalEnv);
        return this;
    }

    @Override
    public IYYABTestConfig setUseHttp(boolean useHttp) {
        mClient.setUseHttp(useHttp);
        return this;
    }

    @Override
    public IYYABTestConfig setUid(long uid) {
        mClient.setUid(uid);
        return this;
    }

    @Override
    public IYYABTestConfig setChannel(String channel) {
        mClient.setChannel(channel);
        return this;
    }

    @Override
    public IYYABTestConfig setLoger(IYYABTestLog loger) {
        // YYSDKLog holds the logger statically, so this replaces logging for all of its callers,
        // not just this client.
        YYSDKLog.setLogger(loger);
        return this;
    }

    @Override
    public IYYABTestConfig setAreaCode(String areaCode) {
        mClient.setAreaCode(areaCode);
        return this;
    }

    @Override
    public IYYABTestConfig setImei(String imei) {
        mClient.setImei(imei);
        return this;
    }

    @Override
    public IYYABTestConfig setMac(String mac) {
        mClient.setMac(mac);
        return this;
    }

    @Override
    public IYYABTestConfig setExtParam(String extParamJson) {
        mClient.setExtParam(extParamJson);
        return this;
    }

    @Override
    public IYYABTestConfig setHttpClient(IHttpClient httpClient) {
        mClient.setHttpClient(httpClient);
        return this;
    }

    @Override
    public IYYABTestConfig setDnsType(DnsType type) {
        // GslbDns reads the mode on each getIps call, so the change affects the next lookup and
        // does not wait for apply.
        GslbDns.inst().setDnsType(type);
        return this;
    }

    @Override
    public IYYABTestConfig setEncypt(String encypt) {
        mClient.setEncypt(encypt);

        return this;
    }
}
