/*
 * getIns lazily makes the one instance. Its get blocks the calling thread, turns a status outside
 * 2xx into an IOException naming the code and URL, and returns the body as text.
 */
package com.yy.abtest.http;

import com.yy.abtest.http.dns.GslbDns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The default client, shared by every YYABTestClient: OkHttp, resolving hosts through GslbDns and
 * through the system when that gives nothing.
 */
public class HttpClient implements IHttpClient {
    private static HttpClient mInstance = null;

    private final OkHttpClient mOkHttpClient = new OkHttpClient.Builder().dns(new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            List<String> ips = GslbDns.inst().getIps(hostname);
            // Only null falls back to the system resolver; an empty list from GslbDns is passed on
            // as it is.
            if (ips == null) {
                return Dns.SYSTEM.lookup(hostname);
            }
            List<InetAddress> addresses = new ArrayList<>();
            for (String ip : ips) {
                addresses.add(InetAddress.getByName(ip));
            }
            return addresses;
        }
    }).build();

    private HttpClient() {
    }

    /**
     * synchronized so two first calls can't make two instances.
     */
    public static synchronized HttpClient getIns() {
        if (mInstance == null) {
            mInstance = new HttpClient();
        }
        return mInstance;
    }

    @Override
    public String get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response, freeing its connection, on return and on throw.
        try (Response response = mOkHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("http code " + response.code() + " for " + url);
            }
            return response.body().string();
        }
    }
}
