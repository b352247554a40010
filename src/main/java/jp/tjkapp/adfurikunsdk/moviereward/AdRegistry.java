/*
 * Keeps one shared registry with a ready flag, a list of allowed keys and a map from group names
 * to item names, all read through static helpers. isKeyAllowed checks the SDK's current key
 * against the allowed list. isInGroup lets every item into a group whose list is empty.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.util.Log;

import com.common.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class AdRegistry {

	/**
	 * The holder class builds the instance the first time getInstance runs, and class
	 * initialization makes that creation happen once across threads.
	 */
	private static class InstanceHolder {
		private static final AdRegistry INSTANCE = new AdRegistry();
	}

	/**
	 * The lists are made even if the SDK is not initialized, so the static lookups below find
	 * nothing instead of throwing; only the logger then stays null.
	 */
	protected AdRegistry() {
		allowedKeys = new ArrayList<String>();
		groupMap = new HashMap<String, List<String>>();
		if (!AdfurikunSdk.isInitialize()) {
			Log.w("adfurikun", "Please initialize Adfurikun SDK");
		} else {
			settings = AdfurikunSdk.getLogger();
		}
	}

	static protected AdRegistry getInstance(){
		return InstanceHolder.INSTANCE;
	}

	/**
	 * SDKから取得したkeyが許可リストに含まれるかを返す
	 */
	protected static boolean isKeyAllowed() {
		AdRegistry slf = getInstance();
		String b_key = AdfurikunSdk.getKey(false);
		boolean isAllowedKeyResult = false;
		// A null key gives false without searching the list.
		if (b_key != null) {
			isAllowedKeyResult = slf.allowedKeys.contains(b_key);
		}
		return isAllowedKeyResult;
	}

	//情報が取得できてるかしらべる
	protected static boolean isReady() {
		return getInstance().ready;
	}

	//一致するgroupがある場合返す
	protected static List<String> getGroup(String groupName) {
		return getInstance().groupMap.get(groupName);
	}

	//groupが未設定、またはgroupにitemが含まれる場合にtrueを返す
	protected static boolean isInGroup(String groupName, String itemName) {
		boolean result = false;
		// An empty group or item name gives false before any lookup.
		if ( !AppUtils.isEmpty(groupName) && !AppUtils.isEmpty(itemName) ) {

			List<String> items = getGroup(groupName);
			// For example, with "g" mapped to ["y"], item "y" gives true and "x" gives false. An
			// empty list for "g" lets any item through.
			if (AppUtils.isEmptyList(items)) {
				result = true;
			} else {
				result = items.contains(itemName);
			}
		}
		return result;

	}


	//確定ステータス
	protected boolean ready = false;
	//許可されたkeyのリスト
	protected List<String> allowedKeys;
	//グループリスト
	protected HashMap <String, List<String>> groupMap;
	//SDKから取得したロガー
	protected AdLogger settings;


}
