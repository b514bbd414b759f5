/*
 * Robolectric tests run YYABTestClient against a local ConfigServer, reached through the
 * http.proxyHost and http.proxyPort system properties. Each test starts with color red and layer1
 * in group g2 with size 3. Clients are built through start, and tests wait with idleUntil, which
 * idles the main looper between polls so callbacks posted there run. holdFetches puts
 * ProtoThreadPool on a single thread blocked by a latch, so a test can register callbacks before
 * any fetch runs; stopServer restores a fresh pool and the default logger. Analytics reports are
 * read back from ShadowLog under StatisAPI.TAG.
 */
package com.yy.abtest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.yy.abtest.IConfigChangedCallback;
import com.yy.abtest.IYYABTestLog;
import com.yy.abtest.StateCode;
import com.yy.abtest.http.dns.DnsType;
import com.yy.abtest.stub.ConfigServer;
import com.yy.abtest.utils.AesUtils;
import com.yy.abtest.utils.ProtoThreadPool;
import com.yy.abtest.utils.YYSDKLog;
import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.defs.StatisAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class YYABTestClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        serve("red", 3);
    }

    /**
     * Port 0 takes a free port; the proxy properties send the client's http requests there,
     * whatever host their URL names.
     */
    private void serve(String color, int size) throws IOException {
        server = ConfigServer.start(0, "{\"color\":\"" + color + "\"}",
                "{\"layer1\":{\"value\":\"g2\",\"groupValue\":{\"size\":" + size + "}}}");
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Undoes the global changes tests make: proxy properties, the logger and ProtoThreadPool's
     * executor.
     */
    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        YYSDKLog.setLogger(null);
        ProtoThreadPool.getInstance().setExecutor(Executors.newScheduledThreadPool(3));
    }

    /**
     * type picks what is fetched, as initFetchesByABTestType expects: 0 configs and layers, 1
     * configs only, 2 layers only.
     */
    private YYABTestClient start(int type) {
        YYABTestClient client = new YYABTestClient();
        client.config().setUseHttp(true).setABTestType(type).setDnsType(DnsType.ASYNC);
        client.init(context, "appkey", "appid");
        return client;
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 s in all, idling the main looper after each
     * sleep; fails if done is still false at the end.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Holds every fetch until the latch is counted down. */
    private static CountDownLatch holdFetches() {
        // The single thread first runs a task that waits on the latch, so tasks queued after it,
        // fetches included, wait until countDown and then run in order.
        final CountDownLatch latch = new CountDownLatch(1);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        });
        ProtoThreadPool.getInstance().setExecutor(executor);
        return latch;
    }

    private static List<String> reports() {
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StatisAPI.TAG)) {
            reports.add(item.msg);
        }
        return reports;
    }

    @Test
    public void initFetchesByABTestType() throws Exception {
        YYABTestClient both = start(0);
        idleUntil(() -> both.getConfig("color").equals("red") && both.getLayerConfig("layer1").has("size"));
        // The deviceId query parameter is the analytics hdid as AesUtils.aesEncrypt gives it.
        assertEquals(AesUtils.aesEncrypt(HiidoSDK.instance().getHdid(context)), both.getQueryParam().get(YYABTestClient.Key_deviceId));

        server.stop(0);
        // New values, blue and size 4, show that later clients fetched rather than read the first
        // one's cache.
        serve("blue", 4);
        YYABTestClient configs = start(1);
        idleUntil(() -> configs.getConfig("color").equals("blue"));
        // With type 1, layer1 gives an empty object, though the first client had fetched it.
        assertEquals("{}", configs.getLayerConfig("layer1").toString());

        YYABTestClient layers = start(2);
        idleUntil(() -> layers.getLayerConfig("layer1").optInt("size") == 4);
        // With type 2, any config key gives the empty string.
        assertEquals("", layers.getConfig("color"));
    }

    @Test
    public void configChainIsSentThroughOwnHttpClient() throws Exception {
        List<String> urls = new CopyOnWriteArrayList<>();
        YYABTestClient client = new YYABTestClient();
        // The app's IHttpClient replaces OkHttp: it records each URL and answers all of them with
        // green.
        client.config().setABTestType(1).setHttpClient(url -> {
            urls.add(url);
            return "{\"data\":{\"color\":\"green\"}}";
        });
        client.init(context, "appkey", "appid");
        // Settings set after init go out with the fetch that apply starts, so two URLs are
        // expected.
        client.config().setUid(42).setChannel("store").setAreaCode("86").setImei("imei").setMac("mac")
                .setExtParam("{\"a\":1}").setEncypt("0").setUseDebugEnv(true).setUseInternationalEnv(true)
                .setLoger(null).setDnsType(DnsType.SYNC).apply();
        idleUntil(() -> urls.size() == 2);
        // The init fetch, without setUseHttp, uses https on the default host.
        assertTrue(urls.get(0).startsWith("https://abtest.yy.com/convert?"));
        String url = urls.get(1);
        assertTrue(url.startsWith("https://test-abtest-intl.yy.com/convert?"));
        // Area code and IMEI are expected AES-encrypted, then percent-encoded as in the query; the
        // other values are only percent-encoded.
        for (String param : new String[]{"userId=42", "channel=store", "yv=0", "extParam=" + Uri.encode("{\"a\":1}"),
                "y10=" + Uri.encode(AesUtils.aesEncrypt("86")), "y0=" + Uri.encode(AesUtils.aesEncrypt("imei"))}) {
            assertTrue(param, url.contains(param));
        }
        assertEquals("green", client.getConfig("color"));
    }

    @Test
    public void lookUpsAndLocalOverrides() throws Exception {
        YYABTestClient client = start(0);
        idleUntil(() -> !client.getConfig("color").isEmpty() && client.getLayerConfig("layer1").has("size"));
        assertEquals("red", client.getConfigNotReportHido("color"));
        // Unknown keys give "" for a config and {} for a layer.
        assertEquals("", client.getConfig("unknown"));
        assertEquals("{}", client.getLayerConfig("unknown").toString());
        // getConfig, called while polling, and getConfigNotReportHido send no report.
        assertTrue(reports().isEmpty());

        // Local overrides are seen by the very next look-up, with no fetch.
        client.setConfigVal("color", "blue");
        client.setLayerConfigVal("layer1", new JSONObject("{\"size\":9}"));
        assertEquals("blue", client.getConfig("color"));
        assertEquals(9, client.getLayerConfig("layer1").getInt("size"));
    }

    @Test
    public void reportsGoToAnalytics() throws Exception {
        YYABTestClient client = start(0);
        idleUntil(() -> !client.getConfig("color").isEmpty() && client.getLayerConfig("layer1").has("size"));
        assertEquals("red", client.getConfigAndReportHido("color"));
        client.reportEvent("click");
        client.reportEvent("");
        client.reportLayerEvent("layer1");
        List<String> reports = reports();
        // Three reports, not four: reportEvent with an empty id is expected to log nothing.
        assertEquals(3, reports.size());
        // uid is 0 because setUid was not called; the layer report carries group id g2 as
        // exptValue.
        assertTrue(reports.get(0).startsWith("act=yyabtestactivateact uid=0&exptkey=color&exptValue=red"));
        assertTrue(reports.get(1).startsWith("act=yyabtesteventact uid=0&eventid=click"));
        assertTrue(reports.get(2).startsWith("act=yyabtestactivateact uid=0&exptkey=layer1&exptValue=g2"));
    }

    @Test
    public void waitingCallbacksAreAnsweredWhenTheFetchEnds() throws Exception {
        CountDownLatch latch = holdFetches();
        YYABTestClient client = start(0);
        List<String> answers = new CopyOnWriteArrayList<>();
        // Registered while fetches are held, so it can only be answered when the fetch ends.
        client.getConfigAndReportHido("color", (value, code) -> answers.add(value + code));
        latch.countDown();
        idleUntil(() -> answers.size() == 1);
        assertEquals("red0", answers.get(0));
        // The delayed answer also makes the one activation report.
        assertEquals(1, reports().size());
        client.getConfigAndReportHido("unknown", (value, code) -> answers.add(value + code));
        // Once fetched, an unknown key is answered during the call with "" and code 0.
        assertEquals("0", answers.get(1));
    }

    @Test
    public void failedFetchAnswersWithTheFailureCode() throws Exception {
        server.stop(0);
        CountDownLatch latch = holdFetches();
        YYABTestClient client = start(0);
        List<String> answers = new CopyOnWriteArrayList<>();
        client.getConfigAndReportHido("color", (value, code) -> answers.add(value + code));
        // Timeout 0 gives no STATE1_OVERTIME answer here; the failure code comes instead.
        client.getLayerConfig("layer1", (value, code) -> answers.add(value.toString() + code), 0);
        latch.countDown();
        idleUntil(() -> answers.size() == 2);
        int failed = StateCode.STATE3_REQUEST_FAIL.ordinal();
        // The failed fetch answers the config waiter with "" and the layer waiter with {}, both
        // with code 3.
        assertTrue(answers.contains("" + failed));
        assertTrue(answers.contains("{}" + failed));
    }

    @Test
    public void layerCallbackAnswersAtOnceOrAtTheTimeout() throws Exception {
        YYABTestClient client = start(1);
        List<String> answers = new ArrayList<>();
        client.getLayerConfig("layer1", (value, code) -> answers.add(value.toString() + code), 500);
        // Type 1 fetches no layers, so nothing answers before the timeout.
        assertTrue(answers.isEmpty());
        // idleFor moves the paused main looper's clock 500 ms without sleeping and fires the
        // timeout: {} with code 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("{}" + StateCode.STATE1_OVERTIME.ordinal(), answers.get(0));

        client.setLayerConfigVal("layer1", new JSONObject("{\"size\":1}"));
        client.getLayerConfig("layer1", (value, code) -> answers.add(value.toString() + code), 500);
        // A layer with a value is answered during the call with code 0, before any timeout.
        assertEquals("{\"size\":1}0", answers.get(1));
    }

    @Test
    public void configChangedListenerFollowsEachLayerFetch() throws Exception {
        CountDownLatch latch = holdFetches();
        YYABTestClient client = start(2);
        List<String> answers = new CopyOnWriteArrayList<>();
        IConfigChangedCallback listener = (value, code) -> answers.add(value.toString() + code);
        client.addConfigChangedListener("layer1", listener);
        // Before the first layer fetch ends, adding a listener answers at once with {} and code 6.
        assertEquals("{}" + StateCode.STATE6_UNINIT.ordinal(), answers.get(0));
        List<String> late = new CopyOnWriteArrayList<>();
        // Adds a new listener from inside a callback each time it sees code 0; registered for
        // layer1 and layer2, it is expected to run twice and late to get two entries.
        IConfigChangedCallback adder = (value, code) -> {
            if (code == StateCode.NORMAL.ordinal()) client.addConfigChangedListener("late" + late.size(), (v, c) -> late.add(v.toString() + c));
        };
        client.addConfigChangedListener("layer1", adder);
        client.addConfigChangedListener("layer2", adder);
        latch.countDown();
        idleUntil(() -> answers.size() == 2);
        // When the held fetch ends, the listener gets layer1's size 3 with code 0.
        assertEquals("{\"size\":3}0", answers.get(1));
        assertEquals(2, late.size());

        // Each apply starts another layer fetch, which notifies the listener again.
        client.config().apply();
        idleUntil(() -> answers.size() == 3);
        client.removeConfigChangedListener(listener);
        client.config().apply();
        // After removal, a further apply must not reach it: 500 ms of real time, then the looper
        // idled, and still three answers.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, answers.size());
    }

    @Test
    public void restartedClientServesCachedConfigs() throws Exception {
        YYABTestClient first = start(0);
        idleUntil(() -> first.getConfig("color").equals("red") && first.getLayerConfig("layer1").has("size"));
        server.stop(0);

        CountDownLatch latch = holdFetches();
        // With fetches held and the server down, the second client must serve red from the cache
        // its init loaded.
        YYABTestClient second = start(0);
        List<String> answers = new CopyOnWriteArrayList<>();
        // This waiter is answered only when the failed fetch ends, and the cached values survive
        // that failure.
        second.getConfigAndReportHido("unknown", (value, code) -> answers.add(value + code));
        assertEquals("red", second.getConfig("color"));
        latch.countDown();
        idleUntil(() -> answers.size() == 1);
        assertEquals("red", second.getConfig("color"));
        assertEquals(3, second.getLayerConfig("layer1").getInt("size"));
    }

    @Test
    public void hostsResolveThroughGslbDnsAndLinesReachTheLogger() throws Exception {
        final List<String> lines = new CopyOnWriteArrayList<>();
        YYABTestClient client = new YYABTestClient();
        client.config().setLoger(new IYYABTestLog() {
            public void info(String msg) { lines.add(msg); }
            public void warn(String msg) { lines.add(msg); }
            public void error(String msg) { lines.add(msg); }
        }).setUseHttp(true).setABTestType(1).setDnsType(DnsType.SYNC);
        client.init(context, "appkey", "appid");
        idleUntil(() -> client.getConfig("color").equals("red"));
        assertTrue(lines.get(0).startsWith("YYABTestClient, init, appkey=appkey"));
        // The proxy host is localhost, so OkHttp resolves localhost through the GslbDns-backed
        // Dns; SYNC gives data source 1, DATA_SOURCE_RESOLVED.
        assertTrue(String.join("\n", lines).contains("hostname:localhost mDataSource:1"));

        client.config().setDnsType(DnsType.ASYNC).setUseDebugEnv(true).apply();
        // Now the ASYNC look-up finds the entry the SYNC one cached and reports data source 2,
        // DATA_SOURCE_CACHE.
        idleUntil(() -> String.join("\n", lines).contains("hostname:localhost mDataSource:2"));
    }
}
