/*
 * Answer to a string config look-up: its value and a StateCode ordinal.
 */
package com.yy.abtest;

public interface IYYABTestCallback {
    void onCallback(String value, int code);
}
