/*
 * Extends ILayerTest with four deprecated methods: two getConfigAndReportHido overloads (one
 * returns a value, one takes a callback), reportEvent and getConfigNotReportHido.
 */
package com.yy.abtest;

public interface IYYABTestClient extends ILayerTest {
    @Deprecated
    String getConfigAndReportHido(String key);
    @Deprecated
    void getConfigAndReportHido(String key, IYYABTestCallback callback);
    @Deprecated
    void reportEvent(String configName);
    @Deprecated
    String getConfigNotReportHido(String key);
}
