/*
 * Serves A/B test values and layer configs to the host app and reports their activation to
 * HiidoSDK statistics. init creates the two config managers, fills a query parameter map (device,
 * platform and model values AES-encrypted) and starts one or both managers according to
 * mABTestType, so the mode setter must run before init. Every lookup checks the local overrides in
 * mExptConfig first, then the matching manager. Async requests that miss before a fetch ends are
 * parked per key until setHttpConfigEnd sets the init flag and posts a message. The main-looper
 * handler then answers the parked callbacks, notifies change listeners and cancels pending
 * timeouts.
 */
package com.yy.abtest.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.yy.abtest.IConfigChangedCallback;
import com.yy.abtest.IExptLayerConfig;
import com.yy.abtest.IGetLayerConfigCallback;
import com.yy.abtest.IYYABTestCallback;
import com.yy.abtest.IYYABTestClient;
import com.yy.abtest.IYYABTestConfig;
import com.yy.abtest.StateCode;
import com.yy.abtest.config.ExptConfig;
import com.yy.abtest.configmanager.ExptConfigManager;
import com.yy.abtest.configmanager.ExptLayerConfigManager;
import com.yy.abtest.http.HttpClient;
import com.yy.abtest.http.IHttpClient;
import com.yy.abtest.http.dns.GslbDns;
import com.yy.abtest.utils.AesUtils;
import com.yy.abtest.utils.YYSDKLog;
import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.StatisContent;
import com.yy.hiidostatis.api.StatisOption;
import com.yy.hiidostatis.defs.StatisAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Each instance keeps its own maps and flags; only the listener lock is static.
 */
public class YYABTestClient implements IYYABTestClient {

	private static final String TAG = "IYYABTestClient";
	private static final String ABTestAppKey = "YOUR_HIIDO_APP_KEY";

	public static final String Key_appid = "appid";
	public static final String Key_userId = "userId";
	public static final String Key_deviceId = "y9";
	public static final String Key_platform = "y12";
	public static final String Key_appVersion = "appVersion";
	public static final String Key_systemVersion = "systemVersion";
	public static final String Key_resolution = "resolution";
	public static final String Key_phoneType = "y11";
	public static final String Key_channel = "channel";
	public static final String Key_sdkVersion = "sdkVersion";
	public static final String Key_areaCode = "y10";
	public static final String Key_imei = "y0";
	public static final String Key_extParam = "extParam";
	public static final String Key_mac = "y1";
	public static final String Key_encrypt = "yv";

	/**
	 * Static, so every client instance serializes listener registration and the handler's listener
	 * copy on this one lock, even though each has its own listener map.
	 */
	private static final Object changedConfigListenerLock =  new Object();

	public Context context = null;
	public String appVersion = "unknown";
	/**
	 * Stays 0 in every report until setUid is called.
	 */
	private long mUid = 0;
	private String mDeviceId = "";
	private IExptLayerConfig mConfigManager = null;
	private IExptLayerConfig mLayerConfigManager = null;
	private StatisAPI statisAPI = null;
	/**
	 * Overrides keyed by experiment key or layer id; every lookup checks this before the managers,
	 * so a value put here wins over fetched config. Nothing in this class removes entries, so a
	 * containsKey that succeeds is followed by a get that finds the entry.
	 */
	private Map<String, ExptConfig> mExptConfig = new ConcurrentHashMap<>();

	/**
	 * Bound to the main looper, so fetch-end messages and layer timeouts both run on the main
	 * thread and never interleave.
	 */
	private InnerHandler mInnerHandler = new InnerHandler(Looper.getMainLooper());
	/**
	 * Timeout runnables for parked layer requests; each removes itself when it fires, and a layer
	 * fetch-end message cancels and empties the rest.
	 */
	private Queue<Runnable> mTimeoutRunnableQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Callbacks parked per key until the fetch ends; guarded by synchronizing on the map itself in
	 * both the request method and the handler.
	 */
	private Map<String, ArrayList<IYYABTestCallback>> mActivateKey = new ConcurrentHashMap<>();
	private Map<String, ArrayList<IGetLayerConfigCallback>> mLayerActivateKey = new ConcurrentHashMap<>();
	/**
	 * Set by setHttpConfigEnd for the config table and never reset here; once true, a missing key
	 * is answered at once instead of being parked.
	 */
	private volatile boolean mbInit = false;
	private volatile boolean mLayerInit = false;

	private IYYABTestConfig mConfig = null;
	private IHttpClient mClient = null;
	private boolean mIsDebug = false;
	/**
	 * Values other than 0, 1 and 2 start no manager in init or getExperimentConfig. Read inside
	 * init, so setABTestType has no effect on which managers init starts once init has run.
	 */
	private int mABTestType = 0; //0，配置和分层实验一起获取；1，只获取配置；2，只获取分层实验
	private boolean mUseInternationalEnv = false;
	private boolean mUseHttp = false;

	/**
	 * A plain HashMap filled by init and the setters; getQueryParam returns this same map, not a
	 * copy.
	 */
	private Map<String, String> mQueryParam = new HashMap<>();

	/**
	 * Guarded by changedConfigListenerLock; each layer id maps to a set, so the same callback
	 * added twice for one layer is stored once.
	 */
	private Map<String, Set<IConfigChangedCallback>> mConfigChangedCallBackListener = new HashMap<>();

	@Override
	public void init(Context context, String appkey, String appid) {
		YYSDKLog.info("YYABTestClient, init, appkey=" + appkey +
				" appid=" + appid +
				" sdkversion=" + "2.0.33-SNAPSHOT");
		this.context = context;
		// Managers are created only when absent, so a second init keeps the same managers but runs
		// their init and fetch again.
		if (mConfigManager == null) {
			mConfigManager = new ExptConfigManager(this);
		}
		if (mLayerConfigManager == null) {
			mLayerConfigManager = new ExptLayerConfigManager(this);
		}

		// The SDK's own statistics key and id are used; the host's appkey is only passed as the
		// source.
		StatisOption option = new StatisOption();
		option.setAppkey(ABTestAppKey);
		option.setAppId("YOUR_HIIDO_APP_ID");
		option.setFrom(appkey);
		option.setVer("2.0.33-SNAPSHOT");

		statisAPI = HiidoSDK.instance().createNewStatisApi();
		statisAPI.init(context, option);

		// The HiidoSDK device id is stored in plain form for logging and AES-encrypted in the
		// query map.
		mDeviceId = HiidoSDK.instance().getHdid(context);
		YYSDKLog.info("YYABTestClient, init, devieid=" + mDeviceId);

		// All base parameters are in the map before the switch starts any manager; the later
		// setters add keys or overwrite these.
		mQueryParam.put(Key_appid, appid);
		mQueryParam.put(Key_appVersion, getAppVersion(context));
		mQueryParam.put(Key_deviceId, AesUtils.aesEncrypt(mDeviceId));
		mQueryParam.put(Key_platform, AesUtils.aesEncrypt("android"));
		mQueryParam.put(Key_systemVersion, getOsVersion());
		mQueryParam.put(Key_phoneType, AesUtils.aesEncrypt(getPhoneModelInfo()));
		mQueryParam.put(Key_sdkVersion, "2.0.33-SNAPSHOT");
		// Defaults the encryption flag to "1"; setEncypt can replace it.
		mQueryParam.put(Key_encrypt, "1");
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// A 1080 by 2340 pixel display gives "1080*2340".
		mQueryParam.put(Key_resolution, screenWidth + "*" + screenHeight);


		// Each manager's init runs before its fetch.
		switch (mABTestType){
			case 0:
				mConfigManager.init();
				mConfigManager.getExperimentConfig();
				mLayerConfigManager.init();
				mLayerConfigManager.getExperimentConfig();
				break;
			case 1:
				mConfigManager.init();
				mConfigManager.getExperimentConfig();
				break;
			case 2:
				mLayerConfigManager.init();
				mLayerConfigManager.getExperimentConfig();
				break;
		}
	}

	public Map<String, String> getQueryParam(){
		return mQueryParam;
	}
	/**
	 * Any exception leaves "unknown"; otherwise manufacturer "M" and model "X1" give "M X1".
	 */
	private String getPhoneModelInfo(){
		String phoneInfo = "unknown";
		try{
			phoneInfo = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
		}catch (Exception e){
			YYSDKLog.info("YYABTestClient, getPhoneModelInfo error: " + e.getMessage());
		}

		return phoneInfo;
	}

	private String getOsVersion(){
		String osInfo = "unknown";
		try{
			osInfo = Build.VERSION.RELEASE;
		}catch (Exception e){
			YYSDKLog.info("YYABTestClient, getOsVersion error: " + e.getMessage());
		}

		return osInfo;
	}
	/**
	 * Also stores the result in the public appVersion field; on failure it returns the previous
	 * value, "unknown" on first use.
	 */
	private String getAppVersion(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			appVersion = info.versionName;
		} catch (Throwable e) {
			YYSDKLog.info("YYABTestClient, getAppVersion error: " + e.getMessage());
		}

		return appVersion;
	}

	/**
	 * A null key is logged and ignored; a repeated key replaces the earlier override, which then
	 * wins in every string lookup.
	 */
	public void setConfigVal(String key, String val){
		if(key == null){
			YYSDKLog.info("YYABTestClient, setExptConfigVal error, key null" + key);
			return;
		}
		YYSDKLog.info("YYABTestClient, setExptConfigVal, key=" + key + ",val=" + val);
		mExptConfig.put(key, new ExptConfig(key, val));
	}

	@Override
	public void setLayerConfigVal(String layerId, JSONObject groupValue) {
		if(layerId == null){
			YYSDKLog.info("YYABTestClient, setLayerConfigVal error, layerId null" + layerId);
			return;
		}
		YYSDKLog.info("YYABTestClient, setLayerConfigVal, layerId=" + layerId + ",groupValue=" + groupValue.toString());
		mExptConfig.put(layerId, new ExptConfig(layerId, "", groupValue));
	}

	/**
	 * Order: override, then the config manager, else ""; nothing is reported.
	 */
	public String getConfig(String experimentKey) {
		YYSDKLog.info("YYABTestClient, getConfig, experimentKey=" + experimentKey);
		if (mExptConfig.containsKey(experimentKey)) {
			return mExptConfig.get(experimentKey).value;
		}

		ExptConfig config = mConfigManager.getExperiment(experimentKey);
		if (config != null) {
			return config.value;
		}

		return "";
	}

	@Override
	public String getConfigAndReportHido(String experimentKey) {
		YYSDKLog.info("YYABTestClient, getConfigAndReportHido, experimentKey=" + experimentKey);
		if (mConfigManager == null) {
			YYSDKLog.info("YYABTestClient, getConfigAndReportHido, not init!!!");
			return "";
		}

		ExptConfig config = null;
		if (mExptConfig.containsKey(experimentKey)) {
			config = mExptConfig.get(experimentKey);
			reportToHiido(config.key, config.value);
		} else {
			config = mConfigManager.getExperiment(experimentKey);
			if (config != null) {
				reportToHiido(config.key, config.value);
			}
		}

		if (config != null) {
			return config.value;
		}
		return "";
	}

	public boolean isDebug() {
		return mIsDebug;
	}

	public boolean isUseInternationalEnv() {
		return mUseInternationalEnv;
	}

	public void setUseInternationalEnv(boolean useInternationalEnv){
		mUseInternationalEnv = useInternationalEnv;
	}

	public boolean useHttp(){
		return mUseHttp;
	}

	@Override
	public void getConfigAndReportHido(String experimentKey, IYYABTestCallback listen) {
		YYSDKLog.info("YYABTestClient, activate2, experimentKey=" + experimentKey);
		if (mConfigManager == null) {
			YYSDKLog.info("YYABTestClient, getConfigAndReportHido, not init!!!");
			return;
		}

		if (mExptConfig.containsKey(experimentKey)) {
			ExptConfig config = mExptConfig.get(experimentKey);
			listen.onCallback(config.value, StateCode.NORMAL.ordinal());
			reportToHiido(config.key, config.value);
			return;
		}

		ExptConfig config = mConfigManager.getExperiment(experimentKey);
		if (config != null) {
			listen.onCallback(config.value, StateCode.NORMAL.ordinal());
			reportToHiido(config.key, config.value);
		} else synchronized (mActivateKey) {
			if (mbInit) {
				listen.onCallback("", StateCode.NORMAL.ordinal());
			} else {
				// Before the fetch ends, the listener is parked under its key and answered by the
				// handler once setHttpConfigEnd reports ABTEST_CONFIG. The handler delivers and
				// clears under the same lock, so no listener is parked after its delivery.
				if (mActivateKey.containsKey(experimentKey)) {
					ArrayList<IYYABTestCallback> vals = mActivateKey.get(experimentKey);
					vals.add(listen);
					mActivateKey.put(experimentKey, vals);
				} else {
					ArrayList<IYYABTestCallback> vals = new ArrayList<>();
					vals.add(listen);
					mActivateKey.put(experimentKey, vals);
				}
			}
		}
	}

	@Override
	public IYYABTestConfig config(){
		if(mConfig == null){
			mConfig = new YYABTestConfig(this);
		}
		return mConfig;
	}

	public void setUseDebugEnv(boolean useDebugEnv){
		mIsDebug = useDebugEnv;
	}

	public void setABTestType(int type){
		mABTestType = type;
	}

	public void setUseHttp(boolean useHttp){
		mUseHttp = useHttp;
	}

	/**
	 * Refetches with the current mode without re-running the managers' init; call only after init,
	 * since the managers are created there.
	 */
	public void getExperimentConfig(){
		switch (mABTestType){
			case 0:
				mConfigManager.getExperimentConfig();
				mLayerConfigManager.getExperimentConfig();
				break;
			case 1:
				mConfigManager.getExperimentConfig();
				break;
			case 2:
				mLayerConfigManager.getExperimentConfig();
				break;
		}
	}

	public void setUid(long uid){
		YYSDKLog.info("YYABTestClient, setUid, uid=" + uid);
		mUid = uid;
		// Stored as a plain decimal string, unlike the encrypted device fields.
		mQueryParam.put(Key_userId, String.valueOf(mUid));
	}

	public void setAreaCode(String areaCode){
		YYSDKLog.info("YYABTestClient, setAreaCode, areaCode=" + areaCode);
		// Area code, IMEI and MAC go through AesUtils before storage; channel and extParam are
		// stored as given.
		mQueryParam.put(Key_areaCode, AesUtils.aesEncrypt(areaCode));
	}

	public void setImei(String imei){
		YYSDKLog.info("YYABTestClient, setImei=" + imei);
		mQueryParam.put(Key_imei, AesUtils.aesEncrypt(imei));
	}

	public void setMac(String mac){
		YYSDKLog.info("YYABTestClient, setMac=" + mac);
		mQueryParam.put(Key_mac, AesUtils.aesEncrypt(mac));
	}

	public void setExtParam(String extParam){
		YYSDKLog.info("YYABTestClient, setExtParam=" + extParam);
		mQueryParam.put(Key_extParam, extParam);
	}

	/**
	 * Replaces the "1" that init puts under the same key.
	 */
	public void setEncypt(String encyptWay){
		YYSDKLog.info("YYABTestClient, encyptWay=" + encyptWay);
		mQueryParam.put(Key_encrypt, encyptWay);
	}

	/**
	 * An injected client wins; otherwise every call repeats the GslbDns setup when a context
	 * exists and returns the shared HttpClient instance.
	 */
	public IHttpClient getHttpClient(){
		if(mClient != null)
			return mClient;

		if(context != null)
			GslbDns.inst().initHttpDns(context);

		return HttpClient.getIns();
	}

	public void setHttpClient(IHttpClient client){
		YYSDKLog.info("YYABTestClient, setHttpClient:"+ client);
		// A null argument is ignored, so an injected client cannot be cleared this way.
		if (client != null)
			mClient = client;
	}

	public void setChannel(String channel){
		YYSDKLog.info("YYABTestClient, setChannel, channel=" + channel);
		mQueryParam.put(Key_channel, channel);
	}

	/**
	 * Skips empty keys or values; the same event name is used by reportLayerEvent.
	 */
	private void reportToHiido(String key, String value) {
		YYSDKLog.info("YYABTestClient, reportToHiido, uid=" + mUid + ",key=" + key + ",value=" + value);
		if (key.equals("") || value.equals("")) return;

		StatisContent content = new StatisContent();
		content.put("uid", mUid);
		content.put("exptkey", key);
		content.put("exptValue", value);
		statisAPI.reportStatisticContent("yyabtestactivateact", content.copy(), true, false);
	}

	@Override
	public void reportEvent(String eventId) {
		YYSDKLog.info("YYABTestClient, reportEvent, uid=" + mUid + ",eventId=" + eventId);
		// An empty event id sends nothing.
		if (eventId.equals("")) return;

		StatisContent content = new StatisContent();
		content.put("uid", mUid);
		content.put("eventid", eventId);
		statisAPI.reportStatisticContent("yyabtesteventact", content.copy(), true, false);
	}

	@Override
	public String getConfigNotReportHido(String experimentKey) {
		YYSDKLog.info("YYABTestClient, getConfigNotReportHido, experimentKey=" + experimentKey);
		if(mExptConfig.containsKey(experimentKey)){
			return mExptConfig.get(experimentKey).value;
		}

		ExptConfig config = mConfigManager.getExperiment(experimentKey);
		if (config != null) {
			return config.value;
		}

		return "";
	}

	@Override
	public JSONObject getLayerConfig(String layerid) {
		try{
			YYSDKLog.info("YYABTestClient, getLayerConfig, layerid=" + layerid);
			if(mExptConfig.containsKey(layerid)){
				return mExptConfig.get(layerid).groupValue;
			}

			ExptConfig config = mLayerConfigManager.getExperiment(layerid);
			if(config != null){
				YYSDKLog.info("YYABTestClient, getLayerConfig, uid=" + mUid + ",key=" + config.key + ",value=" + config.groupValue);
				return config.groupValue;
			}else{
				YYSDKLog.warn("YYABTestClient, getLayerConfig fail: " + layerid);
				return new JSONObject();
			}
		}catch (Exception e){
			return new JSONObject();
		}
	}

	@Override
	public void getLayerConfig(final String experimentKey, final IGetLayerConfigCallback callback, final long timeout) {
		YYSDKLog.info("YYABTestClient, getLayerConfig, experimentKey=" + experimentKey + ", Callback=" + callback + ", timeout=" + timeout);
		if (mLayerConfigManager == null) {
			YYSDKLog.info("YYABTestClient,mLayerConfigManager not init!!!");
			return;
		}

		if (callback == null) {
			YYSDKLog.info("YYABTestClient, getLayerConfig callback is null");
			return;
		}

		if (mExptConfig.containsKey(experimentKey)) {
			callback.onCallback(mExptConfig.get(experimentKey).groupValue, StateCode.NORMAL.ordinal());
			return ;
		}

		ExptConfig config = mLayerConfigManager.getExperiment(experimentKey);
		if (config != null) {
			callback.onCallback(config.groupValue, StateCode.NORMAL.ordinal());
		} else synchronized (mLayerActivateKey) {
			if (mLayerInit) {
				callback.onCallback(new JSONObject(), StateCode.STATE2_INIT.ordinal());
			} else {
				if (mLayerActivateKey.containsKey(experimentKey)) {
					ArrayList<IGetLayerConfigCallback> vals = mLayerActivateKey.get(experimentKey);
					if (vals != null) {
						vals.add(callback);
						mLayerActivateKey.put(experimentKey, vals);
					}
				} else {
					ArrayList<IGetLayerConfigCallback> vals = new ArrayList<>();
					vals.add(callback);
					mLayerActivateKey.put(experimentKey, vals);
				}

				// Timeout is in milliseconds; with zero or less the callback waits only for the
				// fetch end.
				if (timeout > 0) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							YYSDKLog.warn("YYABTestClient, getLayerConfig Timeout, experimentKey=" + experimentKey + ", Callback=" + callback + ", timeout=" + timeout);
							// Rechecks the manager when it fires. With a timeout of 3000 and no
							// result after 3 s, the callback gets an empty object with
							// STATE1_OVERTIME and is removed from the parked list, so the fetch
							// end cannot call it again.
							ExptConfig config = mLayerConfigManager.getExperiment(experimentKey);
							if (config != null) {
								callback.onCallback(config.groupValue, StateCode.NORMAL.ordinal());
							} else {
								callback.onCallback(new JSONObject(), StateCode.STATE1_OVERTIME.ordinal());
							}

							// The handler cancels every queued timeout when it delivers, and both
							// run on the main looper, so a timeout that fires has not been
							// delivered to yet.
							synchronized (mLayerActivateKey) {
								ArrayList<IGetLayerConfigCallback> vals = mLayerActivateKey.get(experimentKey);
								if (vals != null) {
									vals.remove(callback);
								}
							}
							mTimeoutRunnableQueue.remove(this);
						}
					};
					mTimeoutRunnableQueue.add(runnable);
					mInnerHandler.postDelayed(runnable, timeout);
				}
			}
		}
	}

	@Override
	public void addConfigChangedListener(String layerId, IConfigChangedCallback callback) {
		YYSDKLog.info("[addConfigChangedListener] layerId = " + layerId);
		if (TextUtils.isEmpty(layerId) || callback == null) {
			YYSDKLog.error("[addConfigChangedListener] layerId = " + layerId + ", callback = " + callback);
			return;
		}

		// Registration, removal and the handler's copy of the listeners share this lock. The
		// handler notifies from that copy, so a listener added during delivery is not called by it.
		synchronized (changedConfigListenerLock) {
			if (!mConfigChangedCallBackListener.containsKey(layerId)) {
				Set<IConfigChangedCallback> newList = new HashSet<>();
				newList.add(callback);
				mConfigChangedCallBackListener.put(layerId, newList);
			} else {
				Set<IConfigChangedCallback> originalList = mConfigChangedCallBackListener.get(layerId);
				if (originalList != null) {
					originalList.add(callback);
				}
			}
		}

		// Unlike getLayerConfig, this immediate answer ignores the overrides in mExptConfig.
		ExptConfig exptConfig = mLayerConfigManager.getExperiment(layerId);
		if (exptConfig != null) {
			callback.onCallback(exptConfig.groupValue, StateCode.NORMAL.ordinal());
		} else if (mLayerInit) {
			callback.onCallback(new JSONObject(), StateCode.STATE2_INIT.ordinal());
		} else {
			callback.onCallback(new JSONObject(), StateCode.STATE6_UNINIT.ordinal());
		}
	}

	@Override
	public void removeConfigChangedListener(IConfigChangedCallback callback) {
		synchronized (changedConfigListenerLock) {
			Collection<Set<IConfigChangedCallback>> setCollection = mConfigChangedCallBackListener.values();
			for (Set<IConfigChangedCallback> set : setCollection) {
				if (set.contains(callback)) {
					set.remove(callback);
					return;
				}
			}
		}
		YYSDKLog.error("[removeConfigChangedListener] Collection is not contains this callback!");
	}

	@Override
	public void reportLayerEvent(String layerid) {
		YYSDKLog.info("YYABTestClient, reportLayerEvent, layerid=" + layerid);
		if (mLayerConfigManager == null) {
			YYSDKLog.info("YYABTestClient, reportLayerEvent, not init!!!");
			return;
		}
		ExptConfig config = null;
		if (mExptConfig.containsKey(layerid)) {
			config = mExptConfig.get(layerid);
		} else {
			config = mLayerConfigManager.getExperiment(layerid);
		}
		if (config != null) {
			YYSDKLog.info("YYABTestClient, reportToHiido, uid=" + mUid + ",key=" + config.key + ",value=" + config.value);
			if (config.key.equals("") || config.value.equals("")) return;

			StatisContent content = new StatisContent();
			content.put("uid", mUid);
			content.put("exptkey", config.key);
			content.put("exptValue", config.value);
			statisAPI.reportStatisticContent("yyabtestactivateact", content.copy(), true, false);
		} else {
			YYSDKLog.warn("YYABTestClient, reportToHiidoError, no this layerid:" + layerid);
		}
	}

	public Context getContext(){
		return context;
	}

	/**
	 * May be called from any thread. The flag is set before the message is posted, so a request
	 * arriving meanwhile is answered at once instead of parked. An unknown table name sets no
	 * flag, and the handler's switch then ignores the message. nCode is passed on as the state
	 * code of every parked callback.
	 */
	public void setHttpConfigEnd(String tableName, int nCode){
		switch (tableName){
			case ExptConfigManager.tableName:
				mbInit = true;
				break;

			case ExptLayerConfigManager.tableName:
				mLayerInit = true;
				break;
		}

		Message msg = Message.obtain();
		msg.obj = new InnerObj(nCode, tableName, this);
		mInnerHandler.sendMessage(msg);
	}

	/**
	 * The message carries the same instance in h.client, so fields reached through h.client and
	 * those used directly belong to one client.
	 */
	class InnerHandler extends Handler{

		public InnerHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main looper, so every pending callback fires on the main thread no
			// matter which thread reported the fetch result. Callbacks are delivered for each key,
			// and the maps are cleared, under the map's lock. A request made meanwhile waits for
			// the lock and is then answered at once, as the init flag is already set.
			if(msg.obj instanceof InnerObj){
				InnerObj h = (InnerObj) msg.obj;

				switch (h.tableName){
					case ExptConfigManager.tableName:
						synchronized (h.client.mActivateKey) {
							for (Map.Entry<String, ArrayList<IYYABTestCallback>> entry : h.client.mActivateKey.entrySet()) {
								String key = entry.getKey();
								ArrayList<IYYABTestCallback> val = entry.getValue();
								for (IYYABTestCallback l : val) {
									ExptConfig cfg = null;
									// Only a NORMAL result consults the manager; any other code
									// gives "" with that code. Each delivered hit is reported once
									// per callback.
									if(h.resCode == StateCode.NORMAL.ordinal()){
										cfg = h.client.mConfigManager.getExperiment(key);
									}

									if (cfg != null) {
										l.onCallback(cfg.value, h.resCode);
										reportToHiido(cfg.key, cfg.value);
									} else {
										l.onCallback("", h.resCode);
									}
								}
							}
							// Cleared after all keys are delivered, still under the lock, so each
							// parked callback is called once.
							h.client.mActivateKey.clear();
						}
						break;

					case ExptLayerConfigManager.tableName:
						synchronized (h.client.mLayerActivateKey) {
							for(Map.Entry<String, ArrayList<IGetLayerConfigCallback>> entry : h.client.mLayerActivateKey.entrySet()){
								String key = entry.getKey();
								ArrayList<IGetLayerConfigCallback> val = entry.getValue();
								YYSDKLog.info("handleMessage key:" + key + " val size:" + val.size());
								for(IGetLayerConfigCallback l : val){
									// Same rule as the config table: only NORMAL looks up the
									// layer; otherwise an empty object goes out with the received
									// code.
									if(h.resCode == StateCode.NORMAL.ordinal()){
										ExptConfig cfg = h.client.mLayerConfigManager.getExperiment(key);
										if(cfg != null){
											l.onCallback(cfg.groupValue, h.resCode);
										}else {
											l.onCallback(new JSONObject(), h.resCode);
										}
									}else{
										l.onCallback(new JSONObject(), h.resCode);
									}
								}
							}

							{
								// Every registered layer's listeners are called on each layer
								// fetch end, whether or not the value changed; calls happen
								// outside the listener lock, so a listener may add or remove
								// listeners from its callback.
								Map<String, Set<IConfigChangedCallback>> listeners = new HashMap<>();
								synchronized (changedConfigListenerLock) {
									for (Map.Entry<String, Set<IConfigChangedCallback>> set : mConfigChangedCallBackListener.entrySet()) {
										listeners.put(set.getKey(), new HashSet<>(set.getValue()));
									}
								}
								Set<Map.Entry<String, Set<IConfigChangedCallback>>> setCollection = listeners.entrySet();
								for (Map.Entry<String, Set<IConfigChangedCallback>> set : setCollection) {
									String key = set.getKey();
									for (IConfigChangedCallback callback : set.getValue()) {
										if (h.resCode == StateCode.NORMAL.ordinal()) {
											ExptConfig cfg = h.client.mLayerConfigManager.getExperiment(key);
											if (cfg != null) {
												callback.onCallback(cfg.groupValue, h.resCode);
											} else {
												callback.onCallback(new JSONObject(), h.resCode);
											}
										} else {
											callback.onCallback(new JSONObject(), h.resCode);
										}
									}
								}
							}

							// Parked layer callbacks are cleared only after the change listeners
							// have run, while the map's lock is still held.
							h.client.mLayerActivateKey.clear();
						}

						// Cancels every queued timeout, including those for other keys, because
						// one layer result settles them all, and empties the queue.
						for(Runnable runnable : mTimeoutRunnableQueue){
							mInnerHandler.removeCallbacks(runnable);
						}
						mTimeoutRunnableQueue.clear();
						break;
				}

				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Carries the result code, table name and client from setHttpConfigEnd to the handler; the
	 * default code is always overwritten by the constructor.
	 */
	class InnerObj{
		public int resCode = 1;
		public String tableName = "";
		public YYABTestClient client = null;

		public InnerObj(int code, String tableName, YYABTestClient client){
			this.resCode = code;
			this.tableName = tableName;
			this.client = client;
		}
	}
}
