/*
 * Holds the settings for one ad placement, filled from a server JSON string: timing values,
 * display options, ad network and event lists, and per-locale priorities. parse starts from
 * defaults and overwrites only the keys present, handing the nested "config", "events" and
 * "settings" strings to RetryConfig, AdEntry and AdNetworkInfo along with the config they write
 * into. accumulatePriorities sums per-locale priorities, and sortAdnetworks then orders adnetworks
 * by a test order or by locale priority. The retry getters fall back to fixed defaults while no
 * retryConfig has been parsed.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.text.TextUtils;

import com.common.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

class MovieRewardConfig{

	public long serverTime;
	public long cycleTime;

	/**
	 * parse only replaces this when the server value is at least minNextLoadInterval; for example,
	 * 30 is ignored and 3600 stays.
	 */
	public int nextLoadInterval = 3600;
	public PlayOrder deliveryWeightMode = PlayOrder.WATERFALL;

	/**
	 * -1 means not set by the server.
	 */
	public int bannerKind = -1;

	private static int minNextLoadInterval = 60;

	// 時間設定（未設定の場合デフォルト値を適用）
	private long expireTime;
	/**
	 * Stays null unless parse meets a "config" key; until then every retry getter returns its
	 * default.
	 */
	public RetryConfig retryConfig;

	// 背景色
	public String bgColor;
	// ta_off
	public boolean taOff;

	// ネットワークリスト
	public ArrayList<AdNetworkInfo> adnetworks;
	public Map<String, AdEntry> events;

	//ロケール毎の優先順位、数値が大きい程、優先順位が高い
	private HashMap<String, Integer> priorities;
	/**
	 * copyFrom shares this same Random object with the source instead of making a new one.
	 */
	private Random random;
	private int shuffleSeed;
	public int rotationInterval;

	// デフォルト値で初期化し、orgがあればその値をコピーして生成
	public MovieRewardConfig(MovieRewardConfig org){
		// Defaults are applied first, so a copy also starts from a full set of fresh containers
		// before copying.
		initDefaults();

		if (org != null) {
			copyFrom(org);
		}
	}

	// デフォルト値を使用して生成
	public MovieRewardConfig(){
		this(null);
	}

	private void initDefaults(){
		expireTime = 0;

		cycleTime = 30;

		//default
		bannerKind = -1;

		bgColor = "ffffff";
		taOff = false;

		adnetworks = new ArrayList<AdNetworkInfo>();
		events = new HashMap<String, AdEntry>();
		priorities = new HashMap<String, Integer>();
		random = new Random();
		shuffleSeed = 0;

		rotationInterval = 60;
	}

	public static final int[] adnetworkBannerKinds = {0, 1, 3, 4, 5, 6, 7, 8};
	public static final int[] rewardKinds9 = {9};
	public static final int[] rewardKinds10 = {10};
	public static final int[] rewardKinds11 = {11};

	/**
	 * Makes a shallow copy: new lists and maps hold the same AdNetworkInfo and AdEntry objects. A
	 * null bgColor becomes "". priorities is replaced only when the source has entries; otherwise
	 * the current ones are kept.
	 */
	public void copyFrom(MovieRewardConfig org){

		expireTime = org.expireTime;
		cycleTime = org.cycleTime;
		bannerKind = org.bannerKind;
		bgColor = (org.bgColor!=null) ? org.bgColor : "";
		taOff = org.taOff;

		adnetworks = new ArrayList<AdNetworkInfo>();
		if (org.adnetworks!=null) {
			adnetworks.clear();
			adnetworks.addAll(org.adnetworks);
		}
		events = new HashMap<String, AdEntry>();
		if (org.events!=null) {
			events.putAll(org.events);
		}
		if (org.priorities!=null && org.priorities.size()>0) {
			priorities.clear();
			priorities.putAll(org.priorities);
		}
		random = org.random;
		shuffleSeed = org.shuffleSeed;
		serverTime = org.serverTime;
		nextLoadInterval = org.nextLoadInterval;
		deliveryWeightMode = org.deliveryWeightMode;
		retryConfig = org.retryConfig;
		rotationInterval = org.rotationInterval;
	}

	// テストモード時は指定順、それ以外はロケール毎の優先順位で並び替え
	public void sortAdnetworks(String appId){
		String locale = MovieUtils.getLocaleCode();

		// priorities holds only what accumulatePriorities added, so when it is empty every locale
		// falls back to "en".
		if (!priorities.containsKey(locale)){
			locale = "en";
		}


		boolean testMode = false;
		if (AdfurikunSdk.isTestMode()) {
			final List<String> orderList = AdfurikunSdk.getTestOrder(appId);

			if (!AppUtils.isEmpty(orderList)) {
				// Networks are ordered by their position in the test list. A key missing from the
				// list gets index -1 and sorts first. For example, with the list ["6000","A"], a
				// network "B" comes before "6000". The sort is stable, so equal indexes keep their
				// order.
				Collections.sort(adnetworks, new Comparator<AdNetworkInfo>() {
					@Override
					public int compare(AdNetworkInfo lhs, AdNetworkInfo rhs) {
						int lhsIndex = orderList.indexOf(lhs.adnetworkKey);
						int rhsIndex = orderList.indexOf(rhs.adnetworkKey);
						if (lhsIndex > rhsIndex) {
							return 1;
						} else if (lhsIndex == rhsIndex) {
							return 0;
						} else {
							return -1;
						}
					}
				});
				// Set only when a test order exists; an empty list falls through to the locale
				// sort.
				testMode = true;

				AdLogger logger = AdfurikunSdk.getLogger();
				if (logger != null) {
					logger.notice("adfurikun", "---------------------------------------------------------");
					logger.notice("adfurikun", "Test Mode " + "Order " + AdfurikunSdk.getAdTypeName(bannerKind) + " adfurikun_appkey : " + appId);
					for (AdNetworkInfo ad : adnetworks) {
						logger.notice("adfurikun", "adnetwork_key : " + ad.adnetworkKey);
					}
					logger.notice("adfurikun", "---------------------------------------------------------");
				}
			}
		}


		if (!testMode) {
			final String localeLocal = locale;
			Collections.sort(adnetworks, new Comparator<AdNetworkInfo>() {
				@Override
				public int compare(AdNetworkInfo lhs, AdNetworkInfo rhs) {
					Integer lhsPriority = lhs.priorityByLocale.get(localeLocal);
					Integer rhsPriority = rhs.priorityByLocale.get(localeLocal);

					// A network with a priority for the locale goes before one that has none; two
					// without one are equal.
					if (lhsPriority == null || rhsPriority == null) {
						if (lhsPriority == null && rhsPriority == null) {
							return 0;
						} else if (rhsPriority == null) {
							return -1;
						} else {
							return 1;
						}
					} else {
						if (lhsPriority.equals(rhsPriority)) {
							return 0;
						} else {
							// A higher priority sorts earlier; for example, 5 against 3 returns
							// -1, so the priority-5 network comes first.
							return (lhsPriority > rhsPriority) ? -1 : 1;
						}
					}
				}
			});
		}

	}

	// ロケール毎の優先順位を合算する
	protected void accumulatePriorities(){
		Iterator<String> locales;
		for (AdNetworkInfo net: adnetworks) {
			locales = net.priorityByLocale.keySet().iterator();
			while (locales.hasNext()) {
				String localeCode = locales.next();
				try {
					int currentPriority = net.priorityByLocale.get(localeCode);
					if (priorities.containsKey(localeCode)) {
						currentPriority += priorities.get(localeCode);
					}
					priorities.put(localeCode, currentPriority);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null for an empty string or any JSONException, which includes a key whose value has
	 * the wrong type. Keys it does not know are ignored, and unset fields keep their defaults.
	 */
	public static MovieRewardConfig parse(Context applicationContext, String appId, String jsonString, boolean testMode){
		AdLogger logger = AdLogger.getInstance(applicationContext);
		try{
			if (TextUtils.isEmpty(jsonString)) {
				return null;
			}

			MovieRewardConfig config = new MovieRewardConfig();

			JSONObject json = new JSONObject(jsonString);

			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();

				if ("cycle_time".equals(key)) {
					config.cycleTime = json.getLong(key);
					logger.verbose("adfurikun", "cycle_time[" + config.cycleTime + "]");
				} else if ("config".equals(key)) {
					RetryConfig.parse(applicationContext, config, json.getString("config"));
					logger.verbose("adfurikun", "config[" + config.retryConfig + "]");
				}  else if ("banner_kind".equals(key)) {
					config.bannerKind = json.getInt(key);
					logger.verbose("adfurikun", "banner_kind[" + config.bannerKind + "]");
				} else if ("next_load_interval".equals(key)) {
					int nextLoadVal = json.getInt(key);
					if (nextLoadVal >= minNextLoadInterval) {
						config.nextLoadInterval = json.getInt(key);
					}
					logger.verbose("adfurikun", "next_load_interval[" + config.nextLoadInterval + "]");

				} else if ("delivery_weight_mode".equals(key)) {
					config.deliveryWeightMode = PlayOrder.fromCode(json.getInt(key));

				} else if ("server_time".equals(key)) {
					config.serverTime = json.getLong(key);
					logger.verbose("adfurikun", "server_time[" + config.serverTime + "]");

				} else if ("bg_color".equals(key)) {
					config.bgColor = json.getString(key);
					logger.verbose("adfurikun", "bg_color[" + config.bgColor + "]");

				} else if ("ta_off".equals(key)) {
					// Only the value 1 turns this on; any other number leaves it off.
					config.taOff = (json.getInt(key) == 1);
					logger.verbose("adfurikun", "ta_off[" + config.taOff + "]");
				}else if ("events".equals(key)){
					AdEntry.parseAds(applicationContext, config, json.getString(key));
				}else if ("settings".equals(key)) {
					AdNetworkInfo.parseSettings(applicationContext, appId, config, json.getString(key), logger, testMode);
				}else if ("rotation_interval".equals(key)){
					config.rotationInterval = json.getInt(key);
					logger.verbose("adfurikun", "rotation_interval[" + config.rotationInterval + "]");
				}
			}

			return config;
		}catch(JSONException e){
			logger.error("adfurikun", "JSONException");
			logger.logException("adfurikun", e);
			return null;
		}
	}

	public void setExpireTime(long expireTime){
		this.expireTime = expireTime;
	}

	/**
	 * expireTime defaults to 0, so the config counts as expired until setExpireTime gives a time
	 * later than the current wall-clock milliseconds.
	 */
	public boolean isExpired(){
		long time = new Date().getTime();

		return (time >= this.expireTime);
	}

	/**
	 * Each getter from here to the end returns the retryConfig value when present, and otherwise a
	 * fixed default: 2 here, then 4000, 3000, 50, 100 and 50.
	 */
	public int getRetryCount(){
		int ret = 2;

		if (this.retryConfig!=null) {
			ret = this.retryConfig.getCount();
		}

		return ret;
	}

	public long getRetryInterval(){
		long ret = 4000;

		if (this.retryConfig!=null) {
			ret = this.retryConfig.getInterval();
		}

		return ret;
	}

	public long getTimeoutMillis(){
		long ret = 3000;
		
  		if (this.retryConfig!=null) {
  			ret = this.retryConfig.getTimeout();
  		}
  
  		return ret;
  	}

	public int getMaxCount(){
		int count = 50;

  		if (retryConfig != null){
  			count = retryConfig.getMaxCount();
  		}

  		return count;
  	}

	public int getDisplayLimit(){
		int limit = 100;

		if (retryConfig != null){
  		    limit = retryConfig.getDisplayLimit();
  	    }

  	    return limit;
  	}

	public int getLoadLimit(){
		int limit = 50;

		if (retryConfig != null){
			limit = retryConfig.getLoadLimit();
		}

		return limit;
  	}
}
