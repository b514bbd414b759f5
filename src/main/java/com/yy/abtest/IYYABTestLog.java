package com.yy.abtest;

/**
 * Receives every log line of the library once set through IYYABTestConfig.setLoger.
 */
public interface IYYABTestLog {
    /**
     * Also called from background fetch threads, so implementations must be thread-safe.
     */
    void info(String msg);

    void warn(String msg);

    void error(String msg);
}
