package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import com.core.device.DeviceInfo;
import com.common.util.AppUtils;

abstract class BaseMovieReward {
    protected Activity			activity;
    protected AdConfig 			adConfig;
    private boolean 			mIsLoaded					= false;
    protected boolean			mEnabled					= false;
    protected AdLogger			logger;
    protected String			mAppPackage;
    protected String			declaredPackage;
    protected Map<String, String> mCustomParams = new HashMap<>();

    protected int weight;
    protected boolean mTestMode;
    protected Handler mHandler;
    protected String appId;
    protected String userAdId;
    protected Bundle metaData;
    protected String userAgent;
    protected String placementId;
    protected int dailyLimit;

    /**
     * Copies per-network and per-zone settings into fields; adConfig and adNetInfo must be
     * non-null and the activity must already have an application. Custom params are cleared so
     * nothing leaks in from a previous placement.
     */
    protected void initialize(Activity activity, AdNetworkInfo adNetInfo, AdConfig adConfig) {
        this.activity		= activity;
        mHandler			= adConfig.handler;
        appId				= adConfig.appId;
        metaData			= adNetInfo.getOptions();
        userAgent		= adConfig.userAgent;
        userAdId 				= adNetInfo.userAdId;
        placementId			= adNetInfo.adnetworkKey;

        // The weight is only set when the current locale code has an entry; otherwise it keeps
        // its previous value, which is 0 on a fresh instance.
        String key = MovieUtils.getLocaleCode();
        if(adNetInfo.weightByLocale.containsKey(key)) {
            weight = adNetInfo.weightByLocale.get(key);
        }
        logger 			= AdLogger.getInstance(activity);
        this.adConfig 		= adConfig;
        // Lower-cased so checkPackageName compares case-insensitively against the declared
        // package; the declared value itself is not lower-cased here.
        mAppPackage			= activity.getApplication().getPackageName().toLowerCase();
        // Only the exact string "1" turns test mode on; null or any other value leaves it off.
        mTestMode			= "1".equals(adNetInfo.testFlag);

        //clear custom parameter
        mCustomParams.clear();

        DeviceInfo.initialize(activity, null);
    }

    /**
     * Affirm which must be declared by application package and environment package
     * @return result
     */
    protected boolean checkPackageName() {
        // declaredPackage may be null, in which case equals returns false and the mismatch banner
        // is logged.
        if(!mAppPackage.equals(declaredPackage)) {
            logger.alert("adfurikun", "*******************************************************");
            logger.alert("adfurikun", "It is different from the package name that is declared.");
            logger.alert("adfurikun", "Please AppID is sure not wrong.");
            logger.alert("adfurikun", "アプリのパッケージ名が申告されているものと違うようです。");
            logger.alert("adfurikun", "広告枠IDが間違っていないか確認してください。");
            logger.alert("adfurikun", "アプリのパッケージ名: " + mAppPackage);
            logger.alert("adfurikun", "申請中のパッケージ名: " + declaredPackage);
            logger.alert("adfurikun", "*******************************************************");
            return false;
        }
        return true;
    }

    /**
     * Confirm whether SDK of each network exists in an environment with an argument.
     * @param adnetworkKey Specified property
     * @param className Class name of the network SDK
     * @return Whether exists
     */
    protected boolean isSdkAvailable(String adnetworkKey, String className) {
        if (!AppUtils.isEmpty(adnetworkKey) && !AppUtils.isEmpty(className)) {
            try {
                // Class.forName either returns a class or throws, so the "sdk not found" alert is
                // never logged and a missing SDK returns false silently.
                boolean found = Class.forName(className) != null;
                if (!found) {
                    logger.alert("adfurikun", adnetworkKey + " : sdk not found.");
                }
                return found;
            } catch (ClassNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    protected AdTracker getTracker() {
        return adConfig.tracker;
    }

    /**
     * Forwards playback progress to the config's listener; adConfig must be set by initialize
     * first.
     */
    protected void reportProgress(int sec, int maxSec) { adConfig.onProgress(sec, maxSec); }

    //main api abstract
    abstract boolean isEnable();
    abstract String getAdnetworkKey();
    abstract boolean isPrepared();
    abstract void initWorker();
    protected void preload(){}
    protected void start(){}
    protected void play(){}
    protected void pause(){}
    protected void stop(){}
    protected void onReset(){}
    /**
     * Subclasses overriding destroy should call super so custom params are dropped.
     */
    protected void destroy(){ mCustomParams.clear(); }
    public void update(Bundle data) { }

    //send impression api
    protected void sendImpressionAsync() {
        // use sub-thread to http connect
        final Map<String, String> params = new HashMap<>(getCustomParams());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network I/O runs on a new thread because HTTP on the main thread is not allowed
                // on Android. The result is discarded and the thread sends a copy of the custom
                // params, taken before it starts.
                AdfurikunApi.recImpression(
                    appId,
                    userAdId,
                    logger,
                    userAgent,
                    DeviceInfo.getUid(activity),
                    "",
                    params);
            }
        }).start();
    }

    protected void sendFinishedAsync() {
        // use sub-thread to http connect
        final Map<String, String> params = new HashMap<>(getCustomParams());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdfurikunApi.recFinished(
                    appId,
                    userAdId,
                    logger,
                    userAgent,
                    DeviceInfo.getUid(activity),
                    params);
            }
        }).start();
    }

    //set load finished flg
    protected boolean isLoaded(){
        return mIsLoaded;
    }
    /**
     * Not synchronized; the flag is a plain field read and written without locking.
     */
    protected void setLoaded(boolean loaded) {
        this.mIsLoaded = loaded;
    }

    //custom parameter of movie
    protected void setCustomParams (Map<String, String> params){

        // Cleared before the null check, so passing null removes all existing params.
        mCustomParams.clear();
        if (params == null) return;

        // Defaults used when no server config is available; the config's max count limits key
        // length, display limit limits value length and load limit caps the number of entries.
        int iMaxKeyLen = 50;
        int iMaxValueLen = 100;
        int iMaxParams = 50;
        if (adConfig != null) {
            if (adConfig.settingsLoader != null && adConfig.settingsLoader.getCurrentConfig() != null) {
                MovieRewardConfig config = adConfig.settingsLoader.getCurrentConfig();
                iMaxKeyLen = config.getMaxCount();
                iMaxValueLen = config.getDisplayLimit();
                iMaxParams = config.getLoadLimit();
            }
        }

        boolean bValid = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries are accepted in the iteration order of the given map, so with a HashMap
            // which entries survive the limit is not predictable.
            if (mCustomParams.size() >= iMaxParams) break;
            String key = entry.getKey();
            String value = entry.getValue();
            if (key == null || key.length() <= 0) continue;
            // Keys and non-empty values must match [a-zA-Z0-9_-]*. An invalid pair is skipped and
            // only one warning is logged after the loop.
            if (isValidParamKey(key) &&
                (value == null || value.length() <= 0 || isValidParamKey(value))) {
                // Truncation happens after validation; e.g. a 120-character key with max count 50
                // is stored as its first 50 characters. Two keys sharing a prefix can collide and
                // the later one overwrites.
                if (key.length() > iMaxKeyLen) key = key.substring(0, iMaxKeyLen);
                if (value != null && value.length() > iMaxValueLen) value = value.substring(0, iMaxValueLen);

                mCustomParams.put(key, value == null ? "" : value);
            } else {
                bValid = false;
            }
        }

        if (!bValid && logger != null) {
            logger.warn("adfurikun","invalid params [a-zA-Z0-9_-]");
        }
    }

    private boolean isValidParamKey(String param) {
        return MovieUtils.matchesRegex(param, "[a-zA-Z0-9_-]*");
    }

    /**
     * Returns the live internal map, not a copy.
     */
    protected Map<String, String> getCustomParams(){

        return mCustomParams;
    }
}
