/*
 * Fetches layered experiment configs from the api/experiment endpoint and keeps the latest result.
 * getExperimentConfig builds the URL from the client's scheme, environment and debug flags and its
 * query parameters, then calls the inherited get. onGetConfigRes parses data with the layer parser
 * into a new map, publishes it as mExptConfigBase, notifies the client and saves it under
 * ABTEST_LAYER_CONFIG.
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

public class ExptLayerConfigManager extends ConfigManagerBase implements
        IExptLayerConfig {
    public final static String tableName = "ABTEST_LAYER_CONFIG";
    private static final String TAG = ExptLayerConfigManager.class.getSimpleName();

    public ExptLayerConfigManager(YYABTestClient abTestClient) {
        super(abTestClient, tableName);
    }


    @Override
    public void getExperimentConfig() {
        YYSDKLog.info(TAG+", getExperimentConfig");
        String URL = client.useHttp()?"http://":"https://";
        if (client.isUseInternationalEnv()) {
            // The host prefix comes from one of four layer-specific string resources, chosen by
            // the international and debug flags.
            URL += client.isDebug()?client.getContext().getString(R.string.International_Layer_Url_Test):client.getContext().getString(R.string.International_Layer_Url);
        } else {
            URL += client.isDebug()?client.getContext().getString(R.string.EXP_LAYER_DATA_URL_TEST):client.getContext().getString(R.string.EXP_LAYER_DATA_URL);
        }
        // Appended straight after the resource string, with no separator added here.
        URL += "yy.com/api/experiment";
        URL = getUrlWithQueryString(URL, client.getQueryParam());
        YYSDKLog.info(TAG + " httpUrl " + URL);
        get(URL);
    }

    @Override
    protected void onGetConfigRes(String data) {
        YYSDKLog.info(TAG+", onGetConfigRes, data="+data);
        // A new map per response means the old mExptConfigBase is swapped out, not mutated.
        Map<String, ExptConfig> configs = new HashMap<String, ExptConfig>();
        JsonUtils.parseExptLayerConfig(data, configs);
        YYSDKLog.info( ", onGetConfigRes configs size="+configs.size());
        mExptConfigBase = configs;
        // Notification uses this manager's table name. It happens before the database save.
        super.notifyABTestClient(tableName);
        //save to db
        super.saveConfigToDB(configs);
    }
}
