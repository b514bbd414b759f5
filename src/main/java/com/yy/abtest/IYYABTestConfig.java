/*
 * A fluent setup contract in which every setter returns the config, so calls can be chained, and
 * apply() closes the chain. The setters cover environment flags (international, plain HTTP,
 * debug), the test type, identity values (uid, channel, area code, imei, mac), extra parameters,
 * the logger, the HTTP client, the DNS mode and an encryption value.
 */
package com.yy.abtest;

import com.yy.abtest.http.IHttpClient;
import com.yy.abtest.http.dns.DnsType;

public interface IYYABTestConfig {
    void apply();

    IYYABTestConfig setUseInternationalEnv(boolean useInternationalEnv);

    IYYABTestConfig setUseHttp(boolean useHttp);

    IYYABTestConfig setUseDebugEnv(boolean useDebugEnv);

    IYYABTestConfig setABTestType(int abTestType);

    IYYABTestConfig setUid(long uid);

    IYYABTestConfig setChannel(String channel);

    IYYABTestConfig setLoger(IYYABTestLog loger);

    IYYABTestConfig setAreaCode(String areaCode);

    IYYABTestConfig setImei(String imei);

    IYYABTestConfig setMac(String mac);

    IYYABTestConfig setExtParam(String extParamJson);

    IYYABTestConfig setHttpClient(IHttpClient httpClient);

    IYYABTestConfig setDnsType(DnsType type);

    IYYABTestConfig setEncypt(String encypt);
}
