/*
 * Fetches experiment configs from the convert endpoint and keeps the latest result.
 * getExperimentConfig builds the URL from the client's scheme, environment and debug flags and its
 * query parameters, then passes it to the inherited get. onGetConfigRes parses response data into
 * a new map, publishes it as mExptConfigBase, notifies the client and saves it under the
 * ABTEST_CONFIG table.
 */
package com.yy.abtest.configmanager;

import com.example.yyabtestsdk.R;
import com.yy.abtest.IExptLayerConfig;
import com.yy.abtest.config.ExptConfig;
import com.yy.abtest.core.YYABTestClient;
import com.yy.abtest.utils.JsonUtils;
import com.yy.abtest.utils.YYSDKLog;

import java.util.HashMap;
import java.util.Map;

public class ExptConfigManager extends ConfigManagerBase implements
        IExptLayerConfig {
    public final static String tableName = "ABTEST_CONFIG";
    private static final String TAG = ExptConfigManager.class.getSimpleName();

    public ExptConfigManager(YYABTestClient abTestClient) {
        super(abTestClient, tableName);
    }

    @Override
    public void getExperimentConfig() {
        YYSDKLog.info(TAG+", getExperimentConfig");
        // useHttp picks the scheme. The international and debug flags then choose one of four
        // string resources as the host prefix.
        String URL = client.useHttp()?"http://":"https://";
        if (client.isUseInternationalEnv()) {
            URL += client.isDebug()?client.getContext().getString(R.string.International_Url_Test):client.getContext().getString(R.string.International_Url);
        } else {
            URL += client.isDebug()?client.getContext().getString(R.string.EXP_DATA_URL_TEST):client.getContext().getString(R.string.EXP_DATA_URL);
        }
        // The path is appended directly after the resource string, with no separator added here.
        URL += "yy.com/convert";
        URL = getUrlWithQueryString(URL, client.getQueryParam());
        YYSDKLog.info(TAG + " httpUrl " + URL);
        get(URL);
    }

    @Override
    protected void onGetConfigRes(String data) {
        YYSDKLog.info(TAG+", onGetConfigRes, data="+data);
        // A fresh map is built on each response, so the previous mExptConfigBase is replaced whole
        // and never changed in place.
        Map<String, ExptConfig> configs = new HashMap<String, ExptConfig>();
        JsonUtils.parseExptConfig(data, configs);
        YYSDKLog.info(TAG+", onGetConfigRes configs size="+configs.size());
        mExptConfigBase = configs;
        // The client is notified before the configs are written to the database.
        super.notifyABTestClient(tableName);
        //save to db
        super.saveConfigToDB(configs);
    }

}
