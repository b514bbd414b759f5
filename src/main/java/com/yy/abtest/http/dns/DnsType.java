/*
 * Value for config().setDnsType, choosing how GslbDns looks hosts up.
 */
package com.yy.abtest.http.dns;

public enum DnsType {
    SYNC,
    ASYNC
}
